/*
 * Stand-in for the host platform's security service: the permissions on controlled entities, each
 * with its bit in a permission mask.
 */
package com.pb.spectrum.api.security;

public enum ProductSecurityPermission {
    READ(1),
    WRITE(2),
    CREATE(4),
    DELETE(8),
    EXECUTE(16);

    private final int mask;

    ProductSecurityPermission(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}

/*
 * Stand-in for the host platform's security service: the user lacks a permission.
 */
package com.pb.spectrum.api.security;

public class ProductSecurityAccessDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ProductSecurityAccessDeniedException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the host platform's security service: a user account.
 */
package com.pb.spectrum.api.security;

public class AccountInfo {

    private final String username;

    public AccountInfo(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}

/*
 * A plain stand-in for the Kakao SDK's account details, which no registry serves.
 */
package com.kakao.sdk.user.model;

public final class Account {
    private final String email;
    private final Profile profile;

    public Account(String email, Profile profile) {
        this.email = email;
        this.profile = profile;
    }

    public String getEmail() {
        return email;
    }

    public Profile getProfile() {
        return profile;
    }
}

/*
 * A plain stand-in for the Kakao SDK's signed-in user, which no registry serves.
 */
package com.kakao.sdk.user.model;

public final class User {
    private final Long id;
    private final Account kakaoAccount;

    public User(Long id, Account kakaoAccount) {
        this.id = id;
        this.kakaoAccount = kakaoAccount;
    }

    public Long getId() {
        return id;
    }

    public Account getKakaoAccount() {
        return kakaoAccount;
    }
}

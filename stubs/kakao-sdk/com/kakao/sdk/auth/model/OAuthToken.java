/*
 * A plain stand-in for the Kakao SDK's sign-in token, which no registry serves.
 * The app only checks that a login handed one back; it reads none of its members.
 */
package com.kakao.sdk.auth.model;

public final class OAuthToken {
}

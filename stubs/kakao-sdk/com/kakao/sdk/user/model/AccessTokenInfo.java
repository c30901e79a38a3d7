/*
 * A plain stand-in for the Kakao SDK's token information, which no registry serves.
 * The app asks for it but reads none of its members.
 */
package com.kakao.sdk.user.model;

public final class AccessTokenInfo {
}

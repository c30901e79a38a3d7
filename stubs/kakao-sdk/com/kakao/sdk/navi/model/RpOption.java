/*
 * A plain stand-in for the Kakao SDK's navigation route options, which no registry serves.
 */
package com.kakao.sdk.navi.model;

public enum RpOption {
    FAST
}

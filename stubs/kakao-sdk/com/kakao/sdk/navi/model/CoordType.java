/*
 * A plain stand-in for the Kakao SDK's navigation coordinate systems, which no registry serves.
 */
package com.kakao.sdk.navi.model;

public enum CoordType {
    WGS84
}

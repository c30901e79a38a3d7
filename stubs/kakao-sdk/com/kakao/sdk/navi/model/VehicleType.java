/*
 * A plain stand-in for the Kakao SDK's navigation vehicle classes, which no registry serves.
 */
package com.kakao.sdk.navi.model;

public enum VehicleType {
    FIRST
}

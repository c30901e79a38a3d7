/*
 * A plain stand-in for the Kakao SDK's navigation options, which no registry serves.
 * The stand-in navigation reads none of them: coordinates are taken as WGS84, the system the
 * app passes, and no route is planned.
 */
package com.kakao.sdk.navi.model;

public final class NaviOption {
    public NaviOption(CoordType coordType, VehicleType vehicleType, RpOption rpOption) {
    }
}

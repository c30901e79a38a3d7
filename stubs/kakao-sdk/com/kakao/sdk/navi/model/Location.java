/*
 * A plain stand-in for the Kakao SDK's navigation destination, which no registry serves.
 * x is the longitude and y the latitude, as the app passes them.
 */
package com.kakao.sdk.navi.model;

public final class Location {
    private final String name;
    private final String x;
    private final String y;

    public Location(String name, String x, String y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }

    public String getName() {
        return name;
    }

    public String getX() {
        return x;
    }

    public String getY() {
        return y;
    }
}

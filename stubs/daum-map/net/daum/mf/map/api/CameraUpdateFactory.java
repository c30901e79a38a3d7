/*
 * A plain stand-in for the Daum map SDK's camera move factory, which no registry serves.
 * Fitting bounds centres the map on them; the padding is dropped, as nothing is drawn.
 */
package net.daum.mf.map.api;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newMapPoint(MapPoint point) {
        return new CameraUpdate(point);
    }

    public static CameraUpdate newMapPointBounds(MapPointBounds bounds, int padding) {
        return new CameraUpdate(bounds.center);
    }
}

/*
 * A plain stand-in for the Daum map SDK's camera move, which no registry serves.
 * It carries the new centre; the zoom level stays as it is.
 */
package net.daum.mf.map.api;

public final class CameraUpdate {
    final MapPoint center;

    CameraUpdate(MapPoint center) {
        this.center = center;
    }
}

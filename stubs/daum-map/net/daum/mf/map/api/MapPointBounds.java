/*
 * A plain stand-in for the Daum map SDK's point bounds, which no registry serves.
 * It keeps the middle of the box around the points (null for no points).
 */
package net.daum.mf.map.api;

public class MapPointBounds {
    final MapPoint center;

    public MapPointBounds(MapPoint[] points) {
        if (points.length == 0) {
            center = null;
            return;
        }
        double south = 90, north = -90, west = 180, east = -180;
        for (MapPoint point : points) {
            MapPoint.GeoCoordinate c = point.getMapPointGeoCoord();
            south = Math.min(south, c.latitude);
            north = Math.max(north, c.latitude);
            west = Math.min(west, c.longitude);
            east = Math.max(east, c.longitude);
        }
        center = MapPoint.mapPointWithGeoCoord((south + north) / 2, (west + east) / 2);
    }
}

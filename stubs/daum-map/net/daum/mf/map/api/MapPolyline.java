/*
 * A plain stand-in for the Daum map SDK's polyline overlay, which no registry serves.
 * It keeps its points and tag; the colour is dropped, as nothing is drawn.
 */
package net.daum.mf.map.api;

import java.util.ArrayList;
import java.util.List;

public class MapPolyline {
    private final List<MapPoint> points = new ArrayList<MapPoint>();
    private int tag;

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setLineColor(int color) {
    }

    public void addPoint(MapPoint point) {
        points.add(point);
    }

    public MapPoint[] getMapPoints() {
        return points.toArray(new MapPoint[0]);
    }
}

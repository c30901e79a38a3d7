/*
 * A plain stand-in for the Daum map SDK's circle overlay, which no registry serves.
 * It keeps its centre, radius (metres) and tag; the colours are dropped, as nothing is drawn.
 */
package net.daum.mf.map.api;

public class MapCircle {
    private final MapPoint center;
    private final int radius;
    private int tag;

    public MapCircle(MapPoint center, int radius, int strokeColor, int fillColor) {
        this.center = center;
        this.radius = radius;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }
}

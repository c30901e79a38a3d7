/*
 * A plain stand-in for the Daum map SDK's marker (POI item), which no registry serves.
 * It keeps the marker's data (name, tag, point, user object, draggability); the image,
 * anchor and callout settings are accepted and dropped, as the stand-in map draws nothing.
 */
package net.daum.mf.map.api;

import android.graphics.Bitmap;

public class MapPOIItem {
    public enum MarkerType {
        BluePin, RedPin, CustomImage
    }

    // Named by the app's listener signatures only; the stand-in raises no callout events.
    public enum CalloutBalloonButtonType {
    }

    private String itemName;
    private int tag;
    private MapPoint mapPoint;
    private Object userObject;
    private boolean draggable;

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public void setMapPoint(MapPoint mapPoint) {
        this.mapPoint = mapPoint;
    }

    public MapPoint getMapPoint() {
        return mapPoint;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setMarkerType(MarkerType markerType) {
    }

    public void setSelectedMarkerType(MarkerType markerType) {
    }

    public void setCustomImageResourceId(int resourceId) {
    }

    public void setCustomSelectedImageResourceId(int resourceId) {
    }

    public void setCustomImageBitmap(Bitmap bitmap) {
    }

    public void setCustomSelectedImageBitmap(Bitmap bitmap) {
    }

    public void setCustomImageAnchor(float x, float y) {
    }

    public void setCustomImageAutoscale(boolean autoscale) {
    }

    public void setShowCalloutBalloonOnTouch(boolean show) {
    }

    public void setShowDisclosureButtonOnCalloutBalloon(boolean show) {
    }
}

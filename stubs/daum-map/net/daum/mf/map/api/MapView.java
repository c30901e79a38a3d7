/*
 * A plain stand-in for the Daum map SDK's map view, which no registry serves.
 * It is a real View that keeps what the app gives it (markers, circles, lines, centre, zoom
 * level, selected marker, map type) and draws nothing. There are no map tiles, API key or
 * tile cache. Once constructed it tells its MapViewEventListener that the map is initialised,
 * posted to the main looper. It raises no other events: no touch input reaches it, and the
 * app's own selectPOIItem calls are not echoed back to its POIItemEventListener.
 */
package net.daum.mf.map.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapView extends View {
    public enum MapType {
        Standard, Hybrid
    }

    public interface MapViewEventListener {
        void onMapViewInitialized(MapView mapView);

        void onMapViewCenterPointMoved(MapView mapView, MapPoint mapCenterPoint);

        void onMapViewZoomLevelChanged(MapView mapView, int zoomLevel);

        void onMapViewSingleTapped(MapView mapView, MapPoint mapPoint);

        void onMapViewDoubleTapped(MapView mapView, MapPoint mapPoint);

        void onMapViewLongPressed(MapView mapView, MapPoint mapPoint);

        void onMapViewDragStarted(MapView mapView, MapPoint mapPoint);

        void onMapViewDragEnded(MapView mapView, MapPoint mapPoint);

        void onMapViewMoveFinished(MapView mapView, MapPoint mapPoint);
    }

    public interface POIItemEventListener {
        void onPOIItemSelected(MapView mapView, MapPOIItem poiItem);

        @Deprecated
        void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem poiItem);

        void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem poiItem,
                MapPOIItem.CalloutBalloonButtonType buttonType);

        void onDraggablePOIItemMoved(MapView mapView, MapPOIItem poiItem, MapPoint newMapPoint);
    }

    private final List<MapPOIItem> poiItems = new ArrayList<MapPOIItem>();
    private final List<MapCircle> circles = new ArrayList<MapCircle>();
    private final List<MapPolyline> polylines = new ArrayList<MapPolyline>();
    private MapPoint centerPoint;
    private int zoomLevel = 2; // a street-level start until the app sets a level
    private MapPOIItem selectedPOIItem;
    private MapType mapType = MapType.Standard;
    private MapViewEventListener mapViewEventListener;

    public MapView(Context context) {
        super(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mapViewEventListener != null) {
                    mapViewEventListener.onMapViewInitialized(MapView.this);
                }
            }
        });
    }

    public static void setMapTilePersistentCacheEnabled(boolean enabled) {
    }

    public void setDaumMapApiKey(String apiKey) {
    }

    public void setHDMapTileEnabled(boolean enabled) {
    }

    public void setMapType(MapType mapType) {
        this.mapType = mapType;
    }

    public void setMapViewEventListener(MapViewEventListener listener) {
        mapViewEventListener = listener;
    }

    public void setPOIItemEventListener(POIItemEventListener listener) {
    }

    public void setMapCenterPoint(MapPoint mapPoint, boolean animated) {
        centerPoint = mapPoint;
    }

    public void setMapCenterPointAndZoomLevel(MapPoint mapPoint, int zoomLevel, boolean animated) {
        centerPoint = mapPoint;
        this.zoomLevel = zoomLevel;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.center != null) {
            centerPoint = update.center;
        }
    }

    public void addPOIItem(MapPOIItem poiItem) {
        poiItems.add(poiItem);
    }

    public void addPOIItems(MapPOIItem[] items) {
        poiItems.addAll(Arrays.asList(items));
    }

    public void removePOIItem(MapPOIItem poiItem) {
        poiItems.remove(poiItem);
        if (selectedPOIItem == poiItem) {
            selectedPOIItem = null;
        }
    }

    public void removeAllPOIItems() {
        poiItems.clear();
        selectedPOIItem = null;
    }

    public void selectPOIItem(MapPOIItem poiItem, boolean animated) {
        if (poiItems.contains(poiItem)) {
            selectedPOIItem = poiItem;
        }
    }

    public void addCircle(MapCircle circle) {
        circles.add(circle);
    }

    public void removeCircle(MapCircle circle) {
        circles.remove(circle);
    }

    public MapCircle[] getCircles() {
        return circles.toArray(new MapCircle[0]);
    }

    public void removeAllCircles() {
        circles.clear();
    }

    public void addPolyline(MapPolyline polyline) {
        polylines.add(polyline);
    }

    public void removePolyline(MapPolyline polyline) {
        polylines.remove(polyline);
    }

    public void removeAllPolylines() {
        polylines.clear();
    }
}

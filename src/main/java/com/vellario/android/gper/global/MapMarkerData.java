/*
 * Mutable holder for one map marker's position, text, image, icon and style, with slots for a
 * Google Maps Marker or a MapPOIItem once it is drawn; both slots start null.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.graphics.Bitmap;

import net.daum.mf.map.api.MapPOIItem;

class MapMarkerData {
    Context context;
    int type;
    boolean selected;
    double latitude;
    double longitude;
    /**
     * Index starts at 0 and zIndex at 1 unless a caller sets them.
     */
    int index = 0;
    int zIndex = 1;
    String title;
    String snippet;
    String imageUrl;
    Bitmap icon;
    MapHolder style = new MapHolder();
    com.google.android.gms.maps.model.Marker marker = null;
    MapPOIItem poiItem = null;
}

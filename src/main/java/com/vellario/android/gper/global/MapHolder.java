/*
 * Holds a Google map and a Daum map reference, both null until set.
 */
package com.vellario.android.gper.global;

import net.daum.mf.map.api.MapView;

class MapHolder {
    public com.google.android.gms.maps.GoogleMap GOOGLE_MAP = null;
    public MapView DAUM_MAP = null;
}

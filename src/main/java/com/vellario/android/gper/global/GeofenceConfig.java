/*
 * Plain holder of geofence settings, all zero or false until assigned.
 */
package com.vellario.android.gper.global;

class GeofenceConfig {
    int minRssi = 0;
    int minDuration = 0;
    boolean enabled = false;
    int zoneId = 0;
    int notifyIn = 0;
    int notifyOut = 0;
    int zoneType = 0;
}

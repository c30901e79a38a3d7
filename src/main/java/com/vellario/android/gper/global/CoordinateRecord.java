/*
 * Holds one latitude and longitude pair with an integer accuracy, all starting at zero.
 */
package com.vellario.android.gper.global;

class CoordinateRecord {
    double latitude = 0;
    double longitude = 0;
    int accuracy = 0;
}

/*
 * Holds one latitude and longitude pair with a timestamp, all zero until assigned.
 */
package com.vellario.android.gper.global;

class GeoPoint{
	double latitude = 0;
	double longitude = 0;
	long timestamp = 0;
}

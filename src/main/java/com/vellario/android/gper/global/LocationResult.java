package com.vellario.android.gper.global;

import java.util.ArrayList;

/**
 * Reply of a location history request: the covered range, the last position and the points.
 */
class LocationResult {
	boolean success;
	long fromDate;
	long toDate;
	double latitude;
	double longitude;
	ArrayList<LocationInfo2> locations;

	LocationResult(boolean success, String message, long fromDate, long toDate, double latitude, double longitude,
			float accuracy, long locationDate, ArrayList<LocationInfo2> locations) {
		this.success = success;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.latitude = latitude;
		this.longitude = longitude;
		this.locations = locations;
	}
}

package com.vellario.android.gper.global;

/**
 * One row of a location history list: a point ("LOCATION") or a page marker row ("PAGE_PREV",
 * "PAGE_NEXT"). status starts as poiInfo.
 */
class LocationInfo2 {
	String type;
	int sn;
	int number;
	double latitude;
	double longitude;
	float accuracy;
	String provider;
	long inDate;
	long outDate;
	long regDate;
	long logDate;
	String poiInfo;
	int battery;
	String status;
	String address;
	int groupSn;

	LocationInfo2(String type, int sn, int number, double latitude, double longitude, float accuracy, String provider,
			long inDate, long outDate, long regDate, long logDate, String poiInfo, int battery) {
		this.type = type;
		this.sn = sn;
		this.number = number;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.provider = provider;
		this.inDate = inDate;
		this.outDate = outDate;
		this.regDate = regDate;
		this.logDate = logDate;
		this.poiInfo = poiInfo;
		this.battery = battery;
		this.status = poiInfo;
	}
}

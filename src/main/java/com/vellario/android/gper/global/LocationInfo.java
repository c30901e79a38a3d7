/*
 * Plain holder for one location record: name, address, coordinates, accuracy, dates, ids, message
 * and status.
 */
package com.vellario.android.gper.global;

class LocationInfo {
	String name;
	String address;
	double latitude;
	double longitude;
	float accuracy;
	String label;
	long date;				// 위치 수신 날짜(viewer에서 사용)
	int sn;
	int groupSn;
	long outDate;			// 기준시간
	int usn;
	String message;
	String status;
}

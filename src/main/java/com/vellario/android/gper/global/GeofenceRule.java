package com.vellario.android.gper.global;

/**
 * One row of the local geofence table, as GeofenceRepository.getGeofenceList reads it: the
 * group_sn, usn, device_name and member_name columns, and the check_in, check_out and alert_volume
 * flags. BeaconScanner keeps them in geofenceRules. Every field starts at zero, an empty string or
 * false.
 */
class GeofenceRule
{
	int groupSn = 0;
	int usn = 0;
	String deviceName = "";
	String memberName = "";
	boolean checkIn = false;
	boolean checkOut = false;
	boolean alertVolume = false;
}

/*
 * Plain record for one geofence: centre coordinates, radius, owner identifiers and on/off flags.
 */
package com.vellario.android.gper.global;

class Geofence {
		
	int sn = 0;			
	int groupSn = 0;		
	int usn = 0;			
	String name =  "";			
	double latitude = 0;	
	double longitude = 0;
	int radius = 0;			
	boolean enabled = true;
	boolean alarmOn = true;			
	
}

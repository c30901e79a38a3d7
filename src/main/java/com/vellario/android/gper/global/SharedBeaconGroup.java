package com.vellario.android.gper.global;

import java.util.ArrayList;

/**
 * One shared beacon with its members, as GeofenceRepository.getSharedBeaconList builds it: usn is
 * the beacon's Usn and items the members getMemberList gives for it. usn is kept apart from items,
 * which starts null.
 */
class SharedBeaconGroup {
	
	int usn = 0;
	
	ArrayList<Group> items;
}

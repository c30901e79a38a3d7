/*
 * Plain data holder for one family group and its members; NewMessage starts at zero.
 */
package com.vellario.android.gper.global;

import java.util.ArrayList;

class FamilyGroup {

	String     		name;
	String			imgStatus;
	int        		usn;
	ArrayList<Group> members;
	int        		level;
	long       		joinTime;
	public int  	NewMessage = 0;
}

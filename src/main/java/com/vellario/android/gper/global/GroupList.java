package com.vellario.android.gper.global;

import java.util.ArrayList;

/**
 * count is kept apart from items, which starts null.
 */
class GroupList {
	
	int count = 0;
	
	ArrayList<Group> items;
}

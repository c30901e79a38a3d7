package com.vellario.android.gper.global;

import android.content.Context;

/**
 * Arguments of one item purchase or item setting change, handed to the task that sends it.
 */
class FamilyOutRequest {
	Context context;
	String itemName;
	String action;
	int groupSn;
	int groupUsn;
	int goodsSn;
	int buySn;
	int buyCount;
	String autoRebuy;
	String message;
	String timeStart;
	String timeEnd;
	String interval;
	String weekday;
	String isEnable;
}

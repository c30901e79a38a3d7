package com.vellario.android.gper.global;

/**
 * Plain holder. It starts with index 0, an empty name and time 0.
 */
class PendingRecord
{
	int index = 0;
	String name = "";
	long time = 0;
}

package com.vellario.android.gper.global;

/**
 * Plain holder. It starts with groupUsn 0, an empty settingType and validDate 0.
 */
class PendingRecord
{
	int groupUsn = 0;
	String settingType = "";
	long validDate = 0;
}

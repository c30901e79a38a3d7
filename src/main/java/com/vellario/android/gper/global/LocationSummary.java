/*
 * Holds a label with two integers, start and end, unset until assigned.
 */
package com.vellario.android.gper.global;

class LocationSummary {
	String label;
	int start;
	int end;
}

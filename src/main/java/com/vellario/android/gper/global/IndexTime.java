/*
 * Plain holder pairing an int index with a long time value.
 */
package com.vellario.android.gper.global;

class IndexTime {
	int index;
	long time;
}

/*
 * Holds a place's name, address and coordinates, with no behaviour.
 */
package com.vellario.android.gper.global;

class PlaceItem{
	String name;
	String address;
	double latitude;
	double longitude;
}

package com.vellario.android.gper.global;

/**
 * Plain holder. Every field starts at zero, an empty string or false.
 */
class PendingSettings
{
	int intValueA = 0;
	int intValueB = 0;
	String stringValueA = "";
	String stringValueB = "";
	boolean flagA = false;
	boolean flagB = false;
	boolean flagC = false;
}

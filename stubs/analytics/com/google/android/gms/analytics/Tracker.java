/*
 * A plain stand-in for Google Analytics' tracker, which no registry serves with its
 * implementation. It records and sends nothing.
 */
package com.google.android.gms.analytics;

public final class Tracker {
    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}

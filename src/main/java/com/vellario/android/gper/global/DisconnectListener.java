/*
 * Callback receiving the BluetoothDevice whose connection ended through disconnection.
 */
package com.vellario.android.gper.global;

import android.bluetooth.BluetoothDevice;

public interface DisconnectListener
{
	public void onConnectionStateChangeInvokedBecauseOfDisconnection( BluetoothDevice device );
}

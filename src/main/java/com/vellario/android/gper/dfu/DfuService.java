package com.vellario.android.gper.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU library's upload service, started by DfuActivity. Its notification opens
 * DfuActivity.
 */
public class DfuService extends DfuBaseService {

	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return DfuActivity.class;
	}
}

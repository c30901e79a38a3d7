/*
 * Positive button of the reissue confirmation. It stores a cancelable wait dialog in the
 * activity's shared progressDialog field and starts ReissuePinTask, on the thread pool from SDK 11
 * and serially below it. The day key and count are kept for that task.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

class ReissuePinConfirm implements DialogInterface.OnClickListener {
	final ReissuePinClick reissueClick;
	final String date;
	final int count;

	ReissuePinConfirm(ReissuePinClick reissueClick, String date, int count) {
		this.reissueClick = reissueClick;
		this.date = date;
		this.count = count;
	}

	public void onClick(DialogInterface dialog, int which) {
		reissueClick.profileUpdate.progressDialog = ProgressDialog.show(reissueClick.profileUpdate, reissueClick.profileUpdate.getString(R.string.Common_Alert), reissueClick.profileUpdate.getString(R.string.Common_Wait));
		reissueClick.profileUpdate.progressDialog.setCancelable(true);

		AsyncTask<Void, Void, String[]> task = new ReissuePinTask(this);

		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
}

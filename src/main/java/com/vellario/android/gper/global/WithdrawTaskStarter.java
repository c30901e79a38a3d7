/*
 * OK button of the withdrawal success alert. It puts a cancelable wait dialog into
 * ProfileUpdate.progressDialog, where WithdrawTask dismisses it, then starts WithdrawTask on the
 * thread pool from SDK 11 and serially below.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

class WithdrawTaskStarter implements DialogInterface.OnClickListener {
	final WithdrawDialogClick dialogClick;

	WithdrawTaskStarter(WithdrawDialogClick dialogClick){
		this.dialogClick = dialogClick;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialogClick.withdrawClick.profileUpdate.progressDialog = ProgressDialog.show(dialogClick.withdrawClick.profileUpdate, dialogClick.withdrawClick.profileUpdate.getString(R.string.Common_Alert), dialogClick.withdrawClick.profileUpdate.getString(R.string.Common_Wait));
		dialogClick.withdrawClick.profileUpdate.progressDialog.setCancelable(true);

		// The task reads dialogClick.resultHolder, which was set before this button was shown.
		AsyncTask<Void, Void, String[]> task = new WithdrawTask(this);

		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}

	}
}

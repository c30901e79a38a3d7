/*
 * Final button of the withdrawal failure alert: it sends the profile screen's task to the back,
 * then kills the app's own process.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;
import android.os.Process;

class ExitAppClick implements DialogInterface.OnClickListener {
	final WithdrawDialogClick dialogClick;

	ExitAppClick(WithdrawDialogClick dialogClick){
		this.dialogClick = dialogClick;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialogClick.withdrawClick.profileUpdate.moveTaskToBack(true);
		Process.killProcess(Process.myPid());
	}
}

/*
 * Positive button of the withdrawal prompt. It requests withdrawal for the signed-in usn through
 * outService and keeps the answer in resultHolder. A second alert then follows, and its OK button
 * goes to WithdrawTaskStarter on success or to ExitAppClick on failure.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.vellario.android.gper.global.model.ResponseResult;

class WithdrawDialogClick implements DialogInterface.OnClickListener {
	final WithdrawClick withdrawClick;
	/**
	 * WithdrawTask's doInBackground reads this field. It is set at the start of onClick, before
	 * the alert carrying WithdrawTaskStarter's button exists.
	 */
	ResponseResult resultHolder;

	WithdrawDialogClick(WithdrawClick withdrawClick) {
		this.withdrawClick = withdrawClick;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// outService is called here on the main thread, and WithdrawTask acts on this result.
		// Success shows ProfileUpdate_4 and then WithdrawTask. Failure shows ProfileUpdate_5 and
		// then ExitAppClick.
		resultHolder = GeofenceRepository.outService(withdrawClick.profileUpdate, SessionState.getUsn(withdrawClick.profileUpdate));
		AlertDialog.Builder alertBuilder;

		if ( resultHolder.IsOk ) {

			alertBuilder = new AlertDialog.Builder(withdrawClick.profileUpdate, R.style.AppCompatAlertDialogStyle);
			alertBuilder.setTitle(withdrawClick.profileUpdate.getString(R.string.Common_Alert)).setMessage(withdrawClick.profileUpdate.getString(R.string.ProfileUpdate_4))
					.setPositiveButton(withdrawClick.profileUpdate.getString(R.string.Common_OK), new WithdrawTaskStarter(this)).show();
		} else {

			alertBuilder = new AlertDialog.Builder(withdrawClick.profileUpdate, R.style.AppCompatAlertDialogStyle);
			alertBuilder.setTitle(withdrawClick.profileUpdate.getString(R.string.Common_Alert)).setMessage(withdrawClick.profileUpdate.getString(R.string.ProfileUpdate_5))
					.setPositiveButton(withdrawClick.profileUpdate.getString(R.string.Common_OK), new ExitAppClick(this)).show();

		}
	}
}

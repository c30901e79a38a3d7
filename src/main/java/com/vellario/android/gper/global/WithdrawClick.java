/*
 * Withdrawal button handler. It shows the ProfileUpdate_3 alert, whose ProfileUpdate_8 button
 * passes on to WithdrawDialogClick and whose cancel button does nothing.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Progile Withdraw Click
 */
class WithdrawClick implements View.OnClickListener
{
	final ProfileUpdate profileUpdate;

	WithdrawClick(ProfileUpdate profileUpdate){
		this.profileUpdate = profileUpdate;
	}

	public void onClick(View v) {

		// This alert only asks; nothing reaches the server until its positive button is pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(profileUpdate, R.style.AppCompatAlertDialogStyle);
		builder.setTitle(this.profileUpdate.getString(R.string.Common_Alert)).setMessage(this.profileUpdate.getString(R.string.ProfileUpdate_3))
				.setPositiveButton(this.profileUpdate.getString(R.string.ProfileUpdate_8), new WithdrawDialogClick(this)).setNegativeButton(this.profileUpdate.getString(R.string.Common_Cancel), new
				DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}

				}).show();


	}
}

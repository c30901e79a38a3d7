/*
 * Handles the PIN reissue button. It reads today's reissue count from ProfileUpdate.prefs, then
 * either refuses with pin_invite_5 or asks for confirmation with pin_invite_3. Confirming hands
 * the day key and the current count to ReissuePinConfirm, which starts ReissuePinTask; that task
 * stores the count plus one after a successful reissue.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;

class ReissuePinClick implements View.OnClickListener {
	final ProfileUpdate profileUpdate;

	ReissuePinClick(ProfileUpdate profileUpdate) {
		this.profileUpdate = profileUpdate;
	}

	@Override
	public void onClick(View v) {

		// Daily reissue limit. The first 8 characters of the display date form the day key, so the
		// limit depends on AppUtil.setDateToDisp's format. A key already at 3 or more blocks the
		// reissue.
		String dateString = AppUtil.setDateToDisp(profileUpdate, new Date().getTime());
		dateString = dateString.substring(0, 8);

		// A day with no stored key reads as 0. After successful reissues at counts 0, 1 and 2, the
		// key holds 3.
		int reissueCout = ProfileUpdate.prefs.getInt("REISSUE_COUNT_" + dateString, 0);

		AlertDialog.Builder builder;
		if (reissueCout >= 3) {

			builder = new AlertDialog.Builder(profileUpdate, R.style.AppCompatAlertDialogStyle);
			builder.setTitle(profileUpdate.getString(R.string.Common_Alert)).setMessage(profileUpdate.getString(R.string.pin_invite_5)).setPositiveButton(profileUpdate.getString(R.string.Common_OK), new
					DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

						}

					}).show();
		} else {

			builder = new AlertDialog.Builder(profileUpdate, R.style.AppCompatAlertDialogStyle);
			builder.setTitle(profileUpdate.getString(R.string.Common_Alert)).setMessage(profileUpdate.getString(R.string.pin_invite_3))
					.setPositiveButton(profileUpdate.getString(R.string.Common_OK), new ReissuePinConfirm(this, dateString, reissueCout))
					.setNegativeButton(profileUpdate.getString(R.string.Common_Cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

						}

					}).show();
		}

	}

}

/*
 * Reissues the PIN in the background, then reports on the main thread. doInBackground calls
 * setReissuePinCode and, on success, raises the day's REISSUE_COUNT_ key by one and refreshes the
 * session. onPostExecute dismisses the shared progress dialog. On success it shows
 * SessionState.getPinCode in the PIN view with pin_invite_4, and otherwise it shows
 * Common_Error_1.
 */
package com.vellario.android.gper.global;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.TextView;

import com.vellario.android.gper.global.model.ResponseResult;

class ReissuePinTask extends AsyncTask<Void, Void, String[]> {
	/**
	 * Written in doInBackground and read in onPostExecute. AsyncTask runs the second after the
	 * first returns, so it sees that value.
	 */
	ResponseResult result;

	final ReissuePinConfirm confirm;

	ReissuePinTask(ReissuePinConfirm confirm) {
		this.confirm = confirm;
	}

	@Override
	protected void onPostExecute(String[] result) {
		super.onPostExecute(result);

		if (confirm.reissueClick.profileUpdate.progressDialog != null) {
			confirm.reissueClick.profileUpdate.progressDialog.dismiss();
		}
		if (this.result.IsOk) {
			TextView mTextReg = (TextView) confirm.reissueClick.profileUpdate.findViewById(R.id.text_pin_code);
			mTextReg.setText(SessionState.getPinCode());
			AppUtil.setToastMessage(confirm.reissueClick.profileUpdate, confirm.reissueClick.profileUpdate.getString(R.string.pin_invite_4));
		} else {
			AppUtil.setToastMessage(confirm.reissueClick.profileUpdate, confirm.reissueClick.profileUpdate.getString(R.string.Common_Error_1));
		}
	}

	@Override
	protected String[] doInBackground(Void... params) {
		result = GeofenceRepository.setReissuePinCode(confirm.reissueClick.profileUpdate, SessionState.getUsn(confirm.reissueClick.profileUpdate));

		if (result.IsOk) {
			SharedPreferences.Editor editor = ProfileUpdate.prefs.edit();
			editor.putInt("REISSUE_COUNT_" + confirm.date, confirm.count + 1);
			editor.commit();

			SessionState.RefreshSession(confirm.reissueClick.profileUpdate, "UPDATE");
		}

		return null;
	}
}

/*
 * Completes a withdrawal that outService already accepted. The background step only copies that
 * result. On success, onPostExecute clears every pref in mypref, truncates the local database
 * through DatabaseHelper and finishes all activities in the task.
 */
package com.vellario.android.gper.global;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.vellario.android.gper.global.model.ResponseResult;

class WithdrawTask extends AsyncTask<Void, Void, String[]> {
	ResponseResult result;

	final WithdrawTaskStarter starter;

	WithdrawTask(WithdrawTaskStarter starter) {
		this.starter = starter;
	}

	@Override
	protected void onPostExecute(String[] result) {
		super.onPostExecute(result);


		if ( starter.dialogClick.withdrawClick.profileUpdate.progressDialog != null ) {
			starter.dialogClick.withdrawClick.profileUpdate.progressDialog.dismiss();
		}

		if ( this.result.IsOk ) {

			SharedPreferences.Editor editor = ProfileUpdate.prefs.edit();
			editor.remove("JOIN_ID");
			// clear() removes every key in prefs, not just JOIN_ID. commit writes it synchronously
			// before the database is truncated.
			editor.clear();
			editor.commit();

			ProfileUpdate.database = DatabaseHelper.getInstance(starter.dialogClick.withdrawClick.profileUpdate).getWritableDatabase();
			DatabaseHelper.truncatDB(ProfileUpdate.database);

			starter.dialogClick.withdrawClick.profileUpdate.finishAffinity();
		}
	}

	@Override
	protected String[] doInBackground(Void... params) {


		// The confirm click's outService result, stored in a field and read in onPostExecute.
		// AsyncTask runs that after this method returns.
		this.result = starter.dialogClick.resultHolder;

		return null;
	}
}

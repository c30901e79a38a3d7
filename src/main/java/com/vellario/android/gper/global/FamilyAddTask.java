/*
 * Sends a request to add the current user to a family group off the UI thread, then reports the
 * outcome on the UI thread. doInBackground reads the group chosen in PinInviteActivity and the
 * session user, and stores the repository's reply in the result field. onPostExecute runs after
 * it, dismisses the progress dialog and toasts the reply, finishing the activity on success.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.vellario.android.gper.global.model.ResponseResult;

class FamilyAddTask extends AsyncTask<Void, Void, String[]>
{
    /**
     * Shared by both phases; it starts as a fresh object so the no-group branch only has to clear
     * IsOk.
     */
    ResponseResult result = new ResponseResult();
    private final ProgressDialog dialog;

    final PinConfirmListener  listener;
    FamilyAddTask(PinConfirmListener _listener, ProgressDialog _dialog)
    {
        listener     = _listener;
        dialog       = _dialog;
    }

    @Override
    protected void onPostExecute(String[] param)
    {
        super.onPostExecute(param);
        if (dialog != null)
        {
            dialog.dismiss();
        }

        if (result.IsOk == true)
        {
            AppUtil.setToastMessage(listener.activity, result.Message);
            listener.activity.finish();
        }
        else
        {
            String message;
            if (result.Code.equals("NO_DATA"))
            {
                message = listener.activity.getString(R.string.pin_invite_7);
            }
            else
            {
                message = result.Message;
            }
            AppUtil.setToastMessage(listener.activity, message);
        }
    }

    @Override
    protected String[] doInBackground(Void... params)
    {
        if (PinInviteActivity.groupInfo == null)
        {
            result.IsOk = false;
        }
        else
        {
            result = GeofenceRepository.requestFamilyAdd(listener.activity, listener.pin,
                    PinInviteActivity.groupInfo.usn, PinInviteActivity.groupInfo.name,
                    SessionState.getUsn(listener.activity), SessionState.getName(listener.activity), SessionState.getImgName(listener.activity));
        }
        // The reply travels through the result field, so the returned array is never used.
        return null;
    }
}

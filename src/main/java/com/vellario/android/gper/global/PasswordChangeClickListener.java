/*
 * Checks the two password fields and, when they match, starts a PasswordChangeTask with the
 * entered text and its own progress dialog. Any failed check ends in a toast instead.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

class PasswordChangeClickListener implements View.OnClickListener {

    final EditText passwordField, confirmField;
    final Context context;
    final Group group;

    PasswordChangeClickListener(EditText passwordField, EditText confirmField,
                                 Context context, Group group) {
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.context = context;
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        String password = passwordField.getText().toString();
        String confirmPassword = confirmField.getText().toString();
        // The checks run in order, and the first one that fails picks the message. An empty
        // password gives PasswordActivity_3, then an empty confirmation gives PasswordActivity_4,
        // then a mismatch gives PasswordActivity_5. For example, "abc" with "abd" passes both
        // emptiness checks and gets PasswordActivity_5. The comparison is exact with no trimming,
        // so "abc " does not match "abc".
        String errorMessage = "";

        if (password.equals("")) {
            errorMessage = context.getString(R.string.PasswordActivity_3);
        } else if (confirmPassword.equals("")) {
            errorMessage = context.getString(R.string.PasswordActivity_4);
        } else if (password.equals(confirmPassword)) {
            // This dialog is a local variable handed to the task. It is not stored in the shared
            // progressDialog field.
            ProgressDialog dialog = ProgressDialog.show(
                    context,
                    context.getString(R.string.Common_Alert),
                    context.getString(R.string.Common_Wait)
            );
            dialog.setCancelable(true);
            PasswordChangeTask task = new PasswordChangeTask(this, password, dialog);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
            // The return skips the toast below, which is meant only for the three error cases.
            return;
        } else {
            errorMessage = context.getString(R.string.PasswordActivity_5);
        }
        AppUtil.setToastMessage(context, errorMessage);
    }
}

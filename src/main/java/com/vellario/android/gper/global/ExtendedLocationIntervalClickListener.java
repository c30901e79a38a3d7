/*
 * Turns a choice among five radio buttons into an interval value and starts an
 * ExtendedLocationIntervalTask to store it for the group's Usn. A progress dialog is first placed
 * in the shared GperPopupDialogs.progressDialog field, and the task dismisses it from there when
 * it finishes.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

class ExtendedLocationIntervalClickListener implements View.OnClickListener {

    final Context context;
    final Group group;
    final RadioButton radio1, radio2, radio3, radio4, radio5;

    ExtendedLocationIntervalClickListener(Context context, Group group,
                                           RadioButton radio1, RadioButton radio2, RadioButton radio3,
                                           RadioButton radio4, RadioButton radio5) {
        this.context = context;
        this.group = group;
        this.radio1 = radio1;
        this.radio2 = radio2;
        this.radio3 = radio3;
        this.radio4 = radio4;
        this.radio5 = radio5;
    }

    @Override
    public void onClick(View v) {
        // The stored dialog is replaced on every click, even if one is already showing, and the
        // task dismisses only the one stored last.
        GperPopupDialogs.progressDialog = ProgressDialog.show(
                context,
                context.getString(R.string.Common_Alert),
                context.getString(R.string.item_shop_106)
        );
        GperPopupDialogs.progressDialog.setCancelable(true);

        // 300 serves as both the default and radio3's value. With radio3 checked, the negated test
        // fails and nothing reassigns it. With no button checked it also stays 300. radio1 gives
        // 30, radio2 60, radio4 600 and radio5 1800.
        int interval = 300;
        if (radio1.isChecked()) {
            interval = 30;
        } else if (radio2.isChecked()) {
            interval = 60;
        } else if (!radio3.isChecked()) {
            if (radio4.isChecked()) {
                interval = 600;
            } else if (radio5.isChecked()) {
                interval = 1800;
            }
        }
        new ExtendedLocationIntervalTask(this).execute(interval);
    }
}

/*
 * Maps a choice among four radio buttons to an interval value and runs LocationIntervalTask with
 * it. Before that, it stores a progress dialog in the shared GperPopupDialogs.progressDialog field
 * for the task to dismiss.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

class LocationIntervalClickListener implements View.OnClickListener {

    final Context context;
    final Group group;
    final RadioButton radio1, radio2, radio3, radio4;

    LocationIntervalClickListener(Context context, Group group,
                                   RadioButton radio1, RadioButton radio2,
                                   RadioButton radio3, RadioButton radio4) {
        this.context = context;
        this.group = group;
        this.radio1 = radio1;
        this.radio2 = radio2;
        this.radio3 = radio3;
        this.radio4 = radio4;
    }

    @Override
    public void onClick(View v) {
        GperPopupDialogs.progressDialog = ProgressDialog.show(
                context,
                context.getString(R.string.Common_Alert),
                context.getString(R.string.item_shop_106)
        );
        GperPopupDialogs.progressDialog.setCancelable(true);

        // 300 covers radio2 and the case where no button is checked. For radio2 the negated test
        // fails, so the value stays. radio1 gives 60, radio3 600 and radio4 1800.
        int interval = 300;
        if (radio1.isChecked()) {
            interval = 60;
        } else if (!radio2.isChecked()) {
            if (radio3.isChecked()) {
                interval = 600;
            } else if (radio4.isChecked()) {
                interval = 1800;
            }
        }
        new LocationIntervalTask(this).execute(interval);
    }
}

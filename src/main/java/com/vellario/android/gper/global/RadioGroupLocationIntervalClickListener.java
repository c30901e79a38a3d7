/*
 * Reads the checked id of a RadioGroup, maps it to an interval and runs
 * RadioGroupLocationIntervalTask. Before that, it stores a progress dialog in the shared
 * GperPopupDialogs.progressDialog field for the task to close.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

class RadioGroupLocationIntervalClickListener implements View.OnClickListener {

    final Context context;
    final RadioGroup radioGroup;
    final Group group;

    RadioGroupLocationIntervalClickListener(Context context, RadioGroup radioGroup, Group group) {
        this.context = context;
        this.radioGroup = radioGroup;
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        GperPopupDialogs.progressDialog = ProgressDialog.show(
                context,
                context.getString(R.string.Common_Alert),
                context.getString(R.string.item_shop_106)
        );
        GperPopupDialogs.progressDialog.setCancelable(true);

        int checkedId = radioGroup.getCheckedRadioButtonId();
        // 600 is the fallback. When nothing is checked, getCheckedRadioButtonId returns -1, which
        // matches no id, so the value stays 600, the same as select_3. select_0 gives the smallest
        // value, 10.
        int interval = 600;
        if (checkedId == R.id.select_0) {
            interval = 10;
        } else if (checkedId == R.id.select_1) {
            interval = 60;
        } else if (checkedId == R.id.select_2) {
            interval = 300;
        } else if (checkedId == R.id.select_3) {
            interval = 600;
        } else if (checkedId == R.id.select_4) {
            interval = 1800;
        }
        new RadioGroupLocationIntervalTask(this).execute(interval);
    }
}

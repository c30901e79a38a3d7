/*
 * Ends the save chain: on click it follows the stored listeners back to the activity, opens
 * LocationSaveListActivity with clear-top and single-top flags, and finishes the save screen so it
 * is not left behind.
 */
package com.vellario.android.gper.global;

import android.content.Intent;
import android.view.View;

class OpenListListener implements View.OnClickListener {
    final GoButtonListener goListener;

    OpenListListener(GoButtonListener goListener) {
        this.goListener = goListener;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(goListener.saveTask.confirmListener.clickListener.setting, LocationSaveListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        goListener.saveTask.confirmListener.clickListener.setting.startActivity(intent);
        goListener.saveTask.confirmListener.clickListener.setting.finish();
    }
}

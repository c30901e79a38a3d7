/*
 * On OK, closes the shared gDialog and asks GeofenceRepository to cancel the subscription for the
 * group's BleSn. The call runs directly on the UI thread, without an AsyncTask.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;

class UnsubscribeConfirmListener implements DialogInterface.OnClickListener {

    final UnsubscribeClickListener outer;

    UnsubscribeConfirmListener(UnsubscribeClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GperPopupDialogs.gDialog.dismiss();
        GeofenceRepository.setSubscriptionCancelBleSn(outer.context, outer.group.BleSn);
    }
}

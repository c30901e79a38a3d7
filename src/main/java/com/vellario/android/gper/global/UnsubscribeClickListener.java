/*
 * Asks the user to confirm cancelling the group's subscription. OK goes to
 * UnsubscribeConfirmListener, which reads context and group through this listener. Cancel and the
 * end of onClick both dismiss the shared gDialog. This class builds its dialog with the platform
 * android.app.AlertDialog, not the AppCompat builder.
 */
package com.vellario.android.gper.global;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

class UnsubscribeClickListener implements View.OnClickListener {

    final Context context;
    final Group group;

    UnsubscribeClickListener(Context context, Group group) {
        this.context = context;
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.Common_Alert))
                .setMessage(context.getString(R.string.gper_string_0155))
                .setPositiveButton(context.getString(R.string.Common_OK),
                        new UnsubscribeConfirmListener(this))
                .setNegativeButton(context.getString(R.string.Common_Cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GperPopupDialogs.gDialog.dismiss();
                            }
                        })
                .show();
        // show() does not wait for an answer, so the popup held in gDialog closes at once
        // while the confirmation stays open.
        GperPopupDialogs.gDialog.dismiss();
    }
}

/*
 * Drives the accept button of one family-request row. The button image is tinted on touch down,
 * and the tint is cleared on up or cancel. On release, offline mode shows only a notice; otherwise
 * a confirmation dialog names the group. Confirming hands this listener to AcceptDialogListener,
 * which starts AcceptTask using the adapter, image and row position kept here.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

class AcceptTouchListener implements View.OnTouchListener {
    final FamilyRequestAdapter adapter;
    final ImageView imageView;
    /**
     * Row index captured when getView bound this listener; AcceptTask later reads adapter.items at
     * this index, so the list must not shrink or reorder before the request runs.
     */
    final int position;

    AcceptTouchListener(FamilyRequestAdapter adapter, ImageView imageView, int position){
        this.adapter = adapter;
        this.imageView = imageView;
        this.position = position;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // A translucent dark filter marks the press; the fully transparent filter set on
            // ACTION_UP and ACTION_CANCEL removes it.
            imageView.setColorFilter(Color.parseColor("#30000000"));
        }else if(event.getAction() == MotionEvent.ACTION_UP) {
            imageView.setColorFilter(Color.parseColor("#00000000"));

            // In offline mode, no request is sent and the OK button only closes the notice.
            if (GperApplication.offlineMode) {
                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(adapter.context, R.style.AppCompatAlertDialogStyle);
                alert_confirm.setTitle(adapter.context.getString(R.string.Common_Alert));
                alert_confirm.setMessage(adapter.context.getString(R.string.famy_string_0362));
                alert_confirm.setPositiveButton(adapter.context.getString(R.string.Common_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(adapter.context.getString(R.string.Common_Alert));
                // The message is formatted with the row's group name; the work happens in the
                // positive button's AcceptDialogListener, while Cancel just closes the dialog.
                builder.setMessage(adapter.context.getString(R.string.ListAdapter_23, adapter.items.get(position).name))
                        .setPositiveButton(adapter.context.getString(R.string.ListAdapter_21), new AcceptDialogListener(this))
                        .setNegativeButton(adapter.context.getString(R.string.Common_Cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
            }
        }else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
            imageView.setColorFilter(Color.parseColor("#00000000"));
        }

        // Returning true consumes every event, including ACTION_DOWN, so the following UP or
        // CANCEL still reaches this listener; it also keeps the view's own click handling from
        // running.
        return true;
    }
}

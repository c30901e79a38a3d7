/*
 * Turns touches on a row's delete icon into a pressed tint and a confirmation dialog. Pressing
 * darkens the icon. Releasing clears the tint and shows a dialog whose OK button hands this
 * listener, with its adapter and row position, to DeleteConfirmListener, while Cancel does
 * nothing. A cancelled gesture only clears the tint.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

class DeleteTouchListener implements View.OnTouchListener {
    final SaveFileAdapter adapter;
    final int position;

    DeleteTouchListener(SaveFileAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
            // Consuming the down event is what lets the later up or cancel event reach this
            // listener.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));

            new AlertDialog.Builder(adapter.context, R.style.AppCompatAlertDialogStyle)
                    .setTitle(adapter.context.getString(R.string.Common_Alert))
                    .setMessage(adapter.context.getString(R.string.famy_string_0353))
                    .setPositiveButton(adapter.context.getString(R.string.Common_OK), new DeleteConfirmListener(this))
                    .setNegativeButton(adapter.context.getString(R.string.Common_Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));
        }
        // Move and other events are also consumed, with no action taken.
        return true;
    }
}

/*
 * Handles the OK button of the delete dialog for one list row, reading that row through the touch
 * listener's adapter and position. A row whose saveSn is zero is deleted as a file in the public
 * Downloads directory. Any other row is removed through GeofenceRepository for the current
 * session's user number. Only when the deletion succeeds is the entry removed from the list
 * activity's shared adapter and the count label refreshed.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteTouchListener touchListener;

    DeleteConfirmListener(DeleteTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean result = false;
        if (touchListener.adapter.entries.get(touchListener.position).saveSn == 0) {
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + touchListener.adapter.entries.get(touchListener.position).fileName;
            File targetFile = new File(filePath);
            result = targetFile.delete();

            // A failed file delete returns early, leaving the row and the count text unchanged.
            if (!result) {
                return;
            }

            LocationSaveListActivity.adapter.remove(touchListener.adapter.entries.get(touchListener.position));
            LocationSaveListActivity.adapter.notifyDataSetChanged();
            LocationSaveListActivity.countText.setText(touchListener.adapter.context.getString(R.string.famy_string_0357, LocationSaveListActivity.adapter.getCount()));
        } else {
            int usn = SessionState.getUsn(touchListener.adapter.context);
            // A result that is not OK also returns early, so the list keeps the row.
            if (!GeofenceRepository.removeLocationSaveData(touchListener.adapter.context, usn, touchListener.adapter.entries.get(touchListener.position).saveSn).IsOk) {
                return;
            }

            LocationSaveListActivity.adapter.remove(touchListener.adapter.entries.get(touchListener.position));
            LocationSaveListActivity.adapter.notifyDataSetChanged();
            LocationSaveListActivity.countText.setText(touchListener.adapter.context.getString(R.string.famy_string_0357, LocationSaveListActivity.adapter.getCount()));
        }
    }
}

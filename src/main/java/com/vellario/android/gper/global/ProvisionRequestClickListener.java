/*
 * Builds a purchase request for the group chosen in the spinner and asks the user to confirm it.
 * The selection index is used directly into GeofenceRepository.getMyGperList, so the spinner's
 * entries must follow that list's order. Groups in one of three cancel states get a notice. The
 * duplicate-payment checkbox sets autoRebuy. OK hands the request to ProvisionConfirmListener,
 * which shows progress and runs the purchase task.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

class ProvisionRequestClickListener implements View.OnClickListener {

    final Spinner spinner;
    final Context context;
    final int code;
    final String category;
    final CheckBox duplicateCheck;
    final int count;
    final String itemName;

    ProvisionRequestClickListener(Spinner spinner, Context context, int code,
                                   String category, CheckBox duplicateCheck, int count, String itemName) {
        this.spinner = spinner;
        this.context = context;
        this.code = code;
        this.category = category;
        this.duplicateCheck = duplicateCheck;
        this.count = count;
        this.itemName = itemName;
    }

    @Override
    public void onClick(View v) {
        int idx = spinner.getSelectedItemPosition();
        // An index of -1 (nothing selected) or one past the list's end makes List.get throw.
        // ProvisionStatus must be non-null for the equals checks below.
        Group group = (Group) GeofenceRepository.getMyGperList(context).get(idx);

        if (group.ProvisionStatus.equals("CANCEL") ||
                group.ProvisionStatus.equals("CANCEL_REQUEST_OVER_COUNT") ||
                group.ProvisionStatus.equals("CANCEL_REQUEST_OVER_DURATION")) {
            // The notice's OK button does nothing. The method continues past this block, so the
            // confirmation dialog below is shown as well.
            new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setTitle(context.getString(R.string.Common_Alert))
                    .setMessage(context.getString(R.string.famy_string_0560))
                    .setPositiveButton(context.getString(R.string.Common_OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { }
                            })
                    .show();
        }

        int hour = code;
        String hourCategory = category;
        // The toast appears only when the box is checked; the same checked state sets
        // autoRebuy to "Y" or "N".
        if (duplicateCheck.isChecked()) {
            AppUtil.setToastMessage(context, "중복 결제 방지 확인");
        }
        // Both isChecked reads happen within the same click, so they see the same state.
        boolean validation = duplicateCheck.isChecked();
        String isDuplicate = validation ? "Y" : "N";
        // Field mapping: count goes to goodsSn, category to action, and code to buySn. For
        // example, with code 3 and count 12 the request gets buySn 3 and goodsSn 12.
        FamilyOutRequest params = new FamilyOutRequest();
        params.context = context;
        params.goodsSn = count;
        params.action = hourCategory;
        params.buySn = hour;
        // buyCount is always 1 and message always empty; count, code and category come from the
        // constructor.
        params.buyCount = 1;
        params.autoRebuy = isDuplicate;
        params.itemName = itemName;
        // groupSn and groupUsn tie the request to the group picked in the spinner.
        params.groupSn = group.GroupSn;
        params.groupUsn = group.Usn;
        params.message = "";

        // OK passes params to ProvisionConfirmListener; Cancel closes the popup held in
        // gDialog.
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(context.getString(R.string.Common_Alert))
                .setMessage(context.getString(R.string.famy_string_0541))
                .setPositiveButton(context.getString(R.string.Common_OK),
                        new ProvisionConfirmListener(this, params))
                .setNegativeButton(context.getString(R.string.Common_Cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GperPopupDialogs.gDialog.dismiss();
                            }
                        })
                .show();
    }
}

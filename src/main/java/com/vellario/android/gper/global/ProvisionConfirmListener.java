/*
 * Handles the OK button of the purchase confirmation. It puts a progress dialog naming the item
 * into the shared GperPopupDialogs.progressDialog field, then runs a BuyGperTicketTask with the
 * prepared request.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.DialogInterface;

class ProvisionConfirmListener implements DialogInterface.OnClickListener {

    final ProvisionRequestClickListener outer;
    final FamilyOutRequest request;

    ProvisionConfirmListener(ProvisionRequestClickListener outer, FamilyOutRequest request) {
        this.outer = outer;
        this.request = request;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // item_shop_67 is formatted with itemName taken from the listener that built the request.
        GperPopupDialogs.progressDialog = ProgressDialog.show(
                outer.context,
                outer.context.getString(R.string.Common_Alert),
                outer.context.getString(R.string.item_shop_67, outer.itemName)
        );
        GperPopupDialogs.progressDialog.setCancelable(true);
        GperPopupDialogs.BuyGperTicketTask task = new GperPopupDialogs.BuyGperTicketTask();
        task.execute(request);
    }
}

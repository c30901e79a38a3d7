/*
 * Empty handler for the invite-impossible alert; OK only closes the dialog.
 */
package com.vellario.android.gper.global.view

import android.content.DialogInterface

internal object ImpossibleInviteListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}

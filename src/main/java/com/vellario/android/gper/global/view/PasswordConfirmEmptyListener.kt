/*
 * Empty handler for the empty-confirmation alert; OK only closes the dialog.
 */
package com.vellario.android.gper.global.view

import android.content.DialogInterface

internal object PasswordConfirmEmptyListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}

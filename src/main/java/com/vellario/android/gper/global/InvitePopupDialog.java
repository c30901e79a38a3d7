/*
 * Shows the invite popup layout as a dialog; its invite button starts ActivityChooseDevice from
 * the dialog's context and then dismisses the dialog.
 */
package com.vellario.android.gper.global;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vellario.android.gper.global.view.ActivityChooseDevice;

public class InvitePopupDialog extends Dialog {

	TextView inviteButton;

	public InvitePopupDialog(Context mContext) {
		super(mContext);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_invite);

		inviteButton = (TextView)findViewById(R.id.btn_invite);
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is wired in onCreate, so it exists only once the dialog has been
				// created, which show triggers on first display.
				Intent intent = new Intent(getContext(), ActivityChooseDevice.class);
				getContext().startActivity(intent);
				dismiss();
			}
		});
	}
}

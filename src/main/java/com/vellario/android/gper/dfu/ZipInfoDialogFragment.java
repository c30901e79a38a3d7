/*
 * Builds a dialog around a fixed informational layout about the DFU file, titled with the
 * file-info string and closed by a single OK button.
 */
package com.vellario.android.gper.dfu;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vellario.android.gper.global.R;

public class ZipInfoDialogFragment extends DialogFragment {
	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
		// The layout is inflated with no parent because the dialog attaches it through setView.
		final View view = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_zip_info, null);

		return new AlertDialog.Builder(requireContext())
				.setView(view)
				.setTitle(R.string.dfu_file_info)
				.setPositiveButton(R.string.Common_OK, null)
				.create();
	}

}

/*
 * Shows the DFU settings screen from an XML preference resource and keeps the summaries of the
 * packet-count and MBR-size entries equal to their stored values. onCreatePreferences fills the
 * screen and sets both summaries once. onResume registers the fragment as a shared-preference
 * listener and onPause removes it, so onSharedPreferenceChanged only fires between those two
 * calls. The change handler sends the packet-count and MBR-size keys to their summary updaters. It
 * shows an information dialog when packet receipt notifications are switched off below Android M,
 * or when assume-DFU mode is switched on.
 */
package com.vellario.android.gper.dfu;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.vellario.android.gper.global.R;

import no.nordicsemi.android.dfu.DfuSettingsConstants;

public class DfuSettingsFragment extends PreferenceFragmentCompat implements DfuSettingsConstants, SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String SETTINGS_KEEP_BOND = "settings_keep_bond";

	private void updateMbrSizeSummary() {
		final PreferenceGroup screen = getPreferenceScreen();
		final SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		// When the key has never been stored, "4096" is shown; otherwise the stored text is shown
		// exactly as saved.
		final String mbrSizeString = preferences.getString("settings_mbr_size", String.valueOf(4096));
		final Preference pref = screen.findPreference("settings_mbr_size");
		pref.setSummary(mbrSizeString);
	}

	private void updatePacketCountSummary() {
		final PreferenceGroup screen = getPreferenceScreen();
		final SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		String numberString = preferences.getString("settings_number_of_packets", String.valueOf(12));
		// A cleared field is stored as an empty string, which Integer.parseInt below cannot read,
		// so "12" is put back and saved. If the listener is registered, that save calls this
		// method again, and the second pass sees "12" and stops.
		if (TextUtils.isEmpty(numberString)) {
			numberString = String.valueOf(12);
			preferences.edit().putString("settings_number_of_packets", numberString).apply();
		}
		final Preference pref = screen.findPreference("settings_number_of_packets");
		pref.setSummary(numberString);
		final int number = Integer.parseInt(numberString);
		// show an info dialog for more than 200 packets below Android M
		if (number > 200 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// With a null listener, the OK button only closes the dialog.
			final DialogInterface.OnClickListener dismissListener = null;
			new AlertDialog.Builder(requireContext()).setMessage(R.string.dfu_settings_dfu_number_of_packets_info)
					.setTitle(R.string.dfu_settings_dfu_information)
					.setPositiveButton(R.string.Common_OK, dismissListener)
					.show();
		}
	}


	@Override
	public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
		addPreferencesFromResource(R.xml.settings_dfu);

		// Init summaries
		updatePacketCountSummary();
		updateMbrSizeSummary();
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		final SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		final AlertDialog.Builder builder;
		final int message;
		if ("settings_packet_receipt_notification_enabled".equals(key)) {
			// The dialog shows only when notifications are turned off on an API level below M, for
			// example off on API 22. Turning them off on M or later, or turning them on, returns
			// without a dialog.
			if (!preferences.getBoolean("settings_packet_receipt_notification_enabled", true)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					return;
			} else {
				return;
			}
			builder = new AlertDialog.Builder(requireContext());
			message = R.string.dfu_settings_dfu_number_of_packets_info;
		} else if ("settings_number_of_packets".equals(key)) {
			updatePacketCountSummary();
			return;
		} else if ("settings_mbr_size".equals(key)) {
			updateMbrSizeSummary();
			return;
		} else if ("settings_assume_dfu_mode".equals(key)) {
			// Only switching the option on shows the warning; switching it off does nothing.
			final boolean newValue = sharedPreferences.getBoolean(key, false);
			if (!newValue) {
				return;
			}
			builder = new AlertDialog.Builder(requireContext());
			message = R.string.dfu_settings_dfu_assume_dfu_mode_info;
		} else {
			return;
		}
		// Both dialog branches share this builder call; only the message resource differs.
		final DialogInterface.OnClickListener dismissListener = null;
		builder.setMessage(message)
				.setTitle(R.string.dfu_settings_dfu_information)
				.setPositiveButton(R.string.Common_OK, dismissListener)
				.show();
	}
}

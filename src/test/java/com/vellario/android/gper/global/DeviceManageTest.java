/*
 * Drives one registered tracker's device screen and checks what it shows and what each row's popup
 * saves. Most tests reach the screen through trackerScreen. The schedule test builds it by hand so
 * that the server holds an auto-notify item first. A tracker reported with protocol SKT gets a
 * popup with select_ choices instead of the radio_ ones. Each save is checked by a toast, by the
 * screen's row text, and by either the reopened popup or the stored preference.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The device screen a member opens from the map, its rows and their popups. */
@RunWith(GperTestRunner.class)
public class DeviceManageTest {

    @Test
    public void deviceScreenShowsTheTrackersRowsAndOpensItsProfile() {
        // The screen's texts are checked as one string: the 0132 string with the name in brackets,
        // the serial, the 0068 string formatted with 10, and the firmware version with a V prefix.
        DeviceManage screen = trackerScreen("kakaotalk-and-7201", 73001, "Backpack");

        String shown = texts(screen);
        assertTrue(shown, shown.contains(screen.getString(R.string.gper_string_0132) + "(Backpack)"));
        assertTrue(shown, shown.contains("73001"));
        assertTrue(shown, shown.contains(screen.getString(R.string.gper_string_0068, 10)));
        assertTrue(shown, shown.contains("V1.0.0"));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_notify_location).getVisibility());

        touch(screen, R.id.layout_profile);
        DeviceProfileUpdate profile = follow(DeviceProfileUpdate.class);
        waitUntil("the device's name", () -> texts(profile).contains("Backpack"));
    }

    @Test
    public void deviceScreenHidesItsProgressOnceLoaded() {
        DeviceManage screen = trackerScreen("kakaotalk-and-7208", 73008, "Backpack");
        assertEquals(View.GONE, screen.findViewById(R.id.icon_progress).getVisibility());
    }

    @Test
    public void intervalPopupSavesTheIntervalAndTheScreenShowsIt() {
        DeviceManage screen = trackerScreen("kakaotalk-and-7202", 73002, "Backpack");

        touch(screen, R.id.layout_device_interval);
        // radio_4 is labelled with the 0068 string for 30. Saving it must put that label in the
        // row and leave radio_4 checked when the popup reopens.
        assertEquals(screen.getString(R.string.gper_string_0068, 30), ((RadioButton) dialogView(R.id.radio_4)).getText().toString());
        dialogClick(R.id.radio_4);
        dialogClick(R.id.menu_save);

        assertEquals(screen.getString(R.string.gper_string_0125), lastToast());
        waitUntil("the new interval", () -> texts(screen).contains(screen.getString(R.string.gper_string_0068, 30)));
        touch(screen, R.id.layout_device_interval);
        assertTrue(((RadioButton) dialogView(R.id.radio_4)).isChecked());
    }

    @Test
    public void otherTrackersGetTheMinutePopup() {
        // The SKT protocol is reported before the screen opens. Its popup hides select_0, starts
        // with select_3 checked, and labels select_2 with the 0068 string for 5.
        trackerReport(73007, "protocol=SKT");
        DeviceManage screen = trackerScreen("kakaotalk-and-7207", 73007, "Backpack");

        touch(screen, R.id.layout_device_interval);
        assertEquals(View.GONE, dialogView(R.id.select_0).getVisibility());
        assertTrue(((RadioButton) dialogView(R.id.select_3)).isChecked());
        assertEquals(screen.getString(R.string.gper_string_0068, 5), ((RadioButton) dialogView(R.id.select_2)).getText().toString());
        dialogClick(R.id.select_2);
        dialogClick(R.id.menu_save);

        waitUntil("the new interval", () -> texts(screen).contains(screen.getString(R.string.gper_string_0068, 5)));
    }

    @Test
    public void notifyLocationScheduleIsSavedToTheServerAndTheSetting() throws Exception {
        joinNewMember("kakaotalk-and-7206", "Mina");
        registerTracker(73006, "Backpack", 37.5665, 126.9780);
        // The held item sets the schedule from 8 to 22, so the row reads 8:00 ~ 22:00 and the
        // start spinner opens at position 8.
        apiserver.HeldItems.give(GperTestRunner.server(), 73006, "FUNC_AUTO_NOTIFY_LOCATION", "8", "22", "1", "0", "Y");
        MapSystem.setMapSystem(app(), "DAUM"); // the map chosen in Settings, as its map popup saves it
        launch();
        DeviceManage screen = openFromMap(follow(MapActivity.class), "Backpack");
        assertTrue(texts(screen), texts(screen).contains("8:00 ~ 22:00"));

        touch(screen, R.id.layout_device_location_notify);
        assertEquals(8, ((Spinner) dialogView(R.id.spinner_time_start)).getSelectedItemPosition());
        ((Spinner) dialogView(R.id.spinner_time_start)).setSelection(9);
        ((Spinner) dialogView(R.id.spinner_time_end)).setSelection(18);
        ((Spinner) dialogView(R.id.spinner_interval)).setSelection(0);
        ((Spinner) dialogView(R.id.spinner_weekday)).setSelection(1);
        // Positions 9 and 18 come back as start 9 and end 18, so hours map one to one onto spinner
        // positions. Weekday position 1 is likewise stored as 1.
        dialogClick(R.id.menu_save);

        waitUntil("the saved notice", () -> screen.getString(R.string.item_shop_105).equals(lastToast()));
        waitUntil("the new schedule", () -> texts(screen).contains("9:00 ~ 18:00"));
        assertTrue(texts(screen), texts(screen).contains(screen.getString(R.string.item_shop_98) + " " + screen.getString(R.string.item_shop_93)));
        // The schedule is kept in the preferences as a JSON array under SETTING_NOTIFY_LOCATION.
        // Its first entry holds the saved hours, the weekday and the enable flag.
        JSONObject saved = new JSONArray(prefs().getString("SETTING_NOTIFY_LOCATION", "[]")).getJSONObject(0);
        assertEquals(9, saved.getInt("start"));
        assertEquals(18, saved.getInt("end"));
        assertEquals(1, saved.getInt("weekday"));
        assertTrue(saved.getBoolean("is_enable"));
    }

    @Test
    public void passwordPopupStoresTheNewPassword() {
        DeviceManage screen = trackerScreen("kakaotalk-and-7203", 73003, "Backpack");

        touch(screen, R.id.layout_device_password);
        // The same four digits typed twice give the 0129 toast. The password then shows both in
        // its row and in the reopened popup's text_password.
        dialogType(R.id.password_new, "4321");
        dialogType(R.id.password_confirm, "4321");
        dialogClick(R.id.menu_save);

        assertEquals(screen.getString(R.string.gper_string_0129), lastToast());
        waitUntil("the new password in its row", () -> texts(screen).contains("4321"));
        touch(screen, R.id.layout_device_password);
        assertEquals("4321", ((TextView) dialogView(R.id.text_password)).getText().toString());
    }

    @Test
    public void passwordMustBeFourDigitsTypedTwice() {
        DeviceManage screen = trackerScreen("kakaotalk-and-7204", 73004, "Backpack");

        touch(screen, R.id.layout_device_password);
        // Three digits fail with the 0126 toast. Four digits that differ fail with the 0128 toast
        // and clear the new-password field. The popup stays open between the two tries.
        dialogType(R.id.password_new, "432");
        dialogType(R.id.password_confirm, "432");
        dialogClick(R.id.menu_save);
        assertEquals(screen.getString(R.string.gper_string_0126), lastToast());

        dialogType(R.id.password_new, "4321");
        dialogType(R.id.password_confirm, "1234");
        dialogClick(R.id.menu_save);
        assertEquals(screen.getString(R.string.gper_string_0128), lastToast());
        assertEquals("", ((TextView) dialogView(R.id.password_new)).getText().toString());

        // After both failures no password was stored, and the reopened popup hides text_password.
        touch(screen, R.id.layout_device_password);
        assertEquals(View.GONE, dialogView(R.id.text_password).getVisibility());
    }

    @Test
    public void removingTheDeviceTakesItOffTheServerAndTheMap() {
        DeviceManage screen = trackerScreen("kakaotalk-and-7205", 73005, "Backpack");

        touch(screen, R.id.layout_device_delete);
        // The confirmation is the 0046 string formatted with the serial and the name.
        assertTrue(dialogTexts(), dialogTexts().contains(screen.getString(R.string.gper_string_0046, "73005", "Backpack")));
        dialogClick(R.id.menu_yes);
        waitUntil("the device screen to close", screen::isFinishing);

        // A fresh launch reloads the member's devices. With none left, the register row in
        // Settings opens a popup offering an invite button instead of the device list.
        launch();
        touch(follow(MapActivity.class), R.id.layout_logo);
        SettingActivity settings = follow(SettingActivity.class);
        touch(settings, R.id.layout_register);
        assertTrue("no device left: the register row offers the invitation", dialogShown() && dialogView(R.id.btn_invite) != null);
    }
}

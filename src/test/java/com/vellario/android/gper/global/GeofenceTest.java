/*
 * Drives the safe-zone screens of a tracker under Robolectric through the AppDriver helpers,
 * against the one test API server that GperTestRunner shares across the JVM. Each test opens a
 * tracker's device screen with trackerScreen and reaches the zone list with zonesOf. It then adds
 * or edits zones on GeofenceSettingActivity, finishing each save through saveZone, or seeds zones
 * straight through GeofenceRepository. Results are checked on screen with texts and waitUntil, and
 * in the parameters of the last set_geofence_setting call the server recorded. Because saveZone
 * returns only once the setting screen is finishing, checks on the list always come after the save
 * has gone through.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;
import com.vellario.android.gper.global.config.AppConstants;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** A tracker's safe zones, listed, added (at a searched address), edited and deleted, on the Daum map. */
@RunWith(GperTestRunner.class)
public class GeofenceTest {

    /**
     * Touches the device screen's safe-zone row and returns the GeofenceList screen that the touch
     * starts.
     */
    private static GeofenceList zonesOf(DeviceManage screen) {
        touch(screen, R.id.layout_device_safe_zone);
        return follow(GeofenceList.class);
    }

    /** Fills in the zone's name on its setting screen and confirms the save. */
    private static void saveZone(GeofenceSettingActivity setting, String name) {
        type(setting, R.id.edit_geofence_name, name);
        click(setting, R.id.btn_save);
        // A save first asks for confirmation: the dialog must show the famy_string_0436 text
        // before its positive button (button1) is pressed.
        assertTrue(dialogTexts().contains(setting.getString(R.string.famy_string_0436)));
        dialogButton(android.R.id.button1);
        // Waiting here keeps callers from checking the list before the save has finished and the
        // screen has closed.
        waitUntil("the setting screen to close", setting::isFinishing);
    }

    @Test
    public void safeZonesAreAddedEditedAndDeleted() {
        DeviceManage screen = trackerScreen("kakaotalk-and-7601", 77001, "Backpack");
        GeofenceList zones = zonesOf(screen);
        ListView list = zones.findViewById(R.id.geofence_list);

        click(zones, R.id.btn_geofence_add);
        saveZone(follow(GeofenceSettingActivity.class), "School");
        // The list refreshes after the setting screen closes, so the new row is polled for rather
        // than asserted at once.
        waitUntil("the new zone", () -> texts(zones).contains("School"));

        // rowShowing finds the list row that shows this text; its modify button opens the same
        // setting screen in edit mode.
        rowShowing(list, "School").findViewById(R.id.btn_modify).performClick();
        GeofenceSettingActivity edit = follow(GeofenceSettingActivity.class);
        // The edit screen starts filled with the zone's current name.
        assertEquals("School", ((TextView) edit.findViewById(R.id.edit_geofence_name)).getText().toString());
        saveZone(edit, "Home");
        // Both conditions are needed: a rename must replace the zone, so a second row named Home
        // beside School would fail.
        waitUntil("the renamed zone", () -> texts(zones).contains("Home") && !texts(zones).contains("School"));
        // After the rename the device screen shows the item_shop_82 string formatted with 1, so
        // exactly one zone is counted.
        waitUntil("the count on the device screen", () -> texts(screen).contains(screen.getString(R.string.item_shop_82, 1)));

        rowShowing(list, "Home").findViewById(R.id.btn_delete).performClick();
        // Deleting also asks first, with the famy_string_0439 text, before the positive button
        // removes the zone.
        assertTrue(dialogTexts().contains(zones.getString(R.string.famy_string_0439)));
        dialogButton(android.R.id.button1);
        waitUntil("the list without the zone", () -> !texts(zones).contains("Home"));
        // With the list empty again, the add button is visible; compare the full list below, where
        // it is gone.
        assertEquals(View.VISIBLE, zones.findViewById(R.id.btn_geofence_add).getVisibility());
    }

    /**
     * The tall screen qualifier lets all five rows and the footer be laid out, so getChildAt can
     * reach the last child.
     */
    @Test
    @Config(qualifiers = "h1500dp")
    public void fiveZonesPerTrackerAndEachZoneNeedsAName() {
        DeviceManage screen = trackerScreen("kakaotalk-and-7602", 77002, "Backpack");
        // A second tracker gives the member spinner a second entry; Backpack stays first (index 0)
        // and Bike second (index 1).
        registerTracker(77003, "Bike", 37.5, 127.0);
        Group backpack = GeofenceRepository.getMyGperList(app(), true).get(0);
        for (int i = 1; i <= 5; i++) {
            // Five zones are seeded through the repository, each with radius 500 at the same
            // point, to reach the list's limit without using the screens.
            assertTrue(GeofenceRepository.setGeofenceSetting(app(), 0, backpack.GroupSn, backpack.Usn, "Zone " + i, 500, true, true,
                    37.5665, 126.9780).IsOk);
        }
        GeofenceList zones = zonesOf(screen);
        ListView list = zones.findViewById(R.id.geofence_list);
        // Ensures Zone 5 is shown, so the last laid-out child is the one after all five rows.
        rowShowing(list, "Zone 5");
        View last = list.getChildAt(list.getChildCount() - 1);
        // At five zones the last child shows the limit notice and hides its add button.
        assertEquals(View.VISIBLE, last.findViewById(R.id.layout_geofence_limit).getVisibility());
        assertEquals(View.GONE, last.findViewById(R.id.btn_geofence_add).getVisibility());

        ((Spinner) zones.findViewById(R.id.spinner_member)).setSelection(1);
        // Lets the spinner's selection callback run, which reloads the list for Bike.
        idle();
        // Bike has no zones, so no text containing Zone remains.
        waitUntil("Bike's empty list", () -> !texts(zones).contains("Zone"));
        click(zones, R.id.btn_geofence_add);
        GeofenceSettingActivity setting = follow(GeofenceSettingActivity.class);
        // An empty name is refused: the famy_string_0434 dialog shows and the setting screen stays
        // open.
        type(setting, R.id.edit_geofence_name, "");
        click(setting, R.id.btn_save);
        assertTrue(dialogTexts().contains(setting.getString(R.string.famy_string_0434)));
        assertFalse(setting.isFinishing());
    }

    @Test
    public void editingAZoneKeepsItsRadius() {
        DeviceManage screen = trackerScreen("kakaotalk-and-7604", 77005, "Backpack");
        Group backpack = GeofenceRepository.getMyGperList(app(), true).get(0);
        // A 1500 radius is seeded so the edit screen's radius spinner has to map metres to its
        // label.
        assertTrue(GeofenceRepository.setGeofenceSetting(app(), 0, backpack.GroupSn, backpack.Usn, "Park", 1500, true, true,
                37.5665, 126.9780).IsOk);
        GeofenceList zones = zonesOf(screen);
        rowShowing(zones.findViewById(R.id.geofence_list), "Park").findViewById(R.id.btn_modify).performClick();
        GeofenceSettingActivity edit = follow(GeofenceSettingActivity.class);
        // 1500 metres shows as the 1.5km spinner item.
        assertEquals("1.5km", ((Spinner) edit.findViewById(R.id.spinner_radius)).getSelectedItem());
        saveZone(edit, "Park");
        // Saving without touching the radius sends 1500 again, so the label maps back to metres
        // unchanged.
        assertEquals("1500", GperTestRunner.server().lastCall("set_geofence_setting").get("geofence_radius"));
    }

    @Test
    public void aClosedZoneListNoLongerTakesTheScreensMessages() {
        GeofenceList zones = zonesOf(trackerScreen("kakaotalk-and-7605", 77006, "Backpack"));
        // fieldOf takes the zone list's field of type BroadcastReceiver, the one it registered for
        // the screen's messages.
        BroadcastReceiver receiver = (BroadcastReceiver) fieldOf(zones, BroadcastReceiver.class);
        click(zones, R.id.btn_close);
        destroy(zones);
        // After close and destroy, that receiver is no longer among those for the DISPLAY_MESSAGE
        // action.
        assertFalse(shadowOf(app()).getReceiversForIntent(new Intent("com.vellario.android.gper.global.DISPLAY_MESSAGE")).contains(receiver));
    }

    @Test
    public void theAddressSearchPlacesTheZoneAtTheFoundAddress() {
        DeviceManage screen = trackerScreen("kakaotalk-and-7603", 77004, "Backpack");
        click(zonesOf(screen), R.id.btn_geofence_add);
        GeofenceSettingActivity setting = follow(GeofenceSettingActivity.class);
        AutoCompleteTextView search = setting.findViewById(R.id.autocomplete);
        search.setText("Sejong-daero 110");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The server has no places set yet, so the first search ends in the gper_string_0160
        // alert.
        waitUntil("the not-found alert", () -> dialogTexts().contains(setting.getString(R.string.gper_string_0160)));
        dialogButton(android.R.id.button1);

        // One place is set: its y (37.5663) is the latitude and its x (126.9779) the longitude.
        GperTestRunner.server().setSetting("places", List.of(Map.of("address_name", "Sejong-daero 110, Jung-gu, Seoul", "x", "126.9779", "y", "37.5663")));
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A found address clears the search field, which is what is polled for.
        waitUntil("the found address", () -> search.getText().length() == 0);
        saveZone(setting, "City Hall");
        // The saved zone carries the place's coordinates as sent strings, y as geofence_latitude
        // and x as geofence_longitude.
        assertEquals("37.5663", GperTestRunner.server().lastCall("set_geofence_setting").get("geofence_latitude"));
        assertEquals("126.9779", GperTestRunner.server().lastCall("set_geofence_setting").get("geofence_longitude"));
    }

    /** The screen stays usable while the address search waits for its answer, which then shows. */
    @Test
    public void theAddressSearchWaitsForItsAnswerBehindTheScreen() throws Exception {
        DeviceManage screen = trackerScreen("kakaotalk-and-7606", 77007, "Backpack");
        click(zonesOf(screen), R.id.btn_geofence_add);
        GeofenceSettingActivity setting = follow(GeofenceSettingActivity.class);
        CountDownLatch hostAnswers = new CountDownLatch(1);
        // heldHost is given the latch and an empty documents answer; the test relies on that
        // answer not arriving until the latch is counted down.
        HttpServer host = heldHost(hostAnswers, "{\"documents\":[]}".getBytes());
        String searchServer = AppConstants.ADDRESS_SEARCH_ADDR;
        // Points the app's address search at that local host; the finally block restores the old
        // address and stops the host, even when an assertion fails.
        AppConstants.ADDRESS_SEARCH_ADDR = "http://127.0.0.1:" + host.getAddress().getPort();
        try {
            AutoCompleteTextView search = setting.findViewById(R.id.autocomplete);
            search.setText("Nowhere 1");
            search.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // No dialog while the answer is held: the search has not finished and the screen is
            // not blocked waiting for it.
            assertFalse(dialogShown());
            hostAnswers.countDown();
            // Once released, the empty documents list gives the same not-found alert as an unknown
            // address.
            waitUntil("the not-found alert", () -> dialogTexts().contains(setting.getString(R.string.gper_string_0160)));
        } finally {
            AppConstants.ADDRESS_SEARCH_ADDR = searchServer;
            host.stop(0);
        }
    }

    /** A new zone is saved for the member picked on its screen, not for the one whose list opened it. */
    @Test
    public void aZoneIsSavedForTheMemberPickedOnItsScreen() {
        DeviceManage screen = trackerScreen("kakaotalk-and-7607", 77008, "Backpack");
        registerTracker(77009, "Bike", 37.5, 127.0);
        // Bike is the second tracker in the list, index 1.
        Group bike = GeofenceRepository.getMyGperList(app(), true).get(1);
        click(zonesOf(screen), R.id.btn_geofence_add);
        GeofenceSettingActivity setting = follow(GeofenceSettingActivity.class);
        ((Spinner) setting.findViewById(R.id.spinner_member)).setSelection(1);
        saveZone(setting, "Garage");
        // The sent group_usn is Bike's Usn, so the screen's own spinner decides the member.
        assertEquals("" + bike.Usn, GperTestRunner.server().lastCall("set_geofence_setting").get("group_usn"));
    }
}

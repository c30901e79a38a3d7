/*
 * Drives GPER tracker registration through the app's screens, with Bluetooth LE advertisements,
 * phone location and server device records simulated by the test helpers. signIn joins a fresh
 * member and returns their map; openRegistration goes from that map's device popup to the search
 * step; pick advertises a tracker and selects it from the list. A test that calls signIn twice
 * acts as the second member from then on, and can register a tracker for the first member directly
 * through GeofenceRepository. The tests cover the BLE list filter, the CANCEL and STOP1 server
 * statuses, password checks with a lock after five failures, and joining or signing in to an
 * account already on a tracker.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A signed-in member picks a GPER tracker, finds it over Bluetooth LE and registers it. */
@RunWith(GperTestRunner.class)
public class RegisterTrackerTest {

    /**
     * SETTING_MAP_SYSTEM is committed before joinNewMember, so the map that opens already uses the
     * chosen system.
     */
    private static MapActivity signIn(String joinId, String name) {
        // the map the member chose in the settings (Google's needs Play services, absent here)
        prefs().edit().putString("SETTING_MAP_SYSTEM", "DAUM").commit();
        return joinNewMember(joinId, name);
    }

    /** From a map with no device: the invite popup, the GPER choice, the search (step 2). */
    private static InviteActivity openRegistration(MapActivity map) {
        // The layout_gper choice opens InviteActivity, and btn_next moves it from the first step
        // to the Bluetooth search.
        touch(chooseDevice(map).findViewById(R.id.layout_gper));
        InviteActivity invite = follow(InviteActivity.class);
        click(invite, R.id.btn_next);
        return invite;
    }

    /** The tracker advertises; the member picks it in the list and goes on. */
    private static void pick(InviteActivity invite, int bleSn) {
        // advertise returns more than zero once a scan is running, so waitUntil keeps advertising
        // until it is. The last byte of the address is bleSn % 90 in two digits: for 70011 that is
        // 70011 − 69930 = 81, giving "00:11:22:33:44:81". The false flag gives the "(SOS:off)"
        // entry that the next line waits for.
        waitUntil("a scan", () -> advertise("GPER", String.format("00:11:22:33:44:%02d", bleSn % 90), bleSn, 2, false, -60) > 0);
        waitUntil("the tracker in the list", () -> texts(invite).contains(bleSn + " (SOS:off)"));
        ListView list = invite.findViewById(R.id.device_list);
        // Only the first row is clicked, which relies on this tracker being the row at index 0.
        list.getChildAt(0).findViewById(R.id.select_list).performClick();
        click(invite, R.id.btn_next);
    }

    /**
     * Reads the serial chosen on the form; after a refused pick it is empty, as the
     * cancelled-tracker test checks.
     */
    private static String shownSerial(InviteActivity invite) {
        return ((TextView) invite.findViewById(R.id.text_beacon_sn)).getText().toString();
    }

    /**
     * The GPS provider's switch and a network fix carrying the current time are set separately, so
     * the app can have a location while GPS is still reported off.
     */
    private static void phoneLocation(boolean gpsOn, double latitude, double longitude) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** A tracker someone registered earlier with a device password (as the device settings store it). */
    private static void registeredWithPassword(int bleSn, String name, String password) {
        // Registers the tracker straight through the repository for the member signed in at that
        // moment, with the password passed through getEncryptData; the UI tests later compare
        // stored passwords against the same encryption.
        com.vellario.android.gper.global.model.ResponseResult result = GeofenceRepository.setFamilyAddGper(app(), 0, 0,
                SessionState.getUsn(app()), SessionState.getName(app()), "GPER", bleSn, name, null, null,
                37.5, 127.0, 0F, "", GeofenceRepository.getEncryptData(app(), password));
        assertTrue(result.IsOk);
    }

    @Test
    public void newTrackerFoundOverBluetoothIsRegisteredAndSelectedOnTheMap() {
        MapActivity map = signIn("kakaotalk-and-6001", "Jisoo");
        InviteActivity invite = openRegistration(map);
        pick(invite, 70011);
        assertEquals("70011", shownSerial(invite));
        type(invite, R.id.edit_device_name, "Schoolbag");
        type(invite, R.id.password_new, "4321");
        type(invite, R.id.password_confirm, "4321");

        // With GPS off, the confirmed registration stops at a location prompt. Its positive button
        // starts the system location settings instead of registering.
        phoneLocation(false, 37.5, 127.0);
        click(invite, R.id.btn_confirm);
        assertTrue(dialogTexts(invite).contains("Register device 70011?"));
        dialogButton(invite, android.R.id.button1);
        // The prompt may appear only after the confirmation is handled, so the wait checks both
        // that a dialog exists and that it holds the prompt text.
        waitUntil("the location prompt", () -> dialogOf(invite) != null && dialogTexts(invite).contains(invite.getString(R.string.gper_string_0074)));
        dialogButton(invite, android.R.id.button1);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());

        // With GPS turned on, the same confirm and positive button now lead through to a new map.
        phoneLocation(true, 37.5, 127.0);
        click(invite, R.id.btn_confirm);
        dialogButton(invite, android.R.id.button1);
        MapActivity opened = follow(MapActivity.class);
        waitUntil("the tracker on the map", () -> texts(opened).contains("Schoolbag"));
        // The map opened before registration also updates, showing the tracker selected as
        // name(serial).
        waitUntil("the tracker selected", () -> texts(map).contains("Schoolbag(70011)"));
        assertTrue("no ticket: service stopped", texts(map).contains(map.getString(R.string.famy_string_0555)));
        // The server holds the password typed on the form in its encrypted form, so it equals
        // getEncryptData of "4321".
        assertEquals(GeofenceRepository.getEncryptData(app(), "4321"), GeofenceRepository.getBleDeviceInfo(app(), 70011, "").Password);
    }

    @Test
    public void onlyGperAdvertisementsWithASerialAreListedOnceEachWithTheirSosState() {
        MapActivity map = signIn("kakaotalk-and-6002", "Dami");
        InviteActivity invite = openRegistration(map);
        // After the scan starts, the same address advertises again with a different last value,
        // followed by a non-GPER name and a GPER advertisement with serial 1. Only the first
        // tracker is expected in the list, shown with SOS on.
        waitUntil("a scan", () -> advertise("GPER", "00:11:22:33:44:01", 70101, 3, true, -55) > 0);
        advertise("GPER", "00:11:22:33:44:01", 70101, 3, true, -50);
        advertise("PHONE", "00:11:22:33:44:02", 70102, 3, false, -50);
        advertise("GPER", "00:11:22:33:44:03", 1, 3, false, -50);
        waitUntil("the tracker in the list", () -> texts(invite).contains("70101 (SOS:on)"));

        String shown = texts(invite);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of "SOS:" occurrences. "70101 (SOS:on)" splits into 2 pieces, giving 1 entry.
        assertEquals(shown, 1, shown.split("SOS:", -1).length - 1);
    }

    @Test
    public void cancelledTrackerIsRefusedAndStoppedOneRegisteredAfterAWarning() {
        // CANCEL refuses the tracker outright, while STOP1 warns first but still lets the member
        // go on.
        GperTestRunner.server().setDevice(70201, "GPER", "CANCEL");
        GperTestRunner.server().setDevice(70202, "GPER", "STOP1");
        MapActivity map = signIn("kakaotalk-and-6003", "Hana");
        InviteActivity invite = openRegistration(map);

        pick(invite, 70201);
        assertTrue(dialogTexts(invite).contains(invite.getString(R.string.famy_string_0526)));
        assertFalse(dialogTexts(invite).contains("Invite"));
        // menu_cancel is the only choice in the cancel dialog; it leaves the serial empty and
        // keeps the search screen, so the next pick reuses it.
        dialogButton(invite, R.id.menu_cancel);
        assertEquals("", shownSerial(invite));

        pick(invite, 70202);
        assertTrue(dialogTexts(invite).contains(invite.getString(R.string.famy_string_0525)));
        // menu_invite accepts the warning, so the serial is filled in and the naming field is
        // shown.
        dialogButton(invite, R.id.menu_invite);
        assertEquals("70202", shownSerial(invite));
        assertTrue(invite.findViewById(R.id.edit_device_name).isShown());
    }

    @Test
    public void fiveWrongPasswordsLockAnotherMembersTracker() {
        // The owner registers 70301 with password "1234", and the next signIn switches to the
        // guest.
        signIn("kakaotalk-and-6004", "Owner");
        registeredWithPassword(70301, "Keys", "1234");
        MapActivity map = signIn("kakaotalk-and-6005", "Guest");
        InviteActivity invite = openRegistration(map);
        pick(invite, 70301);
        // the guest's first device: the accounts already on it are offered; the guest keeps their own
        assertTrue(dialogTexts(invite).contains("Owner"));
        // btn_cancel declines the offered accounts, so the guest stays signed in and is asked for
        // the device password.
        dialogButton(invite, R.id.btn_cancel);
        assertTrue(invite.findViewById(R.id.password_new).isShown());

        // Each of the five wrong attempts shows the same error. The sixth attempt uses the right
        // password and still gets famy_string_0397 instead of a registration.
        for (int i = 0; i < 5; i++) {
            type(invite, R.id.password_new, "0000");
            click(invite, R.id.btn_confirm);
            assertTrue(dialogTexts(invite).contains(invite.getString(R.string.famy_string_0392)));
        }
        type(invite, R.id.password_new, "1234");
        click(invite, R.id.btn_confirm);
        assertTrue(dialogTexts(invite).contains(invite.getString(R.string.famy_string_0397)));
    }

    @Test
    public void passwordChangedOnTheDeviceScreenJoinsAnotherMemberToTheTracker() {
        // trackerScreen gives the device screen of tracker 70401, named Bike, for a newly joined
        // member; the password set here is what the guest must type later.
        DeviceManage screen = trackerScreen("kakaotalk-and-6006", 70401, "Bike");
        touch(screen, R.id.layout_device_password);
        // dialogType and dialogClick act on the password dialog opened from
        // layout_device_password; menu_save stores the new password.
        dialogType(R.id.password_new, "4321");
        dialogType(R.id.password_confirm, "4321");
        dialogClick(R.id.menu_save);
        MapActivity map = signIn("kakaotalk-and-6007", "Guest");
        InviteActivity invite = openRegistration(map);
        pick(invite, 70401);
        dialogButton(invite, R.id.btn_cancel);   // keeps the own account

        // Only password_new is filled, with no confirmation, and the password set on the device
        // screen is accepted for registration.
        type(invite, R.id.password_new, "4321");
        click(invite, R.id.btn_confirm);
        assertTrue(dialogTexts(invite).contains("Register device 70401?"));
        dialogButton(invite, android.R.id.button1);
        MapActivity opened = follow(MapActivity.class);
        waitUntil("the shared tracker on the map", () -> texts(opened).contains("Bike"));
    }

    @Test
    public void memberWithoutDevicesCanSignInToTheAccountAlreadyOnTheTracker() {
        signIn("kakaotalk-and-6008", "Mother");
        registeredWithPassword(70501, "Scooter", "1234");
        MapActivity map = signIn("kakaotalk-and-6009", "Mother's new phone");
        InviteActivity invite = openRegistration(map);
        pick(invite, 70501);
        assertTrue(dialogTexts(invite).contains("Mother"));
        // btn_ok takes the account already on the tracker: the app goes through IntroActivity and
        // opens a map for that account with its tracker on it.
        dialogButton(invite, R.id.btn_ok);

        follow(IntroActivity.class);
        MapActivity account = follow(MapActivity.class);
        waitUntil("the account's tracker on the map", () -> texts(account).contains("Scooter"));
    }
}

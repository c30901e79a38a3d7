/*
 * Exercises the screen listing pending requests to join a tracker's group, driven through
 * AppDriver as a user would. Each test has one member join and get a PIN, has another register
 * trackers and invite that PIN to each tracker's group, then signs in as the invited member and
 * opens the requests from Settings. One test accepts one request and rejects the other; the other
 * test turns on the app's static offline flag and taps both buttons.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The requests a member was sent, accepted or rejected on the server. */
@RunWith(GperTestRunner.class)
public class AddFamilyTest {

    /**
     * Runs after every test because offlineMode is static and outlives the test; a failed
     * assertion in the offline test would otherwise leave later tests offline.
     */
    @After
    public void online() {
        GperApplication.offlineMode = false;
    }

    /** Joon gets a PIN; Mina registers the trackers, opens her map and invites that PIN to each (the app's PIN invitation). */
    private static void trackersInviting(String joonId, String minaId, int... bleSns) {
        MapSystem.setMapSystem(app(), "DAUM"); // the map chosen in Settings, as its map popup saves it
        joinNewMember(joonId, "Joon");
        // The PIN is read right after Joon joins, before Mina's join replaces the session.
        String pin = SessionState.getPinCode();
        joinNewMember(minaId, "Mina");
        String[] names = {"Backpack", "Bike"};
        // Only two names exist, so at most two serials may be passed.
        for (int i = 0; i < bleSns.length; i++) registerTracker(bleSns[i], names[i], 37.5665, 126.9780);
        launch();
        rowShowing(follow(MapActivity.class).findViewById(R.id.list_member), "Backpack").performClick();
        for (int i = 0; i < bleSns.length; i++) {
            // Each invite goes to the group the server reports for that serial, under the
            // tracker's name.
            int group = GeofenceRepository.checkRegistGper(app(), bleSns[i]).GroupSn;
            assertTrue(GeofenceRepository.requestFamilyAdd(app(), pin, group, names[i], SessionState.getUsn(app()), "Mina", "").IsOk);
            idle();
        }
    }

    private static AddFamilyActivity openRequests(SettingActivity settings) {
        touch(settings, R.id.layout_add_friend);
        return follow(AddFamilyActivity.class);
    }

    @Test
    public void requestsAreAcceptedOrRejectedAndTheListReloads() {
        trackersInviting("kakaotalk-and-7501", "kakaotalk-and-7502", 76001, 76002);
        touch(signIn("kakaotalk-and-7501"), R.id.layout_logo);
        SettingActivity settings = follow(SettingActivity.class);

        AddFamilyActivity requests = openRequests(settings);
        ListView list = requests.findViewById(R.id.family_list);
        // Waiting for Bike first ensures both requests are listed before one is accepted.
        rowShowing(list, requests.getString(R.string.famy_string_0170, "Bike"));
        touch(rowShowing(list, requests.getString(R.string.famy_string_0170, "Backpack")).findViewById(R.id.btn_accept));
        assertTrue(dialogTexts().contains(requests.getString(R.string.ListAdapter_23, "Backpack")));
        dialogButton(android.R.id.button1);
        // Accepting closes the request screen, so a fresh one is opened to see what remains.
        waitUntil("the request screen to close", requests::isFinishing);

        AddFamilyActivity left = openRequests(settings);
        ListView leftList = left.findViewById(R.id.family_list);
        assertFalse(texts(left).contains("Backpack"));
        touch(rowShowing(leftList, left.getString(R.string.famy_string_0170, "Bike")).findViewById(R.id.btn_reject));
        // Rejecting reloads the list in place rather than closing the screen.
        waitUntil("the list without Bike", () -> !texts(left).contains("Bike"));

        touch(settings, R.id.layout_register);
        DeviceList devices = follow(DeviceList.class);
        assertTrue(texts(devices).contains("Backpack"));
        assertFalse(texts(devices).contains("Bike"));
    }

    @Test
    public void offlineTheButtonsOnlyShowANotice() {
        trackersInviting("kakaotalk-and-7503", "kakaotalk-and-7504", 76003);
        touch(signIn("kakaotalk-and-7503"), R.id.layout_logo);
        SettingActivity settings = follow(SettingActivity.class);
        AddFamilyActivity requests = openRequests(settings);
        ListView list = requests.findViewById(R.id.family_list);

        // Switched on only after the list has loaded from the server.
        GperApplication.offlineMode = true;
        touch(rowShowing(list, "Backpack").findViewById(R.id.btn_accept));
        assertTrue(dialogTexts().contains(requests.getString(R.string.famy_string_0362)));
        dialogButton(android.R.id.button1);
        touch(rowShowing(list, "Backpack").findViewById(R.id.btn_reject));
        assertTrue(dialogTexts().contains(requests.getString(R.string.famy_string_0362)));

        GperApplication.offlineMode = false;
        requests.finish();
        // Back online, Backpack is still pending, so neither offline tap changed the request.
        assertTrue(texts(openRequests(settings)).contains("Backpack"));
    }
}

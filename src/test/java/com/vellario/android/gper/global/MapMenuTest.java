/*
 * Covers the map's menu buttons and the service-state alerts for a selected tracker. Tests set up
 * a member, trackers and the network's report through the test server, choose the Daum map, open
 * MapActivity and tap a member bar row. They then check visible texts, started intents, loaded
 * pages, dialogs, toasts and the parameters of the server's last call of a given name. Network
 * reports are key=value strings, such as provision_status=STOP1, passed to trackerReport.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static com.vellario.android.gper.global.MapDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.vellario.android.gper.global.view.RoadView;

import apiserver.ServiceTerms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The map's refresh, navigation and road view, and the service alerts of a tracker. */
@RunWith(GperTestRunner.class)
public class MapMenuTest {

    /**
     * A member with one tracker in Seoul, in service for a year (and what the tracker network says of it), on the Daum map the
     * user picked, the tracker tapped on the member bar.
     */
    private static MapActivity mapWithTracker(String joinId, int bleSn, String name, String network) {
        joinNewMember(joinId, "Mina");
        registerTracker(bleSn, name, 37.5665, 126.9780);
        ServiceTerms.give(GperTestRunner.server(), bleSn, 365);
        trackerReport(bleSn, network);
        prefs().edit().putString("SETTING_MAP_SYSTEM", "DAUM").commit();
        launch();
        MapActivity map = follow(MapActivity.class);
        tapRow(map, R.id.list_member, 0);
        // Waits for the name(sn) header, the end of the fetch and at least one row, so callers
        // start with the tracker's position loaded.
        waitUntil("the tracker's position", () -> texts(map).contains(name + "(" + bleSn + ")") && fetched(map) && MapActivity.locationListAdapter.getCount() > 0);
        return map;
    }

    @Test
    public void refreshReloadsTheTrackersServiceState() {
        MapActivity map = mapWithTracker("kakaotalk-and-7101", 72001, "Finder", "protocol=FINDER");
        assertFalse(texts(map).contains(map.getString(R.string.famy_string_0555)));

        // The network's state changes after the map is shown, and only the refresh makes the
        // stopped notice appear; both server calls it makes carry the selected member's usn.
        trackerReport(72001, "provision_status=STOP1");
        touch(map, R.id.menu_refresh);
        waitUntil("the stopped service", () -> texts(map).contains(map.getString(R.string.famy_string_0555)));
        assertEquals("" + MapActivity.selectedUsn, GperTestRunner.server().lastCall("gper_set_gper_filter_reset").get("usn"));
        assertEquals("" + MapActivity.selectedUsn, GperTestRunner.server().lastCall("gper_get_member_info").get("usn"));
    }

    @Test
    public void navigationGoesToTheSelectedTrackersPosition() {
        MapActivity map = mapWithTracker("kakaotalk-and-7102", 72002, "Scooter", "");
        // Clears earlier started activities so the next one read is the navigation intent.
        shadowOf(app()).clearNextStartedActivities();

        touch(map, R.id.menu_navi);
        Intent route = shadowOf(app()).getNextStartedActivity();
        assertNotNull(route);
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // y carries the latitude and x the longitude of the registered point; 126.9780 reads
        // 126.978 because a Java double prints without the trailing zero.
        assertEquals("37.5665", route.getStringExtra("y"));
        assertEquals("126.978", route.getStringExtra("x"));
    }

    @Test
    public void roadViewOpensForTheSelectedPoint() {
        MapActivity map = mapWithTracker("kakaotalk-and-7103", 72003, "Wallet", "");
        shadowOf(app()).clearNextStartedActivities();

        touch(map, R.id.icon_roadview);
        RoadView road = follow(RoadView.class);
        String page = shadowOf((WebView) road.findViewById(R.id.web_road_view)).getLastLoadedUrl();
        // The road view page is loaded from the test server's base URL, with the same coordinate
        // formatting.
        assertEquals(GperTestRunner.server().baseUrl() + "/daum_roadview.php?latitude=37.5665&longitude=126.978", page);
    }

    @Test
    public void stoppedServiceOffersTheExtensionRequest() {
        // STOP2 shows the stopped notice at once, and the extend notice only after a wait.
        MapActivity map = mapWithTracker("kakaotalk-and-7104", 72004, "Keys", "provision_status=STOP2");
        assertTrue(texts(map).contains(map.getString(R.string.famy_string_0555)));
        waitUntil("the tap-to-extend notice", () -> texts(map).contains(map.getString(R.string.famy_string_0410)));

        // The ticket button opens a dialog whose request button sends the extension push with the
        // tracker's serial, its name and the signed-in user's usn, then shows a toast.
        click(map, R.id.btn_ticket);
        shownDialogWith(R.id.btn_request).findViewById(R.id.btn_request).performClick();
        idle();
        Map<String, String> push = GperTestRunner.server().lastCall("send_requset_extension_push");
        assertEquals("72004", push.get("bsn"));
        assertEquals("Keys", push.get("ble_name"));
        assertEquals("" + SessionState.getUsn(app()), push.get("usn"));
        assertEquals(map.getString(R.string.gper_string_0150), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceAlertsFollowTheValidDateAndTheNetworksState() {
        // Five trackers, one per row in registration order: 30 days left, 3 days left, expired
        // (-1), cancelled by the network, and a year of service whose network valid date is one
        // day back in epoch milliseconds.
        joinNewMember("kakaotalk-and-7105", "Mina");
        registerTracker(72011, "Month", 37.5665, 126.9780);
        ServiceTerms.give(GperTestRunner.server(), 72011, 30);
        registerTracker(72012, "Soon", 37.5665, 126.9780);
        ServiceTerms.give(GperTestRunner.server(), 72012, 3);
        registerTracker(72013, "Over", 37.5665, 126.9780);
        ServiceTerms.give(GperTestRunner.server(), 72013, -1);
        registerTracker(72014, "Gone", 37.5665, 126.9780);
        trackerReport(72014, "provision_status=CANCEL");
        registerTracker(72015, "Lapsed", 37.5665, 126.9780);
        ServiceTerms.give(GperTestRunner.server(), 72015, 365);
        trackerReport(72015, "provision_valid_date=" + (System.currentTimeMillis() - 86400000L));
        prefs().edit().putString("SETTING_MAP_SYSTEM", "DAUM").commit();
        launch();
        MapActivity map = follow(MapActivity.class);
        String stopped = map.getString(R.string.famy_string_0555), cancelled = map.getString(R.string.famy_string_0556),
                extend = map.getString(R.string.famy_string_0410);

        // valid for a month: no alert, no renewal check
        tapRow(map, R.id.list_member, 0);
        assertTrue(texts(map).contains("Month(72011)"));
        assertFalse(texts(map).contains(stopped));
        Map<String, String> renewal = GperTestRunner.server().lastCall("get_is_subscription_from_catchloc");
        // null passes too, because no renewal lookup may have been made yet.
        assertTrue(renewal == null || !renewal.get("ble_sn").equals("72011"));

        // valid for 3 more days: still no alert, the renewal is looked up
        tapRow(map, R.id.list_member, 1);
        assertFalse(texts(map).contains(stopped));
        // With three days left, both the subscription lookup and the auto-rebuy lookup are made
        // for this tracker.
        assertEquals("72012", GperTestRunner.server().lastCall("get_is_subscription_from_catchloc").get("ble_sn"));
        assertEquals("72012", GperTestRunner.server().lastCall("get_auto_rebuy").get("ble_sn"));

        // valid until yesterday: stopped
        tapRow(map, R.id.list_member, 2);
        assertTrue(texts(map).contains(stopped));

        // cancelled by the network: the cancel notice and popup
        tapRow(map, R.id.list_member, 3);
        assertTrue(texts(map).contains(cancelled));
        // The cancel popup closes on its menu_cancel button.
        Dialog notice = shownDialogWith(R.id.menu_cancel);
        notice.findViewById(R.id.menu_cancel).performClick();
        assertFalse(notice.isShowing());

        // the network's own valid date passed: stopped, and the tap-to-extend notice
        tapRow(map, R.id.list_member, 4);
        // The network's own past valid date wins over the year given by ServiceTerms, so the
        // tracker shows as stopped and not cancelled.
        assertTrue(texts(map).contains(stopped));
        waitUntil("the tap-to-extend notice", () -> texts(map).contains(extend));
        assertFalse(texts(map).contains(cancelled));
    }
}

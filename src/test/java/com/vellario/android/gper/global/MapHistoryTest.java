/*
 * Drives the map screen end to end, one tracker at a time. Each test joins a member, registers a
 * tracker, has the test server record reports at chosen times and picks the Daum map in the
 * preferences. It then launches the app, follows it to MapActivity and taps the tracker on the
 * member bar. Checks read the location list adapter and the visible texts, and through the driver
 * helpers the markers, lines and circles the Daum map holds. Every wait pairs fetched(map) with a
 * row count, since rows are stored oldest first while the fetch still runs.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static com.vellario.android.gper.global.MapDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.Spinner;

import net.daum.mf.map.api.MapCircle;
import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapView;

import apiserver.ServiceTerms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The map shows a tracker's positions of the chosen day, from the tracker network through the server. */
@RunWith(GperTestRunner.class)
public class MapHistoryTest {

    @Test
    public void chosenDaysPositionsShowAsRowsMarkersAndPath() {
        joinNewMember("kakaotalk-and-7001", "Mina");
        // Report times are spread across today so they always fall after midnight and before now:
        // at 12:00, start is 00:00, t1 is 04:00 and t2 is 08:00, while the report three hours
        // before midnight belongs to yesterday.
        long start = startOfToday(), now = System.currentTimeMillis() / 1000;
        long t1 = start + (now - start) / 3, t2 = start + 2 * (now - start) / 3;
        // The registered coordinates become the newest row and the first point of the path, as the
        // line checks below show.
        registerTracker(71001, "Backpack", 37.5665, 126.9780);
        // The fifth argument of report is the value the list shows as a percentage (35 is shown
        // for the marker test's oldest report), so the 80% checked below matches no report here
        // and belongs to the registration's row.
        GperTestRunner.server().report(71001, 37.5700, 126.9800, 15, 70, t1);
        GperTestRunner.server().report(71001, 37.5750, 126.9850, 20, 60, t2);
        GperTestRunner.server().report(71001, 37.5500, 126.9500, 15, 90, start - 3 * 3600);
        // the map the user picked in the settings
        prefs().edit().putString("SETTING_MAP_SYSTEM", "DAUM").commit();

        launch();
        MapActivity map = follow(MapActivity.class);
        waitUntil("the tracker on the member bar", () -> texts(map).contains("Backpack"));
        tapRow(map, R.id.list_member, 0);

        // Three rows means the registered position plus today's two reports, with yesterday's
        // report left out until its day is chosen.
        waitUntil("today's three positions", () -> fetched(map) && MapActivity.locationListAdapter.getCount() == 3);
        String shown = texts(map);
        assertTrue(shown, shown.contains("Backpack(71001)"));
        // The list's text puts each row's time before its number, so these indices prove the rows
        // run from newest (1) to oldest (3).
        int newest = shown.indexOf("\n1\n");
        int middle = shown.indexOf(AppUtil.setDateToDisp(map, t2 * 1000, 9) + "\n2\n");
        int oldest = shown.indexOf(AppUtil.setDateToDisp(map, t1 * 1000, 9) + "\n3\n");
        assertTrue(shown, newest >= 0 && newest < middle && middle < oldest);
        assertTrue(shown, shown.contains("80%"));

        // The path is a single line in row order, newest first: the registered point, then t2,
        // then t1.
        List<List<double[]>> lines = lines();
        assertEquals(1, lines.size());
        assertArrayEquals(new double[]{37.5665, 126.9780}, lines.get(0).get(0), 1e-9);
        assertArrayEquals(new double[]{37.5750, 126.9850}, lines.get(0).get(1), 1e-9);
        assertArrayEquals(new double[]{37.5700, 126.9800}, lines.get(0).get(2), 1e-9);
        // Each point of the path must also carry a marker named after the tracker at the same
        // coordinates; exact array equality works because both come from the same reported
        // numbers.
        for (double[] position : lines.get(0)) {
            boolean marked = false;
            for (MapPOIItem marker : markers()) {
                marked |= name(marker).equals("Backpack") && Arrays.equals(position, point(marker.getMapPoint()));
            }
            assertTrue(marked);
        }

        Spinner days = map.findViewById(R.id.spinner_location_day);
        // Position 8 of the day spinner is taken as yesterday; the wait passes once the report
        // from 21:00 yesterday (in the example above) shows its time.
        days.setSelection(8);
        waitUntil("yesterday's position", () -> texts(map).contains(AppUtil.setDateToDisp(map, (start - 3 * 3600) * 1000, 9)));
        // 90 is the fifth argument of yesterday's report.
        assertTrue(texts(map).contains("90%"));
    }

    @Test
    public void tappingAPositionsMarkerSelectsItsRow() {
        joinNewMember("kakaotalk-and-7004", "Mina");
        long start = startOfToday(), now = System.currentTimeMillis() / 1000;
        registerTracker(71004, "Bag", 37.5665, 126.9780);
        ServiceTerms.give(GperTestRunner.server(), 71004, 365);
        GperTestRunner.server().report(71004, 37.5700, 126.9800, 10, 35, start + (now - start) / 3);
        GperTestRunner.server().report(71004, 37.5750, 126.9850, 10, 60, start + 2 * (now - start) / 3);
        prefs().edit().putString("SETTING_MAP_SYSTEM", "DAUM").commit();

        launch();
        MapActivity map = follow(MapActivity.class);
        tapRow(map, R.id.list_member, 0);
        // Again three rows: the registered position and the two reports.
        waitUntil("the day's three positions", () -> fetched(map) && MapActivity.locationListAdapter.getCount() == 3);
        assertTrue(texts(map).contains("80%"));

        // the oldest of today's positions, the list's third row
        MapPOIItem oldest = null;
        // Picks the marker at the t1 report's coordinates, the report that carries 35; if several
        // markers match, the last one found wins.
        for (MapPOIItem marker : markers()) {
            if (Arrays.equals(new double[]{37.5700, 126.9800}, point(marker.getMapPoint()))) {
                oldest = marker;
            }
        }
        // Calls the map's marker listener directly, as a tap would, and the 35% that then shows
        // means the list moved to that report's row.
        map.onPOIItemSelected(MapActivity.mapHolder.DAUM_MAP, oldest);
        idle();
        assertTrue(texts(map), texts(map).contains("35%"));
    }

    @Test
    public void crossingsOfTheTrackersSafeZoneAreTaggedCheckInAndCheckOut() {
        joinNewMember("kakaotalk-and-7002", "Mina");
        // step is a quarter of today so far, so the three reports land at one quarter, one half
        // and three quarters of it.
        long start = startOfToday(), now = System.currentTimeMillis() / 1000, step = (now - start) / 4;
        registerTracker(71002, "Bike", 37.5665, 126.9780);
        // Next to home, then several kilometres away, then next to home again: inside, outside,
        // inside the zone set below.
        GperTestRunner.server().report(71002, 37.5666, 126.9781, 10, 80, start + step);
        GperTestRunner.server().report(71002, 37.6000, 127.0200, 10, 80, start + 2 * step);
        GperTestRunner.server().report(71002, 37.5667, 126.9779, 10, 80, start + 3 * step);
        // The safe zone is saved after the reports, on the tracker's group, labelled Home with 200
        // as its size and centred on the registered point.
        Group bike = GeofenceRepository.getMyGperList(app(), true).get(0);
        assertTrue(GeofenceRepository.setGeofenceSetting(app(), 0, bike.GroupSn, bike.Usn, "Home", 200, true, true, 37.5665, 126.9780).IsOk);
        prefs().edit().putString("SETTING_MAP_SYSTEM", "DAUM").commit();

        launch();
        MapActivity map = follow(MapActivity.class);
        tapRow(map, R.id.list_member, 0);
        waitUntil("the day's four positions", () -> fetched(map) && MapActivity.locationListAdapter.getCount() == 4);

        // newest first: home (now), home (entered), away (left), home
        assertEquals("CHECK_IN", MapActivity.locationListAdapter.getItem(1).status);
        assertEquals("CHECK_OUT", MapActivity.locationListAdapter.getItem(2).status);
        assertEquals(MapActivity.locationListAdapter.getItem(0).poiInfo, MapActivity.locationListAdapter.getItem(0).status);
        List<double[]> tags = new ArrayList<>();
        boolean zoneLabel = false;
        for (MapPOIItem marker : markers()) {
            // Unnamed markers are the crossing tags, and the marker named Home labels the zone.
            if (name(marker).isEmpty()) {
                tags.add(point(marker.getMapPoint()));
            }
            zoneLabel |= name(marker).equals("Home");
        }
        assertTrue(zoneLabel);
        // the whole day's crossings are tagged last (a list read while the rows arrived may have
        // tagged some before)
        assertArrayEquals(new double[]{37.5667, 126.9779}, tags.get(tags.size() - 2), 1e-9);
        assertArrayEquals(new double[]{37.6000, 127.0200}, tags.get(tags.size() - 1), 1e-9);
        // Only the one safe zone is drawn as a circle.
        MapCircle[] zones = MapActivity.mapHolder.DAUM_MAP.getCircles();
        assertEquals(1, zones.length);
    }

    @Test
    public void mapButtonsShowTheWholePathSatelliteAndThePhonesOwnPosition() {
        joinNewMember("kakaotalk-and-7003", "Mina");
        long start = startOfToday(), now = System.currentTimeMillis() / 1000;
        registerTracker(71003, "Bag", 37.5665, 126.9780);
        // One report halfway through today plus the registered position gives two rows.
        GperTestRunner.server().report(71003, 37.5700, 126.9800, 10, 80, start + (now - start) / 2);
        prefs().edit().putString("SETTING_MAP_SYSTEM", "DAUM").commit();
        // the phone's own fix
        LocationManager locations = app().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(37.5600);
        phone.setLongitude(126.9700);
        phone.setAccuracy(120);
        phone.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);

        launch();
        MapActivity map = follow(MapActivity.class);
        tapRow(map, R.id.list_member, 0);
        waitUntil("the day's two positions", () -> fetched(map) && MapActivity.locationListAdapter.getCount() == 2);

        touch(map, R.id.menu_fullpath);
        // The whole-path button switches to its on icon, and the path keeps both points on one
        // line.
        assertEquals(R.drawable.ico_allroute_on, shadowOf(((ImageView) map.findViewById(R.id.menu_fullpath)).getDrawable()).getCreatedFromResId());
        assertEquals(1, lines().size());
        assertEquals(2, lines().get(0).size());

        touch(map, R.id.menu_satelite);
        // Satellite switches the Daum map to hybrid and records a purchase_restore_ios call on the
        // server, and a second tap restores the standard map.
        assertEquals(MapView.MapType.Hybrid, ReflectionHelpers.getField(MapActivity.mapHolder.DAUM_MAP, "mapType"));
        assertNotNull(GperTestRunner.server().lastCall("purchase_restore_ios"));
        touch(map, R.id.menu_satelite);
        assertEquals(MapView.MapType.Standard, ReflectionHelpers.getField(MapActivity.mapHolder.DAUM_MAP, "mapType"));

        touch(map, R.id.menu_mylocation);
        boolean mine = false;
        for (MapPOIItem marker : markers()) {
            // The own position is marked by a marker tagged 99999 and a circle tagged 2345 at the
            // phone's latitude, with the circle's radius equal to the fix's accuracy.
            mine |= marker.getTag() == 99999 && point(marker.getMapPoint())[0] == 37.5600;
        }
        assertTrue(mine);
        boolean circle = false;
        for (MapCircle c : MapActivity.mapHolder.DAUM_MAP.getCircles()) {
            circle |= c.getTag() == 2345 && point(ReflectionHelpers.getField(c, "center"))[0] == 37.5600
                    && (int) ReflectionHelpers.getField(c, "radius") == 120;
        }
        assertTrue(circle);
    }

    /** With the own-position button on but no fix of the phone's own, the whole path and the path still show. */
    @Test
    public void pathsShowWhileThePhoneHasNoFixOfItsOwn() {
        joinNewMember("kakaotalk-and-7005", "Mina");
        long start = startOfToday(), now = System.currentTimeMillis() / 1000;
        registerTracker(71005, "Bag", 37.5665, 126.9780);
        GperTestRunner.server().report(71005, 37.5700, 126.9800, 10, 80, start + (now - start) / 2);
        prefs().edit().putString("SETTING_MAP_SYSTEM", "DAUM").commit();
        // The provider is on but no last known location is set, so the own-position button has no
        // fix to show.
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        launch();
        MapActivity map = follow(MapActivity.class);
        tapRow(map, R.id.list_member, 0);
        waitUntil("the day's two positions", () -> fetched(map) && MapActivity.locationListAdapter.getCount() == 2);
        touch(map, R.id.menu_mylocation);
        touch(map, R.id.menu_fullpath);
        assertEquals(1, lines().size());
        // A second tap turns the whole path off, and the button goes back to its plain icon.
        touch(map, R.id.menu_fullpath);
        assertEquals(R.drawable.ico_allroute, shadowOf(((ImageView) map.findViewById(R.id.menu_fullpath)).getDrawable()).getCreatedFromResId());
    }
}

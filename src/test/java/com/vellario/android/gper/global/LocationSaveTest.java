package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Location history saved for a period, listed, deleted and viewed. */
@RunWith(GperTestRunner.class)
public class LocationSaveTest {

    @Before
    public void mediaStore() {
        Robolectric.setupContentProvider(DownloadsMediaStore.class, "media");
    }

    /** The device screen's download previews the last ten days, saves them and opens the list. */
    @Test
    public void exportSavesThePeriodOnTheServerAndInDownloads() throws Exception {
        MapActivity map = trackerWithHistory("kakaotalk-and-6001", 71001, "Backpack");
        LocationSaveSetting setting = openExport(map);
        assertTrue(texts(setting).contains(day(0, "MM/dd") + " 1 points\n" + day(1, "MM/dd") + " 2 points\n" + day(2, "MM/dd") + " 1 points"));

        String name = "Backpack_" + day(10, "yyyyMMdd") + "_" + day(0, "yyyyMMdd");
        LocationSaveListActivity list = save(setting, name);
        assertTrue(texts(list).contains("1 files\n" + name + "_"));
        String gpx = read(download(name + ".gpx"));
        assertEquals(5, gpx.split("<trkpt").length);
        assertTrue(gpx.indexOf("lat=\"37.567\"") < gpx.indexOf("lat=\"37.569\"") && gpx.indexOf("lat=\"37.569\"") < gpx.indexOf("lat=\"37.5665\""));
    }

    /** The settings' download lists the saves; deleting removes the server copy, then the file. */
    @Test
    public void savedFilesAreListedAndDeletedOnTheServerAndOnDisk() throws Exception {
        MapActivity map = trackerWithHistory("kakaotalk-and-6002", 71002, "Bike");
        String name = "Bike_" + day(10, "yyyyMMdd") + "_" + day(0, "yyyyMMdd");
        save(openExport(map), name);

        touch(map.findViewById(R.id.layout_logo));
        touch(follow(SettingActivity.class).findViewById(R.id.layout_download));
        LocationSaveListActivity list = follow(LocationSaveListActivity.class);
        assertTrue(texts(list).contains("1 files\n" + name + "_"));
        delete(list, name);
        assertTrue(texts(list).contains("0 files"));
        assertTrue(GeofenceRepository.getLocationSaveList(app(), SessionState.getUsn(app())).isEmpty());

        click(list, R.id.txt_folder);
        assertTrue(texts(list).contains("1 files\n" + name + ".gpx"));
        delete(list, name + ".gpx");
        assertTrue(texts(list).contains("0 files"));
        assertFalse(download(name + ".gpx").exists());
    }

    /**
     * A saved track opens from the list with its points newest first (the order the viewer
     * numbers them in). The map is Google's only here: without Play services it never calls back, so
     * the markers and path of onMapReady are not drawn under Robolectric.
     */
    @Test
    public void savedTrackOpensWithItsPoints() throws Exception {
        MapActivity map = trackerWithHistory("kakaotalk-and-6003", 71003, "Dog");
        String name = "Dog_" + day(10, "yyyyMMdd") + "_" + day(0, "yyyyMMdd");
        LocationSaveListActivity list = save(openExport(map), name);

        row(list, name).performClick();
        LocationSaveViewActivity viewer = follow(LocationSaveViewActivity.class);
        assertTrue(texts(viewer).contains(name));
        assertTrue(points(viewer).startsWith("37.5665 "));
        assertTrue(points(viewer).endsWith(", 37.569 " + at(1, 9, 30) + ", 37.568 " + at(1, 8, 0) + ", 37.567 " + at(2, 10, 15)));
    }

    /** The period is checked when chosen; an empty one has nothing to save; a narrower one saves just its points. */
    @Test
    public void periodIsCheckedAndTheFileHoldsOnlyItsPoints() throws Exception {
        MapActivity map = trackerWithHistory("kakaotalk-and-6004", 71004, "Cat");
        LocationSaveSetting setting = openExport(map);

        pickDate(setting, R.id.text_to_date, 0, 2);
        assertTrue(dialogTexts().contains("The end date is in the future."));
        dialogButton(android.R.id.button1);
        pickDate(setting, R.id.text_from_date, 12, 0);
        assertTrue(dialogTexts().contains("Only the last 11 days can be saved."));
        dialogButton(android.R.id.button1);

        pickDate(setting, R.id.text_from_date, 5, 0);
        pickDate(setting, R.id.text_to_date, 3, 0);
        assertFalse(texts(setting).contains("points"));
        click(setting, R.id.menu_save);
        assertTrue(dialogTexts().contains("There are no locations to save."));
        dialogButton(android.R.id.button1);
        pickDate(setting, R.id.text_from_date, 2, 0);
        assertTrue(dialogTexts().contains("The end date is before the start date."));
        dialogButton(android.R.id.button1);

        pickDate(setting, R.id.text_to_date, 0, 0);
        pickDate(setting, R.id.text_from_date, 1, 0);
        assertTrue(texts(setting).contains(day(0, "MM/dd") + " 1 points\n" + day(1, "MM/dd") + " 2 points\n"));
        assertFalse(texts(setting).contains(day(2, "MM/dd")));
        String name = "Cat_" + day(1, "yyyyMMdd") + "_" + day(0, "yyyyMMdd");
        LocationSaveListActivity list = save(setting, name);

        click(list, R.id.txt_folder);
        row(list, name + ".gpx").performClick();
        LocationSaveViewActivity viewer = follow(LocationSaveViewActivity.class);
        assertTrue(points(viewer).startsWith("37.5665 "));
        assertTrue(points(viewer).endsWith(", 37.569 " + at(1, 9, 30) + ", 37.568 " + at(1, 8, 0)));
        assertEquals(3, viewer.locations.size());
    }

    /** A GPX file from elsewhere in Downloads (names, UTC times) is read newest first; one without a track is refused. */
    @Test
    public void gpxFilesAreReadAndABrokenOneIsRefused() throws Exception {
        joinNewMember("kakaotalk-and-6005", "Mina");
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        Files.write(new File(dir, "walk.gpx").toPath(), ("<gpx><trk><name>Walk</name><trkseg>\n"
                + "<trkpt lat=\"37.5\" lon=\"127.0\"><name>start</name><time>2026-03-02T08:00:00Z</time><desc>Accuracy:5.0</desc></trkpt>\n"
                + "<trkpt lat=\"37.51\" lon=\"127.01\"><name>end</name><time>2026-03-02T12:30:00Z</time><desc>Accuracy:8.0</desc></trkpt>\n"
                + "</trkseg></trk></gpx>\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "broken.gpx").toPath(), "<gpx><trk></trk></gpx>\n".getBytes(StandardCharsets.UTF_8));

        LocationSaveListActivity list = open(new android.content.Intent(app(), LocationSaveListActivity.class));
        click(list, R.id.txt_folder);
        assertTrue(texts(list).contains("2 files"));
        row(list, "walk.gpx").performClick();
        LocationSaveViewActivity walk = follow(LocationSaveViewActivity.class);
        assertTrue(texts(walk).contains("walk.gpx"));
        assertEquals("37.51 1772454600000, 37.5 1772438400000", points(walk));

        row(list, "broken.gpx").performClick();
        LocationSaveViewActivity broken = follow(LocationSaveViewActivity.class);
        assertTrue(dialogTexts().startsWith("Notice"));
        dialogButton(android.R.id.button1);
        assertTrue(broken.isFinishing());
    }

    /** A listed save file that is gone when it is opened gives an error and the viewer closes. */
    @Test
    public void aSaveFileGoneBeforeItOpensIsRefused() throws Exception {
        joinNewMember("kakaotalk-and-6006", "Mina");
        File file = download("trip.gper");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        LocationSaveListActivity list = open(new android.content.Intent(app(), LocationSaveListActivity.class));
        click(list, R.id.txt_folder);
        assertTrue(file.delete());

        row(list, "trip.gper").performClick();
        LocationSaveViewActivity viewer = follow(LocationSaveViewActivity.class);
        dialogButton(android.R.id.button1);
        assertTrue(viewer.isFinishing());
    }

    // ---------------------------------------------------------------------------------------

    /** Local time daysBack days ago at hour:minute, in epoch ms. */
    private static long at(int daysBack, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String day(int daysBack, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(at(daysBack, 12, 0)));
    }

    /**
     * A member with a tracker that reported four positions (two days ago 10:15, yesterday 8:00 and
     * 9:30, now at its registration), on the map after the app's start. The three days' positions
     * are fetched into the local database by the map's own day fetch (the calls
     * MapActivity.LocationFetchTask makes).
     */
    private static MapActivity trackerWithHistory(String joinId, int bleSn, String name) {
        joinNewMember(joinId, "Mina");
        registerTracker(bleSn, name, 37.5665, 126.9780);
        GperTestRunner.server().report(bleSn, 37.5670, 126.9790, 12, 80, at(2, 10, 15) / 1000);
        GperTestRunner.server().report(bleSn, 37.5680, 126.9800, 15, 80, at(1, 8, 0) / 1000);
        GperTestRunner.server().report(bleSn, 37.5690, 126.9810, 20, 80, at(1, 9, 30) / 1000);
        launch();
        MapActivity map = follow(MapActivity.class);
        waitUntil("the tracker on the map", () -> texts(map).contains(name));
        int usn = GeofenceRepository.getMyGperList(app()).get(0).Usn;
        for (int daysBack = 2; daysBack >= 0; daysBack--) {
            LocationResult day = GeofenceRepository.requestLocationADay(app(), usn, 0, at(daysBack, 12, 0));
            GeofenceRepository.updateMemberProtectionLocation(app(), usn, day.fromDate, day.toDate, day.locations);
        }
        return map;
    }

    /** The map's settings button, then the device screen's download row. */
    private static LocationSaveSetting openExport(MapActivity map) {
        touch(map.findViewById(R.id.layout_setting));
        touch(follow(DeviceManage.class).findViewById(R.id.layout_download));
        return follow(LocationSaveSetting.class);
    }

    /** Save, confirm, read the result, then Go to the list. */
    private static LocationSaveListActivity save(LocationSaveSetting setting, String name) {
        click(setting, R.id.menu_save);
        assertTrue(dialogTexts().contains("Save these locations?"));
        dialogButton(android.R.id.button1);
        waitUntil("the save's result", () -> dialogTexts().contains("Saved as " + name + "."));
        dialogButton(android.R.id.button1);
        assertEquals("Go", ((TextView) setting.findViewById(R.id.menu_save)).getText().toString());
        click(setting, R.id.menu_save);
        return follow(LocationSaveListActivity.class);
    }

    /** Taps the date, sets the picker to daysBack days ago (daysAhead ahead) and presses OK. */
    private static void pickDate(LocationSaveSetting setting, int id, int daysBack, int daysAhead) {
        click(setting, id);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at(daysBack, 12, 0) + daysAhead * 86400000L);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The file name of the list's row that shows this name (rows as the list draws them, laid out or not). */
    private static View row(LocationSaveListActivity list, String shown) {
        ListView rows = list.findViewById(R.id.location_save_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView name = rows.getAdapter().getView(i, null, rows).findViewById(R.id.text_file_name);
            if (name.getText().toString().startsWith(shown)) {
                return name;
            }
        }
        throw new AssertionError("no row " + shown + " in\n" + texts(list));
    }

    private static void delete(LocationSaveListActivity list, String shown) {
        touch(((View) row(list, shown).getParent()).findViewById(R.id.image_delete));
        assertTrue(dialogTexts().contains("Delete this file?"));
        dialogButton(android.R.id.button1);
    }

    /** The points the viewer holds, in its order: latitude and time. */
    private static String points(LocationSaveViewActivity viewer) {
        StringBuilder out = new StringBuilder();
        for (LocationInfo2 point : viewer.locations) {
            out.append(out.length() > 0 ? ", " : "").append(point.latitude).append(' ').append(point.inDate);
        }
        return out.toString();
    }

    private static File download(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

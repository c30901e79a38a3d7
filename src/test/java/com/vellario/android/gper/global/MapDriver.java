package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.idle;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapPolyline;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The map screen as a user sees and touches it, and the tracker network that feeds the server. */
final class MapDriver {
    private MapDriver() {
    }

    /** Taps row `position` of a sideways list (the member bar or the location bar). */
    static void tapRow(Activity activity, int listId, int position) {
        HorizontalListView list = activity.findViewById(listId);
        AppDriver.waitUntil("row " + position + " of the list", () -> list.getChildCount() > position);
        list.getChildAt(position).performClick();
        idle();
    }

    /** The showing dialog that holds a view with this id (a progress dialog may be on top of it). */
    static Dialog shownDialogWith(int id) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                found = d;
            }
        }
        assertNotNull("no dialog with " + AppDriver.app().getResources().getResourceEntryName(id), found);
        return found;
    }

    /** Whether the map's last fetch of the day has ended (while it runs, rows are stored oldest first). */
    static boolean fetched(MapActivity map) {
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(map, "locationFetchTask");
        return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
    }

    /** The markers on the Daum map (the stand-in keeps them): name, or "" for an unnamed one. */
    static List<MapPOIItem> markers() {
        return ReflectionHelpers.getField(MapActivity.mapHolder.DAUM_MAP, "poiItems");
    }

    static String name(MapPOIItem marker) {
        return ReflectionHelpers.getField(marker, "itemName");
    }

    static double[] point(MapPoint point) {
        return new double[]{point.getMapPointGeoCoord().latitude, point.getMapPointGeoCoord().longitude};
    }

    /** The points of the lines drawn on the Daum map, line by line, as {lat, lng}. */
    static List<List<double[]>> lines() {
        List<List<double[]>> out = new ArrayList<>();
        List<MapPolyline> lines = ReflectionHelpers.getField(MapActivity.mapHolder.DAUM_MAP, "polylines");
        for (MapPolyline line : lines) {
            List<double[]> points = new ArrayList<>();
            for (MapPoint p : line.getMapPoints()) {
                points.add(point(p));
            }
            out.add(points);
        }
        return out;
    }

    /** Midnight that began today, in epoch seconds. */
    static long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }
}

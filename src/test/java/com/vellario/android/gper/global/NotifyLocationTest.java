/*
 * Tests the location-notice job scheduled by the map. Each test sets a schedule for the tracker,
 * moves the local clock to a minute, and runs job 10 by hand. Success is counted in message rows
 * of type 50002 in the app database, plus the notification and popup when the popup setting is on.
 * The second test walks through interval, hour window and weekday cases that must not fire, then
 * one that must, then an immediate rerun that must add nothing.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** The job the map schedules tells where a tracker is, on the schedule the member saved. */
@RunWith(GperTestRunner.class)
public class NotifyLocationTest {

    /** Location notices stored in the inbox (message type 50002). */
    private static int notices() {
        // COUNT(*) always yields exactly one row, so moveToFirst never lands on an empty cursor.
        // Try-with-resources closes the cursor.
        try (Cursor c = DatabaseHelper.getInstance(app()).getWritableDatabase().rawQuery(
                "SELECT COUNT(*) FROM message WHERE type = 50002", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void theScheduledCheckPostsWhereTheTrackerIsAndOpensThePopup() {
        joinNewMember("kakaotalk-and-6301", "Mina");
        registerTracker(70301, "Backpack", 37.5665, 126.9780);
        // Hourly (1), any day (0), whole day (hours 0 to 24), which makes minute 5 of any hour
        // due.
        scheduleLocationNotice("Backpack", 1, 0, 0, 24);
        ActivityController<NotifySettingActivity> settings = Robolectric.buildActivity(NotifySettingActivity.class).setup();
        // Turning the popup setting on is what lets the job open NotifyLocationPopup at the end.
        click(settings.get(), R.id.switch_popup);
        settings.pause().stop().destroy();
        launch();
        follow(MapActivity.class);

        localMinute(5);
        runJob(10);

        // The job's notice is read as the notification posted with id 0.
        Notification notice = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Backpack", shadowOf(notice).getContentTitle().toString());
        assertTrue(shadowOf(notice).getContentText().toString().startsWith("Location at "));
        assertEquals(1, notices());
        follow(NotifyLocationPopup.class);
    }

    @Test
    public void theCheckKeepsToTheIntervalHoursAndWeekdays() {
        joinNewMember("kakaotalk-and-6302", "Mina");
        registerTracker(70302, "Backpack", 37.5665, 126.9780);
        launch();
        follow(MapActivity.class);

        // every 30 minutes is due in minutes 0-15 and 30-45, hourly only in 0-15
        localMinute(20);
        // Minute 20 lies outside both windows, so the every-30-minutes schedule (0) is not due. At
        // minute 35 the 30-45 window only serves that schedule, not the hourly one.
        scheduleLocationNotice("Backpack", 0, 0, 0, 24);
        runJob(10);
        localMinute(35);
        scheduleLocationNotice("Backpack", 1, 0, 0, 24);
        runJob(10);
        assertEquals(0, notices());

        localMinute(5);
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        boolean weekend = now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        // weekday 1 is Monday to Friday, 2 the weekend
        scheduleLocationNotice("Backpack", 1, 0, (hour + 1) % 24, (hour + 1) % 24 + 1);
        runJob(10);
        // The weekday group that does not contain today.
        scheduleLocationNotice("Backpack", 1, weekend ? 1 : 2, 0, 24);
        runJob(10);
        assertEquals(0, notices());
        // Today's weekday group and the current hour, so exactly one notice is stored.
        scheduleLocationNotice("Backpack", 1, weekend ? 2 : 1, hour, hour + 1);
        runJob(10);
        assertEquals(1, notices());

        // the next check within the interval adds nothing
        runJob(10);
        assertEquals(1, notices());
    }
}

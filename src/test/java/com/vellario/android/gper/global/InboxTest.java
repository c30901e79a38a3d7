/*
 * Covers the inbox (Notify), opened from the notice area of the map through openInbox. The tests
 * set the server up through AppDriver and GeofenceRepository, then poll the inbox's texts. They
 * check the location notice's link to PlaceViewActivity, that messages are not doubled with two
 * trackers, and that an invitation reaches a member who has no tracker.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The map's bell opens the inbox with the server's messages; a location notice there opens its place. */
@RunWith(GperTestRunner.class)
public class InboxTest {

    /**
     * Touches the map's notice layout and returns the Notify screen it starts.
     */
    private static Notify openInbox(Activity map) {
        touch(map.findViewById(R.id.layout_notice));
        return follow(Notify.class);
    }

    @Test
    public void theBellShowsTheInboxAndALocationNoticeOpensItsPlace() {
        joinNewMember("kakaotalk-and-6201", "Mina");
        registerTracker(70201, "Backpack", 37.5665, 126.9780);
        launch();
        MapActivity map = follow(MapActivity.class);

        Notify inbox = openInbox(map);
        waitUntil("the registration message", () -> texts(inbox).contains("Mina registered Backpack."));

        // Schedules a location notice for Backpack, moves local time on and runs the job, so a new
        // location notice reaches the inbox.
        scheduleLocationNotice("Backpack", 1, 0, 0, 24);
        localMinute(5);
        runJob(10);
        Notify again = openInbox(map);
        // The notice's map button starts PlaceViewActivity with the tracker's registered
        // coordinates, compared to within 1e-6.
        click(again, R.id.chat_view_map);
        Intent place = nextStarted();
        assertEquals(PlaceViewActivity.class.getName(), place.getComponent().getClassName());
        assertEquals(37.5665, place.getDoubleExtra("LATITUDE", 0), 1e-6);
        assertEquals(126.9780, place.getDoubleExtra("LONGITUDE", 0), 1e-6);
    }

    @Test
    public void withTwoTrackersEachMessageShowsOnce() {
        joinNewMember("kakaotalk-and-6202", "Mina");
        // both registered early in one second, so that their messages carry the same time and a copy would show
        while (System.currentTimeMillis() % 1000 > 200) idle();
        registerTracker(70202, "Backpack", 37.5665, 126.9780);
        registerTracker(70203, "Bike", 37.5665, 126.9780);
        launch();
        Notify inbox = openInbox(follow(MapActivity.class));
        waitUntil("the registration messages", () -> texts(inbox).contains("Mina registered Bike."));
        // Header views are not messages, so the row count minus the headers must be exactly the
        // two registrations.
        assertEquals(2, inbox.chatList.getCount() - inbox.chatList.getHeaderViewsCount());
    }

    @Test
    public void aMemberWithNoTrackerGetsTheInvitation() {
        joinNewMember("kakaotalk-and-6203", "Joon");
        // Joon's pin is kept before Mina joins, since joining changes the session.
        String pin = SessionState.getPinCode();
        joinNewMember("kakaotalk-and-6204", "Mina");
        registerTracker(70204, "Backpack", 37.5665, 126.9780);
        int group = GeofenceRepository.checkRegistGper(app(), 70204).GroupSn;
        // Mina invites Joon by his pin to Backpack's group, found through checkRegistGper.
        assertTrue(GeofenceRepository.requestFamilyAdd(app(), pin, group, "Backpack", SessionState.getUsn(app()), "Mina", "").IsOk);

        // Signing in as Joon, who has no tracker, must still show the invitation in his inbox.
        Notify inbox = openInbox(signIn("kakaotalk-and-6203"));
        waitUntil("the invitation", () -> texts(inbox).contains("Mina invited you to Backpack."));
    }
}

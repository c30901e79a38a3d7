package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Pushes reach MyFirebaseMessagingService, which notifies, stores, refreshes and throttles by type. */
@RunWith(GperTestRunner.class)
public class PushMessageTest {

    private static Notification shown() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private static String shownText() {
        return shadowOf(shown()).getContentText().toString();
    }

    private static int broadcasts() {
        return shadowOf(app()).getBroadcastIntents().size();
    }

    /** Rows the push wrote into the local location table for a sender, by their poi_info tag. */
    private static int locationRows(int usn, String tag) {
        try (Cursor c = DatabaseHelper.getInstance(app()).getWritableDatabase().rawQuery(
                "SELECT COUNT(*) FROM location WHERE usn = ? AND poi_info = ?", new String[]{"" + usn, tag})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Lets the one-second throttle pass before the next push. */
    private static void aSecondLater() {
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void aPushIsNotifiedAndItsNotificationOpensTheInbox() throws Exception {
        joinNewMember("kakaotalk-and-6001", "Mina");

        push(pushMessage(10001, "usn", 7, "name", "Dad", "message", "On my way", "message_notify", "Dad: On my way"));

        assertEquals("Dad: On my way", shownText());
        shown().contentIntent.send();
        Notify inbox = follow(Notify.class);
        assertTrue(texts(inbox).contains(inbox.getString(R.string.gper_string_0022)));
    }

    /** The new FCM token goes to the server for the signed-in member, as the map's start-up sends it. */
    @Test
    public void aNewTokenIsRegisteredForTheMember() {
        joinNewMember("kakaotalk-and-6002", "Mina");

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-6002");

        com.vellario.android.gper.global.model.ResponseResult account = GeofenceRepository.getMemberInfo(app(), "fcm-token-6002");
        assertTrue(account.IsOk);
        assertEquals(SessionState.getUsn(app()), account.Usn);
    }

    @Test
    public void eachMessageTypeTakesItsBranch() {
        joinNewMember("kakaotalk-and-6003", "Mina");

        // 60005 only refreshes the session: no broadcast, no notification
        int before = broadcasts();
        push(pushMessage(60005, "message_notify", "session"));
        assertEquals(before, broadcasts());
        assertNull(shown());

        // 60004 refreshes and shows its text as a toast, with no notification
        push(pushMessage(60004, "message", "Your plan changed", "message_notify", "Your plan changed"));
        assertEquals(before + 1, broadcasts());
        assertEquals("Your plan changed", ShadowToast.getTextOfLatestToast());
        assertNull(shown());

        // a message id names a string resource and its arguments
        aSecondLater();
        push(pushMessage(10001, "message_id", "famy_string_0185||noon", "message_notify", "raw text"));
        assertEquals("Location at noon", shownText());

        // operator messages (30001-30007) cut a link off the shown text and mark the inbox
        aSecondLater();
        push(pushMessage(30001, "message_notify", "New firmware http://example.org/fw"));
        assertEquals("New firmware ", shownText());
        assertTrue(prefs().getBoolean("TO_NOTIFY", false));

        // a tracker's power on and off are stored as location rows of that tracker
        aSecondLater();
        push(pushMessage(30001, "reserve_message_type", 30005, "usn", 8101, "message_notify", "Backpack on"));
        aSecondLater();
        push(pushMessage(30001, "reserve_message_type", 30006, "usn", 8101, "message_notify", "Backpack off"));
        assertEquals(1, locationRows(8101, "ON"));
        assertEquals(1, locationRows(8101, "OFF"));
    }

    /** An operator message that carries a link: its notification opens the link. */
    @Test
    public void anOperatorMessagesNotificationOpensItsLink() throws Exception {
        joinNewMember("kakaotalk-and-6007", "Mina");

        push(pushMessage(30001, "message_notify", "New firmware", "link", "http://example.org/fw"));

        shown().contentIntent.send();
        Intent opened = nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.org/fw", opened.getDataString());
    }

    /** Membership and profile changes reload the session only when someone else made them. */
    @Test
    public void changesByOthersReloadTheSession() {
        joinNewMember("kakaotalk-and-6004", "Mina");
        int me = SessionState.getUsn(app());

        Group session = SessionState.getMyInfo(app());
        push(pushMessage(17001, "usn", me, "action_usn", me, "message_notify", "You changed your profile"));
        assertSame(session, SessionState.getMyInfo(app()));

        aSecondLater();
        push(pushMessage(11001, "usn", 8201, "action_usn", 8201, "message_notify", "Dad joined"));
        assertNotSame(session, SessionState.getMyInfo(app()));
        assertEquals(me, SessionState.getUsn(app()));
    }

    @Test
    public void repeatsWithinASecondAndRepeatedSosAreDropped() {
        joinNewMember("kakaotalk-and-6005", "Mina");

        push(pushMessage(10001, "message_notify", "first"));
        int before = broadcasts();
        push(pushMessage(10001, "message_notify", "second"));
        assertEquals("first", shownText());
        assertEquals(before + 1, broadcasts());
        aSecondLater();
        push(pushMessage(10001, "message_notify", "third"));
        assertEquals("third", shownText());

        // an SOS (mode 1) from the same sender within BLE_SOS_RECEIVE_SKIP is dropped; others pass
        aSecondLater();
        push(pushMessage(18002, "usn", 8301, "name", "Dad", "mode", 1, "message_notify", "SOS"));
        assertEquals(1, locationRows(8301, "SOS"));
        aSecondLater();
        push(pushMessage(18002, "usn", 8301, "name", "Dad", "mode", 1, "message_notify", "SOS again"));
        assertEquals(1, locationRows(8301, "SOS"));
        assertEquals("SOS", shownText());
        aSecondLater();
        push(pushMessage(18002, "usn", 8302, "name", "Mum", "mode", 1, "message_notify", "SOS Mum"));
        assertEquals(1, locationRows(8302, "SOS"));
        aSecondLater();
        push(pushMessage(18002, "usn", 8301, "name", "Dad", "mode", 0, "message_notify", "SOS manual"));
        assertEquals(2, locationRows(8301, "SOS"));
    }

    /** With push turned off in the notification settings, an ordinary message posts no notification. */
    @Test
    public void noNotificationWithPushTurnedOff() {
        joinNewMember("kakaotalk-and-6006", "Mina");
        ActivityController<NotifySettingActivity> settings = Robolectric.buildActivity(NotifySettingActivity.class).setup();
        click(settings.get(), R.id.switch_push);
        settings.pause().stop().destroy();

        push(pushMessage(10001, "usn", 7, "name", "Dad", "message", "On my way", "message_notify", "Dad: On my way"));
        assertNull(shown());
    }
}

/*
 * Drives the settings screen through the app's own activities under Robolectric. Each test joins a
 * new member with joinNewMember, which hands back the map, then opens settings by touching the
 * map's logo. A row is checked by touching it and comparing the class name of the next started
 * screen. Notification switches are checked by reopening NotifySettingActivity after the first one
 * is destroyed, and the map engine by returning to the same map activity. The phone-size test
 * sends real touch events through the decor view, so layout size and position matter, not only the
 * click listeners.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import com.vellario.android.gper.global.view.ActivityChooseDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Settings, notification switches and map engine. */
@RunWith(GperTestRunner.class)
public class SettingsTest {

    /**
     * Touching the logo has to start SettingActivity; the result of follow is used as that
     * settings screen, shown on top of the given map.
     */
    private static SettingActivity openSettings(MapActivity map) {
        touch(map, R.id.layout_logo);
        return follow(SettingActivity.class);
    }

    @Test
    public void settingsOpenFromTheMapAndLeadToEachScreen() {
        // The PIN is read from the session's own member info, so the test holds whatever PIN the
        // server gave this new member rather than a fixed value.
        SettingActivity settings = openSettings(joinNewMember("kakaotalk-and-5101", "Jisoo"));
        assertTrue(texts(settings).contains("PIN : " + SessionState.getMyInfo(app()).PinCode));

        // rows and screens are parallel arrays: rows[i] must start screens[i], so an entry added
        // to one needs its partner at the same index in the other.
        int[] rows = {R.id.layout_profile, R.id.layout_notify, R.id.layout_notice, R.id.layout_policy, R.id.layout_shop,
                R.id.layout_download, R.id.layout_device_regist, R.id.layout_add_friend};
        Class<?>[] screens = {ProfileActivity.class, NotifySettingActivity.class, NoticeActivity.class, PolicyActivity.class,
                ShopActivity.class, LocationSaveListActivity.class, ActivityChooseDevice.class, AddFamilyActivity.class};
        for (int i = 0; i < rows.length; i++) {
            touch(settings, rows[i]);
            assertEquals(screens[i].getName(), nextScreen());
        }

        // no device yet: the register row invites to register one
        touch(settings, R.id.layout_register);
        // With no device, the register row opens a dialog; its invite button, not the row itself,
        // starts the device chooser.
        dialogButton(R.id.btn_invite);
        assertEquals(ActivityChooseDevice.class.getName(), nextScreen());
    }

    /** A finger's tap at a view's place on the screen, given to the window as the system gives it. */
    private static void tapOnScreen(SettingActivity settings, int id) {
        // The view's on-screen rectangle is taken first so the tap lands at its center in window
        // coordinates; the decor view routes the events by that position, as it would a finger's.
        Rect seen = new Rect();
        settings.findViewById(id).getGlobalVisibleRect(seen);
        // Both events share one time t as down time and event time, so the pair reads as an
        // instant tap rather than a long press.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, t, action, seen.exactCenterX(), seen.exactCenterY(), 0);
            settings.getWindow().getDecorView().dispatchTouchEvent(event);
            // Each obtained event goes back to the pool after dispatch; idle then runs what the
            // tap posted, such as the click and the screen it starts.
            event.recycle();
        }
        idle();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void onAPhoneScreenEachRowAndTheCloseButtonIsSeenWithItsWordAndTapped() {
        // The qualifier gives a 360 by 640 dp screen; screenHeight is the decor view's height, so
        // a control counts as seen only if its bottom lies within the window.
        SettingActivity settings = openSettings(joinNewMember("kakaotalk-and-5104", "Hana"));
        int screenHeight = settings.getWindow().getDecorView().getHeight();
        // density turns the 48 dp minimum touch height into pixels; at density 2, for example,
        // each control must be at least 96 px tall.
        float dp = settings.getResources().getDisplayMetrics().density;
        int[] controls = {R.id.btn_close, R.id.layout_profile, R.id.layout_register, R.id.layout_add_friend, R.id.layout_notify,
                R.id.layout_notice, R.id.layout_device_regist, R.id.layout_policy, R.id.layout_map, R.id.layout_cs, R.id.layout_shop,
                R.id.layout_download};
        // For every control all four checks must hold: it is visible, not clipped (its visible
        // height equals its full height), at least 48 dp tall, and above the bottom of the screen.
        // The resource entry name labels the control that failed.
        for (int id : controls) {
            View control = settings.findViewById(id);
            String name = settings.getResources().getResourceEntryName(id);
            Rect seen = new Rect();
            assertTrue(name, control.getGlobalVisibleRect(seen) && seen.height() == control.getHeight() && seen.height() >= 48 * dp
                    && seen.bottom <= screenHeight);
            // collect gathers the texts inside the control into word; a control with only blank
            // text fails, so each row must carry a visible word.
            StringBuilder word = new StringBuilder();
            collect(control, word);
            assertFalse(name, word.toString().trim().isEmpty());
        }

        // Taps go through tapOnScreen rather than click, so they reach the view by its position on
        // the screen.
        tapOnScreen(settings, R.id.layout_profile);
        assertEquals(ProfileActivity.class.getName(), nextScreen());
        // Close finishes settings itself rather than starting another screen.
        tapOnScreen(settings, R.id.btn_close);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void withATrackerTheRegisterRowListsTheDevices() {
        joinNewMember("kakaotalk-and-5102", "Minho");
        // The tracker is registered on the server before launch, so the map started by launch
        // already knows it; the register row then opens DeviceList instead of the invite dialog.
        registerTracker(70102, "Scooter", 37.5665, 126.978);
        launch();
        SettingActivity settings = openSettings(follow(MapActivity.class));
        touch(settings, R.id.layout_register);
        follow(DeviceList.class);
    }

    @Test
    public void notificationSwitchesKeptAcrossAReopen() {
        SettingActivity settings = openSettings(joinNewMember("kakaotalk-and-5103", "Eun"));
        touch(settings, R.id.layout_notify);
        NotifySettingActivity notify = follow(NotifySettingActivity.class);
        int[] switches = {R.id.switch_push, R.id.switch_sound, R.id.switch_vibrate, R.id.switch_popup};
        // Defaults for a new member, in the order of switches: push, sound and vibrate on, popup
        // off.
        boolean[] first = {true, true, true, false};
        for (int i = 0; i < 4; i++) assertEquals(first[i], ((Switch) notify.findViewById(switches[i])).isChecked());

        // Sound and popup are flipped. Close and destroy come before the reopen, so the new screen
        // can only show sound off and popup on if the choice was stored, not just held by the old
        // activity.
        click(notify, R.id.switch_sound);
        click(notify, R.id.switch_popup);
        click(notify, R.id.btn_close);
        destroy(notify);

        touch(settings, R.id.layout_notify);
        NotifySettingActivity again = follow(NotifySettingActivity.class);
        boolean[] kept = {true, false, true, true};
        for (int i = 0; i < 4; i++) assertEquals(kept[i], ((Switch) again.findViewById(switches[i])).isChecked());

        // push off turns every notice off; on again brings back the sound and vibration chosen before
        click(again, R.id.switch_push);
        // With push off, all four switches read unchecked, popup included.
        for (int id : switches) assertEquals(false, ((Switch) again.findViewById(id)).isChecked());
        click(again, R.id.switch_push);
        // Sound stays off because it was off before push went off; vibrate comes back on.
        assertEquals(false, ((Switch) again.findViewById(R.id.switch_sound)).isChecked());
        assertEquals(true, ((Switch) again.findViewById(R.id.switch_vibrate)).isChecked());
    }

    @Test
    public void closingTheNotificationSwitchesAfterAChangeAnswersUpdate() {
        SettingActivity settings = openSettings(joinNewMember("kakaotalk-and-5105", "Yuna"));
        touch(settings, R.id.layout_notify);
        NotifySettingActivity notify = follow(NotifySettingActivity.class);
        click(notify, R.id.switch_sound);
        click(notify, R.id.btn_close);
        // A changed switch makes close set the result action to UPDATE, read from the notification
        // screen's own shadow.
        assertEquals("UPDATE", shadowOf(notify).getResultIntent().getStringExtra("ACTION"));
    }

    @Test
    public void chosenMapEngineUsedWhenTheMapComesBack() {
        // One map activity serves both rounds, Daum first and then Google; returnTo brings the
        // same instance back after each choice, so the second round checks switching away from an
        // engine already shown.
        MapActivity map = joinNewMember("kakaotalk-and-5104", "Jun");
        for (String engine : new String[]{"DAUM", "GOOGLE"}) {
            SettingActivity settings = openSettings(map);
            touch(settings, R.id.layout_map);
            // Choosing an engine takes three dialog steps: the engine's radio button, confirm,
            // then the alert's positive button, android.R.id.button1.
            dialogButton(engine.equals("GOOGLE") ? R.id.select_google : R.id.select_daum);
            dialogButton(R.id.btn_confirm);
            dialogButton(android.R.id.button1);
            returnTo(map);
            // With Daum chosen, map_daum is visible and the Google space is gone; with Google
            // chosen, the reverse. The engine name serves as the assertion message.
            boolean daum = engine.equals("DAUM");
            assertEquals(engine, daum ? View.VISIBLE : View.GONE, map.findViewById(R.id.map_daum).getVisibility());
            assertEquals(engine, daum ? View.GONE : View.VISIBLE, map.findViewById(R.id.map_space_google).getVisibility());
        }
    }
}

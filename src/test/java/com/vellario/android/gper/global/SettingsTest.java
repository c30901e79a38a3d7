package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import com.vellario.android.gper.global.view.ActivityChooseDevice;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J15 (settings), J20 (notification switches), J21 (map engine). */
@RunWith(GperTestRunner.class)
public class SettingsTest {

    private static SettingActivity openSettings(MapActivity map) {
        touch(map, R.id.layout_logo);
        return follow(SettingActivity.class);
    }

    @Test
    public void settingsOpenFromTheMapAndLeadToEachScreen() {
        SettingActivity settings = openSettings(joinNewMember("kakaotalk-and-5101", "Jisoo"));
        assertTrue(texts(settings).contains("PIN : " + SessionState.getMyInfo(app()).PinCode));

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
        dialogButton(R.id.btn_invite);
        assertEquals(ActivityChooseDevice.class.getName(), nextScreen());
    }

    @Test
    public void withATrackerTheRegisterRowListsTheDevices() {
        joinNewMember("kakaotalk-and-5102", "Minho");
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
        boolean[] first = {true, true, true, false};
        for (int i = 0; i < 4; i++) assertEquals(first[i], ((Switch) notify.findViewById(switches[i])).isChecked());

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
        for (int id : switches) assertEquals(false, ((Switch) again.findViewById(id)).isChecked());
        click(again, R.id.switch_push);
        assertEquals(false, ((Switch) again.findViewById(R.id.switch_sound)).isChecked());
        assertEquals(true, ((Switch) again.findViewById(R.id.switch_vibrate)).isChecked());
    }

    @Test
    public void chosenMapEngineUsedWhenTheMapComesBack() {
        MapActivity map = joinNewMember("kakaotalk-and-5104", "Jun");
        for (String engine : new String[]{"DAUM", "GOOGLE"}) {
            SettingActivity settings = openSettings(map);
            touch(settings, R.id.layout_map);
            dialogButton(engine.equals("GOOGLE") ? R.id.select_google : R.id.select_daum);
            dialogButton(R.id.btn_confirm);
            dialogButton(android.R.id.button1);
            returnTo(map);
            boolean daum = engine.equals("DAUM");
            assertEquals(engine, daum ? View.VISIBLE : View.GONE, map.findViewById(R.id.map_daum).getVisibility());
            assertEquals(engine, daum ? View.GONE : View.VISIBLE, map.findViewById(R.id.map_space_google).getVisibility());
        }
    }
}

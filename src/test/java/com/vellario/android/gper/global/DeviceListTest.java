/*
 * Walks from the map through Settings to the device list. It checks that a shared tracker's row
 * expands to its guardians, and that adding a guardian shares an invitation through the system
 * chooser. Mina registers the tracker and Joon joins after her and is given it. The list must put
 * Joon, the member viewing it, before Mina.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The device list with each tracker's guardians, and the invitation a guardian sends. */
@RunWith(GperTestRunner.class)
public class DeviceListTest {

    @Test
    public void deviceListShowsTheTrackerWithItsGuardiansAndSharesAnInvitation() {
        MapSystem.setMapSystem(app(), "DAUM"); // the map chosen in Settings, as its map popup saves it
        joinNewMember("kakaotalk-and-7401", "Mina");
        registerTracker(75001, "Backpack", 37.5665, 126.9780);
        joinNewMember("kakaotalk-and-7402", "Joon");
        shareTracker(75001);

        launch();
        touch(follow(MapActivity.class), R.id.layout_logo);
        SettingActivity settings = follow(SettingActivity.class);
        touch(settings, R.id.layout_register);
        DeviceList list = follow(DeviceList.class);
        ExpandableListView devices = list.findViewById(R.id.expandablelist);
        // Expanding the tracker's group fills in its guardians later, hence the wait for Mina's
        // name before the order of the two names is compared.
        devices.performItemClick(rowShowing(devices, "Backpack"), 0, 0);
        idle();
        waitUntil("the guardians", () -> texts(list).contains("Mina"));
        String shown = texts(list);
        assertTrue("me first: " + shown, shown.indexOf("Joon") < shown.indexOf("Mina"));

        click(list, R.id.img_add_guardian);
        assertTrue(dialogTexts().contains("Backpack"));
        dialogClick(R.id.menu_save);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent. Its text must start with share_invite_message built
        // with the tracker name and an empty second argument, and must carry an invite_crypto
        // parameter.
        String message = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.startsWith(list.getString(R.string.share_invite_message, "Backpack", "")));
        assertTrue(message, message.contains("invite_crypto="));
    }
}

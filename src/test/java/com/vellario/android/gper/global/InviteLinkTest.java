package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;

/** An invite link opened with the app makes the member one of the inviter's group. */
@RunWith(GperTestRunner.class)
public class InviteLinkTest {

    @Test
    public void inviteLinkOpenedWithTheAppJoinsTheInvitersGroup() {
        // Ara shares an invite to her tracker's group from her device list
        joinNewMember("kakaotalk-and-7202", "Ara");
        registerTracker(73002, "Scooter", 37.5665, 126.9780);
        int ara = SessionState.getUsn(app());
        GeofenceRepository.getMyGperList(app(), true);
        DeviceList devices = open(new Intent(app(), DeviceList.class));
        click(devices, R.id.img_add_guardian);
        MapDriver.shownDialogWith(R.id.menu_save).findViewById(R.id.menu_save).performClick();
        idle();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.indexOf("http"));

        // Bora, new and without trackers, opens the link with the app
        MapActivity before = joinNewMember("kakaotalk-and-7203", "Bora");
        assertFalse(texts(before).contains("Scooter"));
        // no tracker yet and the server reachable: the map offers to add one
        assertNotNull(GperTestRunner.server().lastCall("get_network_status"));
        MapDriver.shownDialogWith(R.id.btn_invite);
        prefs().edit().putString("SETTING_MAP_SYSTEM", "DAUM").commit();
        // the tapped link goes to the screen the system resolves it to
        Intent tapped = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = app().getPackageManager().resolveActivity(tapped, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no screen opens " + link, handler);
        open(tapped.setClassName(app(), handler.activityInfo.name));
        MapActivity map = follow(MapActivity.class);
        waitUntil("Ara's tracker on Bora's map", () -> texts(map).contains("Scooter"));
        assertEquals("" + ara, GperTestRunner.server().lastCall("gper_set_family_add_sns").get("from_usn"));
        assertEquals("", prefs().getString("INVITE_URI", ""));
    }
}

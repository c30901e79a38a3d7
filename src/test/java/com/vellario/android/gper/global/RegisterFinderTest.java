/*
 * Drives finder registration through the app's own screens, with the test runner's server primed
 * with device records by serial, type and status. Each registration signs in a fresh member with
 * the map preference set, goes from the map's device choice through the finder guide to the QR
 * screen, and then shows that screen a code. A FINDER serial is read, named, confirmed and appears
 * on the map. A serial recorded as another type, or a finder recorded as CANCEL, gets a refusal
 * dialog whose button finishes the screen.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vellario.android.gper.global.view.ActivityRegistFinder;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A signed-in member registers a finder from the QR code it carries. */
@RunWith(GperTestRunner.class)
public class RegisterFinderTest {

    /** From a map with no device: the invite popup, the finder choice, its guide, the camera screen. */
    private static ActivityRegistFinder openFinderRegistration(String joinId, String name) {
        // the map the member chose in the settings (Google's needs Play services, absent here)
        prefs().edit().putString("SETTING_MAP_SYSTEM", "DAUM").commit();
        // The map that joinNewMember returns is handed to chooseDevice, and layout_finder in the
        // popup it returns picks the finder path; the guide's button_text then leads to the QR
        // screen.
        touch(chooseDevice(joinNewMember(joinId, name)).findViewById(R.id.layout_finder));
        click(follow(FinderGuideActivity.class), R.id.button_text);
        return follow(ActivityRegistFinder.class);
    }

    @Test
    public void finderReadFromItsCodeIsRegistered() {
        // The server record has to exist before showCode, because the refusal in the next test
        // shows that the code read is checked against these records.
        GperTestRunner.server().setDevice(70021, "FINDER", "");
        ActivityRegistFinder finder = openFinderRegistration("kakaotalk-and-6101", "Minho");
        showCode(finder, "70021");
        assertTrue(texts(finder).contains("70021"));
        type(finder, R.id.edit_device_name, "Wallet");
        click(finder, R.id.btn_confirm);
        // button1 is the positive button of the confirmation dialog; accepting it opens a new
        // MapActivity.
        assertTrue(dialogTexts(finder).contains("Register device 70021?"));
        dialogButton(finder, android.R.id.button1);
        MapActivity opened = follow(MapActivity.class);
        // waitUntil retries the check, so the name may appear on the map after the screen has
        // opened.
        waitUntil("the finder on the map", () -> texts(opened).contains("Wallet"));
    }

    @Test
    public void codesOfOtherDevicesAndCancelledFindersAreRefused() {
        GperTestRunner.server().setDevice(70022, "GPER", "");
        GperTestRunner.server().setDevice(70023, "FINDER", "CANCEL");
        ActivityRegistFinder finder = openFinderRegistration("kakaotalk-and-6102", "Yuna");
        showCode(finder, "70022");
        // 70022 is recorded as GPER rather than FINDER, so the refusal dialog appears; its
        // negative button2 finishes the screen.
        assertTrue(dialogTexts(finder).contains(finder.getString(R.string.gper_string_0162)));
        dialogButton(finder, android.R.id.button2);
        assertTrue(finder.isFinishing());

        // A new join id starts the second case from a fresh member and a fresh registration
        // screen.
        ActivityRegistFinder again = openFinderRegistration("kakaotalk-and-6103", "Jiho");
        showCode(again, "70023");
        assertTrue(dialogTexts(again).contains(again.getString(R.string.famy_string_0526)));
        // The cancelled finder gets a dialog with no Invite choice, so menu_cancel is the only way
        // on, and the serial is not left on the screen.
        assertFalse(dialogTexts(again).contains("Invite"));
        dialogButton(again, R.id.menu_cancel);
        assertTrue(again.isFinishing());
        assertFalse(texts(again).contains("70023"));
    }
}

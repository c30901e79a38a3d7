/*
 * Checks the account actions of the profile editor. Each test signs up a fresh member with
 * joinNewMember, uses openEditor to reach ProfileUpdate by tapping through the settings screens,
 * acts there, and then checks dialogs, toasts, preferences, the local database and the server.
 * pinShown reads the current PIN from a newly opened SettingActivity, so every check uses what
 * that screen shows at that moment.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.vellario.android.gper.global.view.AgeRequirementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** Log out, new PIN and withdrawal, from the profile editor. */
@RunWith(GperTestRunner.class)
public class AccountTest {

    /**
     * Each touch has to open the next screen in turn: map logo, then settings, then profile, then
     * the editor.
     */
    private static ProfileUpdate openEditor(MapActivity map) {
        touch(map, R.id.layout_logo);
        SettingActivity settings = follow(SettingActivity.class);
        touch(settings, R.id.layout_profile);
        ProfileActivity profile = follow(ProfileActivity.class);
        touch(profile, R.id.layout_profile);
        return follow(ProfileUpdate.class);
    }

    /**
     * Takes the text after the six-character label "PIN : " up to the next newline. For example,
     * "PIN : 123456789\n" gives nine characters. Both the label and a following newline must be
     * present, or substring throws.
     */
    private static String pinShown() {
        String shown = texts(open(new Intent(app(), SettingActivity.class)));
        int at = shown.indexOf("PIN : ");
        return shown.substring(at + 6, shown.indexOf('\n', at));
    }

    @Test
    public void newPinThreeTimesADay() {
        MapActivity map = joinNewMember("kakaotalk-and-5301", "Bora");
        // three new PINs yesterday do not count today
        String yesterday = AppUtil.setDateToDisp(app(), new Date().getTime() - 86400000L).substring(0, 8);
        // The daily count is kept under "REISSUE_COUNT_" followed by the first eight characters of
        // the display date, so only the key for the current day should apply.
        prefs().edit().putInt("REISSUE_COUNT_" + yesterday, 3).commit();
        ProfileUpdate edit = openEditor(map);
        String pin = pinShown();
        for (int i = 0; i < 3; i++) {
            // The toast count is taken before the click, so waitUntil waits for a toast newer than
            // any shown before.
            int toasts = ShadowToast.shownToastCount();
            click(edit, R.id.btn_pin_reissue);
            assertTrue(dialogTexts().contains(edit.getString(R.string.pin_invite_3)));
            dialogButton(android.R.id.button1);
            waitUntil("the new PIN toast", () -> ShadowToast.shownToastCount() > toasts);
            assertEquals(edit.getString(R.string.pin_invite_4), ShadowToast.getTextOfLatestToast());
            String next = pinShown();
            assertTrue(texts(edit), texts(edit).contains(next));
            assertNotEquals(pin, next);
            assertEquals(9, next.length());
            pin = next;
        }
        // A fourth request on the same day shows pin_invite_5 instead, and the PIN stays the same.
        click(edit, R.id.btn_pin_reissue);
        assertTrue(dialogTexts().contains(edit.getString(R.string.pin_invite_5)));
        dialogButton(android.R.id.button1);
        assertEquals(pin, pinShown());
    }

    @Test
    public void logOutClearsTheSignInAndEndsTheApp() {
        ProfileUpdate edit = openEditor(joinNewMember("kakaotalk-and-5302", "Mira"));
        int status = exitStatus(() -> click(edit, R.id.button_logout));
        assertEquals(0, status);
        // With true as the default, this passes only if LOGIN was stored as false, not if it was
        // removed.
        assertFalse(prefs().getBoolean("LOGIN", true));
        assertFalse(prefs().contains("JOIN_ID"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void withdrawalRemovesTheMemberEverywhere() {
        MapActivity map = joinNewMember("kakaotalk-and-5303", "Sora");
        // a position the phone kept from an earlier day
        SQLiteDatabase db = DatabaseHelper.getInstance(app()).getWritableDatabase();
        // A row of the member's own, so the later count of zero shows that withdrawal emptied the
        // location table.
        ContentValues kept = new ContentValues();
        kept.put("usn", SessionState.getUsn(app()));
        kept.put("latitude", 37.5665);
        kept.put("longitude", 126.978);
        db.insert("location", null, kept);
        ProfileUpdate edit = openEditor(map);

        // Withdrawal asks twice, first ProfileUpdate_3 and then ProfileUpdate_4, and each is
        // accepted with the positive button.
        click(edit, R.id.btn_out);
        assertTrue(dialogTexts().contains(edit.getString(R.string.ProfileUpdate_3)));
        dialogButton(android.R.id.button1);
        assertTrue(dialogTexts().contains(edit.getString(R.string.ProfileUpdate_4)));
        dialogButton(android.R.id.button1);
        waitUntil("the app to close", edit::isFinishing);
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "location"));
        assertFalse("the sign-in check still knows the account", GeofenceRepository.getMemberInfo(app(), "kakaotalk-and-5303").IsOk);

        // the next start: the server no longer knows this member, so the app offers sign-up
        launch();
        follow(AgeRequirementActivity.class);
    }
}

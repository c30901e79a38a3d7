/*
 * Tests the profile screens reached from the map's logo and settings. One test checks the member's
 * name, PIN, version and default picture, then the update flow from the confirmation dialog
 * through the storage permission to an install intent for a file served by the app's own
 * FileProvider. Another test checks when the update button appears, using a table of installed and
 * server versions. The editor tests cover saving and reloading the name, birth year, age and
 * gender, copying the PIN, loading the sign-in photo from a host held open by a latch, and a save
 * against a server address with nothing listening.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import com.vellario.android.gper.global.config.AppConstants;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The member's profile, the app update it offers, and the profile editor. */
@RunWith(GperTestRunner.class)
public class ProfileTest {

    /**
     * Opens the profile by the member's path: logo, then settings, then the profile row.
     */
    private static ProfileActivity openProfile(MapActivity map) {
        touch(map, R.id.layout_logo);
        SettingActivity settings = follow(SettingActivity.class);
        touch(settings, R.id.layout_profile);
        return follow(ProfileActivity.class);
    }

    @Test
    public void profileShowsTheMemberAndDownloadsTheNewerBuild() throws Exception {
        // A five-byte payload that starts with the ZIP signature, published on the test server as
        // version 1002. Its bytes are compared unchanged after the download.
        byte[] apk = {'P', 'K', 3, 4, 7};
        GperTestRunner.server().publishApp(1002, "gper-update.apk", apk);
        MapActivity map = joinNewMember("kakaotalk-and-5201", "Hana");
        ProfileActivity profile = openProfile(map);
        String shown = texts(profile);
        assertTrue(shown, shown.contains("Hana\nPIN : " + SessionState.getMyInfo(app()).PinCode));
        assertTrue(shown, shown.contains("V1.0"));
        Group me = SessionState.getMyInfo(app());
        // With no photo set, the profile must show the default image chosen from the member's
        // marker index and type.
        assertEquals(AppUtil.getMemberDefaultImage(me.MarkerIndex, me.Type),
                shadowOf(((ImageView) profile.findViewById(R.id.img_profile)).getDrawable()).getCreatedFromResId());

        // the update button: asks, then the storage permission, then downloads and hands the file to the installer
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_version).getVisibility());
        // The first confirmation only leads to the storage permission request. Once it is granted,
        // the button has to be pressed and confirmed again to download.
        click(profile, R.id.btn_version);
        dialogButton(android.R.id.button1);
        answerPermission(profile, true);
        click(profile, R.id.btn_version);
        dialogButton(android.R.id.button1);
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // handed over from the app's own files, where no other app can replace it
        assertEquals(app().getPackageName() + ".fileprovider", install.getData().getAuthority());
        // Reads the file back through the content URI to check the download is byte for byte what
        // the server published.
        assertArrayEquals(apk, app().getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void updateButtonOnlyForANewerServerVersion() {
        joinNewMember("kakaotalk-and-5202", "Dal");
        // installed version above 1000: the server's last version as is; below: the server's less 1000
        int[][] cases = {{1205, 1206, View.VISIBLE}, {1205, 1205, View.GONE}, {1, 1002, View.VISIBLE}, {1, 1001, View.GONE}};
        for (int[] c : cases) {
            // Changes the version code Robolectric's package manager reports for the app, before
            // each case's news refresh and screen.
            shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = c[0];
            GperTestRunner.server().setSetting("last_app_version", c[1]);
            // Refreshes the stored news info, which carries the server's last version, before each
            // screen is opened.
            GeofenceRepository.setNewsInfo(app());
            ProfileActivity profile = open(new Intent(app(), ProfileActivity.class));
            assertEquals("installed " + c[0] + ", server " + c[1], c[2], profile.findViewById(R.id.btn_version).getVisibility());
        }
    }

    @Test
    public void editedProfileIsSavedAndShownAndThePinCopied() {
        MapActivity map = joinNewMember("kakaotalk-and-5203", "Yuna");
        ProfileActivity profile = openProfile(map);
        touch(profile, R.id.layout_profile);
        ProfileUpdate edit = follow(ProfileUpdate.class);

        type(edit, R.id.name, "Yuna Kim");
        type(edit, R.id.edit_age_input, "34");
        int born = Calendar.getInstance().get(Calendar.YEAR) - 34;
        ListAdapter years = ((AutoCompleteTextView) edit.findViewById(R.id.text_age)).getAdapter();
        // Position 2 of the birth-year dropdown must show the year for age 34, computed from the
        // current year.
        View middle = years.getView(2, null, null);
        assertEquals("" + born, ((TextView) middle.findViewById(R.id.spinner_target)).getText().toString());
        middle.findViewById(R.id.layout_spinner).performClick();
        click(edit, R.id.select_female);
        click(edit, R.id.btn_save);
        dialogButton(android.R.id.button1);
        // The saved toast comes after the server answers, so it is polled.
        waitUntil("the saved toast", () -> edit.getString(R.string.ProfileUpdate_7).equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("the new name on the profile", () -> texts(profile).contains("Yuna Kim"));

        ProfileUpdate again = open(new Intent(app(), ProfileUpdate.class));
        assertEquals("Yuna Kim", ((TextView) again.findViewById(R.id.name)).getText().toString());
        assertEquals("" + born, ((TextView) again.findViewById(R.id.txt_birth)).getText().toString());
        assertEquals("34", ((TextView) again.findViewById(R.id.age)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.select_female)).isChecked());

        click(again, R.id.btn_pin_copy);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(SessionState.getMyInfo(app()).PinCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(again.getString(R.string.pin_invite_9), ShadowToast.getTextOfLatestToast());
    }

    /** The photo kept from the sign-in comes from its host behind the open editor, which doesn't wait for a slow host. */
    @Test
    public void editorOpensWhileTheSignInPhotoIsOnItsWay() throws Exception {
        joinNewMember("kakaotalk-and-5204", "Bora");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The host holds its answer until this latch is released, which is how the test knows the
        // photo cannot have arrived yet.
        CountDownLatch hostAnswers = new CountDownLatch(1);
        HttpServer host = heldHost(hostAnswers, jpeg.toByteArray());
        prefs().edit().putString("THUMBNAIL", "http://127.0.0.1:" + host.getAddress().getPort() + "/thumb.jpg").commit();

        ProfileUpdate edit = open(new Intent(app(), ProfileUpdate.class));
        ImageView picture = edit.findViewById(R.id.img_profile);
        BooleanSupplier photoShown = () -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 40;
        // No photo yet while the editor is already open shows that opening did not wait for the
        // host.
        assertFalse(photoShown.getAsBoolean());
        hostAnswers.countDown();
        waitUntil("the sign-in photo", photoShown);
        // stop(0) shuts the host down without waiting for any exchanges in progress.
        host.stop(0);
    }

    /** A save that gets no answer says so, and not that the profile was saved. */
    @Test
    public void aSaveThatGetsNoAnswerIsNotShownAsSaved() throws Exception {
        joinNewMember("kakaotalk-and-5205", "Sol");
        ProfileUpdate edit = open(new Intent(app(), ProfileUpdate.class));
        type(edit, R.id.edit_age_input, "34");
        ((AutoCompleteTextView) edit.findViewById(R.id.text_age)).getAdapter().getView(2, null, null).findViewById(R.id.layout_spinner).performClick();
        click(edit, R.id.select_female);
        String apiServer = AppConstants.API_SERVER_ADDR;
        // Binding port 0 gets a free loopback port. Try-with-resources closes the socket at the
        // end of the block, so nothing listens there when the save is sent.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppConstants.API_SERVER_ADDR = "http://127.0.0.1:" + closed.getLocalPort();
        }
        try {
            click(edit, R.id.btn_save);
            dialogButton(android.R.id.button1);
            waitUntil("the error toast", () -> edit.getString(R.string.Common_Error_1).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            AppConstants.API_SERVER_ADDR = apiServer;
        }
    }
}

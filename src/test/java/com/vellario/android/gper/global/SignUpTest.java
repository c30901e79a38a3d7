/*
 * Runs sign-up on a freshly installed app. A sign-in identity is set, either through the kakao
 * system properties or by storing JOIN_ID and the token directly, and then the terms are agreed.
 * JoinActivity takes a name and a photo, and confirming sends the sign-up to the test server
 * before IntroActivity opens the map. The camera is played by hand: the test reads the output Uri
 * the app put in the capture Intent, writes a JPEG there, then delivers RESULT_OK.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.vellario.android.gper.global.view.AgeRequirementActivity;
import com.vellario.android.gper.global.view.AgreeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Sign-up with a name and a photo after a new sign-in; the intro then opens the map for the new member. */
@RunWith(GperTestRunner.class)
public class SignUpTest {

    /** Static session state outlives a test within one class; each test starts on a new install. */
    @Before
    public void newInstall() {
        freshInstall();
    }

    @Test
    public void newKakaoAccountSignsUpWithAPhotoAndReachesTheMap() throws Exception {
        // The account's id, e-mail and nickname come from these system properties; the nickname is
        // what fills the name field checked below.
        System.setProperty("kakao.account.id", "6201");
        System.setProperty("kakao.account.email", "jun@example.com");
        System.setProperty("kakao.account.nickname", "Jun");
        click(toSignIn(), R.id.kakao_button);
        AgreeActivity agree = follow(AgreeActivity.class);
        // Agree is clicked twice, once for each terms page shown outside Korea, before
        // JoinActivity starts.
        click(agree, R.id.btn_agree);
        click(agree, R.id.btn_agree);
        JoinActivity join = follow(JoinActivity.class);
        assertEquals("Jun", ((EditText) join.findViewById(R.id.name)).getText().toString());

        // the photo: storage permission first, then the camera, which writes the picture where asked
        touch(join.findViewById(R.id.profile_image));
        // The first touch only asks for storage permission; once it is granted, the second touch
        // opens the photo dialog.
        answerPermission(join, true);
        touch(join.findViewById(R.id.profile_image));
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.pop_btn_write_camera));
        IntentForResult camera = shadowOf(join).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The app names the output file in EXTRA_OUTPUT. A real 400 by 300 JPEG is written there,
        // and the result Intent carries nothing more.
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(join).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // Started activities are cleared so the follow calls below see only the screens that
        // sign-up starts.
        shadowOf(app()).clearNextStartedActivities();

        // A location row is planted before confirming; the count of zero after IntroActivity shows
        // that sign-up clears locations stored earlier.
        SQLiteDatabase db = DatabaseHelper.getInstance(app()).getWritableDatabase();
        ContentValues before = new ContentValues();
        before.put("usn", 1);
        db.insert("location", null, before);
        click(join, R.id.join_confirm);
        follow(IntroActivity.class);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "location"));
        MapActivity map = follow(MapActivity.class);

        assertEquals("Jun", SessionState.getName(map));
        assertEquals(SessionState.getUsn(map), prefs().getInt("USN", 0));
        // The photo must have been uploaded: the server serves it under /profile/ by the image
        // name the session holds, answering 200.
        HttpURLConnection photo = (HttpURLConnection) new URL(GperTestRunner.server().baseUrl() + "/profile/" + SessionState.getImgName(map)).openConnection();
        assertEquals(200, photo.getResponseCode());
    }

    /** Confirming shows the sign-up progress at once, while the request runs behind it; then the intro opens the map. */
    @Test
    public void signUpProgressShowsWhileTheRequestRuns() {
        grantLocation();
        prefs().edit().putString("JOIN_ID", "kakaotalk-and-6202").commit();
        // No sign-in is run here: the JOIN_ID and token are stored as a sign-in would leave them,
        // and JoinActivity is opened on its own.
        SessionState.setToken(app(), "kakaotalk-and-6202");
        JoinActivity join = open(new Intent(app(), JoinActivity.class));
        type(join, R.id.name, "Min");
        // performClick is called without idle, so the progress dialog must already show before any
        // posted work or the request completes.
        join.findViewById(R.id.join_confirm).performClick();
        assertTrue(dialogShown());
        assertTrue(dialogTexts().contains(join.getString(R.string.famy_string_0004)));
        follow(IntroActivity.class);
        follow(MapActivity.class);
    }

    /** An empty name is refused on the screen; a sign-up without a sign-in is refused by the server and starts over. */
    @Test
    public void emptyNameAndSignUpWithoutSignInAreRefused() {
        grantLocation();
        launch();
        // The launch runs without a sign-in and so passes the age check, and no JOIN_ID is stored;
        // the sign-up later has no identity to send.
        click(follow(AgeRequirementActivity.class), R.id.btn_age_over);
        AgreeActivity agree = follow(AgreeActivity.class);
        click(agree, R.id.btn_agree);
        click(agree, R.id.btn_agree);
        JoinActivity join = follow(JoinActivity.class);

        // A name of only spaces counts as empty: the refusal dialog appears and no screen starts.
        type(join, R.id.name, "  ");
        click(join, R.id.join_confirm);
        assertTrue(dialogTexts().contains(join.getString(R.string.ProfileUpdate_2)));
        assertNull(shadowOf(app()).getNextStartedActivity());

        type(join, R.id.name, "Ann");
        click(join, R.id.join_confirm);
        follow(IntroActivity.class);
        follow(AgeRequirementActivity.class);
        // The getInt default is -1, so reading 0 means the refused sign-up stored USN as 0 rather
        // than leaving it unset.
        assertEquals(0, prefs().getInt("USN", -1));
    }

    /** The phone turns while the camera app is open: the screen made anew still takes the picture. */
    @Test
    public void thePictureIsTakenAfterTheScreenIsMadeAnew() throws Exception {
        // Only JOIN_ID is set; the screen reaches the camera without any sign-up.
        prefs().edit().putString("JOIN_ID", "kakaotalk-and-6203").commit();
        JoinActivity join = open(new Intent(app(), JoinActivity.class));
        touch(join.findViewById(R.id.profile_image));
        answerPermission(join, true);
        touch(join.findViewById(R.id.profile_image));
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.pop_btn_write_camera));
        IntentForResult camera = shadowOf(join).getNextStartedActivityForResult();
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // recreate rebuilds the activity as a rotation would. The result goes to the new instance
        // with the old request code, so the new instance must still know where the picture was
        // written.
        JoinActivity remade = controller(join).recreate().get();
        remade.onActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
        ImageView picture = remade.findViewById(R.id.profile_image);
        // A value of -1 means the drawable was not loaded from a resource, so the layout's own
        // image was replaced by the decoded picture.
        assertEquals(-1, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }
}

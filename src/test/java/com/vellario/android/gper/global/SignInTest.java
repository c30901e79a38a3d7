package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.vellario.android.gper.global.view.AgreeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.HashSet;

/** Sign-in with Kakao, Google and Facebook; a member the server knows reaches the map, a new one the terms. */
@RunWith(GperTestRunner.class)
public class SignInTest {

    /** Static session state outlives a test within one class; each test starts on a new install. */
    @Before
    public void newInstall() {
        freshInstall();
    }

    @Test
    public void memberWhoJoinedSignsInWithKakaoAndReachesTheMap() {
        joinNewMember("kakaotalk-and-5101", "Jun");
        int usn = SessionState.getUsn(app());
        freshInstall();
        System.setProperty("kakao.account.id", "5101");

        click(toSignIn(), R.id.kakao_button);
        follow(IntroActivity.class);
        MapActivity map = follow(MapActivity.class);
        assertEquals("Jun", SessionState.getName(map));
        assertEquals(usn, prefs().getInt("USN", 0));
        assertEquals("kakaotalk-and-5101", prefs().getString("JOIN_ID", ""));
    }

    @Test
    public void withoutKakaoTalkTheKakaoAccountSignsInAndReachesTheTerms() {
        System.setProperty("kakao.account.id", "5102");
        System.setProperty("kakao.talk.installed", "false");
        try {
            click(toSignIn(), R.id.kakao_button);
            follow(AgreeActivity.class);
        } finally {
            System.clearProperty("kakao.talk.installed");
        }
        assertEquals("kakaotalk-and-5102", prefs().getString("JOIN_ID", ""));
    }

    /**
     * Google and Facebook hand over to their own sign-in screens. Google's answer for an account
     * the server doesn't know (the library's result extras) leads to the terms outside Korea;
     * backing out of Facebook's screen leaves the user on the sign-in screen.
     */
    @Test
    public void googleAndFacebookHandOverToTheirSignInScreens() {
        LoginActivity login = toSignIn();
        click(login, R.id.facebook_button);
        IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", facebook.intent.getComponent().getClassName());
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(login.isFinishing());

        click(login, R.id.google_button);
        IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(9002, google.requestCode);
        shadowOf(app()).clearNextStartedActivities();
        // the account as the library builds it (id, id token, e-mail, name, ...; its factory is name-shortened)
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1090", null, "mina@example.com", "Mina",
                null, null, null, 0L, "1090", new HashSet<>());
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        follow(AgreeActivity.class);
        assertEquals("google-gper-1090", prefs().getString("JOIN_ID", ""));
        assertEquals("mina@example.com", prefs().getString("E_MAIL", ""));
    }
}

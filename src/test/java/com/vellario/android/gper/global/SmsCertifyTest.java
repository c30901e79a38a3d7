/*
 * Runs the Korean-locale sign-in path, set for the whole class by the ko-rKR qualifier. After a
 * new sign-in, SMSCertifyActivity takes a phone number, and the test server sends a code that the
 * test reads back with lastSmsCode. A correct code either offers the account already tied to that
 * phone or, for a new phone, goes on to the terms with the number. The code may arrive by the SMS
 * retriever broadcast or be typed in. Accounts of the older app are made by posting straight to
 * the server's join API, and the Korean terms are reached through TermsTest's helpers.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
import com.vellario.android.gper.global.view.AgreeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** In Korea a new sign-in checks the phone by SMS and is offered the earlier account (and the Korean terms). */
@RunWith(GperTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class SmsCertifyTest {

    /** Static session state outlives a test within one class; each test starts on a new install. */
    @Before
    public void newInstall() {
        freshInstall();
    }

    /**
     * Clicks a button in the dialog shown last, then idles so that what the click posts, such as
     * the next screen, runs.
     */
    private static void popupButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    @Test
    public void smsCheckOffersTheEarlierAccountAndSignsIntoIt() {
        // The phone is stored before joining so this member joins with that number. The fresh
        // install below drops the local session while the server keeps the account.
        prefs().edit().putString("PHONE", "01099998888").commit();
        joinNewMember("google-gper-4242", "Mina");
        int usn = SessionState.getUsn(app());
        freshInstall();
        // A Kakao id the server hasn't seen, so the sign-in is new and the phone check follows.
        System.setProperty("kakao.account.id", "888");

        click(toSignIn(), R.id.kakao_button);
        SMSCertifyActivity sms = follow(SMSCertifyActivity.class);
        type(sms, R.id.text_phone, "01099998888");
        click(sms, R.id.btn_sms);
        // The confirmation dialog shows the number with dashes: 01099998888 appears as
        // 010-9999-8888.
        assertTrue(dialogTexts().contains(sms.getString(R.string.famy_string_0570, "010-9999-8888")));
        // the SMS arrives through Play services' SMS retriever, as the server worded it
        app().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "[GPER] 인증번호는 " + GperTestRunner.server().lastSmsCode("01099998888") + "입니다"));
        // idle lets the receiver handle the broadcast, which pulls the code out of the message
        // text into the code field.
        idle();
        assertEquals(GperTestRunner.server().lastSmsCode("01099998888"), ((EditText) sms.findViewById(R.id.text_sms)).getText().toString());

        // Accepting the offer signs into the earlier account: name and USN are the earlier
        // member's, while JOIN_ID takes the new Kakao id.
        click(sms, R.id.btn_ok);
        assertTrue(dialogTexts().contains(sms.getString(R.string.famy_string_0595, sms.getString(R.string.famy_string_0596))));
        popupButton(R.id.btn_yes);
        follow(IntroActivity.class);
        MapActivity map = follow(MapActivity.class);
        assertEquals("Mina", SessionState.getName(map));
        assertEquals(usn, SessionState.getUsn(map));
        assertEquals("kakaotalk-and-888", prefs().getString("JOIN_ID", ""));
    }

    @Test
    public void wrongCodeIsRefusedAndANewPhoneGoesOnToTheTerms() {
        SMSCertifyActivity sms = open(new Intent(app(), SMSCertifyActivity.class));
        type(sms, R.id.text_phone, "01055554444");
        // Confirming before any code was requested shows the same refusal toast as a wrong code;
        // the toast is reset so the next check sees only a new one.
        click(sms, R.id.btn_ok);
        assertEquals(sms.getString(R.string.famy_string_0571), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        click(sms, R.id.btn_sms);
        String code = GperTestRunner.server().lastSmsCode("01055554444");
        // The wrong code is 0000, or 0001 when the real code is 0000, so it never matches by
        // chance.
        type(sms, R.id.text_sms, code.equals("0000") ? "0001" : "0000");
        click(sms, R.id.btn_ok);
        assertEquals(sms.getString(R.string.famy_string_0571), ShadowToast.getTextOfLatestToast());
        assertFalse(sms.isFinishing());

        type(sms, R.id.text_sms, code);
        click(sms, R.id.btn_ok);
        // A correct code for a phone with no account leads to AgreeActivity with the phone as an
        // extra, and the phone is also stored in prefs.
        assertEquals("01055554444", follow(AgreeActivity.class).getIntent().getStringExtra("PHONE"));
        assertEquals("01055554444", prefs().getString("PHONE", ""));
    }

    /** An account the older family app made (its members sign up as FAMY_AND) is moved to this sign-in. */
    @Test
    public void accountOfTheOlderAppIsMigrated() throws Exception {
        // The member is posted straight to the server's main.php form with the older app's
        // platform and the phone encrypted and URL-encoded; the reply must contain "OK" before the
        // test goes on.
        String form = "api=gper_join_member&platform=FAMY_AND&token=kakaotalk-famy-31&name=Duri&phone="
                + URLEncoder.encode(CryptoUtil.encrypt("ENCRYPTION_KEY_PLACEHOLDER", "01077776666"), "UTF-8");
        HttpURLConnection post = (HttpURLConnection) new URL(GperTestRunner.server().baseUrl() + "/main.php").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(form.getBytes(UTF_8));
        assertTrue(new String(post.getInputStream().readAllBytes(), UTF_8).contains("\"OK\""));
        grantLocation();
        // JOIN_ID is stored without a session, as a sign-in that reached the phone check would
        // leave it.
        prefs().edit().putString("JOIN_ID", "kakaotalk-and-889").commit();

        SMSCertifyActivity sms = open(new Intent(app(), SMSCertifyActivity.class));
        type(sms, R.id.text_phone, "01077776666");
        click(sms, R.id.btn_sms);
        type(sms, R.id.text_sms, GperTestRunner.server().lastSmsCode("01077776666"));
        click(sms, R.id.btn_ok);
        // With a correct code the older app's account is offered; yes moves it to this sign-in,
        // and the session takes its name and USN.
        assertTrue(dialogTexts().contains(sms.getString(R.string.famy_string_0595, sms.getString(R.string.famy_string_0178))));
        popupButton(R.id.btn_yes);
        follow(IntroActivity.class);
        follow(MapActivity.class);
        assertEquals("Duri", SessionState.getName(app()));
        assertEquals(SessionState.getUsn(app()), prefs().getInt("USN", 0));
    }

    /** The Korean terms: three pages from the server; "start" names the first one not yet agreed. */
    @Test
    public void koreanTermsAskForEachAgreementBeforeSignIn() {
        // TermsTest.terms opens the terms screen; the third page's web view must have loaded
        // agreement3.html from the test server.
        AgreeActivity agree = TermsTest.terms();
        assertEquals(GperTestRunner.server().baseUrl() + "/agreement3.html", TermsTest.loadedUrl(agree, R.id.web_agreement_3));

        // Each start press with an agreement unchecked names the first unchecked one in a dialog.
        // Checking them in order 1, 2, 3 moves the message on, and once all three are checked,
        // start goes to LoginActivity.
        click(agree, R.id.btn_start);
        assertTrue(dialogTexts().contains(agree.getString(R.string.AgreeActivity_1)));
        touch(agree.findViewById(R.id.check_agreement_1));
        click(agree, R.id.btn_start);
        assertTrue(dialogTexts().contains(agree.getString(R.string.AgreeActivity_2)));
        touch(agree.findViewById(R.id.check_agreement_2));
        click(agree, R.id.btn_start);
        assertTrue(dialogTexts().contains(agree.getString(R.string.AgreeActivity_3)));
        touch(agree.findViewById(R.id.check_agreement_3));
        click(agree, R.id.btn_start);
        follow(LoginActivity.class);
    }

    /** The agree button pages through the three Korean terms before sign-up. */
    @Test
    public void koreanAgreeButtonShowsTheThirdTermsBeforeSignUp() {
        AgreeActivity agree = TermsTest.terms();
        // Two agree clicks reach the third page, which shows while the second hides; a third click
        // starts JoinActivity.
        click(agree, R.id.btn_agree);
        click(agree, R.id.btn_agree);
        assertEquals(View.VISIBLE, agree.findViewById(R.id.agreement_korea_3).getVisibility());
        assertEquals(View.GONE, agree.findViewById(R.id.agreement_korea_2).getVisibility());
        click(agree, R.id.btn_agree);
        follow(JoinActivity.class);
    }
}

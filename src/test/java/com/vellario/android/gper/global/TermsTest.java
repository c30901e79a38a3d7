/*
 * Checks that the terms screen loads its page from the test server and that the page text comes
 * through. It also opens the full text and passes the terms with two agree taps to reach sign-up.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.vellario.android.gper.global.view.AgeRequirementActivity;
import com.vellario.android.gper.global.view.AgreeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The terms from the server's pages, their full text, and the two ways on (sign-up, sign-in). */
@RunWith(GperTestRunner.class)
public class TermsTest {

    /**
     * Grants location, launches the app, taps the over-age button and returns the terms screen
     * that opens next.
     */
    static AgreeActivity terms() {
        grantLocation();
        launch();
        click(follow(AgeRequirementActivity.class), R.id.btn_age_over);
        return follow(AgreeActivity.class);
    }

    /**
     * Robolectric's shadow WebView gives the URL last passed to loadUrl, since it renders nothing.
     */
    static String loadedUrl(android.app.Activity screen, int id) {
        return shadowOf((WebView) screen.findViewById(id)).getLastLoadedUrl();
    }

    @Test
    public void termsComeFromTheServerAndAgreeingTwiceOpensSignUp() throws Exception {
        AgreeActivity agree = terms();
        // baseUrl has no trailing slash, so this joins with exactly one slash.
        String page = GperTestRunner.server().baseUrl() + "/agreement_en.html";
        assertEquals(page, loadedUrl(agree, R.id.web_agreement_global));
        // Fetches the page over HTTP from the test server to check its content, which the shadow
        // WebView cannot show.
        try (InputStream in = new URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Terms of service"));
        }

        click(agree, R.id.menu_agreement_global);
        NoticeViewActivity full = follow(NoticeViewActivity.class);
        assertTrue(texts(full).contains(full.getString(R.string.famy_string_0187)));
        assertEquals(page, loadedUrl(full, R.id.notice_view));

        // Tapping start before agreeing shows the warning dialog instead of moving on.
        click(agree, R.id.btn_start);
        assertTrue(dialogTexts().contains(agree.getString(R.string.AgreeActivity_3)));
        click(agree, R.id.btn_agree);
        click(agree, R.id.btn_agree);
        follow(JoinActivity.class);
        // Sign-up replaces the terms screen instead of stacking on it.
        assertTrue(agree.isFinishing());
    }
}

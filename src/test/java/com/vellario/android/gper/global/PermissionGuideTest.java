/*
 * Tests the permission walkthrough started on a first launch. After its OK button, each answer
 * must trigger a request for exactly the next permission: coarse location, fine location, storage,
 * then camera. The flow returns to IntroActivity even when the camera is refused, while refusing
 * coarse location shows the alert text.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The permission walkthrough asks in the code's order and returns to the intro; refusing location alerts. */
@RunWith(GperTestRunner.class)
public class PermissionGuideTest {

    @Test
    public void asksInOrderThenReturnsToTheIntro() {
        launch();
        PermissionGuideActivity guide = follow(PermissionGuideActivity.class);
        click(guide, R.id.btn_ok);

        // answerPermission returns the permissions of the pending request and answers it, so each
        // line checks both the order and that one permission is asked at a time.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, answerPermission(guide, true));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, answerPermission(guide, true));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, answerPermission(guide, true));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, answerPermission(guide, false));
        follow(IntroActivity.class);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void refusingLocationShowsTheAlert() {
        launch();
        PermissionGuideActivity guide = follow(PermissionGuideActivity.class);
        click(guide, R.id.btn_ok);
        // Refusing the first request, coarse location, is enough to bring up the alert.
        answerPermission(guide, false);

        assertTrue(dialogTexts().contains(guide.getString(R.string.famy_string_0472)));
    }
}

package com.vellario.android.gper.global;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start command's host (README, "Start"): starts the app from its launcher under Robolectric with
 * the API stand-in server, lets it settle, follows the screens it opens, and prints the screen reached
 * with its texts. Not a test: Surefire runs it only when asked for by name (-Dtest=Launch).
 */
@RunWith(GperTestRunner.class)
public class Launch {

    @Test
    public void start() {
        System.out.println("API stand-in server: " + GperTestRunner.server().baseUrl());
        if (Boolean.getBoolean("gper.location")) {
            AppDriver.grantLocation();
        }
        Activity screen = AppDriver.launch();
        for (int quiet = 0; quiet < 50; quiet++) {
            AppDriver.idle();
            Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("opened " + next.getComponent().getShortClassName());
                screen = AppDriver.open(next);
                quiet = 0;
            }
        }
        System.out.println("screen: " + screen.getClass().getName());
        System.out.print(AppDriver.texts(screen));
        if (AppDriver.dialogShown()) {
            System.out.println("dialog:");
            System.out.print(AppDriver.dialogTexts());
        }
    }
}

/*
 * Drives the debug-log flow from the customer centre: the member registers a tracker, opens the
 * log screen, finds and connects to the tracker over a simulated GATT link, and collects its
 * notifications. The log step needs three minutes on the main looper before it can go on. Once it
 * is done, the log can be saved to a file or sent to the server. The tests check which
 * notifications become timestamped lines, that the debug notifications are turned off and the link
 * closed at the end, and that each step refuses to advance without a tracker or a complete log.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** A member reads a tracker's debug log over Bluetooth LE from the customer centre, saves it and sends it. */
@RunWith(GperTestRunner.class)
public class SendLogTest {

    /** Settings, the customer centre popup and its confirmation: the log screen. */
    private static SendLogActivity openLogScreen(String joinId, int bleSn) {
        // The tracker is registered first, so the member has a device before opening the settings.
        MapActivity map = joinNewMember(joinId, "Jisoo");
        registerTracker(bleSn, "Backpack", 37.5665, 126.9780);
        touch(map, R.id.layout_logo);
        SettingActivity settings = follow(SettingActivity.class);
        touch(settings, R.id.layout_cs);
        // The first menu_save confirms the customer centre popup and the second one its
        // confirmation, after which SendLogActivity opens.
        dialogClick(R.id.menu_save);
        dialogClick(R.id.menu_save);
        return follow(SendLogActivity.class);
    }

    /** The search (step 2) finds the tracker; the member picks it and goes on to the log (step 3). */
    private static BluetoothGatt pickAndConnect(SendLogActivity screen, int bleSn, String address) {
        // As in registration, advertise is retried until a scan is running, and the tracker is
        // listed with SOS off.
        waitUntil("a scan", () -> advertise("GPER", address, bleSn, 3, false, -60) > 0);
        waitUntil("the tracker in the list", () -> texts(screen).contains(bleSn + " (SOS:off)"));
        ((ListView) screen.findViewById(R.id.device_list)).getChildAt(0).findViewById(R.id.select_list).performClick();
        // btn_next moves to the log step, which connects to the picked tracker; gattConnect
        // returns that link so the tests can push notifications on it.
        click(screen, R.id.btn_next);
        return gattConnect(address, 70);
    }

    /** The log step's three minutes pass; the next button leads to the save and send step. */
    private static void finishReading(SendLogActivity screen) {
        // idleFor advances the main looper's clock past 180 seconds, so the log step's
        // three-minute wait runs out without real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        click(screen, R.id.btn_next);
    }

    /**
     * collect gathers the text under list_message into the builder, so the result is the log as
     * displayed.
     */
    private static String logShown(SendLogActivity screen) {
        StringBuilder shown = new StringBuilder();
        collect(screen.findViewById(R.id.list_message), shown);
        return shown.toString();
    }

    @Test
    public void debugLogIsReadSavedAndSent() throws Exception {
        SendLogActivity screen = openLogScreen("kakaotalk-and-7501", 75001);
        click(screen, R.id.btn_next);
        BluetoothGatt gatt = pickAndConnect(screen, 75001, "00:11:22:33:75:01");
        // A notification on the 6e400003 characteristic is shown as a log line ending in " : "
        // followed by its text.
        gattNotify(gatt, "6e400003", "GPS fix 37.56,126.97".getBytes(StandardCharsets.UTF_8));
        waitUntil("the log line", () -> logShown(screen).contains(" : GPS fix 37.56,126.97"));
        finishReading(screen);

        touch(screen, R.id.txt_save_file);
        waitUntil("the saved file", () -> dialogOf(screen) != null && dialogTexts(screen).contains("device log : 75001_"));
        // The regex pulls the file name out of the saved-file dialog; (?s) lets .* match across
        // line breaks in the dialog text.
        String name = dialogTexts(screen).replaceAll("(?s).*Log saved as (device log : 75001_\\d+\\.txt)\\..*", "$1");
        // The file is written under the external files directory, and its contents must equal the
        // displayed log.
        String saved = new String(Files.readAllBytes(new File(screen.getExternalFilesDir(null), name).toPath()), StandardCharsets.UTF_8);
        assertEquals(logShown(screen), saved);
        dialogButton(screen, android.R.id.button1);

        touch(screen, R.id.txt_send_email);
        waitUntil("the log sent", () -> dialogOf(screen) != null && dialogTexts(screen).contains(screen.getString(R.string.gper_string_0143)));
        // The server's send_log entries show the bsn of the tracker and end with the log line, so
        // the sent log carries the tracker's serial.
        assertTrue(GperTestRunner.server().logLines("send_log").stream()
                .anyMatch(line -> line.contains(" bsn=75001 ") && line.endsWith(" : GPS fix 37.56,126.97")));
    }

    @Test
    public void onlyTheDebugNotificationsBecomeTimedLogLinesUntilTheLogIsDone() {
        SendLogActivity screen = openLogScreen("kakaotalk-and-7502", 75002);
        click(screen, R.id.btn_next);
        BluetoothGatt gatt = pickAndConnect(screen, 75002, "00:11:22:33:75:02");
        gattNotify(gatt, "6e400003", "boot".getBytes(StandardCharsets.UTF_8));
        // A notification on the 00000003 characteristic does not add a line, so only the two debug
        // texts appear.
        gattNotify(gatt, "00000003", new byte[]{0x1a, 1, 0, 0});
        gattNotify(gatt, "6e400003", "battery 70".getBytes(StandardCharsets.UTF_8));
        String[] lines = logShown(screen).split("\n");
        assertEquals(2, lines.length);
        // Each line is a timestamp in yyyy-MM-dd HH:mm:ss form, then " : " and the notification's
        // text.
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d : boot"));
        assertTrue(lines[1], lines[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d : battery 70"));

        finishReading(screen);
        // the log is done: the tracker's debug notifications are turned off and the link is closed
        BluetoothGattDescriptor debug = gatt.getServices().stream().filter(s -> s.getUuid().toString().startsWith("6e400001"))
                .findFirst().get().getCharacteristics().get(0).getDescriptors().get(0);
        // The descriptor of the first characteristic in the 6e400001 service holds the disable
        // value once the log is done.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, debug.getValue());
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void theStepsWaitForATrackerAndForTheWholeLog() {
        SendLogActivity screen = openLogScreen("kakaotalk-and-7503", 75003);
        click(screen, R.id.btn_next);
        // what an earlier visit found stays with the screen until the member steps back to the start
        click(screen, R.id.btn_prev);
        // Going back and forward again without a tracker: btn_next on the search step shows
        // famy_string_0409.
        click(screen, R.id.btn_next);
        click(screen, R.id.btn_next);
        assertTrue(dialogTexts(screen).contains(screen.getString(R.string.famy_string_0409)));
        dialogButton(screen, android.R.id.button1);
        // btn_confirm with no tracker shows famy_string_0391; button2 closes it without leaving
        // the screen.
        click(screen, R.id.btn_confirm);
        assertTrue(dialogTexts(screen).contains(screen.getString(R.string.famy_string_0391)));
        dialogButton(screen, android.R.id.button2);

        pickAndConnect(screen, 75003, "00:11:22:33:75:03");
        // btn_next is pressed right after connecting, before the three minutes have passed, so the
        // screen shows gper_string_0142 instead of the save and send step.
        click(screen, R.id.btn_next);
        assertTrue(dialogTexts(screen).contains(screen.getString(R.string.gper_string_0142)));
    }
}

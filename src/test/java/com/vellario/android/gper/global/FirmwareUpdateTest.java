/*
 * Follows a tracker's firmware update from its device screen to the start of the Nordic library's
 * DfuService. The path runs through the search screen (FirmUpActivity), the tracker's settings
 * screen (FirmUpSettings) and the DFU screen. The helpers must run in this order: the server's
 * firmware is set, openSearch opens the search, pickTracker advertises and selects the tracker,
 * and readTracker answers its GATT requests with a battery level and version. The tests check when
 * an update is offered (a newer version or a forced one), the battery floor, the hand-off to the
 * library, and how its completion report is handled.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vellario.android.gper.dfu.DfuActivity;
import com.vellario.android.gper.dfu.DfuService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

/** A tracker's firmware update, from its device screen over Bluetooth LE to the Nordic DFU library. */
@RunWith(GperTestRunner.class)
@Config(qualifiers = "h1500dp")
public class FirmwareUpdateTest {

    /** A firmware package as the server holds it. */
    private static byte[] firmwareZip() throws Exception {
        // Builds one zip entry of eight bytes, so the file the library receives can be compared
        // byte for byte with what the server holds.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("application.bin"));
            zip.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** From the tracker's device screen, the version row: the firmware update's search. */
    private static FirmUpActivity openSearch(DeviceManage screen) {
        touch(screen, R.id.layout_device_version);
        return follow(FirmUpActivity.class);
    }

    /** The search finds the tracker; the member picks it in the list and goes on. */
    private static FirmUpSettings pickTracker(FirmUpActivity search, int bleSn, String address) {
        touch(search, R.id.btn_next);
        // The advertisement is repeated until it returns more than zero. The found row is then
        // labelled with the serial and SOS:OFF.
        waitUntil("a scan", () -> advertise("GPER", address, bleSn, 3, false, -60) > 0);
        waitUntil("the tracker in the list", () -> texts(search).contains(bleSn + " (SOS:OFF)"));
        ((ListView) search.findViewById(R.id.device_list)).getChildAt(0).findViewById(R.id.select_list).performClick();
        // With a row ticked, btn_next leads on to the settings screen. That screen must show the
        // picked serial before any GATT step runs.
        touch(search, R.id.btn_next);
        FirmUpSettings settings = follow(FirmUpSettings.class);
        waitUntil("the tracker's serial", () -> texts(settings).contains("" + bleSn));
        return settings;
    }

    /** The tracker connects and answers the screen's requests (0x11, then 0x1a: its firmware version); its battery is read. */
    private static BluetoothGatt readTracker(FirmUpSettings settings, String address, int battery, int... version) {
        // Each request write is awaited before the notify that answers it, so the replies arrive
        // in the order the screen asks.
        BluetoothGatt gatt = gattConnect(address, battery);
        gattWritten(gatt, (byte) 0x11);
        gattNotify(gatt, "00000003", new byte[]{0x11, 0x01, 0x22});
        gattWritten(gatt, (byte) 0x1a);
        // The 0x1a reply carries the version as three bytes, so passing 1, 0, 5 makes the tracker
        // run 1.0.5.
        gattNotify(gatt, "00000003", new byte[]{0x1a, (byte) version[0], (byte) version[1], (byte) version[2]});
        waitUntil("the battery level", () -> texts(settings).contains(battery + "%"));
        return gatt;
    }

    @Test
    public void newerFirmwareIsDownloadedAndHandedToTheDfuLibrary() throws Exception {
        byte[] zip = firmwareZip();
        // Unforced 1.0.5 is newer than the tracker's 1.0.0, so the device screen shows its update
        // button.
        GperTestRunner.server().setFirmware("GPER", "1.0.5", zip, false);
        DeviceManage screen = trackerScreen("kakaotalk-and-7401", 74001, "Backpack");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_device_version).getVisibility());

        String address = "00:11:22:33:74:01";
        FirmUpSettings settings = pickTracker(openSearch(screen), 74001, address);
        BluetoothGatt gatt = readTracker(settings, address, 85, 1, 0, 0);
        String shown = texts(settings);
        assertTrue(shown, shown.contains("1.0.0") && shown.contains(settings.getString(R.string.famy_string_0477)));

        click(settings, R.id.button_firmware_update);
        // Pressing update writes 0xf0 to the tracker before the DFU screen opens.
        gattWritten(gatt, (byte) 0xf0);
        DfuActivity dfu = follow(DfuActivity.class);
        assertTrue(texts(dfu).contains("Device 74001") && texts(dfu).contains("New firmware: 1.0.5"));
        // downloaded; the DFU service needs the phone's permission to connect (Android 12 on)
        waitUntil("the permission prompt", () -> shadowOf(dfu).getLastRequestedPermission() != null);
        // Only after the grant does the DFU screen start the upload service, so the started
        // service is read after this call.
        answerPermission(dfu, true);

        // where the library takes over: its upload service, handed the file, the tracker and the options
        Intent upload = shadowOf(app()).getNextStartedService();
        assertEquals(DfuService.class.getName(), upload.getComponent().getClassName());
        assertEquals(address, upload.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertArrayEquals(zip, Files.readAllBytes(Paths.get(upload.getStringExtra(DfuBaseService.EXTRA_FILE_PATH))));
        // The library options are passed as extras: a receipt notification every 12 packets and an
        // MBR size of 4096 bytes.
        assertEquals(12, upload.getIntExtra(DfuBaseService.EXTRA_PACKET_RECEIPT_NOTIFICATIONS_VALUE, 0));
        assertEquals(4096, upload.getIntExtra(DfuBaseService.EXTRA_MBR_SIZE, 0));
        assertTrue(texts(dfu).contains(dfu.getString(R.string.DfuActivity_connecting)));
        org.robolectric.Robolectric.buildService(DfuService.class, upload).create().destroy();   // the service comes up in this build

        // the library's report once the tracker took the firmware (the transfer itself needs a real device)
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address));
        // The local broadcast is delivered through the main looper, so idle must run before the
        // checks. After it, the DFU screen shows completion and the settings screen is finishing.
        idle();
        assertTrue(texts(dfu).contains(dfu.getString(R.string.DfuActivity_completed)));
        assertTrue(settings.isFinishing());

        // the server has the new version: the device screen offers no more update
        launch();
        // After a fresh launch the device screen reads V1.0.5, the version recorded on completion.
        // It hides the button because the server's firmware is no longer newer.
        DeviceManage again = openFromMap(follow(MapActivity.class), "Backpack");
        assertTrue(texts(again).contains("V1.0.5"));
        assertEquals(View.GONE, again.findViewById(R.id.btn_device_version).getVisibility());
    }

    @Test
    public void firmwareVersionIsRecordedWhenTheScreenTurnsDuringTheUpload() throws Exception {
        GperTestRunner.server().setFirmware("GPER", "1.0.5", firmwareZip(), false);
        DeviceManage screen = trackerScreen("kakaotalk-and-7406", 74006, "Backpack");
        String address = "00:11:22:33:74:06";
        FirmUpSettings settings = pickTracker(openSearch(screen), 74006, address);
        BluetoothGatt gatt = readTracker(settings, address, 85, 1, 0, 0);
        click(settings, R.id.button_firmware_update);
        gattWritten(gatt, (byte) 0xf0);
        DfuActivity dfu = follow(DfuActivity.class);
        waitUntil("the permission prompt", () -> shadowOf(dfu).getLastRequestedPermission() != null);
        answerPermission(dfu, true);
        // The upload service start is only taken off the queue here. This test checks the screens
        // and the recorded version, not the intent.
        shadowOf(app()).getNextStartedService();

        // the phone is turned while the library uploads: the screen is made anew
        ((org.robolectric.android.controller.ActivityController<?>) org.robolectric.util.ReflectionHelpers.getField(shadowOf(dfu), "controller")).recreate();
        // The completion report now reaches the recreated DFU screen. Even so, the settings screen
        // must finish and the new version must be recorded.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address));
        idle();
        assertTrue(settings.isFinishing());

        launch();
        assertTrue(texts(openFromMap(follow(MapActivity.class), "Backpack")).contains("V1.0.5"));
    }

    @Test
    public void deviceScreenOffersNoUpdateForTheSameOrAnOlderFirmwareUnlessItIsForced() {
        MapSystem.setMapSystem(app(), "DAUM");
        joinNewMember("kakaotalk-and-7402", "Mina");
        registerTracker(74002, "Backpack", 37.5665, 126.9780);
        launch();
        MapActivity map = follow(MapActivity.class);
        // the tracker runs 1.0.0
        String[][] offers = {{"1.0.0", "N", "no"}, {"0.9.9", "N", "no"}, {"0.9.9", "Y", "yes"}};
        // Each offer is the server version, the forced flag and whether the button shows. Against
        // 1.0.0, the same version and an unforced older one are not offered, while a forced older
        // one is.
        for (String[] offer : offers) {
            GperTestRunner.server().setFirmware("GPER", offer[0], new byte[]{1}, "Y".equals(offer[1]));
            // The screen is reopened from the same map for each offer so that it reads the
            // firmware just set.
            DeviceManage screen = openFromMap(map, "Backpack");
            assertEquals(offer[0] + " " + offer[1], "yes".equals(offer[2]) ? View.VISIBLE : View.GONE,
                    screen.findViewById(R.id.btn_device_version).getVisibility());
        }
    }

    @Test
    public void updateStartsOnlyFromSixtyPercentBattery() throws Exception {
        GperTestRunner.server().setFirmware("GPER", "1.0.5", firmwareZip(), false);
        String address = "00:11:22:33:74:03";
        FirmUpActivity search = openSearch(trackerScreen("kakaotalk-and-7403", 74003, "Backpack"));
        FirmUpSettings settings = pickTracker(search, 74003, address);
        // At 59 %, pressing update brings the 0481 notice. The last write stays the 0x1a version
        // request, and no app screen starts.
        BluetoothGatt gatt = readTracker(settings, address, 59, 1, 0, 0);
        click(settings, R.id.button_firmware_update);
        assertTrue(dialogTexts(settings).contains(settings.getString(R.string.famy_string_0481)));
        assertArrayEquals(new byte[]{0x1a}, shadowOf(gatt).getLatestWrittenBytes());
        // Intents without a component are skipped until the queue runs dry. Anything left would be
        // a screen that the refused update opened.
        Intent started;
        do {
            started = shadowOf(app()).getNextStartedActivity();
        } while (started != null && started.getComponent() == null);   // the system's permission prompts
        assertNull(started);
        // button2 is the notice's negative button and dismisses it.
        dialogButton(settings, android.R.id.button2);

        // charged to 60 %, the member tries again
        click(settings, R.id.btn_back);
        // The old settings screen is destroyed so the tracker can be picked again into a new one.
        // At 60 % the press goes on to the 0xf0 write and the DFU screen.
        destroy(settings);
        FirmUpSettings again = pickTracker(search, 74003, address);
        gatt = readTracker(again, address, 60, 1, 0, 0);
        click(again, R.id.button_firmware_update);
        gattWritten(gatt, (byte) 0xf0);
        follow(DfuActivity.class);
    }

    @Test
    public void anUpToDateTrackerIsOfferedNoUpdateUnlessTheServerForcesOne() throws Exception {
        GperTestRunner.server().setFirmware("GPER", "1.0.5", firmwareZip(), false);
        String address = "00:11:22:33:74:04";
        FirmUpActivity search = openSearch(trackerScreen("kakaotalk-and-7404", 74004, "Backpack"));
        // the tracker picked in the search already runs 1.0.5
        FirmUpSettings settings = pickTracker(search, 74004, address);
        // The tracker reports 1.0.5, equal to the server's version, so the update button stays
        // hidden.
        readTracker(settings, address, 85, 1, 0, 5);
        assertEquals(View.GONE, settings.findViewById(R.id.button_firmware_update).getVisibility());

        // the server's firmware is older but allowed over a newer one
        GperTestRunner.server().setFirmware("GPER", "1.0.4", firmwareZip(), true);
        // With forced 1.0.4 set, the tracker is picked again into a new settings screen. That
        // screen reads the firmware afresh and now offers the update over 1.0.5.
        click(settings, R.id.btn_back);
        destroy(settings);
        FirmUpSettings again = pickTracker(search, 74004, address);
        readTracker(again, address, 85, 1, 0, 5);
        assertEquals(View.VISIBLE, again.findViewById(R.id.button_firmware_update).getVisibility());
    }

    @Test
    public void backAndOnAgainAfterATrackerWasFoundStartsAnEmptySearch() {
        GperTestRunner.server().setFirmware("GPER", "1.0.5", new byte[]{1}, false);
        FirmUpActivity search = openSearch(trackerScreen("kakaotalk-and-7405", 74005, "Backpack"));
        touch(search, R.id.btn_next);
        // A first search finds the tracker. Going back and on again must leave the new search's
        // list empty.
        waitUntil("a scan", () -> advertise("GPER", "00:11:22:33:74:05", 74005, 3, false, -60) > 0);
        waitUntil("the tracker in the list", () -> texts(search).contains("74005 (SOS:OFF)"));
        touch(search, R.id.btn_prev);
        touch(search, R.id.btn_next);
        // on at once, before the new search has found anything
        touch(search, R.id.btn_next);
        // The 0409 notice shows because btn_next is pressed again at once, while the new list is
        // still empty.
        assertTrue(dialogTexts(search).contains(search.getString(R.string.famy_string_0409)));
    }
}

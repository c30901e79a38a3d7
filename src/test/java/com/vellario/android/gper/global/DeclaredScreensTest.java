/*
 * Starts screens and a service the way the system would, for parts the app declares but never
 * opens itself, and checks what each does alone. The map choice screen must leave the saved engine
 * alone on cancel and store the new one only after confirm and the notice's OK. Two plain screens
 * must simply open or close. The BLE service must ask to be restarted and hold an accelerometer
 * listener only between create and destroy.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

/** The parts no screen starts, declared so the system can start them: the map choice screen, two plain screens, the BLE service. */
@RunWith(GperTestRunner.class)
public class DeclaredScreensTest {

    @Test
    public void theMapChoiceScreenSavesTheEngineOnlyWhenConfirmed() {
        joinNewMember("kakaotalk-and-8401", "Mina");
        // The screen opens with Google ticked, the engine saved so far. Daum is ticked and then
        // cancelled, so the saved value must still read GOOGLE afterwards.
        MapSelectActivity cancelled = systemOpens(new Intent(app(), MapSelectActivity.class));
        assertTrue(((RadioButton) cancelled.findViewById(R.id.select_google)).isChecked());
        ((RadioButton) cancelled.findViewById(R.id.select_daum)).setChecked(true);
        click(cancelled, R.id.btn_cancel);
        assertTrue(cancelled.isFinishing());
        assertEquals("GOOGLE", MapSystem.getMapSystem(app()));

        MapSelectActivity choice = systemOpens(new Intent(app(), MapSelectActivity.class));
        ((RadioButton) choice.findViewById(R.id.select_daum)).setChecked(true);
        click(choice, R.id.btn_confirm);
        assertTrue(dialogTexts().contains("The map is now Daum Map."));
        // The notice's positive button closes the screen, and by then the saved engine reads DAUM.
        dialogButton(android.R.id.button1);
        assertTrue(choice.isFinishing());
        assertEquals("DAUM", MapSystem.getMapSystem(app()));
    }

    @Test
    public void thePlainScreensOpenAndTheSaveScreenCloses() {
        joinNewMember("kakaotalk-and-8402", "Jun");
        assertFalse(systemOpens(new Intent(app(), KakaoSignupActivity.class)).isFinishing());
        LocationSaveActivity save = systemOpens(new Intent(app(), LocationSaveActivity.class));
        click(save, R.id.btn_close);
        assertTrue(save.isFinishing());
    }

    @Test
    public void theBleServiceAsksToBeKeptAndListensToTheAccelerometerWhileItRuns() {
        joinNewMember("kakaotalk-and-8403", "Sora");
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager lists no accelerometer unless one is added here, so the
        // service would have nothing to register a listener on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Intent start = new Intent(app(), BleService.class);
        // resolveService finds the service only if the manifest declares it, which is what lets
        // the system start it.
        assertNotNull("no service declared", app().getPackageManager().resolveService(start, 0));

        ServiceController<BleService> service = Robolectric.buildService(BleService.class, start).create();
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // is called directly because the controller only ran create.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(start, 0, 1));
        assertEquals(1, shadowOf(sensors).getListeners().size());
        service.destroy();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }
}

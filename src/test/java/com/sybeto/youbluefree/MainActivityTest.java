/*
 * Robolectric tests that tie MainActivity to BluetoothService. Opening the screen starts the
 * service with no "source" extra; once serviceRunning is true, the next open adds "source" =
 * "activity" and the running service is expected to answer with the already-running toast. The
 * second test checks that a setting unchecked on the screen is what the service then acts on when
 * WiFi connects.
 */
package com.sybeto.youbluefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static and set by the service, so it is cleared so that the first open sends no "source"
        // extra.
        YouBlueAppWidget.serviceRunning = false;
    }

    @Test
    public void openingStartsTheServiceAndAgainGetsTheAlreadyRunningToast() {
        Robolectric.setupActivity(MainActivity.class);
        Intent first = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), first.getComponent().getClassName());
        assertNull(first.getStringExtra("source"));
        ServiceController<BluetoothService> service =
                Robolectric.buildService(BluetoothService.class, first).create().startCommand(0, 1);

        Robolectric.setupActivity(MainActivity.class);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals("activity", again.getStringExtra("source"));
        service.withIntent(again).startCommand(0, 2);
        assertEquals(app.getString(R.string.yb_already_running), ShadowToast.getTextOfLatestToast());
        service.destroy();
    }

    @Test
    public void valuesSetOnTheScreenAreWhatTheServiceActsOn() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditTextPreference) activity.findPreference("wifi_connected_seconds")).setText("0");
        ((CheckBoxPreference) activity.findPreference("wifi_connected")).setChecked(false);
        // With the seconds at 0, an active WiFi setting would turn Bluetooth off at once; with
        // "wifi_connected" unchecked it must still be on after a 1 s wait.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        BluetoothServiceTest.setWifi(app, true);
        BluetoothServiceTest.waitUntil(() -> !adapter.isEnabled(), 1000);
        assertTrue("Bluetooth stays on with the setting off", adapter.isEnabled());
        service.destroy();
    }
}

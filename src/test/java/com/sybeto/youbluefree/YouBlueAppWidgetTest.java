/*
 * Drives the home-screen widget through a full tap cycle under Robolectric. A first tap asks the
 * host to start BluetoothService with source "widget", and once the service runs the widget image
 * switches to on. After an unrelated Wi-Fi event, a second tap makes the service request its own
 * stop. Destroying it then shows the stopped toast, clears the "was_running" preference and the
 * widget's static flag, and resets the image to off. setUp clears the static delayed-running flag
 * because it is shared with other service tests.
 */
package com.sybeto.youbluefree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YouBlueAppWidgetTest {

    private Application app;
    private AppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A service of an earlier test may still post its 200 ms flag: let it land, then clear it.
        BluetoothServiceTest.waitUntil(() -> false, 300);
        BluetoothService.delayedServiceRunning = false;
        widgets = AppWidgetManager.getInstance(app);
        // Creates a widget from the provider class and layout; the returned id is what image()
        // uses to find the widget's rendered view.
        widgetId = shadowOf(widgets).createWidget(YouBlueAppWidget.class, R.layout.youblue_widget);
    }

    private ImageView image() {
        return (ImageView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_image);
    }

    private int shownImage() {
        // Gives the drawable resource id the ImageView was set from, so the tests can compare it
        // directly with R.drawable constants.
        return shadowOf(image().getDrawable()).getCreatedFromResId();
    }

    /** Taps the widget and returns the start that it asked of the host. */
    private Intent tap() {
        image().performClick();
        // Runs the main-thread work posted by the click, so the start request is recorded before
        // it is read.
        shadowOf(getMainLooper()).idle();
        // Takes the next recorded start request off the queue, so each tap sees only its own
        // request.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void tapStartsTheServiceAndALaterTapStopsIt() throws Exception {
        assertEquals(R.drawable.widget_off, shownImage());

        Intent start = tap();
        assertEquals("widget", start.getStringExtra("source"));
        // The controller is built around the start intent but not created; onCreate and
        // onStartCommand are called by hand below.
        ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class, start);
        // As on a phone, the start command follows onCreate before the main thread runs anything else.
        service.get().onCreate();
        service.get().onStartCommand(start, 0, 1);
        shadowOf(getMainLooper()).idle();
        assertNull("the first tap does not stop it", shadowOf(app).getNextStoppedService());
        assertEquals(R.drawable.widget_on, shownImage());

        // Waits up to 2000 ms for the flag the service sets after its delay.
        BluetoothServiceTest.waitUntil(() -> BluetoothService.delayedServiceRunning, 2000);
        // An event in between reloads the preferences; the next tap still stops the service.
        BluetoothServiceTest.setWifi(app, true);

        // Delivers the second tap's intent to the same instance as start id 2; the next assertion
        // expects a stop request naming BluetoothService.
        service.withIntent(tap()).startCommand(0, 2);
        assertEquals(BluetoothService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Lets the toast and widget update posted during destroy run before the checks.
        shadowOf(getMainLooper()).idle();

        assertEquals(app.getString(R.string.yb_service_stopped), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("was_running", true));
        assertFalse(YouBlueAppWidget.serviceRunning);
        assertEquals(R.drawable.widget_off, shownImage());
        // Once the service is stopped, a tap asks again to start BluetoothService.
        assertTrue(tap().getComponent().getClassName().endsWith(".BluetoothService"));
    }
}

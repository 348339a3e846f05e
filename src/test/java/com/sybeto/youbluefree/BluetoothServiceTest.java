/*
 * Robolectric tests for BluetoothService and ReactionAlarmHandler, driven through preferences, the
 * shadow Bluetooth adapter, WiFi connectivity broadcasts and ACL connect and disconnect
 * broadcasts. Each test sets preferences, starts the service, fires events, then reads back
 * adapter state, scheduled alarms as delays from now, toasts, started activities and the service
 * log. The service's own timers run on real time, so waitUntil sleeps in 50 ms steps while idling
 * the main looper; the turn-off that ReactionAlarmHandler posts on the main looper is advanced
 * with idleFor instead. waitUntil, setWifi and installLaunchable are static and also used by the
 * other test classes.
 */
package com.sybeto.youbluefree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.sybeto.youbluefree.logging.LogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    private Application app;
    private SharedPreferences prefs;
    private BluetoothAdapter adapter;
    private ServiceController<BluetoothService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // These statics outlive a service instance, so a connected status of 4 left by one test
        // would otherwise keep a later test's Bluetooth on.
        BluetoothService.bluetoothStatus = 0;
        BluetoothService.delayedServiceRunning = false;
        // The log is written on the calling thread, so a test reads it right away.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Null when a test already destroyed the service itself, so it isn't destroyed twice.
        if (controller != null) {
            controller.destroy();
        }
    }

    private BluetoothService startService() {
        // Only create() is called; idling the main looper runs what the start posted before the
        // test looks at the service.
        controller = Robolectric.buildService(BluetoothService.class).create();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /** The service's own timers run on real time: wait for them, running what they post. */
    static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // Returns as soon as the condition holds, or after millis of real time without failing,
        // leaving the verdict to the caller's assert; waitUntil(() -> false, 6000) just lets about
        // 6 s pass with the looper kept running.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        shadowOf(getMainLooper()).idle();
    }

    static void setWifi(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the shadow WiFi state first and then broadcasts CONNECTIVITY_ACTION, so a receiver
        // that reads the network info on that broadcast sees the new state.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    /** Starts the service with Bluetooth off, then WiFi connects and drops: alarms every 2 min. */
    private void startAndDropWifi(String alarms) {
        prefs.edit().putString("wifi_disconnected_iterations", alarms)
                .putString("wifi_disconnected_minutes", "2").apply();
        // Bluetooth is off before the start so that the WiFi drop is seen turning it on.
        adapter.disable();
        startService();
        setWifi(app, true);
        setWifi(app, false);
    }

    private BluetoothDevice device(String name) {
        // Always the same address, so every device(...) call gives the same device and only
        // renames it.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        return device;
    }

    private void sendAcl(String action, BluetoothDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Each delay is trigger time minus elapsedRealtime now, sorted ascending; with alarms every 2
     * minutes and 3 of them this yields 120000, 240000 and 360000 ms, which minutes(2, 4, 6)
     * builds.
     */
    private List<Long> alarmDelays() {
        List<Long> delays = new ArrayList<>();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            delays.add(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
        }
        delays.sort(null);
        return delays;
    }

    private static List<Long> minutes(long... values) {
        List<Long> list = new ArrayList<>();
        for (long v : values) {
            list.add(v * 60000);
        }
        return list;
    }

    static void installLaunchable(Context context, String packageName) {
        // The component is the package name plus ".Main" with a MAIN/LAUNCHER filter, so a launch
        // intent for the package resolves and launchedPackage can read the package back.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private String launchedPackage() {
        // getNextStartedActivity consumes the intent, so the next call sees the following launch
        // or null; the device-list test relies on that to prove no launch happened.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getComponent().getPackageName();
    }

    @Test
    public void startGoesToForegroundAndNotificationOpensMainActivity() throws Exception {
        BluetoothService service = startService();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // Sending the notification's content intent must start MainActivity.
        notification.contentIntent.send();
        shadowOf(getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new LogManager(app).getLogText().contains(" : Service Started\n"));
        assertTrue(prefs.getBoolean("was_running", false));
    }

    @Test
    public void startWithoutBluetoothOnlyToasts() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothService service = startService();

        assertEquals(app.getString(R.string.doesnt_support_bt), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void wifiConnectTurnsBluetoothOffAfterTheSetSeconds() throws Exception {
        // With a 1 s setting, Bluetooth still on right after the connect shows the turn-off is
        // delayed; the 3 s wait then leaves room for it.
        prefs.edit().putString("wifi_connected_seconds", "1").apply();
        adapter.enable();
        startService();

        setWifi(app, true);
        assertTrue(adapter.isEnabled());
        assertEquals(app.getString(R.string.yb_wifi_conn), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> !adapter.isEnabled(), 3000);
        assertFalse(adapter.isEnabled());
        assertTrue(new LogManager(app).getLogText().contains("Turning off Bluetooth"));
    }

    @Test
    public void wifiDropTurnsBluetoothOnSetsAlarmsAndTurnsItOffAfter20s() throws Exception {
        startAndDropWifi("3");

        assertTrue(adapter.isEnabled());
        assertEquals(minutes(2, 4, 6), alarmDelays());

        // Still on after a 17 s wait and off within 5 s more places the turn-off between about 17
        // and 22 s after the drop, around the 20 s in the name.
        waitUntil(() -> !adapter.isEnabled(), 17000);
        assertTrue("the 20 s wait is kept", adapter.isEnabled());
        waitUntil(() -> !adapter.isEnabled(), 5000);
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void deviceConnectCancelsAlarmsStopsMusicAndLaunchesTheChosenApp() {
        prefs.edit().putBoolean("startApp_User", true)
                .putString("userAppPackageName", "com.example.player").apply();
        installLaunchable(app, "com.example.player");
        startAndDropWifi("2");
        assertFalse(alarmDelays().isEmpty());
        // Music reported active, so the connect is expected to broadcast the stop command checked
        // below.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);

        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, device("Car"));

        assertTrue(alarmDelays().isEmpty());
        assertEquals(4, BluetoothService.bluetoothStatus);
        boolean stopAsked = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // OR-accumulates over every broadcast sent so far: true if any one was the music
            // service command with "stop".
            stopAsked |= "com.android.music.musicservicecommand".equals(sent.getAction())
                    && "stop".equals(sent.getStringExtra("command"));
        }
        assertTrue(stopAsked);
        assertEquals("com.example.player", launchedPackage());
    }

    @Test
    public void deviceConnectMigratesOldFlagsAndHonoursTheDeviceList() {
        // Only the old per-app flag is set: the first connect must move it into startApp_User and
        // userAppPackageName and launch that package.
        prefs.edit().putBoolean("startApp_Pandora", true).apply();
        installLaunchable(app, "com.pandora.android");
        startService();

        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, device("Car"));
        assertTrue(prefs.getBoolean("startApp_User", false));
        assertEquals("com.pandora.android", prefs.getString("userAppPackageName", ""));
        assertEquals("com.pandora.android", launchedPackage());

        // With startApp_onAllDevices false, a list holding only "CarKit" must not match a device
        // named "Car"; once a "Car" line is added, the launch happens.
        prefs.edit().putBoolean("startApp_onAllDevices", false).putString("customDeviceList", "CarKit").apply();
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, device("Car"));
        assertNull(launchedPackage());

        prefs.edit().putString("customDeviceList", "CarKit\nCar").apply();
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, device("Car"));
        assertEquals("com.pandora.android", launchedPackage());
    }

    @Test
    public void deviceDropTurnsBluetoothOffAfter5sAndSetsBothRounds() throws Exception {
        prefs.edit().putString("bluetooth_disconnected_first_iterations", "2")
                .putString("bluetooth_disconnected_first_minutes", "1")
                .putString("bluetooth_disconnected_second_iterations", "2")
                .putString("bluetooth_disconnected_second_minutes", "5").apply();
        adapter.enable();
        startService();
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, device("Car"));

        sendAcl(BluetoothDevice.ACTION_ACL_DISCONNECTED, device("Car"));
        assertEquals(2, BluetoothService.bluetoothStatus);
        // The first round gives 1 and 2 minutes; the second round continues from its end, 2 + 5 =
        // 7 and 7 + 5 = 12.
        assertEquals(minutes(1, 2, 7, 12), alarmDelays());
        assertTrue(adapter.isEnabled());
        // Bluetooth still on right after the disconnect and off within 7 s, matching the 5 s wait
        // in the name.
        waitUntil(() -> !adapter.isEnabled(), 7000);
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void deviceThatReconnectsWithin5sKeepsBluetoothOn() throws Exception {
        adapter.enable();
        startService();
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, device("Car"));
        sendAcl(BluetoothDevice.ACTION_ACL_DISCONNECTED, device("Car"));

        // This reconnect comes within the 5 s; after 6 s Bluetooth must still be on with no
        // alarms, so the connect cancels both the pending turn-off and the alarms the drop set.
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, device("Car"));
        waitUntil(() -> false, 6000);
        assertTrue(adapter.isEnabled());
        assertTrue(alarmDelays().isEmpty());
    }

    @Test
    public void stopToastsLogsAndLeavesNoAlarm() {
        startAndDropWifi("2");
        assertFalse(alarmDelays().isEmpty());

        controller.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        controller = null;
        shadowOf(getMainLooper()).idle();

        assertEquals(app.getString(R.string.yb_service_stopped), ShadowToast.getTextOfLatestToast());
        assertTrue(new LogManager(app).getLogText().contains(" : Service Stopped\n"));
        assertTrue(alarmDelays().isEmpty());
        assertFalse(prefs.getBoolean("was_running", true));
    }

    @Test
    public void stopCancelsTheBluetoothTurnOffThatWifiScheduled() throws Exception {
        prefs.edit().putString("wifi_connected_seconds", "1").apply();
        adapter.enable();
        startService();
        setWifi(app, true);

        controller.destroy();
        controller = null;
        // The turn-off that the WiFi connect set for 1 s must not run once the service is
        // destroyed: after 2 s Bluetooth is still on.
        waitUntil(() -> !adapter.isEnabled(), 2000);
        assertTrue(adapter.isEnabled());
    }

    private void wifiDropWithOneAlarmThenBluetoothOff() {
        startAndDropWifi("1");
        // Bluetooth is turned off after the drop so the alarm can be seen turning it back on.
        adapter.disable();
    }

    private void fireNextAlarm() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the earliest scheduled alarm, delivering its intent to ReactionAlarmHandler, which
        // acts only when ALARM_TYPE is 1.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void retryAlarmTurnsBluetoothOnThenOffAfterItsDelay() {
        wifiDropWithOneAlarmThenBluetoothOff();

        fireNextAlarm();
        assertTrue(adapter.isEnabled());
        // The handler's turn-off is posted on the main looper, so idleFor advances it in looper
        // time: on at 29 s, off at 30 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(29000));
        assertTrue(adapter.isEnabled());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(adapter.isEnabled());
        String[] log = new LogManager(app).getLogText().split("\n");
        // The last two log lines must be the turn-on and then the turn-off.
        assertTrue(log[log.length - 2].endsWith(" : Turning on Bluetooth"));
        assertTrue(log[log.length - 1].endsWith(" : Turning off Bluetooth"));
    }

    @Test
    public void retryAlarmKeepsBluetoothOnWhenADeviceConnects() {
        wifiDropWithOneAlarmThenBluetoothOff();

        fireNextAlarm();
        // The connect sets bluetoothStatus to 4, so the handler's delayed check leaves Bluetooth
        // on.
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, device("Car"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30000));
        assertTrue(adapter.isEnabled());
    }
}

/*
 * Robolectric tests for DeviceSelector, the screen that edits the newline-separated
 * customDeviceList from the paired devices. setUp pairs two devices, one named "Car" and one
 * without a name, in a fixed order. Without "pV" the screen is expected to turn Bluetooth on, set
 * startApp_onAllDevices back to true and show the only_on_pro dialog, whose buttons open the store
 * page or close. With "pV" it lists the paired devices with checkboxes, and its done button turns
 * Bluetooth off only if the screen turned it on. open() waits for the list adapter because the
 * content reaches the UI after setup.
 */
package com.sybeto.youbluefree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeviceSelectorTest {

    private Application app;
    private SharedPreferences prefs;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        // A LinkedHashSet keeps the insertion order, so the rows are expected as "Car" first and
        // the unnamed device second.
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        paired.add(car);
        // With no name, this device is expected to be listed by its address.
        paired.add(adapter.getRemoteDevice("66:77:88:99:AA:BB"));   // no name
        shadowOf(adapter).setBondedDevices(paired);
    }

    /** Opens the screen and waits for its background start to hand the content to the UI. */
    private DeviceSelector open() throws Exception {
        DeviceSelector selector = Robolectric.setupActivity(DeviceSelector.class);
        BluetoothServiceTest.waitUntil(() -> ((ListView) selector.findViewById(android.R.id.list)).getAdapter() != null, 5000);
        return selector;
    }

    /**
     * Checks the message before returning, so a test fails at once if a different dialog is the
     * latest.
     */
    private AlertDialog proDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.only_on_pro), shadowOf(dialog).getMessage());
        return dialog;
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    // Free edition: no "pV".

    @Test
    public void freeEditionTurnsBluetoothOnResetsAllDevicesAndGetProOpensTheStore() throws Exception {
        // Bluetooth off and the all-devices flag false beforehand, so opening the screen must
        // change both.
        adapter.disable();
        prefs.edit().putBoolean("startApp_onAllDevices", false).apply();
        DeviceSelector selector = open();

        assertTrue(adapter.isEnabled());
        assertTrue(prefs.getBoolean("startApp_onAllDevices", false));
        // The positive button must start an ACTION_VIEW intent for the store app's page of the
        // other edition and finish the screen.
        click(proDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.sybeto.youbluepro"), store.getData());
        assertTrue(selector.isFinishing());
    }

    @Test
    public void getProFallsBackToTheWebLinkWithoutAStoreApp() throws Exception {
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.sybeto.youbluepro"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the web intent has a resolving activity; with checkActivities(true) an intent
        // nothing resolves cannot start, so the web intent is the one expected.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        open();

        click(proDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void freeEditionNoThanksCloses() throws Exception {
        DeviceSelector selector = open();

        click(proDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The negative button only finishes: no activity is started.
        assertTrue(selector.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noPairedDeviceToastsAndCloses() throws Exception {
        // An empty bonded set must give the no_paired_devices toast and close the screen.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>());
        DeviceSelector selector = open();

        assertEquals(app.getString(R.string.no_paired_devices), ShadowToast.getTextOfLatestToast());
        assertTrue(selector.isFinishing());
    }

    // Behind the licence: only a test sets "pV".

    private View row(DeviceSelector selector, int position) {
        ListView list = selector.findViewById(android.R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void licensedRowsShowSavedDevicesAndCheckboxesEditTheList() throws Exception {
        // The saved list holds a name that is not paired and the unnamed device's address, so only
        // the second row should start checked.
        prefs.edit().putBoolean("pV", true).putString("customDeviceList", "CarKit\n66:77:88:99:AA:BB").apply();
        DeviceSelector selector = open();
        // With "pV" set, no dialog may be open.
        assertFalse(ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());

        View car = row(selector, 0);
        View unnamed = row(selector, 1);
        assertEquals("Car", ((TextView) car.findViewById(R.id.textView1)).getText().toString());
        assertFalse(((CheckBox) car.findViewById(R.id.checkBox1)).isChecked());
        assertEquals("66:77:88:99:AA:BB", ((TextView) unnamed.findViewById(R.id.textView1)).getText().toString());
        assertTrue(((CheckBox) unnamed.findViewById(R.id.checkBox1)).isChecked());

        // Checking appends the name at the end, and unchecking removes just that line:
        // "CarKit\n66:77:88:99:AA:BB" gains "\nCar", loses the address line, then loses "Car",
        // leaving "CarKit".
        car.findViewById(R.id.checkBox1).performClick();
        assertEquals("CarKit\n66:77:88:99:AA:BB\nCar", prefs.getString("customDeviceList", ""));
        unnamed.findViewById(R.id.checkBox1).performClick();
        assertEquals("CarKit\nCar", prefs.getString("customDeviceList", ""));
        car.findViewById(R.id.checkBox1).performClick();
        assertEquals("CarKit", prefs.getString("customDeviceList", ""));
    }

    @Test
    public void doneTurnsBluetoothOffOnlyWhenThisScreenTurnedItOn() throws Exception {
        prefs.edit().putBoolean("pV", true).apply();
        // Bluetooth starts off, so the screen turns it on and done must turn it off; in the second
        // run it was already on and must stay on.
        adapter.disable();
        DeviceSelector selector = open();
        selector.findViewById(R.id.doneButton).performClick();
        assertFalse(adapter.isEnabled());
        assertTrue(selector.isFinishing());

        adapter.enable();
        selector = open();
        selector.findViewById(R.id.doneButton).performClick();
        assertTrue(adapter.isEnabled());
    }
}

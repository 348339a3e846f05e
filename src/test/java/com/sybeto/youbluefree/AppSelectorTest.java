/*
 * Robolectric tests for AppSelector, the app picker opened from MainActivity's
 * "userAppPackageTitle" entry. setUp installs three labelled packages, two with a launcher
 * activity and one without, so the list test can check which apps appear and in what order. The
 * second test follows the whole path: tap the entry on MainActivity, build AppSelector from the
 * intent that was actually started, tap a row, then check the saved package and title, the cleared
 * old flag, that the picker finishes, and that MainActivity shows the new title once it resumes.
 */
package com.sybeto.youbluefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSelectorTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        install("com.example.zeta", "Zeta Radio", true);
        install("com.example.alpha", "Alpha Music", true);
        install("com.example.hidden", "Hidden Service", false);
    }

    /**
     * The non-localized label is the text the list is expected to show; only a package also given
     * a MAIN/LAUNCHER activity through installLaunchable is expected to be listed.
     */
    private void install(String packageName, String label, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launcher) {
            BluetoothServiceTest.installLaunchable(app, packageName);
        }
    }

    /**
     * The adapter is not set yet right after setup, so this polls for up to 5 s with waitUntil,
     * which also runs whatever was posted to the main looper, before returning the list.
     */
    private ListView openList(AppSelector selector) throws Exception {
        ListView list = selector.getListView();
        BluetoothServiceTest.waitUntil(() -> list.getAdapter() != null, 5000);
        return list;
    }

    @Test
    public void listsLaunchableAppsSortedByName() throws Exception {
        ListAdapter adapter = openList(Robolectric.setupActivity(AppSelector.class)).getAdapter();

        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).toString());
        }
        assertTrue(names.indexOf("Alpha Music") >= 0);
        assertTrue(names.indexOf("Alpha Music") < names.indexOf("Zeta Radio"));
        // The app's own name is expected beside the two launchable installed packages, while the
        // package without a launcher activity must be absent.
        assertTrue(names.contains(app.getString(R.string.app_name)));
        assertFalse(names.contains("Hidden Service"));
        // Comparing with a case-insensitively sorted copy checks the whole order, not only that
        // Alpha comes before Zeta.
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, names);
    }

    @Test
    public void tapSavesTheAppClearsOldFlagsClosesAndTheMainScreenShowsIt() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // An old per-app flag set to true beforehand must read false after the tap, so choosing a
        // user app is expected to clear such flags.
        prefs.edit().putBoolean("startApp_Spotify", true).apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListAdapter entries = main.get().getPreferenceScreen().getRootAdapter();
        // The preference list is addressed by position, so this finds the position of the
        // "userAppPackageTitle" preference in the root adapter; if it were missing, getItem would
        // run past the end and throw.
        int entry = 0;
        while (entries.getItem(entry) != main.get().findPreference("userAppPackageTitle")) {
            entry++;
        }
        main.get().getListView().performItemClick(null, entry, entry);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppSelector.class.getName(), opened.getComponent().getClassName());

        AppSelector selector = Robolectric.buildActivity(AppSelector.class, opened).setup().get();
        ListView list = openList(selector);
        int position = 0;
        // Uses String.equals on each item, so it stops only at an item that is the string "Zeta
        // Radio".
        while (!"Zeta Radio".equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, position);

        assertTrue(selector.isFinishing());
        assertEquals("com.example.zeta", prefs.getString("userAppPackageName", ""));
        assertEquals("Zeta Radio", prefs.getString("userAppPackageTitle", ""));
        assertFalse(prefs.getBoolean("startApp_Spotify", true));
        // Pausing and resuming runs MainActivity.onResume, which reads the saved title from the
        // default preferences and sets it as the entry's summary.
        main.pause().resume();
        assertEquals("Zeta Radio", main.get().findPreference("userAppPackageTitle").getSummary());
    }
}

package com.sybeto.youbluefree;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/*
 * Settings screen that BluetoothService reads, with entries that open AppSelector and DeviceSelector.
 * Opening it starts the service.
 */

public class MainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Without the extra the service takes this as a first start; with it, as a repeat open
        // while the service already runs.
        Intent service = new Intent(this, BluetoothService.class);
        // A running service answers this with its "already running" toast.
        if (YouBlueAppWidget.serviceRunning) {
            service.putExtra("source", "activity");
        }
        // Sent on every open, whether or not the service runs, so opening the screen is enough to
        // start it.
        startService(service);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Show the app that AppSelector saved, once the user is back from it.
        findPreference("userAppPackageTitle").setSummary(
                PreferenceManager.getDefaultSharedPreferences(this).getString("userAppPackageTitle", ""));
    }
}

package com.sybeto.youbluefree;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sybeto.youbluefree.logging.LogManager;

/*
 * Receives the retry alarms that BluetoothService schedules: each one turns Bluetooth on, and back
 * off after the alarm's delay unless a device has connected meanwhile.
 */

public class ReactionAlarmHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms of any other type, or with no type extra (read as 0), are ignored.
        if (intent.getIntExtra("com.sybeto.youblue.ALARM_TYPE", 0) != 1) {
            return;
        }
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final LogManager mLogManager = new LogManager(context);

        mBluetoothAdapter.enable();
        mLogManager.writeToLogAsync("Turning on Bluetooth", true);

        // The turn-off check runs after the alarm's own delay, or 30000 ms (30 s) when the alarm
        // carries none.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A connected device (status 4) keeps Bluetooth on.
                if (BluetoothService.bluetoothStatus != 4) {
                    // Bluetooth is turned off only if no device is connected when the delay ends.
                    mBluetoothAdapter.disable();
                    mLogManager.writeToLogAsync("Turning off Bluetooth", true);
                }
            }
        }, intent.getIntExtra("com.sybeto.youblue.ALARM_DELAY_BEFORE_OFF", 30000));
    }
}

package com.sybeto.youbluefree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/*
 * Home-screen widget: shows whether BluetoothService runs, and a tap starts or stops it.
 */

public class YouBlueAppWidget extends AppWidgetProvider {

    /** Set by BluetoothService.loadPreferences: true while the service runs. */
    public static boolean serviceRunning = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The icon follows "was_running" in preferences, not serviceRunning, because a static
        // field is lost when the process dies.
        boolean running = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("was_running", false);

        // The service tells a tap that starts it from one that stops it by this extra.
        Intent intent = new Intent(context, BluetoothService.class);
        intent.putExtra("source", "widget");
        PendingIntent pi;
        // From Android O on, a service can't be started from the background, so the tap goes
        // through getForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Request code 0 for every widget, so all instances share one PendingIntent.
            pi = PendingIntent.getForegroundService(context, 0, intent, 0);
        } else {
            pi = PendingIntent.getService(context, 0, intent, 0);
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.youblue_widget);
        views.setImageViewResource(R.id.widget_image, running ? R.drawable.widget_on : R.drawable.widget_off);
        views.setOnClickPendingIntent(R.id.widget_image, pi);
        // One set of views goes to every id passed in.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}

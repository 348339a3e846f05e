package com.sybeto.youbluefree;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.sybeto.youbluefree.logging.LogManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothService extends Service{

    //Global Variables
    private BroadcastReceiver myReceiver;
    private BroadcastReceiver myBTReceiver;
    /**
     * 1 means WiFi connected and 2 means disconnected. Starting at 2 makes the first connected
     * broadcast count as a change, and the first disconnected broadcast is ignored.
     */
    private int wifiStatus = 2;
    private LogManager mLogManager;


    //Notification variables
    private static final String NOTIFICATION_CHANNEL_ID = "youblue_notification_id";
    private static final String NOTIFICATION_CHANNEL_NAME = "YouBlue";
    public static int NOTIFICATION_ID = 3945;
    public static int REQUEST_CODE = 3944;

    //General Actions
    private static final String ACTION_CONNECTIVITY_CHANGE ="android.net.conn.CONNECTIVITY_CHANGE";
    private static final String ACTION_ACL_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
    private static final String ACTION_ACL_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";
    private static final String ACTION_ACL_DISCONNECT_REQUESTED = "android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED";

    //General Bluetooth Settings Actions
    private boolean prefToastBTConnect=false;
    private boolean prefToastBTDisconnect=false;
    private boolean prefToastWFConnect=false;
    private boolean prefToastWFDisconnect=false;
    private boolean prefToastServiceStart = false;
    private boolean prefToastServiceStop   = false;

    //WiFi Connected Preferences
    private boolean prefWFConnect = false;
    private int     prefWFConnectSeconds = 0;

    //WiFi Disconnected Preferences
    private boolean prefWFDisconnect = false;
    private int     prefWFDisconnectIter = 0;
    private int     prefWFDisconnectMinutes = 0;

    //Bluetooth Disconnected Preferences
    private boolean prefBTDisconnect = false;
    private int     prefBTDisconnectIterOne = 0;
    private int     prefBTDisconnectMinutesOne = 0;
    private int     prefBTDisconnectIterTwo = 0;
    private int     prefBTDisconnectMinutesTwo = 0;

    //Bluetooth Connected Preferences
    private boolean prefBTCUser = false;
    private String prefBTCUserApp = "";
    private boolean prefBTCPandora = false;
    private boolean prefBTCSpotify = false;
    private boolean prefBTCIheartradio = false;
    private boolean prefBTCSlackerradio = false;
    private boolean prefBTCMilkmusic = false;
    private boolean prefBTCRhapsody = false;
    private boolean prefBTCGooglemusic = false;

    private boolean prefGenRunForeground = false;

    private boolean prefBTCStartAppAllDevices = false;
    private String prefBTCStartAppCustomDevices = "";

    /**
     * 4 means an ACL device is connected and 2 means it dropped after being connected. This is
     * static so timer tasks and other classes read the latest value.
     */
    public static int bluetoothStatus = 0;
    /**
     * This holds the name of the last connected device, or its address when the name is null. It
     * is matched against customDeviceList.
     */
    private String currentConnectedDeviceName = "notADevice";

    public static Timer t;
    private int mDelay;

    /**
     * This is only true 200 ms or more after loadPreferences(true). onStartCommand uses it to tell
     * a second widget tap from the one that started the service.
     */
    public static boolean delayedServiceRunning = false;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mLogManager = new LogManager(this);

        mLogManager.writeToLogAsync("Service Started", true);

        // Check if Bluetooth is supported on this device
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            //doesn't support Bluetooth
            safeToast(BluetoothService.this,getResources().getString(R.string.doesnt_support_bt),Toast.LENGTH_SHORT);
        }
        else {

            // The preferences must be loaded before anything reads the pref fields, including the
            // foreground and toast checks below.
            loadPreferences(true);
            updateWidgets();

            // Creates new timer
            t=new Timer();

            // When the service will go to the foreground, the foreground toast is shown instead of
            // this one, so only one start toast appears.
            if(prefToastServiceStart && prefGenRunForeground == false)
            {
                safeToast(BluetoothService.this,getResources().getString(R.string.yb_service_started),Toast.LENGTH_SHORT);
            }
            // On O and later, the service always goes to the foreground, whatever the preference
            // says.
            if(prefGenRunForeground || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForeground(NOTIFICATION_ID, buildNotification());
                mLogManager.writeToLogAsync("Service Started (Foreground)", true);
                if(prefToastServiceStart){
                    safeToast(BluetoothService.this,getResources().getString(R.string.yb_started_foreground),Toast.LENGTH_SHORT);
                }
            }

            //Lets setup our filters
            IntentFilter filter = new IntentFilter();
            IntentFilter filter2 = new IntentFilter();

            //Add Actions to our intent filters
            filter.addAction(ACTION_CONNECTIVITY_CHANGE);
            filter2.addAction(ACTION_ACL_CONNECTED);
            filter2.addAction(ACTION_ACL_DISCONNECTED);
            filter2.addAction(ACTION_ACL_DISCONNECT_REQUESTED);


            myReceiver = new BroadcastReceiver() {
                //Lets listen for networking events
                @Override
                public void onReceive(Context context, Intent intent) {

                    ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    // Detect WiFi - if WiFi is connected
                    if(conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()){

                        //Lets check our current and last know status so we dont get duplicate events
                        if(wifiStatus == 0 || wifiStatus==2){

                            //If WiFi connected - Set WF Status to 1
                            wifiStatus=1;

                            //Now lets show a toast if the preferences allow
                            if (prefToastWFConnect){
                                safeToast(BluetoothService.this,getResources().getString(R.string.yb_wifi_conn),Toast.LENGTH_SHORT);
                                mLogManager.writeToLogAsync("WiFi Connected", true);

                            }

                            //Lets run our main handler
                            youBlueHandler(1);

                        }
                    }
                    else{
                        //Lets check to see if this event is not a duplicate of the last one
                        if (wifiStatus == 0 || wifiStatus==1){


                            //If WiFi not connected and old status was 1, set status to 2
                            wifiStatus=2;


                            //Now lets show a toast notification if we have the preferences turned on
                            if (prefToastWFDisconnect){
                                safeToast(BluetoothService.this,getResources().getString(R.string.yb_wifi_disc),Toast.LENGTH_SHORT);
                                mLogManager.writeToLogAsync("WiFi Disconnected", true);
                            }

                            //Lets run our main handler
                            youBlueHandler(1);
                        }

                    }


                }

            };

            myBTReceiver = new BroadcastReceiver() {
                @Override
                //Lets listen for bluetooth events
                public void onReceive(Context context, Intent intent) {



                    String action = intent.getAction();
                    if(action.equals(ACTION_ACL_CONNECTED)){
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Log.d("sybeto","DeviceName Connected: "+device.getName());
                        currentConnectedDeviceName = device.getName();

                        // Devices with no name are tracked by their address.
                        if(currentConnectedDeviceName == null){
                            currentConnectedDeviceName = device.getAddress();
                        }

                        bluetoothStatus = 4;


                        // A connection makes every pending reconnect or disable alarm unnecessary.
                        cancelAllAlarms();
                        //Now lets show a toast if the preferences allow
                        if (prefToastBTConnect){
                            safeToast(BluetoothService.this,getResources().getString(R.string.yb_bt_conn),Toast.LENGTH_SHORT);
                            mLogManager.writeToLogAsync("Bluetooth Connected : " + device.getName(), true);
                        }
                        youBlueStartExternalApp();

                    }

                    // A disconnect request is handled the same way as a completed disconnect.
                    if(action.equals(ACTION_ACL_DISCONNECTED) || action.equals(ACTION_ACL_DISCONNECT_REQUESTED)){

                        //Lets get the bluetooth device that disconnected
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


                        //Lets make sure we actually have a bluetooth device connected
                        if(bluetoothStatus == 4){
                            //If a bluetooth device is disconnected, don't bother checking and set status to 2
                            bluetoothStatus = 2;


                            //Now lets show a toast notification if we have the preferences turned on
                            if (prefToastBTDisconnect){
                                safeToast(BluetoothService.this,getResources().getString(R.string.yb_bt_disc),Toast.LENGTH_SHORT);
                                mLogManager.writeToLogAsync("Bluetooth Disconnected : " + device.getName(), true);
                            }
                            //Lets run our main handler
                            youBlueHandler(2);

                        }

                    }

                }

            };

            //Lets attach our listeners
            registerReceiver(myReceiver, filter);
            registerReceiver(myBTReceiver, filter2);


        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(prefToastServiceStop){
            safeToast(BluetoothService.this,getResources().getString(R.string.yb_service_stopped),Toast.LENGTH_SHORT);
        }
        mLogManager.writeToLogAsync("Service Stopped", true);

        // Alarms are cancelled before loadPreferences(false) reloads the counts, so cancelling
        // uses the counts the alarms were scheduled with.
        cancelAllAlarms();
        // This records was_running as false and clears delayedServiceRunning for the widget.
        loadPreferences(false);
        updateWidgets();

        try{
            t.cancel();
        }catch(Exception e){}
        try {
            unregisterReceiver(myReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(myBTReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    // This updates our widget with the latest status of the service app.
    public void updateWidgets(){
        // This broadcasts an update to every placed widget, so each one redraws from the current
        // state.
        Intent intent = new Intent(BluetoothService.this, YouBlueAppWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.getApplication());
        ComponentName widgetComponent = new ComponentName(this.getApplication(), YouBlueAppWidget.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetIds);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //Lets stop the service if the user presses the widget a second time
        if(intent!=null){
            Bundle extras = intent.getExtras();
            String whereFrom = "";

            if(extras != null){
                whereFrom = extras.getString("source", "");
            }

            // A tap on the widget while the service is already running, past the 200 ms delay,
            // stops the service.
            if (whereFrom.equals("widget")){
                if (delayedServiceRunning){
                    stopService(new Intent(BluetoothService.this, BluetoothService.class));
                }
            }

            if (whereFrom.equals("activity")){
                safeToast(BluetoothService.this,getResources().getString(R.string.yb_already_running),Toast.LENGTH_LONG);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on each ACL connect. It first asks any playing music player to stop, then reloads the
     * preferences, then launches at most the configured app, unless the custom device list rules
     * this device out.
     */
    public void youBlueStartExternalApp(){

        // Lets see if the user is playing music by checking audio manager
        AudioManager manager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        try{
            if (manager.isMusicActive()) {
                //Lets send the intent to stop music
                Intent i = new Intent("com.android.music.musicservicecommand");
                i.putExtra("command", "stop");
                this.sendBroadcast(i);
            }
        }catch(Exception e){

        }

        loadPreferences(true);

        // With the all-devices option off, only a device whose name (or address, when it has no
        // name) is a line of customDeviceList gets an app, so "Car" does not match "CarKit", and an
        // empty list matches no named device.
        if (!prefBTCStartAppAllDevices) {
            if(currentConnectedDeviceName == null){
               Log.d("YouBlue","Device name was null when trying to start app based on name");
            }
            else if (CustomAdapter.deviceListHolds(prefBTCStartAppCustomDevices, currentConnectedDeviceName)){
                //This device is in the custom list, lets carry on
            }
            else{
                //Lets exit if this device is not in the custom list
                return;
            }
        }

        // The user-chosen app takes priority. loadPreferences turns any of the older per-app flags
        // into startApp_User, so in practice this branch is the one taken whenever any app flag is
        // set.
        if(prefBTCUser){
                //Lets start the users set music app
                startExternalApp(prefBTCUserApp);
                return;
        }

        if(prefBTCPandora){
                //Lets start pandora here
                startExternalApp("com.pandora.android");
                return;

        }

        if(prefBTCSpotify){
                //Lets start spotify here
                startExternalApp("com.spotify.music");
                return;

        }

        // From here on the checks do not return, so more than one of these apps can be launched in
        // a single call.
        if(prefBTCIheartradio){
            //Lets start iheartradio here
            startExternalApp("com.clearchannel.iheartradio.controller");

        }

        if(prefBTCSlackerradio){
            //Lets start slacker radio here
            startExternalApp("com.slacker.radio");

        }

        if(prefBTCMilkmusic){
            //Lets start milk music here
            startExternalApp("com.samsung.mdl.radio");

        }

        if(prefBTCRhapsody){
            //Lets start rhapsody here
            startExternalApp("com.rhapsody");

        }

        if(prefBTCGooglemusic){
            //Lets start google music here
            startExternalApp("com.google.android.music");

        }


    }

    public void startExternalApp(String packageName){
        //Lets start the desired app
        PackageManager manager = getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            startActivities(new Intent[]{i});
            mLogManager.writeToLogAsync("Launching App : " + packageName, true);
        }catch (Exception e){
        }
    }

    //Lets handle events with the youBlueHandler
    //We will either be managing Bluetooth based on WiFi events, or WiFi based on Bluetooth events
    //Parameters will indicate which one we want to do
    public void youBlueHandler(int which){

        // The Handler is bound to the calling thread, the main thread for the receivers, so the
        // timer callbacks touch the adapter there.
        final Handler handler = new Handler();

        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Detect WiFi
        conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        //First lets pull all our preferences
        loadPreferences(true);


        Date timeToRun;
        long currentTimeMillis = System.currentTimeMillis();


        //Lets cancel all alarms to prevent any random turn off stuff from happening.
        cancelAllAlarms();

        //Lets decide which event we should be changing
        if(which == 1){
            //WiFi Connecting or Disconnecting, managing Bluetooth

            //This is bluetooth managing stuff
            if (mBluetoothAdapter.isEnabled() && wifiStatus == 1){
                //If Bluetooth is enabled, lets disable it after sometime if preference set

                if (prefWFConnect){

                    // The preference is in seconds and the timer works in milliseconds. For
                    // example, 15 becomes 15000, so Bluetooth is turned off 15 s after WiFi
                    // connects.
                    int delay = prefWFConnectSeconds*1000;

                    //Lets use the value from preferences as seconds for the delay
                    timeToRun = new Date((currentTimeMillis + delay));
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLogManager.writeToLogAsync("Turning off Bluetooth", true);
                                        mBluetoothAdapter.disable();
                                    }
                                });
                            }
                        }, timeToRun);
                }

            }else if(wifiStatus == 2 && prefWFDisconnect && !mBluetoothAdapter.isEnabled()){
                //Lets try to enable Bluetooth after disconnecting WiFi if preference set
                mBluetoothAdapter.enable();
                mLogManager.writeToLogAsync("Turning on Bluetooth", true);
                //Schedule To Disable Bluetooth by Default 20 seconds from now
                mDelay=0;

                // Bluetooth is given 20 s to reconnect. If no ACL connect has set bluetoothStatus
                // to 4 by then, it is switched back off.
                timeToRun = new Date((currentTimeMillis + 20000));
                t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                                //Check to see if user has established a Bluetooth
                                                //Lets not disable if so. User wants connection re-established
                                                if(bluetoothStatus == 4){

                                                    if(prefToastBTConnect){
                                                        safeToast(BluetoothService.this,getResources().getString(R.string.yb_bt_conn),Toast.LENGTH_SHORT);
                                                    }
                                                    return;

                                                }else{

                                                    mBluetoothAdapter.disable();
                                                    mLogManager.writeToLogAsync("Turning off Bluetooth", true);
                                                }
                                        }
                                    });
                                }
                            }, timeToRun);


                //Set scheduled event if on first bluetooth event (also contains in future triggers)

                //Create our Alarm manager
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                // ReactionAlarmHandler receives alarm type 1 and a 30000 ms delay before turning
                // off.
                Intent i = new Intent("com.sybeto.youbluefree.ACTION_ALARM");
                i.setClass(this,ReactionAlarmHandler.class);
                i.putExtra("com.sybeto.youblue.ALARM_TYPE",1);
                i.putExtra("com.sybeto.youblue.ALARM_DELAY_BEFORE_OFF",30000);

                cancelAllAlarms();

                // Sets up prefWFDisconnectIter alarms with request codes 1 to n, each one
                // prefWFDisconnectMinutes further out. For example, 7 iterations of 2 min give
                // alarms at 2, 4, 6 and so on up to 14 min.
                for (int j =0; j<prefWFDisconnectIter;j++){

                    //Lets set our delay time for repeated events
                    mDelay=prefWFDisconnectMinutes*60000 * (j+1); //Minutes to Milliseconds

                        //send this every x minutes
                        PendingIntent pi = PendingIntent.getBroadcast(this, j+1, i, PendingIntent.FLAG_UPDATE_CURRENT);


                        try {
                            // try to set our alarm in order to schedule future Bluetooth events if necessary
                            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+mDelay, pi);
                            }else {
                                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+mDelay, pi);
                            }
                        }catch (NullPointerException e){
                            e.printStackTrace();

                        }

                    //If Bluetooth gets connected again, let's stop this event from happening again.

                    if(bluetoothStatus == 4){
                            cancelAllAlarms();
                            return;
                    }
                }
            }


        }else{
            //Bluetooth Connecting or Disconnecting, managing WiFi

            if(!mBluetoothAdapter.isEnabled()){
                //This event is for when we don't want to mess with WiFi based on Bluetooth disconnected events.
                return;

            }else if(mBluetoothAdapter.isEnabled() && prefBTDisconnect){

                //First lets schedule the first attempt for 5 seconds out, if conditions allow.
                int delay = 5000;
                timeToRun = new Date((currentTimeMillis + delay));

                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {


                                if(bluetoothStatus == 4) {
                                    //Lets not continue if disconnect requested or established bluetooth connection
                                    if(prefToastBTConnect){
                                        safeToast(BluetoothService.this,getResources().getString(R.string.yb_bt_conn),Toast.LENGTH_SHORT);
                                    }
                                    return;
                                }else{
                                    mBluetoothAdapter.disable();
                                    mLogManager.writeToLogAsync("Turning off Bluetooth", true);
                                }

                            }
                        });
                    }
                }, timeToRun);


                //Set scheduled event if on first bluetooth event (also contains in future triggers)

                //Create our Alarm manager
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                Intent i = new Intent("com.sybeto.youbluefree.ACTION_ALARM");
                i.setClass(this,ReactionAlarmHandler.class);
                i.putExtra("com.sybeto.youblue.ALARM_TYPE",1);
                i.putExtra("com.sybeto.youblue.ALARM_DELAY_BEFORE_OFF",30000);

                cancelAllAlarms();

                    // There are two phases back to back. For example, with 10 at 2 min and then 10
                    // at 5 min, j=0..9 fire at 2 to 20 min and j=10..19 fire at 25 to 70 min.
                    for (int j =0; j<prefBTDisconnectIterOne+prefBTDisconnectIterTwo;j++){

                        //Lets set our delay time for repeated events
                        if(j < prefBTDisconnectIterOne){
                            //First set of future events can be every 2 minutes, for instance
                            mDelay=prefBTDisconnectMinutesOne*60000 * (j+1); //Minutes to Milliseconds
                        }else{
                            //Later set of future events can happen every 5 minutes, for instance
                            mDelay=prefBTDisconnectMinutesOne*60000 * prefBTDisconnectIterOne + prefBTDisconnectMinutesTwo*60000 * (j+1-prefBTDisconnectIterOne); //Minutes to Milliseconds
                        }

                        //send this every x minutes
                        PendingIntent pi = PendingIntent.getBroadcast(this, j+1, i, PendingIntent.FLAG_UPDATE_CURRENT);


                        try {
                            // try to set our alarm in order to schedule future Bluetooth events if necessary
                            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+mDelay, pi);
                            }else {
                                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+mDelay, pi);
                            }
                        }catch (NullPointerException e){
                            e.printStackTrace();

                        } catch (SecurityException e) {
                            e.printStackTrace();
                            mLogManager.writeToLogAsync("Unable to schedule alarm to turn on Bluetooth", true);

                        }

                        //If Bluetooth gets connected again, let's stop this event from happening again.

                        if(bluetoothStatus == 4){
                            cancelAllAlarms();
                            return;
                        }
                    }

            }
        }
    }


    /**
     * Cancels request codes 1 to max+1, covering the largest count either schedule can use with
     * the preference values loaded right now. If the counts shrink before this runs, alarms with
     * higher codes are not reached.
     */
    private void cancelAllAlarms(){
        //This will cancel all possible alarms

        //Create our Alarm manager
        AlarmManager alarmManagerCancel = (AlarmManager) getSystemService(ALARM_SERVICE);
        // This must match the action and class used when scheduling, or the PendingIntent lookup
        // will not match. The extras play no part in that match.
        Intent i = new Intent("com.sybeto.youbluefree.ACTION_ALARM");
        i.setClass(this, ReactionAlarmHandler.class);

        //Let's cancel up to the maximum of the two potential sets of alarms.
        final int maximumNumberOfAlarms = Math.max(prefBTDisconnectIterOne+prefBTDisconnectIterTwo, prefWFDisconnectIter);

        //Be aware we need to start at one
        for(int k=0; k<=maximumNumberOfAlarms; k++){
            //cancel all pending alarms
            PendingIntent pi = PendingIntent.getBroadcast(this, k+1, i, 0);
            try {
                alarmManagerCancel.cancel(pi);
            }catch (NullPointerException e){
                //If we have nothing to destroy
            }

        }
    }

    //Lets build a notification to use with FOREGROUND
    private Notification buildNotification() {

        //Lets create the notification channel first if SDK is high enough
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getResources().getString(R.string.yb_service))
                    .setContentText(getResources().getString(R.string.minimize_notifications))
                    .setTicker("Running in Foreground");

            Intent toLaunch = new Intent(getApplicationContext(), MainActivity.class);

            builder.setContentIntent(PendingIntent.getActivity(this, REQUEST_CODE,
                    toLaunch, 0));

            return builder.build();
        }else{
            NotificationCompat.Builder builderCompat = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            builderCompat.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getResources().getString(R.string.yb_service))
                    .setContentText(getResources().getString(R.string.minimize_notifications))
                    .setTicker("Running in Foreground");

            Intent toLaunch = new Intent(getApplicationContext(), MainActivity.class);

            builderCompat.setContentIntent(PendingIntent.getActivity(this, REQUEST_CODE,
                    toLaunch, 0));

            return builderCompat.build();
        }
    }

    //Requires SDK >= Oreo
    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel notificationChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_LOW);
        // The channel is low importance and hidden on the lock screen, with no lights or
        // vibration, because the notification only exists to keep the service in the foreground.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public void loadPreferences(boolean wasRunning){

        // The widget flag is updated before the preferences are read, on both start and stop.
        YouBlueAppWidget.serviceRunning = wasRunning;

        // When the service starts, delayedServiceRunning becomes true only 200 ms later, on the
        // main thread. Because of this, the onStartCommand that follows the widget tap which
        // started the service still sees false and does not stop it. A later tap stops it.
        if(!delayedServiceRunning && wasRunning) {
            Timer timer = new Timer();
            final Handler myHandler = new Handler();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            delayedServiceRunning = wasRunning;
                        }
                    });
                }
            }, 200);
        }else if(!wasRunning){
            // A call with wasRunning false clears the flag right away; while the service runs, a
            // set flag stays set, so a later widget tap still stops the service.
            delayedServiceRunning = false;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BluetoothService.this);
        SharedPreferences.Editor localEdit = settings.edit();

        //Lets store that our service was running so the widget uses it
        localEdit.putBoolean("was_running", wasRunning);
        localEdit.apply();

        prefToastBTConnect = settings.getBoolean("toast_preference_BTconnect",true);
        prefToastBTDisconnect = settings.getBoolean("toast_preference_BTdisconnect",true);
        prefToastWFConnect = settings.getBoolean("toast_preference_WFconnect",true);
        prefToastWFDisconnect = settings.getBoolean("toast_preference_WFdisconnect",true);
        prefToastServiceStart = settings.getBoolean("toast_preference_service_started",true);
        prefToastServiceStop = settings.getBoolean("toast_preference_service_stopped",true);


        prefWFConnect = settings.getBoolean("wifi_connected",true);

        if(prefWFConnect){
            try{
                // A missing value parses as "0". Only a non-numeric value falls back to the
                // default, which is written back so the next load succeeds.
                prefWFConnectSeconds = Integer.parseInt(settings.getString("wifi_connected_seconds","0"));
            }catch (NumberFormatException e){
                prefWFConnectSeconds = 15;
                localEdit.putString("wifi_connected_seconds","15");
                localEdit.apply();
            }
        }

        prefWFDisconnect = settings.getBoolean("wifi_disconnected",true);

        if(prefWFDisconnect){
            try{
                prefWFDisconnectIter = Integer.parseInt(settings.getString("wifi_disconnected_iterations","0"));
                prefWFDisconnectMinutes = Integer.parseInt(settings.getString("wifi_disconnected_minutes","0"));
            } catch (NumberFormatException e) {
                prefWFDisconnectIter = 7;
                prefWFDisconnectMinutes = 2;
                localEdit.putString("wifi_disconnected_iterations","7");
                localEdit.putString("wifi_disconnected_minutes", "2");
                localEdit.apply();
            }
        }

        //Bluetooth Connected Settings Loads
        prefBTCUser = settings.getBoolean("startApp_User",false);
        prefBTCUserApp = settings.getString("userAppPackageName","");
        prefBTCPandora = settings.getBoolean("startApp_Pandora",false);
        prefBTCSpotify = settings.getBoolean("startApp_Spotify",false);
        prefBTCIheartradio = settings.getBoolean("startApp_Iheartradio",false);
        prefBTCSlackerradio = settings.getBoolean("startApp_Slackerradio",false);
        prefBTCMilkmusic = settings.getBoolean("startApp_Milkmusic",false);
        prefBTCRhapsody = settings.getBoolean("startApp_Rhapsody",false);
        prefBTCGooglemusic = settings.getBoolean("startApp_Googlemusic",false);

        prefBTCStartAppAllDevices = settings.getBoolean("startApp_onAllDevices",true);
        prefBTCStartAppCustomDevices = settings.getString("customDeviceList","");

        //Lets see of we need to fix our backward preferences settings
        if(prefBTCPandora || prefBTCGooglemusic || prefBTCIheartradio || prefBTCMilkmusic || prefBTCRhapsody || prefBTCSpotify || prefBTCSlackerradio){
            localEdit.putBoolean("startApp_User",true);
            prefBTCUser = true;
            if(prefBTCPandora){
                localEdit.putString("userAppPackageName","com.pandora.android");
                prefBTCUserApp = "com.pandora.android";
            }
            if(prefBTCSpotify){
                localEdit.putString("userAppPackageName","com.spotify.music");
                prefBTCUserApp = "com.spotify.music";
            }
            if(prefBTCIheartradio){
                localEdit.putString("userAppPackageName","com.clearchannel.iheartradio.controller");
                prefBTCUserApp = "com.clearchannel.iheartradio.controller";
            }
            if(prefBTCSlackerradio){
                localEdit.putString("userAppPackageName","com.slacker.radio");
                prefBTCUserApp = "com.slacker.radio";
            }
            if(prefBTCMilkmusic){
                localEdit.putString("userAppPackageName","com.samsung.mdl.radio");
                prefBTCUserApp = "com.samsung.mdl.radio";
            }
            if(prefBTCRhapsody){
                localEdit.putString("userAppPackageName","com.rhapsody");
                prefBTCUserApp = "com.rhapsody";
            }
            if(prefBTCGooglemusic){
                localEdit.putString("userAppPackageName","com.google.android.music");
                prefBTCUserApp = "com.google.android.music";
            }
            localEdit.apply();
        }

        prefBTDisconnect = settings.getBoolean("bluetooth_disconnected",true);

        if (prefBTDisconnect){
            try {
                prefBTDisconnectIterOne = Integer.parseInt(settings.getString("bluetooth_disconnected_first_iterations", "0"));
                prefBTDisconnectMinutesOne = Integer.parseInt(settings.getString("bluetooth_disconnected_first_minutes", "0"));
                prefBTDisconnectIterTwo = Integer.parseInt(settings.getString("bluetooth_disconnected_second_iterations", "0"));
                prefBTDisconnectMinutesTwo = Integer.parseInt(settings.getString("bluetooth_disconnected_second_minutes", "0"));
            } catch (NumberFormatException e) {
                // These defaults give 10 alarms every 2 min, then 10 every 5 min.
                prefBTDisconnectIterOne = 10;
                prefBTDisconnectMinutesOne = 2;
                prefBTDisconnectIterTwo = 10;
                prefBTDisconnectMinutesTwo = 5;
                localEdit.putString("bluetooth_disconnected_first_iterations", "10");
                localEdit.putString("bluetooth_disconnected_first_minutes", "2");
                localEdit.putString("bluetooth_disconnected_second_iterations", "10");
                localEdit.putString("bluetooth_disconnected_second_minutes", "5");
                localEdit.apply();

            }
        }


        //General Settings
        prefGenRunForeground = settings.getBoolean("general_run_in_foreground",false);

    }

    //Lets create a safe toast to prevent crashes in Android 7.1
    //Lets prevent a crash by catching any throwable and printing a stack trace.
    public void safeToast(Context context, CharSequence text, int duration){
        // On API 25 only, the toast uses the given context and any Throwable is caught. Other
        // versions use the application context without a catch.
        if(android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1){
            try {
                Toast.makeText(context, text, duration).show();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }else{
            Toast.makeText(getApplicationContext(), text, duration).show();
        }
    }
}

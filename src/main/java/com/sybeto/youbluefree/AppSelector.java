/*
 * Lets the user pick one launchable installed app and saves its package name and label to the
 * default shared preferences. onCreate builds the app list on a worker thread with getApps, then
 * hands control back to the UI thread, where initializeList fills the list view. appInfoList is
 * the shared state: it is written on the worker thread and read later by initializeList and
 * onListItemClick, so neither may run before getApps returns. A click saves the choice, clears the
 * named-app start flags and closes the activity.
 */
package com.sybeto.youbluefree;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * User picks an app to launch from a list of all of their apps on the device.
 */

public class AppSelector extends ListActivity{
	private List<ApplicationInfo> appInfoList;
	private ListView lv;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_selector);    
        
        // getApps asks the package manager for a launch intent for every installed package, so it
        // runs here rather than blocking the UI thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                //slow code for looping through packages
            	appInfoList = getApps();
            	
            	//force ui code back to ui thead
        		runOnUiThread(new Runnable() 
            	{  
            	     // List views must be changed on the UI thread, and this only runs after
            	     // appInfoList has been assigned.
            	     public void run()   
            	     { 
            	     	initializeList();
            	     }   
            	});
            	
            	
            }
        });
        thread.start();     

    }
    
    
    public void initializeList()
    {   
    	ListView lv = getListView();		//list of apps
    	
        PackageManager mng = getPackageManager();
    	
       	List<String> values = new ArrayList<String>();
    	// Labels are added in the same order as appInfoList, so a row position from
    	// onListItemClick indexes the matching ApplicationInfo.
    	for (int i = 0; i < appInfoList.size(); i++)
    	{
    		values.add(mng.getApplicationLabel(appInfoList.get(i)).toString());
    	}
    	
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1,
                values);
        lv.setAdapter(adapter);
    }
    
    @Override
    public void onListItemClick(ListView parent, View v, int position,
            long id) {		    		
    	PackageManager mng = getPackageManager();
    	
    	Log.d("apps", "position: " + position + " ::id: " + id);
    	// The launch intent is only logged here and is not stored.
    	Log.d("apps", "launchIntent: " + mng.getLaunchIntentForPackage(appInfoList.get(position).packageName));
    	
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userAppPackageName", appInfoList.get(position).packageName);
        editor.putString("userAppPackageTitle", mng.getApplicationLabel(appInfoList.get(position)).toString());
        
        //adding for launch conditions
        editor.putBoolean("startApp_Pandora", false);
        // Every startApp_ flag is cleared in the same edit that stores the chosen package, so the
        // saved choice and the cleared flags are applied together.
        editor.putBoolean("startApp_Spotify", false);
        editor.putBoolean("startApp_Iheartradio", false);
        editor.putBoolean("startApp_Slackerradio", false);
        editor.putBoolean("startApp_Milkmusic", false);
        editor.putBoolean("startApp_Rhapsody", false);
        editor.putBoolean("startApp_Googlemusic", false);
        // apply writes to disk in the background; the in-memory preferences already hold the new
        // values when finish runs.
        editor.apply();
        
		finish(); 
    }
    

    
    
    private List<ApplicationInfo> getApps() {
        final PackageManager mMng = getPackageManager();
        final List<ApplicationInfo> allApps = mMng.getInstalledApplications(PackageManager.GET_META_DATA);
        final List<ApplicationInfo> cleanApps = new ArrayList<ApplicationInfo>();

        // Packages with no launch intent, such as many system components, are dropped from the
        // list.
        for(int i=0;i<allApps.size();i++)
        {
        	// only display applications with launchers
           if (mMng.getLaunchIntentForPackage(allApps.get(i).packageName) != null)
           {        	  
              cleanApps.add(allApps.get(i));
           }
        }
        
        // sort by display name
        Collections.sort(cleanApps,new ApplicationInfo.DisplayNameComparator(mMng));
        
        return cleanApps;
     }
}

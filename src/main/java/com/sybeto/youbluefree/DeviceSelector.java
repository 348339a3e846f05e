package com.sybeto.youbluefree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.sybeto.OpenStore;

import java.util.Set;

public class DeviceSelector extends ListActivity {
	
	BluetoothAdapter mBluetoothAdapter;
	/**
	 * Records whether Bluetooth was on at start, so Done turns it back off only if this screen
	 * enabled it.
	 */
	private boolean mBluetoothStatusBefore = true;
	private OpenStore myOpenStore;
	Model[] modelItems;
	ListView mListView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_selector);
        
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getResources().getString(R.string.doesnt_support_bt), Toast.LENGTH_SHORT).show();
        	finish();
        } 
        else
        {

        	final Handler handler = new Handler();
            // Enabling Bluetooth is slow, so it runs off the main thread; the loop spins until the
            // adapter reports enabled, and would spin forever if enabling never succeeds.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    //slow code for enabling bluetooth if it is off
                	if (!mBluetoothAdapter.isEnabled())
        			{
        				mBluetoothStatusBefore = false;
        				mBluetoothAdapter.enable();	

        				//wait for bluetooth to be enabled
        				 while (mBluetoothAdapter.isEnabled() == false)
        	            {
        	                            
        	            }
        			}      
                	
            		// The Handler was made on the UI thread in onCreate, so posting here runs
            		// initializeContent on that thread.
            		handler.post(new Runnable() 
                	{  
                	     public void run()   
                	     { 
                	    	 initializeContent();
                	     }   
                	});
                }
            });
            thread.start();     
        }
    }
    
    public void initializeContent()
    {
    	Button doneButton = (Button)findViewById(R.id.doneButton);
		myOpenStore = new OpenStore();	
        
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String customDeviceList = pref.getString("customDeviceList", "");
		
    	Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        
        // finish() does not return, so the code below still runs, with an empty array.
        if (pairedDevices.size() == 0)
        {
        	Toast.makeText(this, getResources().getString(R.string.no_paired_devices), Toast.LENGTH_SHORT).show();
        	finish(); 
        }   
        
        mListView = (ListView) findViewById(android.R.id.list);
        
        // The array is sized from the bonded set and filled once per device, so count ends equal
        // to its length.
        modelItems = new Model[pairedDevices.size()];		//initialize modelItems
               
        int count = 0;
        if (customDeviceList.length() == 0)	// if length is 0 set, set all to 0
        {
            for(BluetoothDevice device : pairedDevices)
            {
            	// A device with a null name falls back to its address, and the same text is used
            	// both to match against and to save in customDeviceList.
            	if (device.getName() != null)
	            	modelItems[count++] = new Model(device.getName(), 0);	//unchecked (0)
	            else
	            	modelItems[count++] = new Model(device.getAddress(), 0);	//unchecked (0)
            }
        }
        else	//check if contained in preference list to set value
        {
            for(BluetoothDevice device : pairedDevices)
            {
            	if (device.getName() != null)
            	{
	            	// The saved list holds one name a line, so only a whole line marks a device.
	            	if (CustomAdapter.deviceListHolds(customDeviceList, device.getName()))	//if already contains this name, mark as checked
	            		modelItems[count++] = new Model(device.getName(), 1);	//checked (1)
	            	else	//otherwise mark as not checked
	            		modelItems[count++] = new Model(device.getName(), 0);	//unchecked (0)
            	}
	            else	//when names are NULL (no name or didn't load fast enough)
	            {
	            	if (CustomAdapter.deviceListHolds(customDeviceList, device.getAddress()))		//if already contains address, mark as checked
	            		modelItems[count++] = new Model(device.getAddress(), 1);	//checked (1)
	            	else	//otherwise mark as not checked
	            		modelItems[count++] = new Model(device.getAddress(), 0);	//unchecked (0)
	            }
            }
        }

        // Each row in the list stores modelItems, name, and if is checked
		CustomAdapter myAdapter = new CustomAdapter(this, modelItems);

		mListView.setAdapter(myAdapter);

		
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Bluetooth is disabled only when it was off before this screen opened.
				if (mBluetoothStatusBefore == false)
					mBluetoothAdapter.disable();		
				
				finish();	//close activity
	        }
		});
		
		
		 //if not pro version, do popups
    	 boolean isPaidVersion = pref.getBoolean("pV", false) || myOpenStore.isProVersion();        
  		if (isPaidVersion == false)	 		  	
  		  	{  	
  		    	SharedPreferences.Editor editor = pref.edit();
  		    	// Free users are forced back to all devices, since choosing devices is a pro
  		    	// feature.
  		    	editor.putBoolean("startApp_onAllDevices", true);	//revert to all devices
  		    	editor.apply();   
  				
  		  		//launch dialog		
  			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
  				builder.setMessage(getResources().getString(R.string.only_on_pro))
  					   .setCancelable(false)
  					   .setPositiveButton(getResources().getString(R.string.get_pro), new DialogInterface.OnClickListener() {
  						public void onClick(DialogInterface dialog, int id) {
  			  				// The market URI is tried first, and if no activity handles it, the
  			  				// web URL is opened instead.
  			  				try {											//first try opening in Market
  								startActivity(new Intent(Intent.ACTION_VIEW, 
  										Uri.parse(myOpenStore.GetMarketString() + "com.sybeto.youbluepro")));
  							} catch (ActivityNotFoundException anfe) { //if market doesn't work, open in webpage 
  								String uriString = myOpenStore.GetWebString();
  								if(uriString != null) {
  									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString + "com.sybeto.youbluepro")));
  								}
  							} 
  							// The activity closes whatever the outcome, so choosing devices is
  							// never reached in the free version.
  							finish();	//close activity
  					}})
  				  .setNegativeButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
  						public void onClick(DialogInterface dialog, int id) {
  							finish();		//close activity
  						}
  					});
  				AlertDialog alert = builder.create();
  				alert.show();
  		  	}
    }
    
    /**
     * This has the same update as the CustomAdapter click handler; both must keep the same format
     * for customDeviceList, one name a line.
     */
    public void checkDataChanged(boolean checkBoxValue, String deviceName)
    {
        Log.d("kevinTag", "checkDataChanged inputs: " + checkBoxValue + " " + deviceName);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String customDeviceList = pref.getString("customDeviceList", "");
        if (checkBoxValue == true)
        {
      	  if (!(CustomAdapter.deviceListHolds(customDeviceList, deviceName)))   //is checked
          	customDeviceList = CustomAdapter.deviceListAdd(customDeviceList, deviceName);
        }
            else 
            {
            	if ((CustomAdapter.deviceListHolds(customDeviceList, deviceName)))   //is unchecked remove string
                        	customDeviceList = CustomAdapter.deviceListRemove(customDeviceList, deviceName);
            }
          
        Log.d("kevinTag", "customDeviceList: " + customDeviceList);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("customDeviceList", customDeviceList);
        editor.apply();
    }  
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}   
}

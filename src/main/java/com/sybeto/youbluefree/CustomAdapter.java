/*
 * Shows each Model as a row with a check box and a name, and keeps the customDeviceList preference
 * in step with the boxes. customDeviceList is a single string that holds one device name or
 * address per line. The three static helpers test, add and remove one whole line. Each click
 * updates the row's Model first and then rewrites the stored string.
 */
package com.sybeto.youbluefree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomAdapter extends ArrayAdapter<Model> {

	  Context context;

	  Model modelItems[] = null;

	  /**
	   * modelItems keeps a reference to the caller's array, so setValue in the click handler
	   * changes the same Model objects the caller holds.
	   */
	  @SuppressWarnings("unchecked")
	public CustomAdapter(Context context, Model[] resource) {
	    super(context, R.layout.checkbox_wtext, resource);
    	this.context = context;
    	this.modelItems = resource;
	}

	// customDeviceList holds one device name (or address) a line, so "Car" is not taken for "CarKit".
	static boolean deviceListHolds(String list, CharSequence name) {
		// Wrapping in newlines lets the first and last entries match too: for the list
		// "Car\nPhone", "\nCar\nPhone\n" contains "\nCar\n".
		return ("\n" + list + "\n").contains("\n" + name + "\n");
	}

	static String deviceListAdd(String list, CharSequence name) {
		// Only a non-empty list gets a separator, so adding "B" to "A" gives "A\nB" with no
		// leading newline.
		return list.isEmpty() ? name.toString() : list.concat("\n" + name);
	}

	static String deviceListRemove(String list, CharSequence name) {
		// Removing "B" from "A\nB\nC" turns "\nA\nB\nC\n" into "\nA\nC\n", then strips one newline
		// from each end to give "A\nC".
		return ("\n" + list + "\n").replace("\n" + name + "\n", "\n").replaceAll("^\n|\n$", "");
	}

	@Override
	  public View getView(final int position, View convertView, ViewGroup parent) { 

		  // A new row is inflated on every call and convertView is never reused, and the cast
		  // requires context to be an Activity.
		  View rowView = ((Activity) context).getLayoutInflater().
				  inflate(R.layout.checkbox_wtext, parent, false);	// use activity to inflate layout

		    // set the text view
		    final TextView textview1 = (TextView)rowView.findViewById(R.id.textView1);
		    textview1.setText(modelItems[position].getName());

		    // set the check box (checked if value is 1)
		    final CheckBox checkbox1 = (CheckBox)rowView.findViewById(R.id.checkBox1);
		    
		    // Only a value of 1 checks the box; any other value leaves it unchecked.
		    if (modelItems[position].getValue() == 1)
		    	checkbox1.setChecked(true);
		    else
		    	checkbox1.setChecked(false);
		    
		    checkbox1.setOnClickListener(new View.OnClickListener() { 

	            public void onClick(View v) {   

	            	  // This expects the check box at child 0 and the text at child 1 of a
	            	  // LinearLayout inside checkbox_wtext.
	            	  LinearLayout ll = (LinearLayout) v.getParent();  //gets parent layout
	                  CheckBox cb = (CheckBox) ll.getChildAt(0);
	                  TextView tv = (TextView) ll.getChildAt(1);
	                  
	                  Log.d("kevinTag", "ischecked: " + cb.isChecked());
	                  modelItems[position].setValue(cb.isChecked() ? 1 : 0);	// a redrawn row keeps this state
	                  Log.d("kevinTag", "click on: " + tv.getText());
	                  
	                  //do preference storing

	                  final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
	                  // The list is read again on every click instead of being cached, so it picks
	                  // up changes saved elsewhere.
	                  String customDeviceList = pref.getString("customDeviceList", "");
	                  if (cb.isChecked() == true)
	                  {
	                	  // The holds check stops the same name from being added on two lines.
	                	  if (!(deviceListHolds(customDeviceList, tv.getText())))   //is checked
	                      	customDeviceList = deviceListAdd(customDeviceList, tv.getText());
	                  }
	                  else 
	                  {
	                	  if ((deviceListHolds(customDeviceList, tv.getText())))   //is unchecked remove string
	                      	customDeviceList = deviceListRemove(customDeviceList, tv.getText());
	                  }
	                  
	                  Log.d("kevinTag", "customDeviceList: " + customDeviceList);
	                  SharedPreferences.Editor editor = pref.edit();
	  		          editor.putString("customDeviceList", customDeviceList);
	  		          editor.apply();
	                    
	            }
		    });

			return rowView;
	  } 
	
}

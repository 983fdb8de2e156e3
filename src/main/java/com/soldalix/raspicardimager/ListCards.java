/*
 * Activity that lists candidate target volumes and lets the user pick one. refreshClicked scans
 * the SECONDARY_STORAGE path and three fixed USB mount points. It builds one "path\nfree / total"
 * row per readable volume with SDsize and fills the list through ImageListView. Tapping a row
 * stores that row's full text under the "sd" preference and returns to SelectionPage, which reads
 * it back.
 */
package com.soldalix.raspicardimager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

public class ListCards extends Activity {

    protected void onCreate(Bundle savedInstanceState) 
    {
	   	 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_list_cards);
		 setTitle("Raspi SD Imager - SD Cards");

		 // The first list is built by the same routine the refresh button calls; its View argument
		 // is never read, so null is passed.
		 refreshClicked(null);
    }
    
	/**
	 * Returns text such as "512.00 MB free / 7.45 GB". Bytes are block size times block count,
	 * divided by 1024^3. Free space under 1 GB is shown in MB instead, so 0.5 GB becomes 512.00
	 * MB. Formatting uses the default locale's decimal separator.
	 */
	public String SDsize(String n) 
	{
		long meg = 1048576;
        StatFs statFs = new StatFs(n);
        long capacity = (long) statFs.getBlockSize() * (long) statFs.getBlockCount();
        float gbCapacity = (float)capacity/(1024*meg);
        
        long freespace = (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks();
        float gbFree = (float)freespace/(1024*meg);
        
        String sFree=""; 
        
	     if(gbFree < 1.0)
	     {
	      gbFree=gbFree*1024;
	      sFree = String.format("%.2f",gbFree) + (" MB");
	     }
	     else
	     {
		     sFree = String.format("%.2f",gbFree) + (" GB");	    	 
	     }
        String size = sFree+" free / " +String.format("%.2f",gbCapacity)+" GB";
        return size;		
	}
    

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void refreshClicked(View v)
	{
	  // The handler dismisses this dialog 500 ms later, however long the scan below takes.
	  final Dialog d=new Dialog(this);
	  d.setTitle("Refreshing");
	  d.show();
	  final Handler handler = new Handler();
	  handler.postDelayed(new Runnable() 
	     {
	       @Override
	       public void run() {
	       	   d.dismiss();
	       }
	   }, 500);								

	


		String sdcards="";
		
		String extSD = System.getenv("SECONDARY_STORAGE");

		if (extSD != null)
			sdcards += extSD+"\n"+SDsize(extSD);

		String usbdrives = "/storage/UsbDriveA /storage/UsbDriveB /storage/UsbDriveC";
		String[] usbdrive = usbdrives.split(" ");
		for(String un : usbdrive) {
		   File tmp = new File(un);
		   if (tmp != null && tmp.canRead()) {
			// Each drive is prefixed with @ as a row separator. When no SECONDARY_STORAGE row
			// comes first, the string starts with @, which replaceFirst strips before splitting.
			sdcards += "@" + un;
		    sdcards += "\n"+SDsize(un);
		   }
		}				 			
		   
		// The empty check is needed because splitting an empty string yields one empty element,
		// which would show as a blank row.
		final String[] values = sdcards.isEmpty() ? new String[0] : sdcards.replaceFirst("^@", "").split("@");
	
		ListView listView = (ListView) findViewById(R.id.LVlistCards);
	    ImageListView adapter = new ImageListView(this,values);
	    listView.setAdapter(adapter);
	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		       {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		        {		
			        Intent myIntent = new Intent(getBaseContext(), SelectionPage.class); 
							
					String sd= parent.getAdapter().getItem(position).toString();
					
		        	SharedPreferences settings = getSharedPreferences("RaspiCardImager",MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("sd", sd);
					// commit writes synchronously, so the value is stored before SelectionPage's
					// onCreate reads it. With the standard launch mode, CLEAR_TOP finishes an
					// existing SelectionPage and the activities above it, and SelectionPage is
					// then recreated, so onCreate runs again.
					editor.commit();
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(myIntent);
		        }   
	       });		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	
}

/*
 * Activity offering a fixed menu of downloadable boot images. Labels and download addresses are
 * built as two parallel @-separated strings and split into arrays. Their indices must stay
 * aligned, because a tap at position i saves label i under "os" and address i under "url" before
 * returning to SelectionPage.
 */
package com.soldalix.raspicardimager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

public class ListOS extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       setContentView(R.layout.activity_list_os);
       setTitle("Raspi SD Imager - Operating Systems");

       ListView listView = (ListView) findViewById(R.id.LVlistHosts);

       // ImageListView shows each label's first line as the row heading and the second line as the
       // subtitle.
       String os="NOOBS Lite (27.2 MB)\n Network install"; 
       String file_url = "http://director.downloads.raspberrypi.org/NOOBS_lite/images/NOOBS_lite-2016-03-18/NOOBS_lite_v1_9.zip";
       String megreq = "27";
       
       os+="@NOOBS (1.1 GB)\n Offline install"; 
       file_url += "@http://director.downloads.raspberrypi.org/NOOBS/images/NOOBS-2016-05-13/NOOBS_v1_9_1.zip";
       megreq+="1000";
       
       os+="@PINN Lite (27.2 MB)\n Network install"; 
       file_url += "@http://tenet.dl.sourceforge.net/project/pinn/pinn-lite.zip";
       
       os+="@BerryBoot pi0/1 (31.6 MB)\n Network install"; 
       file_url += "@http://tenet.dl.sourceforge.net/project/berryboot/berryboot-20160209-pi0-pi1.zip\n";

       os+="@BerryBoot pi2/3 (34.2 MB)\n Network install"; 
       file_url += "@http://tenet.dl.sourceforge.net/project/berryboot/berryboot-20160313-pi2-pi3.zip";
       
       // A new entry must be appended to both os and file_url in the same order, or every later
       // row would save the wrong address.
       final String[] urls = file_url.split("@");
      
      final String[] oses=os.split("@");    
      ImageListView adapter = new ImageListView(this,oses);
      listView.setAdapter(adapter);

      listView.setOnItemClickListener(
          new AdapterView.OnItemClickListener() {
              public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) 
              {          
              Intent myIntent = new Intent(getBaseContext(), SelectionPage.class);

              SharedPreferences settings = getSharedPreferences("RaspiCardImager",MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // SelectionPage displays "os" and downloadClicked fetches from "url", so both are
            // written in one commit.
            editor.putString("os", oses[position]);
            editor.putString("url", urls[position]);
            editor.commit();
               
            File file = new File("/sdcard/downloadedfile.zip");
            // With the old download removed, SelectionPage's onCreate finds no readable zip and
            // disables the write button until the newly chosen image is downloaded.
            file.delete();
              
              
              myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(myIntent);
              }   
         });    
   
    }
   
    public void refreshClicked(View v)
    {
     // Only shows a titled dialog for 500 ms; the list is not rebuilt.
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
     
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       // No menu resource is inflated, so the options menu has no items.
       return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       int id = item.getItemId();
       if (id == R.id.action_settings) { return true; }
       return super.onOptionsItemSelected(item);
    }
}

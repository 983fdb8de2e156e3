/*
 * Activity that shows the chosen image and target volume, downloads the image and extracts it onto
 * the volume. The choices come from the "RaspiCardImager" preferences written by ListOS and
 * ListCards. downloadClicked runs DownloadFileFromURL to save the zip as
 * /sdcard/downloadedfile.zip, and writeClicked runs unzipwithprogress to unpack that same file
 * into the chosen path. Both tasks share the one progress dialog built in onCreateDialog and held
 * in pDialog. The write button is enabled when the zip is already readable or when a download
 * finishes.
 */
package com.soldalix.raspicardimager;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class SelectionPage extends Activity {
    /**
     * Set by onCreateDialog. The tasks' progress callbacks use it, so progress_bar_type must be
     * shown before any progress is published.
     */
    private ProgressDialog pDialog;
    public static final int progress_bar_type = 0; 

    @Override
    protected Dialog onCreateDialog(int id) {
         // Activity calls this once per id and caches the result, so later
         // showDialog(progress_bar_type) calls reuse the same dialog and pDialog.
         switch (id) {
         case progress_bar_type:
         pDialog = new ProgressDialog(this);
         pDialog.setMessage("Downloading. Please wait...");
         pDialog.setIndeterminate(false);
         pDialog.setMax(100);
         pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         pDialog.setCancelable(true);
         pDialog.show();
         return pDialog;
    default:
         return null;
    }
   }

    /**
     * Runs the named program from /system/bin with the external storage directory as its working
     * directory and waits for it to exit. It returns the program's standard output line by line,
     * or the exception message if starting or reading fails.
     */
    public String execute(String command) {
    	 StringBuffer output = new StringBuffer();
    	 String response;
    	 try {
    	     Process p = Runtime.getRuntime().exec("/system/bin/" + command, null, Environment.getExternalStorageDirectory() );
    	     p.waitFor();
    	     BufferedReader reader = new  BufferedReader(new InputStreamReader(p.getInputStream()));
    	     String line = "";
			while ((line = reader.readLine())!= null) {
				output.append(line + "\n");
			}
			response = output.toString();
    	 } catch (Exception e) {
    		 response = e.getMessage();
    		 e.printStackTrace();
    	 }
    	 return response;
    }
    
    
    
    protected void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_selection_page);
       setTitle("Raspi Imager - SD Cards");

       // Without a readable earlier download there is nothing to write, so the write button starts
       // disabled.
       File file = new File("/sdcard/downloadedfile.zip");
       if(!file.canRead())
       { 
          Button btnWrite = (Button) findViewById(R.id.btnWrite);
          btnWrite.setEnabled(false);
       } 
       String os="NOOBS Lite (27.2 MB)\n Network install"; 
       String sd="(none)";

       SharedPreferences settings = getSharedPreferences("RaspiCardImager",MODE_PRIVATE);
       os = settings.getString("os",os);
       sd = settings.getString("sd",sd);   
       
       // A saved row contains no @, so split just wraps it in a one-element array for the adapter.
       final String[] values=os.split("@");

       ListView listView = (ListView) findViewById(R.id.LVselectedOS);
       ImageListView osAdapter = new ImageListView(this,values);
       listView.setAdapter(osAdapter);

       listView.setOnItemClickListener(
       new AdapterView.OnItemClickListener() {
           public void onItemClick(AdapterView<?> parent, View view,
                   int position, long id) 
            {          
            Intent myIntent = new Intent(getBaseContext(), ListOS.class);
            startActivity(myIntent);
            }   
       });    

       final String[] sdvalues=sd.split("@");

       listView = (ListView) findViewById(R.id.LVselectedSD);
       ImageListView adapter = new ImageListView(this,sdvalues);
       listView.setAdapter(adapter);

       listView.setOnItemClickListener(
       new AdapterView.OnItemClickListener() {
           public void onItemClick(AdapterView<?> parent, View view,
                   int position, long id) 
            {          
            Intent myIntent = new Intent(getBaseContext(), ListCards.class);

            String sd= parent.getAdapter().getItem(position).toString();
            // Only the text before the first tab is forwarded, as the "os" extra.
            String[] tmp = sd.split("\t"); 
            sd=tmp[0];
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.putExtra("os", sd);
            startActivity(myIntent);
            }   
      });
        

   
    }
   
    /**
     * Downloads the address in f_url[0] to /sdcard/downloadedfile.zip on a worker thread and
     * publishes percent progress. A failure stores its message in error, which onPostExecute
     * checks.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> 
    {
    	String error="";
        protected void onPreExecute() {
             super.onPreExecute();
             TextView tv = (TextView)findViewById(R.id.txtStatus);
             tv.setText("");
             Button btnWrite = (Button) findViewById(R.id.btnWrite);
             btnWrite.setEnabled(false);
             
             showDialog(progress_bar_type);
        }

        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
				// The leading slash is kept, so an address ending in /image.zip gives "/image.zip"
				// for the dialog text. The text is posted to the UI thread because views cannot be
				// touched from doInBackground.
				final String filename = f_url[0].substring(f_url[0].lastIndexOf("/"));
				runOnUiThread(new Runnable() {
					public void run() {
						pDialog.setMessage("Downloading\n\n "+filename+"\n\n Please wait...");
					}
				});
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lengthOfFile = conection.getContentLength();
        		InputStream input = new BufferedInputStream(url.openStream(), 8192);
				OutputStream output = new FileOutputStream("/sdcard/downloadedfile.zip");
				byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // total is a long, so total * 100 cannot overflow for large files; 13,600,000
                    // of 27,200,000 bytes publishes 50.
                    publishProgress("" + (int)((total * 100) / lengthOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                
             } catch (Exception e) 
               { 
            	error=e.getMessage();
            	return null;
               }
            return null;
        }
        protected void onProgressUpdate(String... progress) {
           pDialog.setProgress(Integer.parseInt(progress[0]));
        }
        @Override
        protected void onPostExecute(String result) 
        {
    	   // On error, the dialog stays open showing an error message, and the write button stays
    	   // disabled as onPreExecute left it.
    	   if(error!="")
    		  pDialog.setMessage("Download error !");
    	   else
    	   {
            dismissDialog(progress_bar_type);
            TextView tv = (TextView)findViewById(R.id.txtStatus);
            tv.setText("Image downloaded ok.");
            Button btnWrite = (Button) findViewById(R.id.btnWrite);
            btnWrite.setEnabled(true);
    	   }
        }
   } 

    
    
    /**
     * Uses the built-in default address until a "url" preference has been saved.
     */
    public void downloadClicked(View v)
    {
       String file_url = "http://director.downloads.raspberrypi.org/NOOBS_lite/images/NOOBS_lite-2016-03-18/NOOBS_lite_v1_9.zip";
       SharedPreferences settings = getSharedPreferences("RaspiCardImager",MODE_PRIVATE);
		file_url = settings.getString("url",file_url);
	    
       new DownloadFileFromURL().execute(file_url);

    }
    
    

    
    public void writeClicked(View v)
    {

    	SharedPreferences settings = getSharedPreferences("RaspiCardImager",MODE_PRIVATE);
		String os = settings.getString("os"," \n");
		String sd = settings.getString("sd"," \n");

		// Only the first line of each row is kept. For os that is the image label for the message.
		// For sd it is the bare path that becomes the extraction target: a ListCards row such as
		// "/storage/UsbDriveA\n1.00 GB free / 7.45 GB" gives "/storage/UsbDriveA".
		os=os.split("\n")[0];
		sd=sd.split("\n")[0];
		
		showDialog(progress_bar_type);
		pDialog.setMessage("Writing " + os + " to \n" + sd);
		pDialog.show();

		new unzipwithprogress().execute(sd);
    }

    
	/**
	 * Extracts each entry of /sdcard/downloadedfile.zip under the path passed to execute and
	 * advances the shared progress bar by one per entry. error stays empty only if the whole
	 * archive was written.
	 */
	class unzipwithprogress extends AsyncTask<String, String, String> 
	{
	    private File zipFile;
	    private File targetDirectory;
	    private String _location;
	    private String error="";
	    private int progress = 0;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        showDialog(progress_bar_type);
	        zipFile = new File("/sdcard/downloadedfile.zip");
			try {
				// The zip is opened here only to count its entries, so the bar's maximum matches
				// the one-per-entry steps in doInBackground.
				ZipFile zip = new ZipFile(zipFile);
		        pDialog.setMax(zip.size());
		        zip.close();
			} catch (IOException e) {
				e.printStackTrace();
				error="E " +e;
			}
	    }

	    protected String doInBackground(String... sd) 
	    {  
	       String _location = sd[0]+"/";
	       	try
	       	{
	          InputStream is = new FileInputStream ("/sdcard/downloadedfile.zip");
	          ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));   
	          byte[] buffer = new byte[8192];
	          int count;
	          ZipEntry ze = null;
	          while ((ze = zis.getNextEntry()) != null) 
	          {
	        	  // The count is published before it is incremented, so entries are reported as 0,
	        	  // 1, 2 and so on. Directory entries are counted too.
	        	  publishProgress("" + progress++);
	              String filename = ze.getName();
	              // Each name is resolved and checked by entryTarget before anything is created or
	              // written.
	              File target = entryTarget(_location, filename);
	              if(ze.isDirectory())
	            	{
	                  target.mkdirs();
	                  continue;
	            	}
	              FileOutputStream fout = new FileOutputStream(target);
	              while ((count = zis.read(buffer)) != -1) 
	              {
	                  fout.write(buffer, 0, count);             
	              }
	              fout.close();                
	              zis.closeEntry();
	          }       
	          zis.close();
	          return "";
	        }	      
	        catch(IOException e)
	        {
	            e.printStackTrace();
	            error="E " +e;
	            return ""+e;
	        }

	    }

	    /**
	     * Resolves name under location and throws unless the canonical path stays inside that
	     * folder. The trailing separator is added so that a base of /storage/UsbDriveA does not
	     * accept /storage/UsbDriveAB/x. A name such as ../x also fails.
	     */
	    private File entryTarget(String location, String name) throws IOException
	    {
	        File dir = new File(location);
	        File target = new File(dir, name);
	        String basePath = dir.getCanonicalPath();
	        if (!basePath.endsWith(File.separator))
	            basePath += File.separator;
	        if (!target.getCanonicalPath().startsWith(basePath))
	            throw new IOException("Zip entry outside target directory: " + name);
	        return target;
	    }
	    protected void onProgressUpdate(String... progress) {
	        pDialog.setProgress(Integer.parseInt(progress[0]));
	        
	    }
	    @Override
	    protected void onPostExecute(String result) {
	        // One info dialog reports both outcomes; only its title and the status text differ.
	        dismissDialog(progress_bar_type);

	        TextView tv = (TextView)findViewById(R.id.txtStatus);
	        Dialog info=new Dialog(SelectionPage.this);
	        
	        if(error=="")
	            {
	                tv.setText("Card imaged ok.");
		            info.setTitle("Imaged ok");

	            }
	        else
	        {
	            tv.setText("Write error ");
	            info.setTitle("Write error !\n");
	        }            
	        info.show();
	    }
	}



    public void refreshClicked(View v)
    {
     // Only shows a titled dialog that the handler dismisses after 500 ms; nothing on the page is
     // reloaded.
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
    public boolean onCreateOptionsMenu(Menu menu) { return true; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       int id = item.getItemId();
       if (id == R.id.action_settings) { return true; }
       return super.onOptionsItemSelected(item);
    }

}

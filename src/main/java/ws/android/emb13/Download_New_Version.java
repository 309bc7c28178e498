/*
 * Offers a button that downloads an application package and hands it to the system installer. A
 * click checks connectivity with ConnectionDetector, asks for confirmation, then runs
 * DownloadFileFromURL on GlobalVar.url_download_apk and disables the button. The task builds the
 * notification in onPreExecute, streams the file to GlobalVar.SDCardRoot plus GlobalVar.file_apk
 * while posting progress to notification id 0, and in onPostExecute either reports the failure and
 * re-enables the button or opens the saved file with an install intent. The notification fields
 * are shared between the activity and the task, so showNotification has to run before any progress
 * is posted.
 */
package ws.android.emb13;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import ws.android.helper.ConnectionDetector;
import ws.android.helper.GlobalVar;

public class Download_New_Version extends Activity {
	
	ImageView bt_tabbar_left;
	Button BT_Download;
	
	ConnectionDetector cd;
	
	Boolean isInternetPresent = false;
	
	/**
	 * Built by showNotification and reused by the task for progress, completion and failure
	 * updates under the same notification id.
	 */
	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;	
	Intent intent;
	PendingIntent pIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.download_new_version);
		
		cd = new ConnectionDetector(getApplicationContext());
	
		inialWidget();
		
		bt_tabbar_left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		BT_Download.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				//check connected to internet
				isInternetPresent = cd.isConnectingToInternet();
				// Without a connection only a message dialog is shown and no download dialog is
				// built.
				if (isInternetPresent) {
	            
					//create dialog service
					AlertDialog.Builder builder = new AlertDialog.Builder(Download_New_Version.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.popup);
					builder.setTitle("Service");
					builder.setMessage("กรุณากดตกลงเพื่อดาวน์โหลด");
					builder.setInverseBackgroundForced(true);
					builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
					
							// Disabling the button keeps a second download from starting while
							// this one runs; onPostExecute enables it again only after a failure.
							new DownloadFileFromURL().execute(GlobalVar.url_download_apk);	
							BT_Download.setEnabled(false);
							dialog.dismiss();
							
						}
					});
				            
					builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
				
						public void onClick(DialogInterface dialog, int which) {
				
							dialog.dismiss();
				                
						}
				            
					});
			
					AlertDialog alert = builder.create();
					alert.show();
			
				} else {
					
					alertDialog_Text("กรุณาเปิดการเชื่อมต่ออินเตอร์เน็ท");
					
				}
								
			}
		});
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
		    finish(); 
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	  
	//inial widget
	private void inialWidget() {
		
		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		BT_Download = (Button) findViewById(R.id.BT_Download);
		
	}
	
	//show Notification
	private void showNotification() {
		
		intent = new Intent(this, Install_Application.class);
		// Tapping the notification opens Install_Application; request code and flags are both 0.
		pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
		mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
		
		mBuilder.setContentTitle("Download WSEmb Application")
		    .setContentText("Download in progress")
		    .setSmallIcon(R.drawable.ic_launcher)
		    .setContentIntent(pIntent)
		    .getNotification();
		
	}
	
	//dialog alert Text
	public void alertDialog_Text(String text) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(Download_New_Version.this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.popup);
		builder.setTitle("Service");
		builder.setMessage(text);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
			dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}
	

	//Background Async Task to download file
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		//Show the download notification before starting the background thread
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before doInBackground, so mBuilder and mNotifyManager exist by
			// the time progress is posted.
			showNotification();
			
		}

		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {
				
			   	//create download folder
			    File direct = new File(GlobalVar.SDCardRoot + "/Download");
			    
			    // The folder is created only when missing, and an error from mkdir is ignored so
			    // the download still goes on.
			    if(!direct.exists()) {
			    
			        try {
			        	
			            direct.mkdir(); 
			            
			        } catch (Exception ex) {
			        	
			        }
			    
			    }
				
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
	
				// Read from this connection's headers, it is -1 when the server sends no length;
				// the bytes themselves come from the separate stream that url.openStream opens
				// below.
				int lenghtOfFile = conection.getContentLength();
	
				// Reads through an 8 KB buffer while the loop copies 1024 bytes at a time into the
				// output file, which replaces any earlier file at that path.
				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				 
				OutputStream output = new FileOutputStream(GlobalVar.SDCardRoot + GlobalVar.file_apk);
	
				byte data[] = new byte[1024];
	
				long total = 0;
				
				while ((count = input.read(data)) != -1) {
	
					total += count;
	
					// progress is only known when the server sends a content length
					if (lenghtOfFile > 0) {
						// total is a long, so total * 100 cannot overflow; for example 512000 of
						// 2048000 bytes gives 25 percent. The notification is re-posted after
						// every chunk.
						mBuilder.setProgress(100, (int) ((total * 100) / lenghtOfFile), false);
						mNotifyManager.notify(0, mBuilder.build());
					}
					
					output.write(data, 0, count);
											
				}
				
				// Flushing before close writes out any buffered bytes before onPostExecute hands
				// the file to the installer.
				output.flush();
				output.close();
				input.close();
			} catch (Exception ex) {
				// The returned text becomes the file_url argument of onPostExecute and is shown
				// there as the failure message.
				Log.e("Error: ", ex.getMessage());
				return "Download failed";
			}
			// null signals success to onPostExecute.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}

		//after download, open the downloaded file for installation; file_url holds the error text when it failed
		@Override
		protected void onPostExecute(String file_url) {
			
			try {
				
			    //update notification download complete, or failed
			    mBuilder.setContentText(file_url == null ? "Download complete" : file_url)
			    // Removes the progress bar
			    .setProgress(0,0,false);
			    mNotifyManager.notify(0, mBuilder.build());
			    // On failure the button becomes usable again and no install is attempted.
			    if (file_url != null) {
			    	BT_Download.setEnabled(true);
			    	return;
			    }

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Points at the same path doInBackground wrote to; the package-archive MIME type
				// routes the intent to the package installer.
				intent.setDataAndType(Uri.fromFile(new File(GlobalVar.SDCardRoot + GlobalVar.file_apk)),
					"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			} catch (Exception ex) {
				
			}
		}
		
	}
	 
}

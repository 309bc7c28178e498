/*
 * Reacts to a broadcast by reading the login row from the app's database file under
 * GlobalVar.SDCardRoot. When the login flag is 'Y', it starts TrackingDetector, SendDataJSON and
 * ResetService, and ResetService in turn keeps AlertService running.
 */
package ws.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ws.android.helper.GlobalVar;

public class StartupActivity extends BroadcastReceiver {
	char login_now = 'N';

	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			// openOrCreateDatabase creates an empty file when none exists; the query then throws
			// and the catch below skips every start.
			SQLiteDatabase sampleDB = SQLiteDatabase.openOrCreateDatabase(GlobalVar.SDCardRoot + "/WSData/WSEmb.db", null);
			sampleDB.beginTransaction();
			
			String SQLCmd = "SELECT * FROM t_user_register WHERE sort = 1";
	        Cursor c = sampleDB.rawQuery(SQLCmd, null);
		    if (c != null && c.moveToFirst()){							       
		    	// Only the first character of the trimmed value counts; an empty value throws here
		    	// and nothing starts.
		    	login_now = c.getString(c.getColumnIndex("login_now")).trim().charAt(0);
		    	if (login_now == 'Y') {
		    		Intent intent1 = new Intent(context, TrackingDetector.class);
		            context.startService(intent1);
					
		            Intent intent2 = new Intent(context, SendDataJSON.class);
		            context.startService(intent2);
		            
		            Intent intent3 = new Intent(context, ResetService.class);
		            context.startService(intent3);
		    	}
		    }		    
		    c.close();
		    		    
		    sampleDB.setTransactionSuccessful();
            sampleDB.endTransaction();
            sampleDB.close();
		} catch(Exception e) { }
		
		// Logged whether or not any service was started.
		Log.i("Autostart", "started");
	}
}

/*
 * Shows a portrait, title-less splash screen that prepares local storage and then opens either the
 * login screen or the main screen. onCreate creates a WSData folder under GlobalVar.SDCardRoot,
 * fades in the logo and brings seven SQLite tables up to the column lists held in GlobalVar. It
 * then starts a background ticker that posts a check to the UI thread once a second. On the third
 * check, get_device_id reads the stored user row and its result picks Login or Main_App, after
 * which the ticker is interrupted and the activity finishes. The schema check runs before the
 * ticker starts because the routing query reads t_user_register.
 */
package ws.android.emb13;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;
import ws.android.helper.SQLLite_Helper;

public class Welcome extends Activity {
	  /**
	   * Bounds only the ticker's inner loop, which adds 100 per one-second sleep, so one pass is
	   * ten ticks. The enclosing while(true) repeats passes, so the ticker stops only when routing
	   * or onDestroy interrupts it.
	   */
	  protected int splashTime = 1000;
      /**
       * Counts ticks and is read and written only inside runnables posted to the UI thread. The
       * routing check fires once it exceeds 1, and it is reset to 0 afterwards.
       */
      protected int CountRunning = 0;
      
      private ImageView imgLogo;
      private Animation myAnimation;
      private TelephonyManager telephonyManager;
      private Thread Timer_Running;
      
      DatabaseHelper databaseHelper;
      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            
            this.setContentView(R.layout.welcome);
            
            // Created before checkDataBase and the ticker, both of which query through it.
            this.databaseHelper = new DatabaseHelper(this);
            
            try
        	{
            	final File direct = new File(GlobalVar.SDCardRoot + "/WSData");
	    	   	// An existing folder is left as it is, so repeat launches do nothing here. The
	    	   	// result of mkdir is not checked.
	    	   	if(! direct.exists())
	    	   	{
	    	   		direct.mkdir();
	    	   	}
        	}
        	catch (Exception eWriteFile)
        	{
        	// Reached only if building or creating the folder throws. The dialog's one button ends
        	// the whole process rather than just this screen.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setCancelable(true);
    		builder.setIcon(R.drawable.popup);
    		builder.setTitle("Service");
    		builder.setMessage("กรุณาใส่ SD Card");
    		builder.setInverseBackgroundForced(true);
    		builder.setPositiveButton("ตกลง",
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						System.exit(0);
    						dialog.dismiss();
    					}
    				});
    		AlertDialog alert = builder.create();
    		alert.show();
        	}
            
            // initialWidget must run before animateFateInOut, which animates imgLogo.
            // checkDataBase must finish before the ticker starts, because routing queries
            // t_user_register.
            initialWidget();
            animateFateInOut(); 
            checkDataBase();
            // Ticks once a second; after a couple of ticks, opens Login or Main_App depending on the stored login state
            Timer_Running = new Thread(){
  			   	public void run(){
  			     try {
  			    	 while (true) {
  			    	// With waited starting at 0 and rising by 100, each pass makes ten one-second
  			    	// sleeps. Because of the outer while(true), only an InterruptedException from
  			    	// sleep leaves both loops.
  			    	for (int waited = 0; waited < splashTime; ) {
  			    		sleep(1000);
  			    		// Posting to the UI thread keeps CountRunning updates and startActivity on
  			    		// the main thread, off the ticker thread.
  			    		runOnUiThread(new Runnable() { 
  			    	        public void run() {
  			    	        	try {
  			    	        		// Trace: the first tick raises CountRunning from 0 to 1, the
  			    	        		// second from 1 to 2, and the third sees 2 > 1 and routes. The
  			    	        		// screen therefore leaves about three seconds after the ticker
  			    	        		// starts.
  			    	        		if(CountRunning > 1){
  			    	        			// A null result (no readable login flag) opens Login, as
  			    	        			// no user row does.
  			    	        			String Check = get_device_id();
  			    	        			if(Check == null || Check.equals("Null")){
  			    		                    Intent myIntent = new Intent(Welcome.this, Login.class);
  			    		                    startActivity(myIntent);
  			    	        			}else if(Check.equals("Logout")){
  	  			    		                Intent myIntent = new Intent(Welcome.this, Login.class);
  	  			    		                startActivity(myIntent);
  			    		        		}else if(Check.equals("Login")){
  	  			    		                Intent myIntent = new Intent(Welcome.this, Main_App.class);
  	  			    		                startActivity(myIntent);
  			    		        		}
  			    	        			// Interrupting makes the ticker's current or next sleep
  			    	        			// throw, which ends the loop so no further routing checks
  			    	        			// get posted. finish() then removes the splash from the
  			    	        			// back stack.
  			    	        			Welcome.this.Timer_Running.interrupt();
  			    	        			CountRunning = 0;
  			    	        			finish();
	  			    		        	}else{
	  			    		        		CountRunning++;
	  			    		        	}	
  			    	            } catch (Exception e) { 
  			    	                e.printStackTrace(); 
  			    	            } 
  			    	       }
  			    	    });
  			    	  // Advances the inner loop by 100 per sleep, so the loop counts passes rather
  			    	  // than measuring elapsed time.
  			    	  waited += 100;
  			    	}
  			    	}
  			    } catch (InterruptedException e) {
  			    } 
  			    }
  		    };
  		    Timer_Running.start();
      }
     
      private void initialWidget(){
    	  // The cast assumes the imgLogo view in the welcome layout is an ImageView.
    	  imgLogo = (ImageView)findViewById(R.id.imgLogo);
      }
      
      protected void animateFateInOut() {
    	  try {
			// Runs on the thread that calls it, which is the UI thread from onCreate, so the fade
			// starts one second after this call.
			Thread.sleep(1000);
			myAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);	 
			imgLogo.startAnimation(myAnimation);
			// Makes the logo shown whatever visibility the layout gives it, so the fade-in
			// animation can be seen.
			imgLogo.setVisibility(View.VISIBLE);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
      }
      
     
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Returning true marks every key event as handled, so the default Back handling never
            // closes the splash.
            return true;
      }
      
      // A splash left before it routes stops its ticker, so it opens no screen afterwards.
      @Override
      protected void onDestroy() {
            Timer_Running.interrupt();
            super.onDestroy();
      }
      
      /**
       * Despite its name, this returns the routing state rather than an ID. It returns "Login",
       * "Logout" or "Null" when a row is found or not found, and null when login_now starts with
       * any other character or when any step of the query throws. As side effects it fills
       * GlobalVar.DeviceID and, for a logged-in user, GlobalVar.user_name and GlobalVar.user_pass.
       */
      public String get_device_id(){
    	  String temp = null;
 		 try {
 		   	String deviceID = Settings.System.getString(this.getContentResolver(), "android_id"); 
 		   	GlobalVar.DeviceID = deviceID;
 		 } catch (Exception e) {
 			// If reading the setting throws, a fixed placeholder is stored instead, so
 			// GlobalVar.DeviceID is still filled whenever this call returns.
 			GlobalVar.DeviceID = "012345678912345";
 		 }
 		  
 		Cursor c = null;
 		try {
		 	   // Only the row whose sort value is 1 is read, and only the first match is used.
		 	   String SQLCmd = "SELECT * FROM t_user_register WHERE sort = 1";
			   c = this.databaseHelper.selectDB(SQLCmd);
			      if (c != null){
			         if (c.moveToFirst()){
			        	 // Only the first character of the trimmed value counts, so "Y" and "Yes"
			        	 // both read as 'Y'. An empty or null value throws here, which lands in
			        	 // the catch and returns null.
			        	 GlobalVar.login_now = c.getString(c.getColumnIndex("login_now")).trim().charAt(0);
			        	 
			        	 if(GlobalVar.login_now == 'N'){ temp = "Logout";}
			             else if(GlobalVar.login_now == 'Y') {
			            	 
		 			   	     GlobalVar.user_name = c.getString(c.getColumnIndex("user_name")).trim();
		 			   	     GlobalVar.user_pass = c.getString(c.getColumnIndex("user_pass")).trim();
		 			   	     temp = "Login";
			             }
			         }else {
		 			   	     temp = "Null";
		 			     }
			   	} 
			 // If selectDB gave null, this close throws and the catch handles it, so the method
			 // still returns temp as null.
			 c.close();
 		} catch (Exception e) {
 			if(c != null){ c.close(); }
 		}
 		return temp;
      }
      
      // For each local table: create it if missing, add any missing columns, and recreate it if a column is still absent
      public void checkDataBase(){
  		// An SQLException from any statement below jumps straight to the empty catch, so every
  		// table after the failing one is left unchecked and nothing is reported.
  		try{
  			String AlterCol = "";
  			
  		if(SQLLite_Helper.isTableExists(this.databaseHelper, "t_user_register")){
  			
  		for(int i = 0 ; i < GlobalVar.t_user_register.length ; i++){ 
  		    // Each GlobalVar entry is a column definition whose first space-separated token is the
  		    // name, so "user_name TEXT" is checked as user_name.
  		    String[] iFieldCheck = GlobalVar.t_user_register[i].split(" ");
            if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_user_register",iFieldCheck[0])){
                 System.out.println("Field: " + iFieldCheck[0] + "is OK");
            }else{
                 // The whole definition, including its type, is appended, so the added column
                 // matches the entry exactly.
                 AlterCol = "alter table t_user_register add column " + GlobalVar.t_user_register[i];   		       
                 this.databaseHelper.execDB(AlterCol);
            }
        }
   		
	  	 // This second pass checks the same column names again. If any such name is still
	  	 // absent, the table is dropped and rebuilt, which discards all of its rows. The loop
	  	 // then breaks because the rebuilt table is not checked again.
	  	 for(int i = 0 ; i < GlobalVar.t_user_register.length ; i++){ 
			 String[] iFieldCheck = GlobalVar.t_user_register[i].split(" ");
			
			 if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_user_register",iFieldCheck[0])){
				 System.out.println("Field: " + iFieldCheck[0] + "is OK");
	         }else{
	        	 	AlterCol = "DROP TABLE t_user_register";
	  			    this.databaseHelper.execDB(AlterCol);
	  			    this.databaseHelper.execDB(GlobalVar.new_t_user_register());
	  			    break;
	        	}
	   	}	
  		
	  	
  		}else{
  			// A missing table is built from scratch with GlobalVar's create statement, so no
  			// column checks are needed for it.
  			this.databaseHelper.execDB(GlobalVar.new_t_user_register());
  		}
		
  		
  	   // The same three-step pattern follows for each remaining table: add each missing column,
  	   // check again, and rebuild if any column is still absent.
  	   if(SQLLite_Helper.isTableExists(this.databaseHelper, "t_data_setting"))
 	    {
 		 for(int i = 0 ; i < GlobalVar.t_data_setting.length ; i++)
 			{ 
 			     String[] iFieldCheck = GlobalVar.t_data_setting[i].split(" ");
 			     if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_data_setting",iFieldCheck[0]))
 			     {
 			    	 System.out.println("Field: " + iFieldCheck[0] + "is OK");
 			     }
 			     else
 			     {
 			    	 AlterCol = "alter table t_data_setting add column " + GlobalVar.t_data_setting[i];   		       
 			    	 this.databaseHelper.execDB(AlterCol);
 			     }
 			}
 		 for(int i = 0 ; i < GlobalVar.t_data_setting.length ; i++){ 
 			 String[] iFieldCheck = GlobalVar.t_data_setting[i].split(" ");
 			 if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_data_setting",iFieldCheck[0]))
 		     {
 			     System.out.println("Field: " + iFieldCheck[0] + "is OK");
 		     }
 		     else
 		     {
 	        	 // Rebuilding discards every stored setting row. The break stops further checks
 	        	 // because the new table comes from the full definition.
 	        	 AlterCol = "DROP TABLE t_data_setting";
 	  			 this.databaseHelper.execDB(AlterCol);
 	  			 this.databaseHelper.execDB(GlobalVar.new_t_data_setting());
 	  			 break;
 	        	}	
 		   	}	
 	   }else{
 		   this.databaseHelper.execDB(GlobalVar.new_t_data_setting());
 	   }
 	   
	   if(SQLLite_Helper.isTableExists(this.databaseHelper, "t_now_tracking"))
	    {
		 for(int i = 0 ; i < GlobalVar.t_now_tracking.length ; i++)
			{ 
			     String[] iFieldCheck = GlobalVar.t_now_tracking[i].split(" ");
			     if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_now_tracking",iFieldCheck[0]))
			     {
			    	 System.out.println("Field: " + iFieldCheck[0] + "is OK");
			     }
			     else
			     {
			    	 AlterCol = "alter table t_now_tracking add column " + GlobalVar.t_now_tracking[i];   		       
			    	 this.databaseHelper.execDB(AlterCol);
			     }
			}
		 for(int i = 0 ; i < GlobalVar.t_now_tracking.length ; i++){ 
			 String[] iFieldCheck = GlobalVar.t_now_tracking[i].split(" ");
			 if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_now_tracking",iFieldCheck[0]))
		     {
			     System.out.println("Field: " + iFieldCheck[0] + "is OK");
		     }
		     else
		     {
	        	 // Dropping t_now_tracking here discards all of its stored rows, in the same way
	        	 // as for the tables above.
	        	 AlterCol = "DROP TABLE t_now_tracking";
	  			 this.databaseHelper.execDB(AlterCol);
	  			 this.databaseHelper.execDB(GlobalVar.new_t_now_tracking());
	  			 break;
	        	}	
		   	}	
	   }else{
		   this.databaseHelper.execDB(GlobalVar.new_t_now_tracking());
	   }
	   
	   if(SQLLite_Helper.isTableExists(this.databaseHelper, "t_move_tracking"))
	    {
		 for(int i = 0 ; i < GlobalVar.t_move_tracking.length ; i++)
			{ 
			     String[] iFieldCheck = GlobalVar.t_move_tracking[i].split(" ");
			     if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_move_tracking",iFieldCheck[0]))
			     {
			    	 System.out.println("Field: " + iFieldCheck[0] + "is OK");
			     }
			     else
			     {
			    	 AlterCol = "alter table t_move_tracking add column " + GlobalVar.t_move_tracking[i];   		       
			    	 this.databaseHelper.execDB(AlterCol);
			     }
			}
		 for(int i = 0 ; i < GlobalVar.t_move_tracking.length ; i++){ 
			 String[] iFieldCheck = GlobalVar.t_move_tracking[i].split(" ");
			 if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_move_tracking",iFieldCheck[0]))
		     {
			     System.out.println("Field: " + iFieldCheck[0] + "is OK");
		     }
		     else
		     {
	        	 // Dropping t_move_tracking here likewise empties it before it is recreated.
	        	 AlterCol = "DROP TABLE t_move_tracking";
	  			 this.databaseHelper.execDB(AlterCol);
	  			 this.databaseHelper.execDB(GlobalVar.new_t_move_tracking());
	  			 break;
	        	}	
		   	}	
	   }else{
		   this.databaseHelper.execDB(GlobalVar.new_t_move_tracking());
	   }
	   
	   if(SQLLite_Helper.isTableExists(this.databaseHelper, "t_error_tracking"))
	    {
		 for(int i = 0 ; i < GlobalVar.t_error_tracking.length ; i++)
			{ 
			     String[] iFieldCheck = GlobalVar.t_error_tracking[i].split(" ");
			     if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_error_tracking",iFieldCheck[0]))
			     {
			    	 System.out.println("Field: " + iFieldCheck[0] + "is OK");
			     }
			     else
			     {
			    	 AlterCol = "alter table t_error_tracking add column " + GlobalVar.t_error_tracking[i];   		       
			    	 this.databaseHelper.execDB(AlterCol);
			     }
			}
		 for(int i = 0 ; i < GlobalVar.t_error_tracking.length ; i++){ 
			 String[] iFieldCheck = GlobalVar.t_error_tracking[i].split(" ");
			 if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_error_tracking",iFieldCheck[0]))
		     {
			     System.out.println("Field: " + iFieldCheck[0] + "is OK");
		     }
		     else
		     {
	        	 // Dropping t_error_tracking here likewise loses its stored rows.
	        	 AlterCol = "DROP TABLE t_error_tracking";
	  			 this.databaseHelper.execDB(AlterCol);
	  			 this.databaseHelper.execDB(GlobalVar.new_t_error_tracking());
	  			 break;
	        	}	
		   	}	
	   }else{
		   this.databaseHelper.execDB(GlobalVar.new_t_error_tracking());
	   }
	   
	   if(SQLLite_Helper.isTableExists(this.databaseHelper, "t_visit_checkin"))
	    {
		 for(int i = 0 ; i < GlobalVar.t_visit_checkin.length ; i++)
			{ 
			     String[] iFieldCheck = GlobalVar.t_visit_checkin[i].split(" ");
			     if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_visit_checkin",iFieldCheck[0]))
			     {
			    	 System.out.println("Field: " + iFieldCheck[0] + "is OK");
			     }
			     else
			     {
			    	 AlterCol = "alter table t_visit_checkin add column " + GlobalVar.t_visit_checkin[i];   		       
			    	 this.databaseHelper.execDB(AlterCol);
			     }
			}
		 for(int i = 0 ; i < GlobalVar.t_visit_checkin.length ; i++){ 
			 String[] iFieldCheck = GlobalVar.t_visit_checkin[i].split(" ");
			 if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_visit_checkin",iFieldCheck[0]))
		     {
			     System.out.println("Field: " + iFieldCheck[0] + "is OK");
		     }
		     else
		     {
	        	 // Dropping t_visit_checkin here likewise loses its stored rows.
	        	 AlterCol = "DROP TABLE t_visit_checkin";
	  			 this.databaseHelper.execDB(AlterCol);
	  			 this.databaseHelper.execDB(GlobalVar.new_t_visit_checkin());
	  			 break;
	        	}	
		   	}	
	   }else{
		   this.databaseHelper.execDB(GlobalVar.new_t_visit_checkin());
	   }
	   
	   // t_worktime is the last table checked. Failures in earlier tables skip it through the
	   // outer catch.
	   if(SQLLite_Helper.isTableExists(this.databaseHelper, "t_worktime"))
	    {
		 for(int i = 0 ; i < GlobalVar.t_worktime.length ; i++)
			{ 
			     String[] iFieldCheck = GlobalVar.t_worktime[i].split(" ");
			     if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_worktime",iFieldCheck[0]))
			     {
			    	 System.out.println("Field: " + iFieldCheck[0] + "is OK");
			     }
			     else
			     {
			    	 AlterCol = "alter table t_worktime add column " + GlobalVar.t_worktime[i];   		       
			    	 this.databaseHelper.execDB(AlterCol);
			     }
			}
		 for(int i = 0 ; i < GlobalVar.t_worktime.length ; i++){ 
			 String[] iFieldCheck = GlobalVar.t_worktime[i].split(" ");
			 if(SQLLite_Helper.Checkfield(this.databaseHelper,"t_worktime",iFieldCheck[0]))
		     {
			     System.out.println("Field: " + iFieldCheck[0] + "is OK");
		     }
		     else
		     {
	        	 AlterCol = "DROP TABLE t_worktime";
	  			 this.databaseHelper.execDB(AlterCol);
	  			 this.databaseHelper.execDB(GlobalVar.new_t_worktime());
	  			 break;
	        	}	
		   	}	
	   }else{
		   // Creates t_worktime when it is absent, which finishes the schema setup that runs
		   // before the routing ticker starts.
		   this.databaseHelper.execDB(GlobalVar.new_t_worktime());
	   }
	   
  		}
  		catch (SQLException e) {
  			
  		}		
  	 }
      
}

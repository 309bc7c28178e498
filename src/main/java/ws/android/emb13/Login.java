/*
 * Runs the login screen. It checks the typed user name and password locally, then posts them to a
 * login web service on a background AsyncTask. On success it copies the returned profile into
 * GlobalVar fields and into one row of a local SQLite table, then opens Main_App. The same screen
 * sends a password-reset request for a typed user name through a second task. Both tasks share one
 * managed progress dialog and report their outcome to the UI thread through their own temp field,
 * which onPostExecute matches against fixed result codes.
 */
package ws.android.emb13;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.android.helper.ConnectionDetector;
import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;
import ws.android.helper.JSONParser;

/**
 * The click listeners write the shared fields (the count fields, Text_User) and the inner
 * AsyncTask classes read them. All of this happens on the UI thread except each task's
 * doInBackground.
 */
public class Login extends Activity {
    ImageView image_icon,image_register,image_forget_pass;
    TextView text_tabbar,text_register,text_forget_pass;
    EditText insert_user,insert_pass;
    Button bt_login;
    String Text_User=null;
    /**
     * Matches one ASCII letter or digit per find. Counting finds and comparing the count with the
     * text length is how the click handler checks that every character qualifies.
     */
    Pattern p = Pattern.compile("[A-Za-z0-9]");
    /**
     * Kept as fields, not locals, because the alert's OK listener runs after onClick has returned
     * and reads them to decide which input to clear.
     */
    int count_matcher_user=0;
    int count_matcher_pass=0;
    private Login_System mTask_Login_System;
    private Request_Password mTask_Request_Password;
    Boolean isInternetPresent = false;
    ConnectionDetector cd;
    DatabaseHelper databaseHelper;
    /**
     * The id passed to showDialog and dismissDialog and matched in onCreateDialog. Both tasks use
     * it, so they share the single pDialog instance.
     */
    public static final int progress_bar_type = 0;
    private ProgressDialog pDialog;
    /**
     * One pattern both parses the server's datetime strings and formats them back into the SQL
     * text, so stored values keep the same layout the server sent.
     */
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView. Android throws if a window
        // feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.login);

        // creating connection detector class instance
        cd = new ConnectionDetector(getApplicationContext());
        // Used only later, in Login_System.onPostExecute, to write the logged-in profile into
        // t_user_register.
        databaseHelper = new DatabaseHelper(this);


        // Fills the widget fields; it must run before any setOnClickListener call below, or
        // bt_login and the text views would still be null.
        inialWidget();
        bt_login.setOnClickListener(new View.OnClickListener() {
                   public void onClick(View v) {
                       // Both inputs must be 8 to 16 characters inclusive. A 7-character password,
                       // for example, skips straight to the length alert at the bottom of this
                       // listener, before any character check.
                       if(insert_user.getText().length()>=8&&insert_user.getText().length()<=16&&insert_pass.getText().length()>=8&&insert_pass.getText().length()<=16) {
                           // Example: "abc12345" gives 8 finds for 8 characters and passes.
                           // "abc_1234" gives 7 finds for 8 characters, so the character alert is
                           // shown.
                           Matcher matcher_user = p.matcher(insert_user.getText().toString());
                           Matcher matcher_pass = p.matcher(insert_pass.getText().toString());
                           count_matcher_user=0;
                           count_matcher_pass=0;
                           while (matcher_user.find()) {
                               count_matcher_user++;
                           }
                           while (matcher_pass.find()) {
                               count_matcher_pass++;
                           }
                           if (count_matcher_user == insert_user.getText().length() && count_matcher_pass == insert_pass.getText().length()) {

                           // Login_System.doInBackground reads these GlobalVar values rather than
                           // the EditTexts. They are stored before the connectivity check, so they
                           // are set even when no request is sent.
                           GlobalVar.L_pass = insert_pass.getText().toString();
                           GlobalVar.L_user = insert_user.getText().toString();
                               // get Internet status
                               isInternetPresent = cd.isConnectingToInternet();

                               // check for Internet status
                               if (isInternetPresent) {
                                   // start AsyncTask
                                   mTask_Login_System=(Login_System) new Login_System().execute();

                               } else {
                                   // Internet connection is not present
                                   // Ask user to connect to Internet
                                   alertDialog_Text("กรุณาเชื่อมต่ออินเตอร์เน็ต");
                               }

                       }else//User_Name or Password contains characters other than letters and digits
                       {
                           // Reached when lengths are valid but some character is not an ASCII
                           // letter or digit.
                           AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                           builder.setCancelable(true);
                           builder.setIcon(R.drawable.popup);
                           builder.setTitle("Service");
                           builder.setMessage("กรุณากรอกข้อมูลเป็นตัวอักษรและตัวเลขเท่านั้น");
                           builder.setInverseBackgroundForced(true);
                           builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog,
                                                   int which) {
                                   // Only an input whose find count differs from its length is
                                   // cleared. If both fail, the user field is handled last, so
                                   // focus ends on the user name.
                                   if(count_matcher_pass!=insert_pass.getText().length()) {
                                       insert_pass.setText("");
                                       insert_pass.requestFocus();
                                   }
                                   if(count_matcher_user!=insert_user.getText().length()) {
                                       insert_user.setText("");
                                       insert_user.requestFocus();
                                   }

                                   dialog.dismiss();

                               }
                           });
                           builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog,
                                                   int which) {
                                   dialog.dismiss();
                               }
                           });
                           AlertDialog alert = builder.create();
                           alert.show();

                       }
                       }else//ผู้ใช้ยังไม่ได้ใส่ User_Name และ Password ตามจำนวนตัวอักษรที่กำหนด
                       {
                           AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                           builder.setCancelable(true);
                           builder.setIcon(R.drawable.popup);
                           builder.setTitle("Service");
                           builder.setMessage("กรุณากรอกข้อมูลให้ถูกต้อง");
                           builder.setInverseBackgroundForced(true);
                           builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog,
                                                   int which) {
                                   // Clears only the input outside the 8–16 range. When both are
                                   // out of range, focus ends on the user field because it is
                                   // handled second.
                                   if(insert_pass.getText().length()<8||insert_pass.getText().length()>16) {
                                       insert_pass.setText("");
                                       insert_pass.requestFocus();
                                   }
                                   if(insert_user.getText().length()<8||insert_user.getText().length()>16) {
                                       insert_user.setText("");
                                       insert_user.requestFocus();
                                   }

                                   dialog.dismiss();

                               }
                           });
                           builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog,
                                                   int which) {
                                   dialog.dismiss();
                               }
                           });
                           AlertDialog alert = builder.create();
                           alert.show();
                       }

                   }
               }

        );
        // Opens Register and finishes this activity, so Login is no longer on the back stack
        // behind it.
        text_register.setOnClickListener(new View.OnClickListener() {
                                               public void onClick (View v){
                                                   Intent myIntent = new Intent(Login.this,Register.class);
                                                   startActivity(myIntent);
                                                   finish();
                                               }
                                           }
        );
        // Connectivity is checked before the reset dialog is built, so an offline device gets only
        // the connection alert.
        text_forget_pass.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    // get Internet status
                                                    isInternetPresent = cd.isConnectingToInternet();

                                                    // check for Internet status
                                                    if (isInternetPresent) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                                                        builder.setCancelable(true);
                                                        builder.setIcon(R.drawable.popup);
                                                        builder.setTitle("Request");
                                                        builder.setMessage("กรอก User_Name ระบบจะทำการส่ง Password กลับไปยัง Email ของท่าน");
                                                        builder.setInverseBackgroundForced(true);
                                                        // A plain EditText is placed in the dialog as its
                                                        // body; its text is read only when the positive
                                                        // button is pressed.
                                                        final EditText input = new EditText(Login.this);
                                                        builder.setView(input);
                                                        builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                                // Text_User is the shared field
                                                                // Request_Password.doInBackground reads, so it has
                                                                // to be assigned before execute is called.
                                                                Text_User = input.getText().toString();
                                                                if (Text_User.length() > 0) {
                                                                    mTask_Request_Password=(Request_Password) new Request_Password().execute();
                                                                    dialog.dismiss();
                                                                } else {
                                                                    alertDialog_Text("กรุณากรอก User ID ของท่าน");
                                                                    input.requestFocus();
                                                                }

                                                            }
                                                        });
                                                        builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        AlertDialog alert = builder.create();
                                                        alert.show();
                                                    } else {
                                                        // Internet connection is not present
                                                        // Ask user to connect to Internet
                                                        alertDialog_Text("กรุณาเชื่อมต่ออินเตอร์เน็ต");
                                                    }
                                                }
                                            }
        );

    }//End onCreate
    /**
     * Back finishes the activity and returns true to consume the event. Any other key is delegated
     * to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
    /**
     * Looks up every view from R.layout.login by id. Any id missing from that layout would leave
     * the field null and fail later in onCreate.
     */
    private  void inialWidget()
    {
        image_icon=(ImageView)findViewById(R.id.image_icon);
        image_register=(ImageView)findViewById(R.id.image_register);
        image_forget_pass=(ImageView)findViewById(R.id.image_forget_pass);
        text_tabbar=(TextView)findViewById(R.id.text_tabbar);
        text_register=(TextView)findViewById(R.id.text_register);
        text_forget_pass=(TextView)findViewById(R.id.text_forget_pass);
        insert_user=(EditText)findViewById(R.id.insert_user);
        insert_pass=(EditText)findViewById(R.id.insert_pass);
        bt_login=(Button)findViewById(R.id.bt_login);
    }
    /**
     * Sends the login request, then acts on the reply. doInBackground only fills temp and
     * GlobalVar. All UI work, the expiry and clock checks, and the local database write happen in
     * onPostExecute.
     */
    class Login_System extends AsyncTask<String, String, String> {
        /**
         * Stays null when the call throws or returns an empty array. onPostExecute relies on that:
         * temp.equals then throws, and its catch shows the connection alert.
         */
        String temp=null;
        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // showDialog builds the dialog through onCreateDialog the first time; later calls
            // reuse the dialog the Activity has kept.
            showDialog(progress_bar_type);
        }

        /**
         * Sends the login request in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {


            // Keys and values are wrapped in single quotes here because the double quotes are
            // stripped from the serialized string below. HashMap order is unspecified, so the key
            // order in the body is not fixed.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("'pass'", "'" + GlobalVar.L_pass + "'");
            map.put("'user'", "'" + GlobalVar.L_user + "'");
            map.put("'device_id'","'"+GlobalVar.DeviceID+"'");

            // The map is wrapped in a one-element list, so the body is an array holding one
            // object.
            JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
            String str1 = String.valueOf(mJSONArray);
            // These replacements act on the whole string, so any '=' or '"' inside a value is
            // rewritten too. User name and password can hold neither, because the click handler
            // allows only letters and digits.
            String str2 = str1.replace("=", ":");
            String str3 = str2.replace("\"", "");

            try{

                // Posts the body to GlobalVar.url_login. Any exception here, including a null
                // result, is swallowed by the outer catch and leaves temp null.
                JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_login, str3);


                if (json.length() > 0) {
                    for (int i = 0; i < json.length(); i++) {

                        try {
                            JSONObject c = json.getJSONObject(i);
                            try {
                                // A reply that carries Return_Values is a result code such as
                                // FAIL_USER_PASS or FAIL_IMEI. When the key is absent, getString
                                // throws JSONException and the catch treats the element as a full
                                // profile.
                                temp = c.getString("Return_Values");


                            } catch (Exception e) {
                                // temp becomes "OK" before any field is parsed. If a later field
                                // is missing or unparsable, the inner exception is swallowed, and
                                // temp still says OK with only some GlobalVar fields updated.
                                temp = "OK";
                                GlobalVar.user_id = Integer.parseInt(c.getString("user_id").trim());
                                GlobalVar.user_name = c.getString("user_name").trim();
                                GlobalVar.user_pass = c.getString("user_pass").trim();
                                GlobalVar.name_employee = c.getString("name_employee").trim();
                                GlobalVar.phone_number = c.getString("phone_number").trim();
                                GlobalVar.email = c.getString("email").trim();
                                GlobalVar.device_id = c.getString("device_id").trim();
                                GlobalVar.code_register = c.getString("code_register").trim();
                                // Only the first character is kept. An empty string makes charAt
                                // throw, which is swallowed like any other field error.
                                GlobalVar.permiss_id = c.getString("permiss_id").trim().charAt(0);

                                // These three datetimes drive the clock and expiry checks in
                                // onPostExecute, and parse throws on any text not in df's pattern.
                                GlobalVar.first_datetime = df.parse(c.getString("first_datetime").trim());
                                GlobalVar.now_datetime = df.parse(c.getString("now_datetime").trim());
                                GlobalVar.final_datetime = df.parse(c.getString("final_datetime").trim());
                                GlobalVar.login_now = c.getString("login_now").trim().charAt(0);
                                GlobalVar.app_name = c.getString("app_name").trim();
                                // The literal text "null" from the server is stored as "0"; any
                                // other value is kept as trimmed.
                                GlobalVar.all_distance = c.getString("all_distance").trim().equals("null")?"0":c.getString("all_distance").trim();
                            }




                        } catch (Exception e) {
                        }

                    }
                }
            }
            catch (Exception ex)
            {}
            // The result is passed through temp and GlobalVar, not through this return value.
            return null;
        }



        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }


        /**
         * After completing background task
         * Dismiss the progress dialog
         **/

        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the progress dialog
            try {
                // Hides the shared progress dialog first, so it is gone whatever branch follows.
                dismissDialog(progress_bar_type);
                // A null temp throws NullPointerException here, and the catch at the end turns it
                // into the connection alert. A code other than OK, FAIL_USER_PASS or FAIL_IMEI
                // shows nothing.
                if (temp.equals("OK"))
                {
                    Date now = new Date();
                    //Calculate difference between dates
                    long now_diff = now.getTime() - GlobalVar.now_datetime.getTime();
                    // Compares the device clock with the server's now_datetime. Device 5 minutes
                    // ahead: 300000 ms gives minutes 5, hours 0, days 0. Device 3 minutes behind:
                    // -180000 ms gives minutes -3; hours and days truncate to 0.
                    long now_diffMinutes = now_diff / (60 * 1000) % 60;
                    long now_diffHours   = now_diff / (60 * 60 * 1000) % 24;
                    long now_diffDays    = now_diff / (24 * 60 * 60 * 1000);
                    // Both examples pass, since 5 and -3 lie within ±10. A device 2 hours ahead
                    // gives hours 2 and fails. Because of the % 60, a gap of exactly 1 hour 5
                    // minutes still fails on hours, not minutes.
                    if(now_diffDays==0&&now_diffHours==0&&now_diffMinutes<=10&&now_diffMinutes>=-10)//Current datetime Condition
                    {
                        // Time left on the account, from the server's current time to
                        // final_datetime, split into day, hour, minute and second parts by the
                        // same truncating arithmetic.
                        long diff = GlobalVar.final_datetime.getTime() - GlobalVar.now_datetime.getTime();
                        long diffSeconds = diff / 1000 % 60;
                        long diffMinutes = diff / (60 * 1000) % 60;
                        long diffHours   = diff / (60 * 60 * 1000) % 24;
                        long diffDays    = diff / (24 * 60 * 60 * 1000);
                        // The account counts as expired when every part is zero or negative. A
                        // diff of 0 or -5000 ms is expired. A diff of 30000 ms gives diffSeconds
                        // 30 and is not.
                        if(diffDays<=0&&diffHours<=0&&diffMinutes<=0&&diffSeconds<=0){
                            AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                            builder.setCancelable(true);
                            builder.setIcon(R.drawable.popup);
                            builder.setTitle("Service");
                            builder.setMessage("ไอดีของคุณหมดอายุการใช้งาน");
                            builder.setInverseBackgroundForced(true);
                            builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int which) {

                                    // Accepting the expiry alert moves to Code_Register and
                                    // finishes Login; cancelling leaves the user here.
                                    Intent myIntent = new Intent(Login.this,Code_Register.class);
                                    startActivity(myIntent);
                                    finish();
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();

                        }else{//บันทึกข้อมูลเข้า DB และเปิดหน้าต่างfmain หรือ Main_APP
                            try{
                                // The table is treated as holding one profile row, the one with
                                // sort = 1. A returned cursor means update, and an empty one means
                                // insert.
                                String SQLCmd="SELECT * FROM t_user_register WHERE sort = 1";
                                Cursor c=databaseHelper.selectDB(SQLCmd);
                                if(c!=null){
                                    if(c.moveToFirst())// update
                                    {
                                        String user=c.getString(c.getColumnIndex("user_name")).trim();
                                        // The existing row is matched by the user_name it already
                                        // holds, so logging in as a different user overwrites that
                                        // row. Text values pass through escapeSql, and
                                        // remaining_time gets the whole days in diffDays.
                                        SQLCmd="UPDATE t_user_register SET user_id = "+GlobalVar.user_id+
                                                ", user_name = '"+escapeSql(GlobalVar.user_name)+"'"+
                                                ", user_pass = '"+escapeSql(GlobalVar.user_pass)+"'"+
                                                ", name_employee = '" +escapeSql(GlobalVar.name_employee)+"'"+
                                                ", phone_number = '" +escapeSql(GlobalVar.phone_number)+"'"+
                                                ", email = '" +escapeSql(GlobalVar.email)+"'"+
                                                ", device_id = '" +escapeSql(GlobalVar.device_id)+"'"+
                                                ", code_register = '" +escapeSql(GlobalVar.code_register)+"'"+
                                                ", permiss_id = '" +GlobalVar.permiss_id+"'"+
                                                ", first_datetime = '" +df.format(GlobalVar.first_datetime)+"'"+
                                                ", now_datetime = '" +df.format(GlobalVar.now_datetime)+"'"+
                                                ", final_datetime = '" +df.format(GlobalVar.final_datetime)+"'"+
                                                ", remaining_time = "+diffDays+
                                                ", login_now = '" +"N"+"'"+
                                                ", app_name = '" +escapeSql(GlobalVar.app_name)+"'"+
                                                ", all_distance = '" +escapeSql(GlobalVar.all_distance)+"'"+
                                                " WHERE (user_name = '"+escapeSql(user)+"')";
                                        databaseHelper.execDB(SQLCmd);
                                    }
                                    else{//insert DB
                                        // Same columns and escaping as the update. login_now is
                                        // always written as 'N' here, whatever the server returned
                                        // in GlobalVar.login_now.
                                        SQLCmd="INSERT INTO t_user_register (" +
                                                "user_id," +
                                                "user_name," +
                                                "user_pass," +
                                                "name_employee," +
                                                "phone_number," +
                                                "email," +
                                                "device_id," +
                                                "code_register," +
                                                "permiss_id," +
                                                "first_datetime," +
                                                "now_datetime," +
                                                "final_datetime," +
                                                "remaining_time," +
                                                "login_now," +
                                                "app_name," +
                                                "all_distance" +
                                                ") VALUES (" +
                                                GlobalVar.user_id +", "+
                                                "'" +escapeSql(GlobalVar.user_name)+"', "+
                                                "'" +escapeSql(GlobalVar.user_pass)+"', "+
                                                "'" +escapeSql(GlobalVar.name_employee)+"', "+
                                                "'" +escapeSql(GlobalVar.phone_number)+"', "+
                                                "'" +escapeSql(GlobalVar.email)+"', "+
                                                "'" +escapeSql(GlobalVar.device_id)+"', "+
                                                "'" +escapeSql(GlobalVar.code_register)+"', "+
                                                "'" +GlobalVar.permiss_id+"', "+
                                                "'" +df.format(GlobalVar.first_datetime)+"', "+
                                                "'" +df.format(GlobalVar.now_datetime)+"', "+
                                                "'" +df.format(GlobalVar.final_datetime)+"', "+
                                                " " +diffDays+" , "+
                                                "'" +"N"+"', "+
                                                "'" +escapeSql(GlobalVar.app_name)+"', "+
                                                "'" +escapeSql(GlobalVar.all_distance)+"' )";

                                        databaseHelper.execDB(SQLCmd);
                                    }
                                    // Closed only when no exception occurs above; any failure
                                    // jumps to the empty catch.
                                    c.close();
                                }//end if(c!=null){
                            }catch (Exception e)
                            {

                            }
                            // Main_App opens even if the database write threw, since the catch
                            // above is empty.
                            Intent myIntent = new Intent(Login.this,Main_App.class);
                            startActivity(myIntent);
                            finish();
                        }



                    }
                    else // กรัณาตั้งวันที่และเวลาให้ถูกต้อง
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                        builder.setCancelable(true);
                        builder.setIcon(R.drawable.popup);
                        builder.setTitle("Service");
                        builder.setMessage("กรุณาตั้งวันและเวลาเครื่องให้ถูกต้อง");
                        builder.setInverseBackgroundForced(true);
                        builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                // Opens the system date and time settings and finishes Login, so
                                // the user must come back and log in again after fixing the clock.
                                startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                                finish();
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();

                    }
                }
                else if(temp.equals("FAIL_USER_PASS"))
                {
                    // Reached when the server reports a wrong user name or password.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                    builder.setCancelable(true);
                    builder.setIcon(R.drawable.popup);
                    builder.setTitle("Service");
                    builder.setMessage("ไอดีหรือรหัสผ่านไม่ถูกต้อง");
                    builder.setInverseBackgroundForced(true);
                    builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Both inputs are cleared and focus goes to the user name.
                            insert_pass.setText("");
                            insert_user.setText("");
                            insert_user.requestFocus();
                            dialog.dismiss();

                        }
                    });
                    builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

                }
                else if(temp.equals("FAIL_IMEI"))
                {
                    // FAIL_IMEI gets only a plain alert, with no input cleared.
                    alertDialog_Text("กรุณาล็อกเอ้าท์ออกจากเครื่องเดิมก่อน");
                }

            }catch (Exception e){alertDialog_Text("การเชื่อมต่อไม่สมบูรณ์");}

        }


    }
    /**
     * Called by the Activity the first time showDialog(progress_bar_type) runs. The ProgressDialog
     * is kept in pDialog and reused for both tasks. Any other id yields no dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Please wait...");
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }
    /**
     * The shared one-button alert used for connection, validation and result messages. Its only
     * action is to dismiss itself.
     */
    public void alertDialog_Text(String Text)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.popup);
        builder.setTitle("Service");
        builder.setMessage(Text);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {


                dialog.dismiss();

            }
        });

        AlertDialog alert = builder.create();
        alert.show();


    }
    // doubles single quotes so a text value can sit inside an SQL string literal
    private static String escapeSql(String value)
    {
        // Example: O'Neil becomes O''Neil. A null value stays null, and string concatenation then
        // writes the text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }
    /**
     * Sends a password-reset request for Text_User and shows one of two result alerts. The flow
     * mirrors Login_System: the progress dialog first, the network call in the background, then a
     * result code kept in temp.
     */
    class Request_Password extends AsyncTask<String, String, String> {
        String temp=null;
        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showDialog(progress_bar_type);
        }

        /**
         * Sends the password request in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {


            HashMap<String, String> map = new HashMap<String, String>();
            // The typed name goes out as a JSON string, escaped as JSON needs.
            map.put("user_name", Text_User);


            // Unlike the login body, no quote or '=' rewriting happens here. The serialized array
            // of one object is sent exactly as produced.
            JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
            String str1 = String.valueOf(mJSONArray);

            try{

                // Posts to GlobalVar.url_request_password. A failure or empty reply leaves temp
                // null.
                JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_request_password, str1);



                if (json.length() > 0) {
                    for (int i = 0; i < json.length(); i++) {

                        try {
                            JSONObject jsonObject = json.getJSONObject(i);


                            // An element without Return_Values sets temp to "ERROR", which
                            // onPostExecute handles like "FAIL".
                            try{ temp= jsonObject.getString("Return_Values");}
                            catch (Exception e){temp="ERROR";}



                        } catch (Exception e) {
                        }

                    }
                }
            }
            catch (Exception ex)
            {}
            return null;
        }



        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }


        /**
         * After completing background task
         * Dismiss the progress dialog
         **/

        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the progress dialog
            try {
                dismissDialog(progress_bar_type);
                // A null temp throws here and falls through to the connection alert in the catch.
                // A code other than OK, FAIL or ERROR shows nothing.
                if (temp.equals("OK"))
                {
                    alertDialog_Text("กรุณาตรวจสอบ Email ของท่านที่ได้ลงทะเบียนไว้");
                }
                else if (temp.equals("FAIL")||temp.equals("ERROR"))
                {
                    // Shown both for an explicit FAIL and for a reply element that lacked
                    // Return_Values.
                    alertDialog_Text("ไม่พบ User ID ดังกล่าว");

                }

            }catch (Exception e){alertDialog_Text("การเชื่อมต่อไม่สมบูรณ์");}

        }


    }
}

/*
 * Lets the user send a message about a bug to an app's developer. onCreate shows the bug name
 * taken from the static AppInfo.MESSAGE, then clears it, and prefills the saved user name. The
 * radio group and checkbox set user_actions and share_with_friends. send builds a GET URL from
 * these values and runs OutletListApi off the main thread. Only a JSON reply whose "Result" is
 * "success" clears the form, bumps the contact counter, logs the activity, saves today's date and
 * closes the screen.
 */
package com.dalretro.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretro.ui.util.ActivityLogDB;
import com.dalretro.ui.util.AppPreferences;
import com.dalretro.ui.util.ConnectionDetector;
import com.dalretro.ui.util.RequestMethod;
import com.dalretro.ui.util.RestClient;
import com.dalretro.ui.util.Utils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class MailDeveloper extends ActionBarActivity {
	private AppPreferences appPreferences;
	private String user_name;
	private String desc;
	private ConnectionDetector con;
	private TextView buggName;
	private EditText username;
	private EditText description;
	private Intent in;
    private RadioGroup RadioComments;
    private CheckBox checkBox1; 	
    /**
     * Stays null until a radio button is checked; string concatenation in send then writes the
     * text null into the query.
     */
    public String user_actions;
    /**
     * Sent as friend_request; only "yes" or "no" are assigned.
     */
    public String share_with_friends="no";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_mail_developer);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		appPreferences = new AppPreferences(MailDeveloper.this,
				"DalreTro");
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000")));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000")));
		
		in = getIntent();
		con = new ConnectionDetector(this);
		buggName = (TextView) findViewById(R.id.buggName);
		username = (EditText) findViewById(R.id.useremail);
		RadioComments=(RadioGroup)findViewById(R.id.Radio_comments);
		checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
		buggName.setText(AppInfo.MESSAGE);
		// Read once and then cleared, so a later creation of this screen without a new value shows
		// an empty bug name.
		AppInfo.MESSAGE=null;
		this.checkBox1.setOnCheckedChangeListener( new checkboxListner()); 
		this.RadioComments.setOnCheckedChangeListener( new radioListner());
		if (appPreferences.contains("user_name")) {
			username.setText(appPreferences.getData("user_name"));
		}
		description = (EditText) findViewById(R.id.description);
		
	}

	public void send(View v) {
		user_name = username.getText().toString();
		desc = description.getText().toString();		
		// Only the message and the user name are percent-encoded; the bug id, device id and the
		// two choice values go in as they are.
		String url = "https://www.service.example/Json/insert_message.php?"
				+ "bug_id="
				+ AppInfo.BUGID
				+ "&deviceid="
				+ appPreferences.getData("device_id")
				+ "&message="
				+ encodeParam(desc)
				+ "&username="
				+encodeParam(user_name)+ "&user_actions="+user_actions+"&friend_request="+share_with_friends;
		
		// Saved before the connectivity check, so the name is prefilled next time even when
		// sending failed offline.
		appPreferences.SaveData("user_name", user_name);
		if (con.isConnectingToInternet()) {
			new OutletListApi().execute(url);
		} else {
			showToast("No Internet Connection!!!");
		}
	}

	/* Percent-encodes user text for a query parameter, spaces as %20 */
	private static String encodeParam(String value) {
		try {
			// URLEncoder writes spaces as "+", which is turned into "%20"; for example "a b&c"
			// becomes "a%20b%26c".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			// Fallback path: only spaces are replaced.
			return value.replace(" ", "%20");
		}
	}

	public void showToast(String value) {
		Toast toast = Toast.makeText(MailDeveloper.this, value,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bug_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shared menu handling from Utils runs first; the superclass handles the item only if
		// Utils does not.
		boolean ret=Utils.handleMenuItem(item, this);
		if(!ret){
			ret=super.onOptionsItemSelected(item);
		}
		return ret;
	}

	public class OutletListApi extends AsyncTask<String, Boolean, Boolean> {
		/**
		 * The dialog is created when the task object is constructed, so the task must be built on
		 * the UI thread.
		 */
		ProgressDialog progressDialog = new ProgressDialog(MailDeveloper.this);

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading , Please wait...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			System.out.println("params[0]:" + params[0]);
			RestClient client = new RestClient(params[0]);
			try {
				// A failed request is swallowed; the response may then be missing, which makes the
				// JSON parse below throw and yields false.
				client.Execute(RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String json = client.getResponse();
			System.out.println("json:" + json);
			Boolean success;
			try {
				// True only when the key "Result" equals "success" exactly; a missing key or
				// non-JSON text gives false.
				success = new JSONObject(json).getString("Result").equals(
						"success");
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				
				username.setText("");
				description.setText("");
				showToast("Contacted developer succesfully");
				int urgedeveloper = appPreferences.getDataint("urgedeveloper_count");
				// Counts each successful contact by adding one to the stored value.
				appPreferences.SaveDataint("urgedeveloper_count",urgedeveloper+1);
				ActivityLogDB log=new ActivityLogDB(MailDeveloper.this);
				ContentValues cv=new ContentValues();
				Time now=new Time();
				now.setToNow();
		
		
				 
				String dateformat=now.monthDay+":"+(now.month+1)+":"+now.year;
				String timeformat=now.hour+":"+now.minute+":"+now.second;
				cv.put("Date",dateformat);
				cv.put("Time", timeformat);
				cv.put("Procces", "Contacted developer");
				// Concatenation writes the text null if the launching intent had no "app_name"
				// extra.
				cv.put("Description","Mailed to the developer of "+in.getStringExtra("app_name"));
				log.insertActivities(cv);
				log.close();				
				// finish only schedules the close; the rest of this block still runs, and the
				// bonus toast uses the application context.
				finish();
				
				Calendar c = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				String strDate = sdf.format(c.getTime());
				System.out.println("strDate:" + strDate);    
				// Stored as yyyy-MM-dd in the default locale.
				appPreferences.SaveData("login_date",strDate);
				Toast toast = Toast.makeText(getApplicationContext(), "Congratulations. You got 1 bonus point for this activity", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				showToast("Error contacting developer!!!");
			}
			// The dialog is dismissed on both success and failure.
			progressDialog.cancel();
		}
	}
	
	public class radioListner implements RadioGroup.OnCheckedChangeListener {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
		   
			switch(checkedId)
			{
			case R.id.radioButton1:  					
				user_actions="ask_for_fix";break;
			case R.id.radioButton2: 					
				user_actions="uninstall_after_30_days";break;
			case R.id.radioButton3: 					
				user_actions="uninstall_immediately";break;
			default: 					
				// Any other id, such as -1 after the checks are cleared, also maps to
				// "ask_for_fix".
				user_actions="ask_for_fix";break;
			}
    	}
}
	
	public class checkboxListner implements
	android.widget.CompoundButton.OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked)
			{
				share_with_friends="yes";
			}
			else
			{
				share_with_friends="no";
				
			}
		}
	}

}

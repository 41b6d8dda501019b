/*
 * Shows the details of one app picked elsewhere and lets the user act on it. onCreate copies the
 * static details object and the icon from AllAppsActivity.selected_icon into the views, showing
 * the features and bug sections only when they have entries. requesestDemo opens a confirm dialog
 * whose OK path starts requestDemoAPI, a GET whose JSON "Result" decides whether preference
 * counters are updated. When uninstallClicked is set, onResume starts LoadApplications, which
 * lists launchable packages. If package_name is no longer among them, it writes an uninstall row
 * to ActivityLogDB and leaves through onBackPressed. The static MESSAGE, DAYS_AGO and BUGID fields
 * are read by BugHistory.
 */
package com.dalretro.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretro.subclasses.BugListAdapter;
import com.dalretro.ui.util.ActivityLogDB;
import com.dalretro.ui.util.ConnectionDetector;
import com.dalretro.ui.util.Details;
import com.dalretro.ui.util.RequestMethod;
import com.dalretro.ui.util.RestClient;
import com.dalretro.ui.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppInfo extends ActionBarActivity {



	private String app_id;
	ListView bugs;


	/**
	 * When true, the next onResume runs one LoadApplications scan and clears the flag, so each
	 * uninstall click is checked only once.
	 */
	public boolean uninstallClicked=false;
	public int unfixed_bugcount;
	public String package_name;
	public  String logo_url;
	public String developer_name;
	public String app_name;
	/**
	 * Holds "1" once a demo request has succeeded in this activity instance, and the OK handler
	 * then refuses another request.
	 */
	private String request_video_demo;
	/**
	 * Shown in the request dialog text; it starts at 0 and rises by one after each successful
	 * request.
	 */
	private int count_request_video_demo;
	public static String ATTACK_VIDEO=null;
	public static String DAYS_AGO=null;
	private boolean hasBack;
	public static String MESSAGE=null;
	/**
	 * Sent as bug_id when BugHistory requests its message list, so "0" is used until other code
	 * assigns a real id.
	 */
	public static String BUGID="0";
	/**
	 * Must be set before this activity starts; if it is null, onCreate skips filling every view
	 * and all the fields above stay null or 0.
	 */
	public static Details details=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws; the overlay
		// lets the layout draw under the action bar.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.bug_details);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		   // Alpha 00 makes the bar and its stacked bar fully transparent, so the overlaid layout
		   // shows through them.
		   actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		   actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));


		ImageView appicon=(ImageView)findViewById(R.id.imageView3);
		appicon.setImageDrawable(AllAppsActivity.selected_icon);


		LinearLayout ll_features=(LinearLayout)findViewById(R.id.ll_features);
		LinearLayout ll_bugs=(LinearLayout)findViewById(R.id.ll_bugs);
		bugs=(ListView) findViewById(R.id.listView1);
		

		if(null!=details)
		{
			app_name=details.getTitle();
			developer_name=details.getDeveloperName();
			package_name=details.getPackage_name();
			unfixed_bugcount=details.getBugs();
			app_id=details.getAppId();
			logo_url=details.getImage_path();
			
			int n=details.bug_records.size();
			
			
			
			if(n >0)
			{
				// The adapter gets only the context and row layout, not bug_records; the count n
				// only decides whether the section is visible.
				bugs.setAdapter(new BugListAdapter(AppInfo.this, R.layout.snippet_list_row));
				ll_bugs.setVisibility(View.VISIBLE);
			}
			else
			{
				ll_bugs.setVisibility(View.GONE);
			}
		
			

			StringBuilder sbFRs=new StringBuilder();
			
			for(int i=0;i<details.feature_records.size();i++)
			{
				Details.FeatureRecord fr=details.feature_records.get(i);
				// Each feature becomes one line, so two features give "A: x\nB: y\n", with a
				// trailing newline.
				sbFRs.append(fr.feature_name+": "+fr.feature_desp+"\n");
				
			}
			
			String frs=sbFRs.toString();
			
			
			// frs is empty only when feature_records has no entries, because every appended line
			// contains at least ": \n".
			if((null!=frs)&&(!frs.equals("")))
			{

				ll_features.setVisibility(View.VISIBLE);
				TextView textView_FeatureDetails=(TextView)findViewById(R.id.textView_FeatureDetails);
				textView_FeatureDetails.setText(frs);
			
			}
			else
			{
				ll_features.setVisibility(View.GONE);
			}

			((TextView)findViewById(R.id.appName)).setText(Html.fromHtml(app_name));
			((TextView)findViewById(R.id.textView_develeopername)).setText("Developed by "+developer_name);
		}


	}

	/**
	 * Sets a list's height so all its rows fit without scrolling, for use when it sits inside
	 * another scrolling view; it does nothing if the list has no adapter.
	 */
	static public void setListViewHeightBasedOnChildren(ListView listView) {

		
		ListAdapter listAdapter = listView.getAdapter(); 
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;

		int last_item_height=0;
		for (int i = 0; i < listAdapter.getCount(); i++)
		{
			// Passing null as convertView inflates a fresh row for every position, so each row is
			// measured at its own content height.
			View listItem = listAdapter.getView(i, null, listView);
			// A MeasureSpec value of 0 means UNSPECIFIED with size 0, so each row reports its
			// natural height rather than one limited by the parent.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
			last_item_height=listItem.getMeasuredHeight();

		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();

		// one extra item height is added on top of the summed children
		params.height = totalHeight + last_item_height+ (listView.getDividerHeight() * (listAdapter.getCount() + 1));
		// Example: three 100px rows with a 2px divider give 300 + 100 + 2*4 = 408px; requestLayout
		// then makes the new height take effect.
		listView.setLayoutParams(params);
		listView.requestLayout();

		


	}



	@Override
	protected void onResume() {

		// This check runs before super.onResume, so the background scan starts each time the user
		// comes back after an uninstall click.
		if(uninstallClicked)
		{
			System.out.println("checking");
			new LoadApplications().execute(); 
			uninstallClicked=false;
		}
		
		super.onResume();
	}
	/**
	 * Click handler that takes the clicked View, as Android's layout onClick binding requires.
	 * Each of the three OK branches (already requested, online, offline) dismisses the dialog
	 * afterwards.
	 */
	public void requesestDemo(View v)
	{
		final Dialog dialog = new Dialog(this,R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.request_demo);
		final ConnectionDetector con = new ConnectionDetector(AppInfo.this);
		TextView message_time=(TextView)dialog.findViewById(R.id.message_time);
		message_time.setText("DalreTro will create attack demos for those security bugs with most interests from users." +
				" This bug has been requested for "+count_request_video_demo+" times. "
				+ "If you add your request, " +
				"a video demo will be sent to " +
				"you once it is available. " +
				"Choose OK to proceed the request, and " +
				"choose Cancel to quit..");

		ImageView image_ok=(ImageView)dialog.findViewById(R.id.image_ok);
		image_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("request_video_demo:"+request_video_demo);
				// The constant comes first, so a null request_video_demo counts as not yet
				// requested instead of throwing.
				if("1".equals(request_video_demo))
				{

					Toast.makeText(getApplicationContext(),"Sorry. You can request video demo only once for an application"  , Toast.LENGTH_SHORT).show();
				}
				else if(con.isConnectingToInternet())
				{
					// The query carries this app's app_id and the device_id read from the stored
					// preferences.
					String url ="https://api.bugtracker.example/Json/update_video.php?app_id="+app_id+"&device_id="+Utils.getPrefsData("device_id");
					new requestDemoAPI().execute(url); 
				}
				else
				{
					Toast.makeText(getApplicationContext(),"No Internet Connection!!!"  , Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		});

		ImageView image_cancel=(ImageView)dialog.findViewById(R.id.image_cancel);
		image_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		dialog.show();

	}



	@Override
	public void onBackPressed() {
		// hasBack stays false unless assigned, so back normally starts a new AllAppsActivity and
		// finishes this one rather than popping the back stack.
		if(hasBack)
		{
			super.onBackPressed();
		}
		else
		{
			Intent i= new Intent(getApplicationContext(), AllAppsActivity.class);
			startActivity(i);
			finish();
		}
	}
	
	

	@Override
	protected void onStart() {
		super.onStart();
	}





	/**
	 * Takes the request URL as params[0] and shows a non-cancelable spinner while it runs. It
	 * returns true only when the JSON "Result" is exactly "success".
	 */
	public class requestDemoAPI extends AsyncTask<String, Boolean, Boolean> {

		/**
		 * Built when the task object is created, which happens in the OK click handler on the UI
		 * thread, so the dialog gets a valid window context.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(AppInfo.this);
		@Override
		protected void onPreExecute() {
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Loading , Please wait...");
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{
			Boolean success=false;
			System.out.println("params[0]:" + params[0]);
			RestClient client = new RestClient(params[0]);
			// A failed request is only printed; a null or non-JSON response then makes the
			// JSONObject parse below throw, and the task returns false.
			try {
				client.Execute(RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String json = client.getResponse();


			System.out.println("json:"+json);
			try 
			{
				JSONObject in = new JSONObject(json);
				// getString throws if "Result" is missing, which also ends in false through the
				// catch.
				String rslt=in.getString("Result");

				if(rslt.equals("success"))
				{
					success=true;
				}


			}
			catch (Exception  e) 
			{
				e.printStackTrace();
			}
			return success;
		}
		@Override
		protected void onPostExecute(Boolean result) 
		{
			// On success the local state is updated first, then the stored counter; for example a
			// stored requesteddemo_count of 2 becomes 3.
			if(result)
			{
				Toast.makeText(getApplicationContext(),"Congratulations. You got 1 bonus point for this activity"  , Toast.LENGTH_SHORT).show();
				request_video_demo="1";
				count_request_video_demo=count_request_video_demo+1;

				Utils.appPrefs.SaveDataBoolean("callApi", true);

				int requesteddemo=Utils.getPrefsDataInt("requesteddemo_count");
				Utils.appPrefs.SaveDataint("requesteddemo_count", requesteddemo+1);

			}
			// The spinner is dismissed whether or not the request succeeded.
			progressDialog.dismiss();
			super.onPostExecute(result);
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bug_details,menu);

		Utils.addUPGRADEMenuItem(this,menu);

		return true;       

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Utils gets the first chance at the item, and the base class handles it only when Utils
		// returns false.
		boolean ret=Utils.handleMenuItem(item,this);
		if(!ret) ret = super.onOptionsItemSelected(item);
		return ret;
	}


	/**
	 * Gets the PackageManager in onPreExecute on the UI thread, filters installed apps to
	 * launchable ones in the background, then checks for package_name on the UI thread.
	 */
	private class LoadApplications extends AsyncTask<Void, Void, Void> {

		private List<ApplicationInfo> applist = null;
		private PackageManager packageManager = null;
		@Override
		protected Void doInBackground(Void... params) 
		{

			applist =checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));

			return null;
		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) 
		{		


			ArrayList<String> package_list=new ArrayList<String>();


			for(int i=0;i<applist.size();i++)
			{

				package_list.add(applist.get(i).packageName);

			}

	

			// the app is gone from the launchable list, so the uninstall went through
			if(!package_list.contains(package_name))
			{

				Toast.makeText(getApplicationContext(), "App uninstalled succesfully", Toast.LENGTH_LONG).show();
				
				Utils.appPrefs.SaveDataBoolean("callApi", true);
				
				ActivityLogDB log=new ActivityLogDB(AppInfo.this);
				ContentValues cv=new ContentValues();

				Time now = new Time();
				now.setToNow();

				// Time.month is zero-based, hence the +1; for example 5 March 2015 becomes
				// "5:3:2015", and times are not zero-padded, so 9:05:07 is stored as "9:5:7".
				String date=(now.monthDay)+":"+(now.month+1)+":"+now.year;
				String time=now.hour+":"+now.minute+":"+now.second;

				cv.put("Date",date);
				cv.put("Time", time);
				cv.put("Procces", "App uninstalled");
				cv.put("Description", app_name+" app  uninstalled");
				log.insertActivities(cv);

				log.close();
				
				// With hasBack false this opens AllAppsActivity and finishes the screen of the app
				// that has been removed.
				onBackPressed();

			}






			super.onPostExecute(result);
		}


		/**
		 * Copies the ActivityLog.db file from the app's databases folder to the root of external
		 * storage, replacing any file of that name, and reports the result in a toast.
		 */
		private void exportDB()
		{
	
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();

			String backupDBPath = "ActivityLog.db";
			String currentDBPath ="/data/com.dalretro.ui/databases/"+backupDBPath;
			File currentDB = new File(data, currentDBPath);
			File backupDB = new File(sd, backupDBPath);

			try
			{

				FileChannel source = new FileInputStream(currentDB).getChannel();
				FileChannel destination = new FileOutputStream(backupDB).getChannel();
				// Transfers source.size() bytes starting at position 0, that is, the whole
				// database file.
				destination.transferFrom(source, 0, source.size());
				source.close();
				destination.close();
				Toast.makeText(getApplicationContext(), "DB Exported!", Toast.LENGTH_LONG).show();
			} catch(Exception e)
			{
				e.printStackTrace();

				Toast.makeText(getApplicationContext(), "DB Export error", Toast.LENGTH_LONG).show();
			}
		}


		@Override
		protected void onPreExecute() 
		{
			packageManager = getPackageManager();
			

			super.onPreExecute();
		}

		/**
		 * Keeps only apps that have a launch intent. A package whose lookup throws is printed and
		 * left out, and input order is kept.
		 */
		private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
			ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
			for (ApplicationInfo info : list) {
				try {
					if (null != packageManager.getLaunchIntentForPackage(info.packageName)) {
						applist.add(info);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			return applist;
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}

}

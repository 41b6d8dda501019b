/*
 * Scans the launchable apps installed on the device, posts their package names and versions to a
 * remote service, and shows the reply in two grids: apps with open bugs and apps whose bugs are
 * fixed, with a score and star rating taken from the open-bug count. A scan runs as a chain of
 * tasks: LoadApplications collects packages off the UI thread and then starts OutletListApi, which
 * fills applist_new and applist_fixed and rebuilds both adapters. A separate Play Store search,
 * mainlist_details, swaps the scan panel for a result grid. All three tasks share the
 * progressDialog field, and the preference flags callApi and showPlaystoreSearch tell onResume
 * whether to start a fresh scan or rerun the search.
 */
package com.dalretro.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretro.subclasses.ApplicationListAdapter;
import com.dalretro.subclasses.PlayStoreResultListAdapter;
import com.dalretro.ui.util.ActivityLogDB;
import com.dalretro.ui.util.ConnectionDetector;
import com.dalretro.ui.util.Details;
import com.dalretro.ui.util.PlayStoreSerach;
import com.dalretro.ui.util.RequestMethod;
import com.dalretro.ui.util.RestClient;
import com.dalretro.ui.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllAppsActivity extends ActionBarActivity {
	
	private PackageManager packageManager = null;
	private List<ApplicationInfo> applist = null;
	private ConnectionDetector con; 
	private Menu menu = null;
	private RelativeLayout for_appSearch;
	private LinearLayout for_playstore;
	private GridView grid_vulnerable_app;
	private GridView grid_prevulnerable_app;
	private LinearLayout vulnerable;
	private LinearLayout rescan;
	private GridView grid_playStore;
	private PlayStoreSerach playStoreSearch;
	private View view_pre_vul;
	private View view_vul;
	/**
	 * Filled from the reply's "Details" array and shown in the vulnerable grid. Grid clicks index
	 * this list by position, so it must stay in step with the adapter built over it.
	 */
	private ArrayList<Details> applist_new = new ArrayList<Details>();
	/**
	 * Filled from the reply's "Fix_bugs" array and shown in the fixed grid. It is cleared and
	 * refilled together with applist_new.
	 */
	private ArrayList<Details> applist_fixed = new ArrayList<Details>();
    private EditText search;
    RatingBar rate;
    private ApplicationListAdapter vulnerable_listadaptor = null;
    private ApplicationListAdapter prevulnerable_listadaptor = null;
    /**
     * Parallel to applist: checkForLaunchIntent appends one version for each app it keeps, in the
     * same order, so index i of the joined version string matches index i of the joined package
     * string.
     */
    ArrayList<String> versionName = new ArrayList<String>();
    private int app_count = 0;
    /**
     * Sum of getBugs() over applist_new after the last successful scan. onResume reads it to
     * decide whether to redraw the score.
     */
    private int bugg_count = 0;
    /**
     * One dialog reference shared by all three tasks. Each onPreExecute overwrites it, so a task
     * ends by dismissing whichever dialog is current at that moment.
     */
    private ProgressDialog progressDialog=null;
    /**
     * Five points per open bug. For example, 3 bugs give 15, which is later taken off 100.
     */
    int securityscore=0;
	private String total_score;
	/**
	 * Held in a static field that outlives this activity call, next to the static AppInfo.details
	 * set below.
	 */
	public static Drawable selected_icon;
	
    /**
     * Opens the detail screen for one app. It serves the two scan grids and the search result
     * dialog, and passes both the tapped cell's icon and the Details object through static fields
     * rather than Intent extras.
     */
    public void clickOnAppIcon(View view, Details details)
    {
    	//get current selected Icon 
    	ImageView iconview = (ImageView) view.findViewById(R.id.app_icon);
    	selected_icon = iconview.getDrawable();
		
		try {

			//display Package details
			Intent intent = new Intent(getApplicationContext(), AppInfo.class);
			// Must be assigned before startActivity, since the detail screen gets the app only
			// through this static field.
			AppInfo.details = details;
			
			if (intent != null) {
				startActivity(intent);
			}
		} catch(ActivityNotFoundException e) {
			Toast.makeText(AllAppsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
		} catch(Exception e) {
			Toast.makeText(AllAppsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show(); 
		}
    }

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Window features must be requested before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_main);
		search = (EditText)findViewById(R.id.editTextSearch);
		view_pre_vul = findViewById(R.id.view_pre_vul);
		view_vul = findViewById(R.id.view_vul);
		vulnerable = (LinearLayout)findViewById(R.id.vulnerable);
		for_playstore =(LinearLayout)findViewById(R.id.for_playstore);
		for_appSearch =(RelativeLayout)findViewById(R.id.for_appSearch);
		grid_vulnerable_app = (GridView)findViewById(R.id.gridview);
		grid_prevulnerable_app =(GridView)findViewById(R.id.grid_pre_vulnerable);
		grid_playStore = (GridView)findViewById(R.id.GridView_playStore);
		rescan= (LinearLayout)findViewById(R.id.resacn);
		ActionBar bar = getSupportActionBar(); 
		rate=(RatingBar) findViewById(R.id.ratingBar1);
		// Set only once, so an application context stored earlier is kept.
		if(Utils.appContext == null)
			Utils.appContext = getApplicationContext();
		
		Utils.updateAppPrefs(this);
		Utils.loadServerSettings(this,true);
		// Transparent action bar background
	    bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		bar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
	
		ImageView img_scan = (ImageView) findViewById(R.id.imageView2);
		img_scan.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// Counters are reset before the scan so the totals from the previous run do not
				// carry over.
				app_count=0;
				bugg_count=0;
				new LoadApplications().execute();
				
			}
			
		});
		
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				

			    // When the keyboard's Enter key is pressed, the code fakes a tap on the right-hand
			    // search icon, so Enter and tapping the icon share the search path in the touch
			    // listener below.
			    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			    	
			        // Fire off a click event to the EditText's "drawableRight"
			        long downTime = SystemClock.uptimeMillis();
			        long eventTime = SystemClock.uptimeMillis() + 100;
			        // Index 2 of getCompoundDrawables is the right drawable. Adding 1 puts x just
			        // inside the range the touch listener tests against, which starts at
			        // getRight() minus the drawable width.
			        float x = search.getRight() - 
			                search.getCompoundDrawables()[2].getBounds().width() + 1;
			        float y = search.getBottom();
			        int metaState = 0;

			        MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, 
			                MotionEvent.ACTION_UP, x, y, metaState);
			        // The faked ACTION_UP goes through the same onTouch handler as a real tap.
			        search.dispatchTouchEvent(motionEvent);

			        // Consume the action
			        return true;
			    }
			    // Other events are left unconsumed
			    return false;
			
			}
			
			
		});
		
		
		search.setOnTouchListener(new View.OnTouchListener() {
			private String search_text;
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				
				// Only a finger lift that lands on or to the right of the icon's left edge counts
				// as a search. Any other touch returns false, so normal editing still works.
				if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
				    if (motionEvent.getRawX() >= (search.getRight() - 
				    		search.getCompoundDrawables()[2].getBounds().width())) {
				        // Get search string and perform search
				    	SplashScreen.search_text = search.getText().toString();
				    	// The text is stored in SplashScreen.search_text before this check, so the
				    	// search task and onResume read it from there, even when it is empty.
				    	if(!search.getText().toString().equals(""))
				    	{
				    		// con is created later in onCreate than this listener, but the
				    		// listener runs only on a later touch, after con is set.
				    		if(con.isConnectingToInternet())
				    		{
					    		setTitle("App Search");
					    		rescan.setVisibility(View.GONE);
					    		for_playstore.setVisibility(View.VISIBLE);
					    		for_appSearch.setVisibility(View.INVISIBLE);
					    		new mainlist_details().execute();
					    		// These flags make a later onResume, for example after returning
					    		// from a result's detail screen, rerun the store search instead of
					    		// starting a scan.
					    		Utils.appPrefs.SaveDataBoolean("callApi", false);
					    		Utils.appPrefs.SaveDataBoolean("showPlaystoreSearch", true);
				    		}
				    		else
				    		{
				    			Utils.showToast("No Internet Connection!!!", AllAppsActivity.this);
				    		}
				    	}
				    	else
				    	{
				    		Utils.showToast("Enter text!!!", AllAppsActivity.this);
				    	}
			    		
				        // consume the event
				        return true;
				    }
				}
				return false;
			}
		});
		
		packageManager = getPackageManager();
		con = new ConnectionDetector(this);
		
		grid_vulnerable_app.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position,
					long id) {
				
				// The position maps straight into applist_new, the list the vulnerable adapter was
				// built over.
				Details details = applist_new.get(position);
				clickOnAppIcon(view, details);
				
			}
		});
		
		grid_prevulnerable_app.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position,
					long id) {
				
				// Same as above, for the fixed grid and applist_fixed.
				Details details = applist_fixed.get(position);
				clickOnAppIcon(view, details);
			}
		});
		
	}

 
	@Override
	protected void onResume() {
		
		super.onResume();
		
		//rate and view score
		if(Utils.appPrefs.contains("callApi")|| vulnerable_listadaptor==null)
		{
			// A scan starts when the callApi key is missing or the adapter does not exist yet, or
			// when callApi is true, as long as the store search is not active. On a first run the
			// adapter is null, so setAdapter(null) empties the grid before LoadApplications fills
			// it.
			if(Utils.getPrefsDataBoolean("callApi")|| vulnerable_listadaptor==null)
			{
				if(!Utils.getPrefsDataBoolean("showPlaystoreSearch"))
				{
						app_count=0;
						bugg_count=0;
						applist_new.clear();
						applist_fixed.clear();
						grid_vulnerable_app.setAdapter(vulnerable_listadaptor);
						new LoadApplications().execute();
				}
			}
		}
		else
		{
			// Reached when callApi was never stored but an adapter exists. Counters and both lists
			// are cleared and the existing adapter is set again, with no new scan.
			app_count=0;
			bugg_count=0;
			applist_new.clear();
			applist_fixed.clear();
			grid_vulnerable_app.setAdapter(vulnerable_listadaptor);
			
		}
		
		
		// Redraws the score from the last scan's counts, without the rating label that
		// OutletListApi adds. Only runs when at least one open bug was counted.
		if(bugg_count>0)
		{
			int urgedeveloper = Utils.getPrefsDataInt("urgedeveloper_count");
			int requesteddemo = Utils.getPrefsDataInt("requesteddemo_count");
			int final_score= (100 - securityscore) + urgedeveloper + requesteddemo;
			TextView score_info = (TextView) findViewById(R.id.score_info);
			score_info.setText("Your App Security Score is "+final_score);
		}
		
		
		// Restores the search panel and reruns the search with the saved text when the last view
		// was a store search. Otherwise the title and rescan bar for the scan view are shown.
		if(Utils.getPrefsDataBoolean("showPlaystoreSearch") && SplashScreen.search_text!=null)
		{
			setTitle("App Search");
    		rescan.setVisibility(View.GONE);
    		for_playstore.setVisibility(View.VISIBLE);
    		for_appSearch.setVisibility(View.INVISIBLE);
    		new mainlist_details().execute();
		}
		else
		{
			setTitle("App Scan");
    		rescan.setVisibility(View.VISIBLE);

		}
		
		
	}
	
	/**
	 * Shows the scoring rules in a themed dialog, closed by its OK image.
	 */
	public void showRules(View view)
	{
		// custom dialog
		final Dialog dialog = new Dialog(AllAppsActivity.this,R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.show_gamerules);
		// The 5-points-per-bug rule stated here matches the securityscore formula in
		// OutletListApi.
		String rules = "Mobile apps often have dangerous security bugs. The more security bugs your apps have, the less secure your data are. " +
				"\n\n" +
				"DalreTro uses App Security Score to indicate how secure are your apps. The rules are simple:" +
				"\n\n" +
				"1) Your total score is 100;" +
				"\n" +
				"2) For each unfixed security bug in your app, you get 5 points off the total score" +
					"\n\n" +
				"For example, if you have 3 bugs, your App Security Score will be 100-5*3=85." +
				"\n\n";
		
		TextView rules_text= (TextView)dialog.findViewById(R.id.TextView013);
		rules_text.setText(rules);
		
		ImageView image_ok=(ImageView) dialog.findViewById(R.id.image_ok);
		image_ok.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
			
		});
		dialog.show();
		
	}

	/**
	 * Shows the fixed-apps grid and its underline, and hides the vulnerable panel. The View
	 * argument is unused, which lets the method act as a click handler.
	 */
	public void prevulnerableShow(View view)
	{
		grid_prevulnerable_app.setVisibility(View.VISIBLE);
		vulnerable.setVisibility(View.GONE);
		view_vul.setVisibility(View.INVISIBLE);
		view_pre_vul.setVisibility(View.VISIBLE);
	}
	/**
	 * The reverse of prevulnerableShow: shows the vulnerable panel and its underline.
	 */
	public void vulnerableShow(View view)
	{
		grid_prevulnerable_app.setVisibility(View.GONE);
		vulnerable.setVisibility(View.VISIBLE);
		view_pre_vul.setVisibility(View.INVISIBLE);
		view_vul.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Keeps only apps with a launcher entry, and appends each kept app's version to versionName as
	 * a side effect. It runs on LoadApplications' background thread.
	 */
	private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
		
		ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo info : list) {
			try{
			// Apps without a launch intent (most system services) are left out of both lists.
			if (null != packageManager.getLaunchIntentForPackage(info.packageName)) {
				PackageInfo pInfo;
				String version="";
				try {
					 pInfo = getPackageManager().getPackageInfo(info.packageName, 0);
	                version = pInfo.versionName;

				} catch (PackageManager.NameNotFoundException e) {
					// A package that disappears between listing and lookup is still kept, reported
					// with version "1".
					version ="1";
				}
				// The two adds sit side by side so versionName and the returned list keep the same
				// length and order.
				versionName.add(version);
				applist.add(info);
			}
			}
			catch(Exception ex)
			{
				// Any other failure skips only this app. The loop goes on with the rest.
				ex.printStackTrace();
			}
		}
		return applist;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bug_details, menu);
		Utils.addUPGRADEMenuItem(this,menu);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		// Utils gets the first chance to handle the item, and the framework handles it only if
		// Utils returns false.
		boolean ret = Utils.handleMenuItem(item, AllAppsActivity.this);
		if(!ret) ret = super.onOptionsItemSelected(item);
		return ret;
	}
	
	/**
	 * Posts the search text and Play Store results to the server and shows the apps it returns,
	 * with bug and protection counts, in grid_playStore.
	 */
	public class mainlist_details extends AsyncTask<Integer, Integer, String> {
		
		private PlayStoreResultListAdapter listadaptor_playStore;
	
		@Override
			protected String doInBackground(Integer... data) {
				
				String result = null;
				// Read from the static field set by the search listener. A null value here would
				// throw before the request is made.
				String search_text = SplashScreen.search_text;
				
				JSONArray json_array;
				
				// Spaces are percent-encoded by hand, so "photo editor" is sent as
				// "photo%20editor", both to the Play lookup and as the q parameter.
				String search = search_text.replace(" ", "%20");
			
				json_array = Utils.loadAppResultsFromGooglePlay(search);
				
				try {
				
					String url = "https://www.scanservice.example/Json/play_search.php";
					RestClient client = new RestClient(url);
					client.AddParam("mode", "AppSearch");
					client.AddParam("q", search);
					client.AddParam("android_id", Utils.getPrefsData("android_id"));
					client.AddParam("user_token", Utils.getPrefsData("user_token"));
					client.AddParam("invitation_code", Utils.getPrefsData("invitation_code"));
					// The Play Store results travel as Base64 of the JSON array text.
					client.AddParam("packages", Utils.base64Encode(json_array.toString()));
					
					
					client.Execute(RequestMethod.POST);
					// Any failure in the request is printed and yields null, which onPostExecute
					// treats as the server being down.
					return result = client.getResponse();
				} catch (Exception e) {
					System.out.println("errror:"+e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				String msg = "Internet or server is down. Check back later!";
				
				// The reply must be JSON with Result equal to "success". Any other Result sends
				// the server's errorMessage to the toast instead, and a parse error keeps the
				// default message.
				if (result != null) {
					JSONObject json;
					try {
						json = new JSONObject(result);
						String Result = json.getString("Result");
						if ("success".equals(Result)) {

							GsonBuilder builder = new GsonBuilder();
							// Date fields in the reply are parsed with this pattern, for example
							// "3/7/21 09:15 PM".
							builder.setDateFormat("M/d/yy hh:mm a");
							Gson gson = builder.create();
							playStoreSearch = gson.fromJson(result,
									PlayStoreSerach.class);
						} else {
							msg = json.getString("errorMessage");
							result=null;
						}
					} catch (JSONException e) {
						result = null;
						e.printStackTrace();
					}
				}

				// result stays non-null only on success, so playStoreSearch has just been set when
				// this block runs.
				if (result != null) {
					int num_bugs = 0;
					List<Details> details = playStoreSearch.getDetails();
					listadaptor_playStore = new PlayStoreResultListAdapter(AllAppsActivity.this,R.layout.play_store_snippet_list_row,details);
					grid_playStore.setAdapter(listadaptor_playStore);
					
					grid_playStore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, final View view,
								int position, long id) {
							final Details details = listadaptor_playStore.getItem(position);
							String title = "", msg = "";
							// Bugs win over features: an app with 2 bugs and 3 features gets the
							// Warning, not the Info dialog.
							if(details.getBugs() > 0)
							{
								title = "Warning";
								msg = "This app has security bugs. Be cautious when using it.";
							}
							else
							if(details.getFeatures() > 0)
							{
								title = "Info";
								msg = "This app has applied "+details.getFeatures()+" layers of protection.";
							}
							
							// An app with neither bugs nor features gets no dialog and opens
							// straight in Google Play.
							if(!title.equals(""))
							{
							new AlertDialog.Builder(AllAppsActivity.this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(title)
								.setMessage(msg)
								.setPositiveButton("Install App in Google Play", new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) { 
							        	Utils.openGooglePlayAppPage(AllAppsActivity.this, details.getPackage_name());
							        }
							    })
								.setNegativeButton("See Security Info", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										clickOnAppIcon(view, details);
										
									}
								})
								.show();
							}
							else
							{
				        		Utils.openGooglePlayAppPage(AllAppsActivity.this, details.getPackage_name());
							}
						}
					});
					
					// Only apps the server flags with bugs or features get their bug details
					// loaded. num_bugs counts bugs only, so features alone leave the total at 0.
					for(Details det: details)
					{
						if(det.getBugs() > 0 || det.getFeatures() > 0)
						{
							Utils.loadBugs(det, "AppSearch");
							num_bugs += det.getBugs();
						}
					}

					if(num_bugs == 0)
						Utils.showToast_Long("No critical bugs founds in apps displayed", AllAppsActivity.this );
					else
						Utils.showToast_Long(num_bugs+" critical bugs found in apps displayed", AllAppsActivity.this );
				} else {
					Utils.showToast_Long(msg, AllAppsActivity.this );
				}
				
				// Cleared to null so later code does not dismiss a dialog this task already
				// closed.
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog=null;
				}
				
				
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Hides the keyboard the search text was typed with before the blocking dialog
				// appears.
				if(search != null) Utils.hideKeyboard(AllAppsActivity.this, search );
				
				progressDialog = new ProgressDialog(AllAppsActivity.this);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("Searching for application...");
				progressDialog.show();
				
			}
			
	}
	
	
	/**
	 * First stage of a scan: lists launchable apps off the UI thread, records them in the local
	 * log database, then hands the package and version lists to OutletListApi.
	 */
	private class LoadApplications extends AsyncTask<Void, Void, Void> { 
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Fills applist, and through checkForLaunchIntent also versionName, both from the
			// background thread.
			applist = checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));

			return null;
		}
		
		@Override 
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Utils.updateUserProfile(null, "", null);
			ActivityLogDB log=new  ActivityLogDB(AllAppsActivity.this);
			// The stored app list is replaced, not merged, on every scan.
			log.clearApps();
			ContentValues cv=new ContentValues();

			ArrayList<String> package_list = new ArrayList<String>();
			for(int i=0;i<applist.size();i++)
			{
				package_list.add(applist.get(i).packageName);

				// The same ContentValues is reused, so each insert carries only the current
				// package name.
				cv.put("Package_name", applist.get(i).packageName);
				log.insertappnames(cv);
				log.close();

				
			}
			
			String commaSeparatedApps = TextUtils.join(",", package_list);
			
			// Joined in step with the package list, so "a,b" pairs with "1.0,2.3" by position.
			String commaSeparatedVersions = TextUtils.join(",", versionName);
			// Versions are collected again on the next scan
			versionName.clear();
			String url = "https://www.scanservice.example/Json/app_scan.php";
			// A HashMap has no set order, so the POST parameters are sent in whatever order its
			// key set gives.
			Map<String, String> params = new HashMap<String, String>();
			params.put("mode", "AppScan");
			params.put("device_token", Utils.getPrefsData("registration_id"));
			params.put("android_id", Utils.getPrefsData("android_id"));
			params.put("user_token", Utils.getPrefsData("user_token"));
			params.put("invitation_code", Utils.getPrefsData("invitation_code"));
			params.put("version", commaSeparatedVersions);
			params.put("package_name", commaSeparatedApps);

			try{
				// This stage's dialog is closed before OutletListApi opens its own.
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
					
				}
			}catch (Exception e) {
			}
			// Without a connection the scan stops here: the lists stay as they were and only a
			// toast is shown.
			if(con.isConnectingToInternet())
			{
				new OutletListApi(RequestMethod.POST, params).execute(url);
			}
			else
			{
				Utils.showToast("No Internet Connection!!!", AllAppsActivity.this);
			}
			super.onPostExecute(result);
			
		}

		@Override
		protected void onPreExecute() {
				
			progressDialog = new ProgressDialog(AllAppsActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			// A scan always switches back from the Play Store panel to the scan panel, and
			// onResume no longer reruns the store search.
			for_appSearch.setVisibility(View.VISIBLE);
			for_playstore.setVisibility(View.INVISIBLE);
			Utils.appPrefs.SaveDataBoolean("showPlaystoreSearch", false);
     		progressDialog.setMessage("Loading application info...");
     		progressDialog.show();	
     	                         
			super.onPreExecute();
			
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}
	
	
	/**
	 * Second stage of a scan: sends the request, splits the reply into open-bug and fixed lists,
	 * logs the scan, shows the score and rating, and rebuilds both grid adapters.
	 */
	public class OutletListApi extends AsyncTask<String, Boolean, JSONObject> {

		private Map<String, String> httpParams = null;
		private JSONObject each;
		private ArrayList<HashMap<String, String>> desc = new ArrayList<HashMap<String, String>>();
		private ArrayList<HashMap<String, String>> desc_fix = new ArrayList<HashMap<String,String>>();
		private int app_count_fix;
		private RequestMethod requestMethod = RequestMethod.GET;

		
		/**
		 * POST sends every entry of params as form parameters. Any other method sends none.
		 */
		public OutletListApi(RequestMethod rm, Map<String, String> params) {

			requestMethod = rm;
			
			httpParams = params;
		}

		/**
		 * Leaves httpParams null and the method at GET. doInBackground reads httpParams only for
		 * POST, so this form never touches it.
		 */
		public OutletListApi(String commaSeparatedApps) {

		}

		protected void onPreExecute() {
			// No dialog is shown for a finishing activity, and the shared field is cleared so
			// onPostExecute skips it.
			if (!AllAppsActivity.this.isFinishing()){
				progressDialog = new ProgressDialog(AllAppsActivity.this);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
	     		progressDialog.setMessage("Loading , Please wait...");
	     		progressDialog.show();
			}else{
				progressDialog=null;
			}
			
			super.onPreExecute(); 
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject in =null;
			
			RestClient client = new RestClient(params[0]);

			if(requestMethod == RequestMethod.POST)
			{
				Set<String> keySet = httpParams.keySet();
				Iterator<String> keySetIterator = keySet.iterator();
				while (keySetIterator.hasNext()) {
					String key = keySetIterator.next();
					String value = httpParams.get(key);
					client.AddParam(key, value);
				}
			}

			// A failed request or a reply that is not JSON gives null, which onPostExecute reports
			// as the server being down.
			try {
				client.Execute(requestMethod);
				String responseObj = client.getResponse();
			    in = new JSONObject(responseObj);

			} 	catch (Exception e)
			{
					e.printStackTrace();
			}

			return in;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			String msg = "Internet or server is down. Check back later!";
			if(result!=null){
				try {
					String Result = result.getString("Result");
					if (Result.equals("success")) {
						// Both lists are emptied only once the reply reports success, so a failed
						// scan leaves the previous results on screen.
						applist_new.clear();
						applist_fixed.clear(); // Apps display in Pre vulnerable List
						
						String device_id = result.getString("device_id");
						// The server-assigned device id is kept in preferences on every successful
						// scan.
						Utils.appPrefs.SaveData("device_id", device_id);
						
						JSONArray jsonArray = result.getJSONArray("Details");
						Utils.decodeAppDetails(jsonArray, applist_new);
	
						JSONArray jsonArray1 = result.getJSONArray("Fix_bugs");
						
						Utils.decodeAppDetails(jsonArray1, applist_fixed);
					} else {
						msg = result.getString("errorMessage");
						result=null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result=null;
				}
			}
			
			if(result!=null)
			{
				
				
			bugg_count = 0;
			

			for (int i = 0; i < applist_new.size(); i++) {

				Details details = applist_new.get(i);
				bugg_count = bugg_count + details.getBugs();

			}
			
			// app_count is the number of apps the server reports with open bugs, not the number of
			// apps scanned.
			app_count =applist_new.size();
			
			
			//To save in activity log
			ActivityLogDB log=new  ActivityLogDB(AllAppsActivity.this);
			ContentValues cv=new ContentValues();
			Time now= new Time();
			now.setToNow();
			// Time.month counts from 0, so 1 is added. Parts are not zero-padded: 7 March 2021 at
			// 09:05:03 is stored as "7:3:2021" and "9:5:3".
			String date =now.monthDay +":"+ (now.month+1) +":"+now.year;
			String time=now.hour+":"+now.minute+":"+now.second;
			cv.put("Date",date );
			cv.put("Time",time );
			cv.put("Procces", "Apps manually scanned");
			cv.put("Description", "Found "+app_count+" apps with "+bugg_count+" serious security bugs");
			log.insertActivities(cv);
			log.close();
			
			
			
			try{
			// 5 points off for each unfixed bug
			securityscore=(bugg_count*5);
			}
			catch(Exception ex)
			{
				
			}
			
			if(bugg_count>=0)
			{
				String msg_bugg="Found "+app_count+" apps with "+bugg_count+" serious security bugs.";
				String msg_good = "";
				if(bugg_count == 0) msg_good = "<font color='#006400'><br>Kudos, no critical security bugs found.<br>We are constantly checking your apps offline for new critical bugs.<br>Stay tuned!</font>";
				if(!msg_good.equals("")) msg_bugg = msg_good;
				TextView bugg_info =(TextView) findViewById(R.id.bugg_info);
				bugg_info.setText(Html.fromHtml(msg_bugg));
				ImageView bugg_icon=(ImageView) findViewById(R.id.imageView3);
				bugg_icon.setVisibility(View.VISIBLE);

				int urgedeveloper = Utils.getPrefsDataInt("urgedeveloper_count");
				int requesteddemo = Utils.getPrefsDataInt("requesteddemo_count");
				// Extra counts stored in preferences are added back, so the score can go above
				// 100. Example: 3 bugs, urgedeveloper 1 and requesteddemo 0 give 100-15+1 = 86.
				int final_score= (100 - securityscore) + urgedeveloper + requesteddemo;

				String comment = "";
				// Labels by range: 0-80 BAD, 81-90 OK, 91-100 GOOD, 101 and up EXCEPTIONAL. A
				// score below zero, such as -25 from 25 bugs, matches none, and the label stays
				// empty.
				if(final_score >=0 && final_score<=80)
				{
					comment ="BAD";
				}
				else
				if(final_score >=81 && final_score<=90)
				{
					comment ="OK";
				}
				else
				if(final_score >=91 && final_score<=100)
				{
					comment ="GOOD";
				}
				else
				if(final_score >=101)
				{
					comment ="EXCEPTIONAL";
				}
				// Integer division runs before the conversion to float, so 86 gives 430/100 = 4
				// stars and 102 gives 5.
				float stars =(final_score * 5)/100; 
				rate.setRating(stars);
				TextView score_info =(TextView) findViewById(R.id.score_info);
				score_info.setText("Your App Security Score is "+final_score+"\n (" + comment + ")");
			}
			
			// New adapters are built over the refilled lists on every successful scan, so the grid
			// click handlers and the adapters both index the same lists.
			vulnerable_listadaptor = new ApplicationListAdapter(AllAppsActivity.this,R.layout.snippet_list_row, applist_new);
			prevulnerable_listadaptor =new ApplicationListAdapter(AllAppsActivity.this,R.layout.snippet_list_row, applist_fixed);
			grid_prevulnerable_app.setAdapter(prevulnerable_listadaptor);
			grid_vulnerable_app.setAdapter(vulnerable_listadaptor);
				}
			else
			{
				Utils.showToast_Long(msg, AllAppsActivity.this );
			}
			
			try{
			// callApi is cleared whether the scan worked or not, so onResume does not start the
			// scan again on its own.
			Utils.appPrefs.SaveDataBoolean("callApi", false);
			super.onPostExecute(result);
			// The dialog is cancelled but the field is not cleared, so it still points at this
			// dialog until another task replaces it.
			if(progressDialog!=null){
				progressDialog.cancel();
			    }

			}catch (Exception e) {
			
			}
		}

	}
	
	

}

/*
 * Lists apps that have fixed bugs. onCreate shows a progress dialog, builds Utils.notiurl from the
 * stored device_id and starts LoadApplications. That task collects launchable package names in the
 * background and rewrites the app-name table in ActivityLogDB. If the device is online it then
 * starts OutletListApi, which fetches notiurl, fills apps and sets a BugFixedListAdapter. Tapping
 * a row opens the store page for that row's package, and both paths cancel the shared dialog when
 * they end.
 */
package com.dalretro.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalretro.subclasses.BugFixedListAdapter;
import com.dalretro.ui.util.ActivityLogDB;
import com.dalretro.ui.util.AppPreferences;
import com.dalretro.ui.util.ConnectionDetector;
import com.dalretro.ui.util.RequestMethod;
import com.dalretro.ui.util.RestClient;
import com.dalretro.ui.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BugsFixedList extends ActionBarActivity {

	private ListView list;

	/**
	 * Each map holds the keys app_name, package_name, logo_url and developer_name, and its index
	 * matches the row position in the list.
	 */
	ArrayList<HashMap<String, String>> apps = null;

	/**
	 * Shared by both tasks: shown in onCreate, given a new message in LoadApplications, and
	 * cancelled at the end of either the offline branch or OutletListApi.
	 */
	private ProgressDialog progressDialog = null;

	private PackageManager packageManager = null;

	private List<ApplicationInfo> applist = null;

	private ArrayList<String> packagelist;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bugs_fixed_list);
		packageManager = getPackageManager();

		progressDialog = new ProgressDialog(BugsFixedList.this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("Loading , Please wait...");
		progressDialog.show();
		applist=new ArrayList<ApplicationInfo>();
		AppPreferences prefs=new AppPreferences(this,"DalreTro");
		list=(ListView) findViewById(R.id.listView1);
		// Stored in a static Utils field, which OutletListApi reads directly instead of using its
		// params.
		Utils.notiurl="https://api.bugtracker.example/Json/update_bugs.php?dev_id="+prefs.getData("device_id");
		
		System.out.println("Utils.notiurl:"+Utils.notiurl);
		packagelist=new ArrayList<String>();
		
		new LoadApplications().execute();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				
				// Rows exist only after OutletListApi has succeeded and filled apps, so the
				// position indexes it directly.
				String appPackageName=apps.get(position).get("package_name");
				
				
				
				Utils.openGooglePlayAppPage(BugsFixedList.this, appPackageName);
				
			
			}
		});

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bug_details, menu);
		return true;
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret=Utils.handleMenuItem(item,this);
		if(!ret) ret = super.onOptionsItemSelected(item);
		return ret;
	}
	
	
	/**
	 * Keeps only packages with a launch intent; a package whose lookup throws is printed and
	 * skipped.
	 */
	private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
		
		ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
		
		for (ApplicationInfo info : list) 
		{
			try {
				if(null != packageManager.getLaunchIntentForPackage(info.packageName)) {
					applist.add(info);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return applist;
	}





	public class OutletListApi extends AsyncTask<String, Boolean, Boolean>
	{

		
		/**
		 * Stores the package names in the outer packagelist field, which onPostExecute later
		 * passes to the adapter.
		 */
		public OutletListApi(ArrayList<String> pckglist)
		{
			packagelist=pckglist;
		}
		@Override
		protected void onPreExecute() 
		{
			
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{


			Boolean success=false;
			
			// apps is replaced on every run, before the request, so rows from an earlier run never
			// mix with new ones.
			apps=new ArrayList<HashMap<String, String>>();
	
			System.out.println("params[0]:" + Utils.notiurl);
			RestClient client = new RestClient(Utils.notiurl);
			try {
				client.Execute(RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String json = client.getResponse();


			System.out.println("json:"+json);

			try 
			{
				JSONObject in=new JSONObject(json);
				String res=in.getString("Result");

				if(res.equals("success"))
				{

					JSONArray details=in.getJSONArray("Details");
					int fixed_app_count=details.length();
					
					for(int i=0;i<fixed_app_count;i++)
					{
						HashMap<String, String> app_det=new HashMap<String, String>();
						JSONObject root_obj=details.getJSONObject(i);
						JSONArray app_details=root_obj.getJSONArray("app_details");
						
						// Only the first entry of each app_details array is read; its "title"
						// becomes app_name and its "app_name" value becomes package_name.
						JSONObject app_details_each=app_details.getJSONObject(0);

					
							app_det.put("app_name", app_details_each.getString("title"));
							app_det.put("package_name", app_details_each.getString("app_name"));
							app_det.put("logo_url", app_details_each.getString("logo_url"));
							app_det.put("developer_name", app_details_each.getString("developer_name"));
							
							
							apps.add(app_det);
					
						
					}
					
					
					System.out.println("apps:"+apps.size());
					

					// true only when Result is "success" and every entry has parsed; an exception
					// part way through returns false, and no adapter is set.
					success=true;
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}

			return success;
		}
		@Override
		protected void onPostExecute(Boolean result) 
		{
			if(result)
			{


				list.setAdapter(new BugFixedListAdapter(BugsFixedList.this, R.layout.snippet_list_row,apps,packagelist));

			}

			// The dialog is cancelled on both outcomes, so a failed fetch leaves an empty list
			// with no spinner.
			progressDialog.cancel();

		}

	}
	private class LoadApplications extends AsyncTask<Void, Void, Void> 
	{

		@Override
		protected Void doInBackground(Void... params) 
		{

			applist = checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));

			return null;
		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) 
		{	
			ActivityLogDB log=new ActivityLogDB(BugsFixedList.this);
			// Rows from earlier runs are deleted first, so the table holds only the packages found
			// in this scan. One ContentValues is reused, with its Package_name overwritten on each
			// pass.
			log.clearApps();
			ContentValues cv=new ContentValues();
		
			ArrayList<String> package_list=new ArrayList<String>();


			for(int i=0;i<applist.size();i++)
			{
			
				package_list.add(applist.get(i).packageName);

				cv.put("Package_name",applist.get(i).packageName);
				log.insertappnames(cv);
				log.close();
			}


			
			ConnectionDetector con = new ConnectionDetector(BugsFixedList.this);
			// Offline, a toast is shown and the dialog cancelled here, since OutletListApi will
			// not run to do it.
			if(con.isConnectingToInternet())
			{
				// The URL argument matches Utils.notiurl, which is the value doInBackground
				// actually reads.
				new OutletListApi(package_list).execute(Utils.notiurl);
			}
			else
			{
				showToast("No Internet Connection!!!");
				progressDialog.cancel();
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading application info...");
			progressDialog.show();
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}


	public void showToast(String msg)
	{
		Toast.makeText(BugsFixedList.this,msg,Toast.LENGTH_SHORT).show();
	}
	
	

}

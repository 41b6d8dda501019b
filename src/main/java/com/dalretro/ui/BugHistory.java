/*
 * Shows the message history of one bug. onCreate puts AppInfo.DAYS_AGO and AppInfo.MESSAGE into
 * the header and starts mainlist_details. That task fetches the messages for AppInfo.BUGID over
 * HTTP, parses them with Gson into BugHistoryGson, and hands the entries to a
 * BugHistoryListAdapter. On any failure the list is left without an adapter.
 */
package com.dalretro.ui;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dalretro.subclasses.BugHistoryGson;
import com.dalretro.subclasses.BugHistoryListAdapter;
import com.dalretro.ui.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

public class BugHistory extends ActionBarActivity {

	private TextView buggName;
	private ListView bug_history;
	private TextView days_ago;
	private BugHistoryListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Has to come before setContentView; together with the transparent bar backgrounds it lets
		// the layout show under the action bar.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_bug_history);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		   actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		   actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		buggName=(TextView) findViewById(R.id.buggName);
		bug_history=(ListView) findViewById(R.id.bug_history);
		 days_ago=(TextView) findViewById(R.id.days_ago);
		// These static values are set by other screens; a null value leaves the TextView empty.
		days_ago.setText(AppInfo.DAYS_AGO);
		buggName.setText(AppInfo.MESSAGE);

		new mainlist_details().execute();
		

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bug_details,menu);

		return true;       

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret=Utils.handleMenuItem(item,this);
		if(!ret) ret = super.onOptionsItemSelected(item);
		return ret;
	}

	/**
	 * onPreExecute creates and shows the dialog, so it exists by the time onPostExecute dismisses
	 * it.
	 */
	public class mainlist_details extends AsyncTask<Integer, Integer, Void> {

		private ProgressDialog progressDialog;
		private BugHistoryGson history;
		protected Void doInBackground(Integer... args) {

			try {
				OkHttpClient client = new OkHttpClient();
				String url ="https://api.bugtracker.example/Json/bug_messages.php?bug_id="+AppInfo.BUGID;
				Request request = new Request.Builder().url(url).build();
			    // A blocking call, which is acceptable here because doInBackground runs off the UI
			    // thread.
			    Response response = client.newCall(request).execute();

				String respons=response.body().string();
				
				GsonBuilder gsonBuilder = new GsonBuilder();
		         // Date fields parse in the form "3/7/15 09:30 PM": hh is the 12-hour clock and a
		         // is the AM or PM marker.
		         gsonBuilder.setDateFormat("M/d/yy hh:mm a");
				
				Gson gson = gsonBuilder.create();
				history=gson.fromJson(respons,BugHistoryGson.class);


			} catch (Exception e) {

				// Any network or parse error is only printed and history stays null, which the
				// null check in onPostExecute handles.
				System.out.println("errror:" + e);

			}
			return null;
		}


		protected void onPostExecute(Void result) {
			
			
			super.onPostExecute(result);
			
			
			
			
			// The dialog is dismissed before the null check, so it closes on both success and
			// failure.
			progressDialog.dismiss();
			if(history!=null)
			{
				adapter=new BugHistoryListAdapter(getApplicationContext(), R.layout.snippet_list_row,
						history.getHistoryDetails());
				bug_history.setAdapter(adapter);
			}
			
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(BugHistory.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Loading please wait...");
			progressDialog.show();
		}
	}
}

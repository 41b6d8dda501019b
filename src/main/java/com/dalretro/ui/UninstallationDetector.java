/*
 * Watches for any broadcast it receives and, on each one, scans the installed apps on a background
 * thread, keeping only apps that have a launch intent. It then compares their package names with
 * the packages stored in ActivityLogDB, and sets the "callApi" flag in the "DalreTro" preferences
 * when a stored package is no longer installed. The inner OutletListApi task fetches a JSON report
 * with a GET request and matches its package entries against the scanned apps. For the first match
 * it shows a toast with that app's bug count, saves the app's details to the same preferences and
 * launches the app named by Utils.dalretro_package_name. The shared field applist is filled by
 * LoadApplications and read by OutletListApi, so the scan must finish before the report is
 * processed.
 */
package com.dalretro.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dalretro.ui.util.ActivityLogDB;
import com.dalretro.ui.util.AppPreferences;
import com.dalretro.ui.util.ConnectionDetector;
import com.dalretro.ui.util.RequestMethod;
import com.dalretro.ui.util.RestClient;
import com.dalretro.ui.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UninstallationDetector extends BroadcastReceiver {
	private PackageManager packageManager;
	private List<ApplicationInfo> applist = null;
	private int app_count = 0;
	/**
	 * Total number of analysis items across every Details entry in the report, summed in
	 * OutletListApi.doInBackground.
	 */
	private int bugg_count = 0;
	/**
	 * Bug count of the first report entry that matched an installed app; this is the number shown
	 * in the toast.
	 */
	private int bugg_count2 = 0;
	private List<ApplicationInfo> applist_new = null;
	public Context context;
	private ConnectionDetector con;
	/**
	 * analysis, developer_name, developer_email and developer_id are appended in the same loop as
	 * applist_new, so index k in each list describes applist_new.get(k).
	 */
	private ArrayList<String> analysis = new ArrayList<String>();
	private ArrayList<String> developer_name = new ArrayList<String>();
	private ArrayList<String> developer_email = new ArrayList<String>();
	private ArrayList<String> developer_id = new ArrayList<String>();
	private ArrayList<Long> installed = new ArrayList<Long>();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored in a field because both async tasks read it after onReceive has handed off the
		// work.
		this.context=context;
		packageManager=context.getPackageManager();
		con=new ConnectionDetector(context);
		new LoadApplications().execute();

	}

	/**
	 * Returns a new list of only those apps for which getLaunchIntentForPackage is non-null, in
	 * input order. A package that throws is logged and left out, and an empty input gives an empty
	 * list.
	 */
	private List<ApplicationInfo> checkForLaunchIntent(
			List<ApplicationInfo> list) {
		ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo info : list) {
			try {
				if (null != packageManager.getLaunchIntentForPackage(info.packageName)) {
					applist.add(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return applist;
	}

	private class LoadApplications extends AsyncTask<Void, Void, Void> {
        private String kk = "";

        @Override
        protected Void doInBackground(Void... params) {
            // The package query runs off the main thread, and its result is published through the
            // shared field applist.
            applist = checkForLaunchIntent(packageManager
                    .getInstalledApplications(PackageManager.GET_META_DATA));
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            ArrayList<String> package_list = new ArrayList<String>();
            ArrayList<String> old_packagelist = new ArrayList<String>();
            for (int i = 0; i < applist.size(); i++) {
                package_list.add(applist.get(i).packageName);
            }
            ActivityLogDB log = new ActivityLogDB(context);
            // Collects the Package_name column of every logged row into old_packagelist.
            Cursor cr = log.getAppsList();
            old_packagelist.clear();
            while (cr.moveToNext()) {
                old_packagelist.add(cr.getString(cr
                        .getColumnIndex("Package_name")));
            }
            // The cursor and database are closed before the comparison, which only needs the
            // in-memory lists.
            cr.close();
            log.close();
            // Packages logged earlier that are no longer installed
            old_packagelist.removeAll(package_list);
            AppPreferences prefs = new AppPreferences(context, "DalreTro");
            // Example: logged [a, b, c] and installed [a, c, d] leave [b], so the flag is set to
            // true. This task only ever sets the flag; it never clears it.
            if (old_packagelist.size() > 0) {
                prefs.SaveDataBoolean("callApi", true);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

    }
	/**
	 * Takes the report URL as params[0] and returns true only when the response parses and its
	 * Result is "success".
	 */
	public class OutletListApi extends AsyncTask<String, Boolean, Boolean> {

		/**
		 * Built when the task is constructed, so context must already be set by onReceive; in this
		 * class the dialog is only ever cancelled.
		 */
		ProgressDialog progressDialog = new ProgressDialog(context);

		private JSONObject analysis_entry;
		/**
		 * One map per Details entry, with the keys bug_count, analysis, note, package_name and the
		 * three developer fields.
		 */
		private ArrayList<HashMap<String, String>> desc = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			System.out.println("params[0]:" + params[0]);
			RestClient client = new RestClient(params[0]);

			// A failed request is only logged. Any response that does not parse then throws inside
			// the next try, and the task returns false.
			try {
				client.Execute(RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String json = client.getResponse();

			System.out.println("json:" + json);

			try {
				JSONObject in = new JSONObject(json);
				String msg = in.getString("Result");
				// Any Result other than "success" falls through to return false.
				if (msg.equals("success")) {
					JSONArray details = in.getJSONArray("Details");
					app_count = details.length();
					for (int i = 0; i < app_count; i++) {
						JSONObject each = details.getJSONObject(i);

						// Example: entries with 2 and 3 analysis items add 5 to bugg_count.
						bugg_count = bugg_count
								+ each.getJSONArray("analysis").length();

						HashMap<String, String> datas = new HashMap<String, String>();
						datas.put("bug_count", "" + each.getJSONArray("analysis").length());

						// Each pass writes the same keys from the same entry, so the map ends up
						// as it would after a single pass.
						for (int j = 0; j < each.length(); j++) {
							JSONArray analysis = each.getJSONArray("analysis");

							String analyses[] = new String[analysis.length()];
							String notes[] = new String[analysis.length()];
							// Each analysis item contributes one slot to analyses and one to
							// notes; a missing "analysis" or "note" key becomes " ".
							for (int a = 0; a < analysis.length(); a++) {
								try {
									analysis_entry = analysis.getJSONObject(a);
									System.out.println("analysis_entry:"
											+ analysis_entry.getString("analysis"));
									analyses[a] = analysis_entry.getString("analysis");
								} catch (Exception tt) {
									analyses[a] = " ";
								}
								try {
									notes[a] = analysis_entry.getString("note");
								} catch (Exception tt) {
									notes[a] = " ";
								}
							}

							// Joined with Utils.splitter, so ["x", "y"] becomes "x", then the
							// splitter, then "y".
							datas.put("analysis", StringUtils.join(analyses,
									Utils.splitter));
							datas.put("note", StringUtils.join(notes,
									Utils.splitter));
							// getString throws if any of these keys is missing, which aborts the
							// whole parse and returns false.
							datas.put("package_name",
									each.getString("package_name"));
							datas.put("developer_name",
									each.getString("developer_name"));
							datas.put("developer_email",
									each.getString("developer_email"));
							datas.put("developer_id",
									each.getString("developer_id"));
						}
						desc.add(datas);
					}
					return true;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			applist_new = checkForLaunchIntent(packageManager
					.getInstalledApplications(PackageManager.GET_META_DATA));
			// The list is emptied straight away, so only matches found below end up in
			// applist_new.
			applist_new.clear();
			if (success) {
				// Walks the report entries in response order and appends every scanned app with
				// the same package name. All five lists grow together, which keeps their indexes
				// aligned.
				for (int i = 0; i < desc.size(); i++) {
					for (int j = 0; j < applist.size(); j++) {
						if (desc.get(i).get("package_name")
								.equals(applist.get(j).packageName)) {
							System.out.println("applist.get(j).packageName"
									+ applist.get(j).packageName);
							// Only the first match sets bugg_count2. Example: if entry p1 (2 bugs)
							// is not installed and entry p2 (3 bugs) is, the toast names p2 with
							// 3.
							if (applist_new.isEmpty())
								bugg_count2 = Integer.parseInt(desc.get(i).get("bug_count"));
							applist_new.add(applist.get(j));
							analysis.add(desc.get(i).get("analysis"));
							developer_name.add(desc.get(i).get(
									"developer_name"));
							developer_email.add(desc.get(i).get(
									"developer_email"));
							developer_id
									.add(desc.get(i).get("developer_id"));

						}
					}
				}
				// With no installed match there is no app to report.
				if (applist_new.isEmpty()) {
					progressDialog.cancel();
					return;
				}
				// The toast and saved data describe only the first match, with its own bug count,
				// while bugg_count covers every entry in the response.
				ApplicationInfo app = applist_new.get(0);

				Toast.makeText(
						context,
						app.loadLabel(packageManager) + " contains "
								+ bugg_count2 + " serious security bugs",
						Toast.LENGTH_LONG).show();

				// bugg_count covers the whole report, so this block still runs when the matched
				// app itself has 0 items but another entry has some.
				if (bugg_count > 0) {
					Intent launchIntent = context.getPackageManager()
							.getLaunchIntentForPackage(Utils.dalretro_package_name);

					AppPreferences prefs = new AppPreferences(context, "DalreTro");

					// Stores the icon in a static field, where it stays reachable by other code in
					// the process after this receiver is done.
					AllAppsActivity.selected_icon = null;
					AllAppsActivity.selected_icon=app.loadIcon(packageManager);
					prefs.SaveDataBoolean("From_service", true);
					prefs.SaveData("app_name", ""
							+ app.loadLabel(packageManager));
					prefs.SaveData("app_package_name", app.packageName);
					prefs.SaveData("developer_name", developer_name.get(0));
					prefs.SaveData("analysis", analysis.get(0));
					prefs.SaveData("developer_email", developer_email
							.get(0));
					prefs.SaveData("developer_id", developer_id.get(0));

					if (launchIntent != null) {
						// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
						// receiver context rather than from an Activity.
						launchIntent
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(launchIntent);
					}
				}

				super.onPostExecute(success);
			}
			// Reached on both the success and the failure paths.
			progressDialog.cancel();
		}
	}

}

/*
 * Reacts to package-added broadcasts by scanning the newly installed app for security bugs, then
 * notifying the user and writing an activity-log entry. onReceive claims the static
 * installed_package_name as a guard and starts LoadApplications. That task decides install versus
 * update, makes sure the device has a GCM id, and hands a fresh Details to Utils.loadBugs. If the
 * device is online, WaitForResult then polls Details until it is loaded, shows the notification,
 * logs the scan and releases the guard. previous_package_name keeps a repeated broadcast for the
 * same package from being scanned twice.
 */
package com.dalretro.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.Time;

import com.dalretro.ui.util.ActivityLogDB;
import com.dalretro.ui.util.ConnectionDetector;
import com.dalretro.ui.util.Details;
import com.dalretro.ui.util.Utils;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InstallationDetector extends BroadcastReceiver {
	/**
	 * Created by LoadApplications, filled through Utils.loadBugs and read by WaitForResult once
	 * loaded.
	 */
	private Details details = null;

	private ApplicationInfo appInfo = null;
	/**
	 * Static, so the in-progress guard is shared across receiver instances.
	 */
	private static String installed_package_name = null;
	/**
	 * The package handled last; a broadcast naming it again is skipped as an update.
	 */
	private static String previous_package_name = null;

	private int app_count = 0;

	private int bugg_count = 0;

	private PackageManager packageManager;

	public Context context;



	private List<ApplicationInfo> applist_new = null;

	private ArrayList<String> analysis = new ArrayList<String>();

	private ArrayList<String> developer_name = new ArrayList<String>();

	private ArrayList<String> app_package = new ArrayList<String>();

	private ArrayList<String> developer_email = new ArrayList<String>();

	private ArrayList<String> developer_id = new ArrayList<String>();

	private ArrayList<Long> installed = new ArrayList<Long>();

	ApplicationInfo app;

	private ConnectionDetector con;

	/**
	 * Static; written by LoadApplications and read by WaitForResult to suppress the "no bugs"
	 * notification after an update.
	 */
	private static boolean app_is_updated = false;

	/**
	 * A single fixed id, so each new scan result replaces the previous notification.
	 */
	private int mId = 1020;
	/**
	 * Set in WaitForResult from the loaded details and shown in the notification text.
	 */
	private int currentapp_bug_count=0;

	@Override
	public void onReceive(Context receiverContext, Intent intent) {
		// Kept in a field because the later AsyncTask callbacks build notifications and database
		// entries from it.
		context = receiverContext;
		if (intent != null) {
			String action = intent.getAction();
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					final int uid = extras.getInt(Intent.EXTRA_UID);
					final PackageManager pm = context.getPackageManager();
					// A shared uid can map to several packages; only the first one is scanned.
					String[] pkgs = pm.getPackagesForUid(uid);
					if (pkgs != null && pkgs.length > 0) {

						// A non-null installed_package_name marks an install in progress, so
						// further broadcasts are ignored until WaitForResult (or, offline or on
						// an error, LoadApplications) clears it.
						if (installed_package_name == null) {
							installed_package_name = pkgs[0];
							if (previous_package_name != null
									&& previous_package_name
											.equals(installed_package_name)) {
								installed_package_name = null; // consider this
																// as update,
																// not install
							} else {
								app_count = 0;
								bugg_count = 0;
								packageManager = context.getPackageManager();
								con = new ConnectionDetector(context);
								// doInBackground of this task is empty, so all of its work runs in
								// onPostExecute on the main thread.
								new LoadApplications().execute();

							}
						}
					}
				}
			}
		}
	}

	private void updateAppInfo() {
		try {
			packageManager = context.getPackageManager();
			// On NameNotFoundException, appInfo keeps its previous value, which may be null;
			// callers check for that.
			appInfo = packageManager.getApplicationInfo(
					installed_package_name, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/* Keeps only the apps that have a launch intent */
	private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
		ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo info : list) {
			try {
				// An exception for one entry skips only that entry; the loop goes on.
				if (packageManager.getLaunchIntentForPackage(info.packageName) != null) {
					applist.add(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return applist;
	}

	/* Wait for the result from dalretro api */
	public class WaitForResult extends AsyncTask<String, Boolean, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * This polls every 100 ms for at most 60 s (600 polls), off the main thread, where the
		 * answer that sets loaded arrives.
		 */
		@Override
		protected Void doInBackground(String... params) {
			int interval = 100; // 100 msec
			int timeout = Utils.MAX_WAIT_TIME; // 1 min
			int wait_time = 0;
			// wait_time counts only the sleep intervals, and an interrupt does not end the loop.
			while (!details.getLoaded() && (wait_time < timeout)) {
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				wait_time += interval;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// On timeout there is no notification and no log entry, but the guard is still
			// released below.
			if (details.getLoaded()) {
				String app_name = details.getTitle();
				if (appInfo == null || packageManager == null) {
					updateAppInfo();
				}

				if (((app_name == null) || "".equals(app_name)) && appInfo != null) {

					details.setTitle(packageManager.getApplicationLabel(
							appInfo).toString()); // Getting app name,if api has
													// not sent
					
				}
				currentapp_bug_count=details.getBugs();

				// Bugs always notify; zero bugs notify only for a fresh install. For example, an
				// update with 0 bugs shows nothing but is still logged.
				if (currentapp_bug_count > 0){
					Notification(true);
				}
				else {
					// do not display notification for update.
					if(app_is_updated == false)
					Notification(false);
				}
				Utils.appPrefs.SaveDataBoolean("callApi",true);
				
				ActivityLogDB log=new ActivityLogDB(context);
				ContentValues cv=new ContentValues();
			
				Time now = new Time();
				now.setToNow();
			
				// Fields are unpadded and month is 0-based in Time, so day 5, month index 2 and
				// 9:05:07 become "5:3:<year>" and "9:5:7".
				String dateformat=now.monthDay+":"+(now.month+1)+":"+now.year;
				String timeformat=now.hour+":"+now.minute+":"+now.second;
				cv.put("Date", dateformat);
				cv.put("Time", timeformat);
				cv.put("Procces", "Apps automatically scanned");
				cv.put("Description","Found "+installed_package_name+" app with "+currentapp_bug_count+" serious security bugs");
				log.insertActivities(cv);
				log.close();				
			}
			// Runs whether or not the result arrived, so the next install is handled, while a
			// repeat broadcast for this package is treated as an update.
			previous_package_name = installed_package_name;
			installed_package_name = null;
			super.onPostExecute(result);
		}

	}

	private void Notification(boolean has_bugs) {

		/* fetching app_name . */		
		String applicationName;
		// Falls back to "(unknown)" when the package lookup failed.
		applicationName = appInfo != null ? ((String) packageManager
				.getApplicationLabel(appInfo)) : "(unknown)";
		
		NotificationCompat.Builder mBuilder = null;

		Intent notificationIntent = null;

		// With bugs, the details and icon reach AppInfo through static fields; without bugs, the
		// tap opens AllAppsActivity.
		if (has_bugs) {
			mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.icon_small)
					.setContentTitle("DalreTro")
					.setContentText(applicationName+" has "+ currentapp_bug_count+" security bug");
			
			AppInfo.details = details;
			notificationIntent = new Intent(context, AppInfo.class);
			AllAppsActivity.selected_icon = appInfo != null ? appInfo.loadIcon(packageManager) : null;
		} else {
			mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.icon_small)
			.setContentTitle("DalreTro")
			.setContentText(applicationName+"  has no security bug");

			notificationIntent = new Intent(context, AllAppsActivity.class);
		}

		// Creates an explicit intent for an Activity in your app
		

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		 stackBuilder.addParentStack(AllAppsActivity.class);

		stackBuilder.addNextIntent(notificationIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT means a single shared PendingIntent whose extras
		// each scan replaces.
		PendingIntent resultPendingIntent = stackBuilder
				.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(true);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(mId, mBuilder.build());
	}

	/* Background thread to load applications */
	private class LoadApplications extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				updateAppInfo();
				if (null != appInfo) {
					// check again if it is update or install
					String app_path = appInfo.sourceDir;
					// The APK's modification time is compared with the recorded install time; at
					// least 1000 ms apart counts as an update. For example, 500 ms later means a
					// fresh install, and 5000 ms later means an update.
					long update = new File(app_path).lastModified();
					long install = Utils.getInstallTime(packageManager,
							installed_package_name).getTime();
					if ((update - install) >= 1000) {
						app_is_updated = true;
					} else {
						app_is_updated = false;
					}
				}

				// Stays empty if checkManifest or getRegistrationId throws, since both exceptions
				// are swallowed.
				String reg_id = "";
				try {
					GCMRegistrar.checkManifest(context);
					reg_id = GCMRegistrar.getRegistrationId(context);
				} catch (Exception e) {
				}

				try {
					// Registration runs only when no id exists yet; the id arrives later in
					// GCMIntentService.onRegistered.
					if (reg_id.equals(""))
						GCMRegistrar.register(context, Utils.GCMSenderId);
				} catch (Exception e) {
				}

				// load bugs
				details = new Details();
				details.setPackage_name(installed_package_name);
				Utils.loadBugs(details, "AppInstall");
				// When offline, WaitForResult never starts, so no notification or log entry
				// follows, and the marker is cleared here so that the next install is handled.
				if (con.isConnectingToInternet())
					new WaitForResult().execute();
				else
					installed_package_name = null;
				
			} catch (Exception e) {
				// Any failure releases the guard so later installs are not blocked.
				installed_package_name = null;
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}

}

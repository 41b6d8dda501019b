/*
 * Turns each incoming GCM push into a custom notification and stores the registration id once the
 * device is registered. handleMessage copies the message extras into static Utils fields, so every
 * later push overwrites the previous values. It then picks a tap target into resultIntent, fills
 * the widget layout with the title and message, and posts the notification. A message without a
 * "url" extra produces no notification at all.
 */
package com.dalretro.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dalretro.ui.util.Utils;
import com.google.android.gcm.GCMBaseIntentService;

import org.apache.commons.lang3.StringUtils;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The base class registers for the sender id given here.
		super(Utils.GCMSenderId);
	}

	@Override
	protected void onError(Context context, String regId) {
		// The notice is only logged; nothing in this class retries registration.
		Log.e("", "error registration id : " + regId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		handleMessage(context, intent);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		handleRegistration(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	public void onNotification() {
	}

	private void handleMessage(Context context, Intent intent) {
		System.out.println("inside handle");
		Utils.notimsg = intent.getStringExtra("Message");
		Utils.notititle = intent.getStringExtra("title");
		Utils.notiurl = intent.getStringExtra("url");  
		Utils.notiimgurl = intent.getStringExtra("Image_url");
		final String user_actions=StringUtils.defaultString(intent.getStringExtra("user_actions"));
		// resultIntent is a field, so it is reset here to keep a target from an earlier message
		// off this one.
		resultIntent = null;
		
		System.out.println("Utils.notiimgurl :"+Utils.notiimgurl);

		if ((Utils.notiurl != null)) {
		
	
			
			// With no image URL, a tap opens the url itself. With one, the "user_actions" extra
			// picks the screen to open; a missing extra counts as empty.
			if (Utils.notiimgurl == null){
				resultIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(Utils.notiurl));
			}else {
				// Matching uses contains and runs top to bottom, so any value holding
				// "ask_for_fix" wins over the later checks; an empty value falls through to
				// BugsFixedList.
				if(user_actions.contains("ask_for_fix"))
				{//do nothing
					
				}
				else if(user_actions.contains("uninstall_immediately"))
				{
					resultIntent = new Intent(context,
							SplashScreen.class);
				}
				else if(user_actions.contains("uninstall_after_30_days"))
				{	
				}
				else
				{
					resultIntent = new Intent(context,
							BugsFixedList.class);
				}	
			}
			System.out.println("Utils.notiurl :"+Utils.notiurl);
			System.out.println("Utils.notititle :"+Utils.notititle);
			System.out.println("Utils.notimsg :"+Utils.notimsg);
			Toast.makeText(context, "Push notification",
					Toast.LENGTH_LONG).show();
			// From here on, StrictMode checks are lifted for the current thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);	   
		   System.out.println("india");

		  RemoteViews remoteViews = new RemoteViews(this.getPackageName(),
					R.layout.widget);
		  
		  
		   remoteViews.setTextViewText(R.id.app_name, Utils.notititle);
		   remoteViews.setTextViewText(R.id.message, Utils.notimsg);
			
			try {
				remoteViews.setImageViewResource(R.id.app_icon, R.drawable.icon_small);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The content comes only from remoteViews and no content intent is set, so a tap works
			// only through the click handler on the fulllay view.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context)
					.setSmallIcon(R.drawable.icon_small)
					.setContent(remoteViews);
			
					mBuilder.setAutoCancel(true);
			
					// The "do nothing" actions set no target: their notification has no tap target.
					if (resultIntent != null) {
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
					// The target sits on top of AllAppsActivity's parent chain, so Back from it
					// returns into the app.
					stackBuilder.addParentStack(AllAppsActivity.class);
					
					stackBuilder.addNextIntent(resultIntent);

					// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and
					// replaces its extras on each push.
					PendingIntent resultPendingIntent =stackBuilder.getPendingIntent(0,
									PendingIntent.FLAG_UPDATE_CURRENT);
					remoteViews.setOnClickPendingIntent(R.id.fulllay,
							resultPendingIntent);
					}
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// The fixed id 100 makes each push replace the previous notification rather
					// than stack.
					mNotificationManager.notify(100, mBuilder.build());

		}
	}

	/**
	 * The id is kept in Utils and in the preference that the scan sends as device_token.
	 */
	private void handleRegistration(Context context, String registrationId) {
		Utils.registrationId = registrationId;
		Utils.appPrefs.SaveData("registration_id", registrationId);
	}
	/**
	 * Only meaningful during a single handleMessage call.
	 */
	private Intent resultIntent;

}

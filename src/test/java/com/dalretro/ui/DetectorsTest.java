/*
 * Drives the package broadcast receivers and the push service through Robolectric and checks what
 * they produce: notifications, rows in the activity log, the callApi preference and the activity a
 * notification opens. Idling the main looper delivers broadcasts, and settle or waitFor lets their
 * background tasks finish before any assertion. The shared NotificationManager shadow finds a
 * notification by id, and cancelAll clears earlier ones so a later lookup sees only new posts.
 */
package com.dalretro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalretro.ui.util.ActivityLogDB;
import com.dalretro.ui.util.Utils;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The package receivers and the push service, started as the manifest declares them. */
public class DetectorsTest extends AppTestBase {

	/**
	 * Each test instance takes the application and its notification service once; the shadow
	 * records what is posted.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);

	/** Robolectric registers manifest receivers by action alone, so the intent carries no package: data. */
	private void broadcast(String action, int uid) {
		Intent intent = new Intent(action);
		intent.putExtra(Intent.EXTRA_UID, uid);
		app.sendBroadcast(intent);
	}

	/** Delivers the sent broadcasts, waits for the AsyncTasks they queued on the serial executor, then runs their results. */
	private static void settle() {
		// One idle delivers the queued broadcasts, whose receivers start their AsyncTasks.
		waitFor(() -> true);
		AtomicBoolean done = new AtomicBoolean();
		// The serial executor runs tasks one at a time in order, so this marker runs only after
		// every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		// The last idle runs the onPostExecute callbacks those tasks posted.
		waitFor(() -> true);
	}

	/**
	 * Opens, counts and closes both cursor and database on every call, so waitFor can poll it
	 * repeatedly.
	 */
	private int logRows() {
		ActivityLogDB log = new ActivityLogDB(app);
		Cursor rows = log.retriveActivities();
		int count = rows.getCount();
		rows.close();
		log.close();
		return count;
	}

	@Test
	public void installOfAppWithBugsNotifiesAndOpensItsBugsEvenAfterAnOfflineInstall() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network the install must produce neither a notification nor a log row.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		installApp("com.example.offline", "Offline Notes", 10200);
		broadcast(Intent.ACTION_PACKAGE_ADDED, 10200);
		settle();
		assertNull(notifications.getNotification(1020));
		assertEquals(0, logRows());
		shadowOf(connectivity).setActiveNetworkInfo(online);

		installApp("com.example.chatter", "Chatter Messenger", 10201);
		broadcast(Intent.ACTION_PACKAGE_ADDED, 10201);
		// Both conditions are awaited, since the notification and the flag can be set at different
		// moments.
		waitFor(() -> notifications.getNotification(1020) != null && Utils.getPrefsDataBoolean("callApi"));

		Notification shown = notifications.getNotification(1020);
		assertEquals("Chatter Messenger has 2 security bug", shadowOf(shown).getContentText().toString());
		Intent target = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(AppInfo.class.getName(), target.getComponent().getClassName());
		// The static details that AppInfo reads hold the two bugs of the newly installed package,
		// so tapping the notification shows them.
		assertEquals(2, AppInfo.details.bug_records.size());
		Cursor log = new ActivityLogDB(app).retriveActivities();
		log.moveToFirst();
		assertEquals("Apps automatically scanned", log.getString(log.getColumnIndex("Procces")));
	}

	@Test
	public void installOfCleanAppNotifiesAndRepeatCountsAsUpdate() throws Exception {
		installApp("com.example.weather", "Sunny Weather", 10202);
		broadcast(Intent.ACTION_PACKAGE_ADDED, 10202);
		waitFor(() -> notifications.getNotification(1020) != null);
		assertEquals("Sunny Weather  has no security bug",
				shadowOf(notifications.getNotification(1020)).getContentText().toString());
		waitFor(() -> logRows() == 1);

		// A second ADDED broadcast for a package already in the log must neither notify again nor
		// add a row.
		manager.cancelAll();
		broadcast(Intent.ACTION_PACKAGE_ADDED, 10202);
		settle();
		assertNull(notifications.getNotification(1020));
		assertEquals(1, logRows());
	}

	@Test
	public void uninstallSetsCallApiOnlyWhenALoggedAppIsGone() throws Exception {
		installApp("com.example.wallet", "Pocket Wallet", 10203);
		ContentValues cv = new ContentValues();
		cv.put("Package_name", "com.example.wallet");
		// Logs the package directly, without an install broadcast.
		new ActivityLogDB(app).insertappnames(cv);

		// While the logged package is still installed, a removal leaves callApi false.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, 0);
		settle();
		assertFalse(Utils.getPrefsDataBoolean("callApi"));

		shadowOf(app.getPackageManager()).deletePackage("com.example.wallet");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, 0);
		waitFor(() -> Utils.getPrefsDataBoolean("callApi"));
	}

	private View push(String url, String imageUrl, String userActions) {
		Intent message = new Intent(GCMBaseIntentService.ACTION_MESSAGE);
		message.putExtra("title", "Bug fixed");
		message.putExtra("Message", "Pocket Wallet fixed its PIN bug");
		message.putExtra("url", url);
		message.putExtra("Image_url", imageUrl);
		message.putExtra("user_actions", userActions);
		manager.cancelAll();
		// Starts the service with flags 0 and start id 1, as for one delivered message.
		Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
		waitFor(() -> notifications.getNotification(100) != null);
		// Inflates the notification's RemoteViews into a throwaway parent to read its texts and to
		// get a view whose click fires the notification's target.
		View shown = notifications.getNotification(100).contentView.apply(app, new FrameLayout(app));
		assertEquals("Bug fixed", ((TextView) shown.findViewById(R.id.app_name)).getText().toString());
		assertEquals("Pocket Wallet fixed its PIN bug", ((TextView) shown.findViewById(R.id.message)).getText().toString());
		return shown.findViewById(R.id.fulllay);
	}

	private Intent tap(View notification) {
		// Returns null when the click started nothing.
		notification.performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void pushRegistrationAndMessagesOpenTheirTargets() {
		Intent registration = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		registration.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "reg-42");
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		waitFor(() -> "reg-42".equals(Utils.getPrefsData("registration_id")));

		// With no image the url opens as a link; with an image, the user_actions value picks the
		// screen.
		Intent page = tap(push("https://www.service.example/news", null, null));
		assertEquals(Uri.parse("https://www.service.example/news"), page.getData());
		Intent splash = tap(push("u", "https://www.service.example/i.png", "uninstall_immediately"));
		assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
		Intent fixed = tap(push("u", "https://www.service.example/i.png", "notify_fix"));
		assertEquals(BugsFixedList.class.getName(), fixed.getComponent().getClassName());
		assertEquals(BugsFixedList.class.getName(), tap(push("u", "https://www.service.example/i.png", null)).getComponent().getClassName());
		// An ask_for_fix message opens nothing.
		assertNull(tap(push("u", "https://www.service.example/i.png", "ask_for_fix")));
	}
}

/*
 * Robolectric tests of screens started here as an outside caller would start them. The screens are
 * MailDeveloper, BugHistory, BugsFixedList and WebViewActivity, plus the activity-log list
 * adapter. These screens read shared static fields, such as AppInfo.BUGID, MESSAGE, DAYS_AGO and
 * Utils.notiurl, and preferences. The tests therefore set that state before building each
 * activity. The mail test also checks what the send writes, both to the log database and to the
 * later BugHistory list. The BugsFixedList test depends on an earlier main-screen scan.
 */
package com.dalretro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalretro.subclasses.ActivityLogListAdapter;
import com.dalretro.subclasses.DateDetails;
import com.dalretro.ui.util.ActivityLogDB;
import com.dalretro.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Screens that the app declares but does not open itself, started as a caller would. */
public class OtherScreensTest extends AppTestBase {

	/**
	 * MailDeveloper reads the static AppInfo fields set here when it is created; buggName shows
	 * MESSAGE. The app_name extra ends up in the log description.
	 */
	private MailDeveloper mailDeveloper() {
		AppInfo.BUGID = "2001";
		AppInfo.MESSAGE = "Bug #1: PIN can be brute-forced";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MailDeveloper.class).putExtra("app_name", "Pocket Wallet");
		return Robolectric.buildActivity(MailDeveloper.class, intent).setup().get();
	}

	@Test
	public void mailDeveloperSendsAMessageThatBugHistoryLists() {
		Utils.appPrefs.SaveData("user_name", "alice");
		MailDeveloper mail = mailDeveloper();
		assertEquals("Bug #1: PIN can be brute-forced", ((TextView) mail.findViewById(R.id.buggName)).getText().toString());
		// The saved user_name is filled into the e-mail field.
		assertEquals("alice", ((EditText) mail.findViewById(R.id.useremail)).getText().toString());
		((RadioButton) mail.findViewById(R.id.radioButton2)).setChecked(true);
		((CheckBox) mail.findViewById(R.id.checkBox1)).setChecked(true);
		// Checking the controls updates these public fields, so the chosen options are visible
		// without sending.
		assertEquals("uninstall_after_30_days", mail.user_actions);
		assertEquals("yes", mail.share_with_friends);
		((EditText) mail.findViewById(R.id.description)).setText("Please limit PIN tries & fix it");
		mail.send(null);
		waitFor(mail::isFinishing);
		// After a successful send the description is cleared and the activity finishes.
		// urgedeveloper_count goes from unset to 1.
		assertEquals("", ((EditText) mail.findViewById(R.id.description)).getText().toString());
		assertEquals(1, Utils.getPrefsDataInt("urgedeveloper_count"));
		Cursor log = new ActivityLogDB(mail).retriveActivities();
		log.moveToFirst();
		assertEquals("Contacted developer", log.getString(log.getColumnIndex("Procces")));
		assertEquals("Mailed to the developer of Pocket Wallet", log.getString(log.getColumnIndex("Description")));
		log.close();

		MailDeveloper empty = mailDeveloper();
		// With an empty description the send fails with a toast and the screen stays open.
		empty.send(null);
		waitFor(() -> "Error contacting developer!!!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!empty.isFinishing());

		// MESSAGE is set again and DAYS_AGO is set because BugHistory reads both when it is
		// created. Its single row is the message sent above, prefixed, with the & kept as typed.
		AppInfo.MESSAGE = "Bug #1: PIN can be brute-forced";
		AppInfo.DAYS_AGO = "Discovered 92 days ago";
		BugHistory history = Robolectric.buildActivity(BugHistory.class).setup().get();
		final ListView messages = (ListView) history.findViewById(R.id.bug_history);
		waitFor(() -> messages.getAdapter() != null);
		assertEquals("Discovered 92 days ago", ((TextView) history.findViewById(R.id.days_ago)).getText().toString());
		assertEquals(1, messages.getAdapter().getCount());
		View row = messages.getAdapter().getView(0, null, messages);
		assertEquals("You sent a message to the developer: Please limit PIN tries & fix it",
				((TextView) row.findViewById(R.id.message_mail)).getText().toString());
	}

	/**
	 * Waits for the fixed-apps list, checks that it holds only Quick Notes, and returns that row's
	 * action label.
	 */
	private static String status(BugsFixedList fixed) {
		final ListView list = (ListView) fixed.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Quick Notes", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		return ((TextView) row.findViewById(R.id.textView3)).getText().toString();
	}

	@Test
	public void bugsFixedListOffersUpdateOrInstall() throws Exception {
		installApp("com.example.notes", "Quick Notes", 10501);
		// BugsFixedList shows what the main-screen scan found, so the scan must finish before it
		// is built.
		AllAppsActivity main = Robolectric.buildActivity(AllAppsActivity.class).setup().get();
		final GridView grid = (GridView) main.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null);

		BugsFixedList fixed = Robolectric.buildActivity(BugsFixedList.class).setup().get();
		// While the package is installed the label is Update, and a row click opens the store page
		// for that package.
		assertEquals("Update", status(fixed));
		ListView list = (ListView) fixed.findViewById(R.id.listView1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("market://details?id=com.example.notes", shadowOf(fixed).getNextStartedActivity().getDataString());

		// Once the package is removed, a new BugsFixedList labels the same row Install.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.notes");
		assertEquals("Install", status(Robolectric.buildActivity(BugsFixedList.class).setup().get()));

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Robolectric.buildActivity(BugsFixedList.class).setup();
		waitFor(() -> "No Internet Connection!!!".equals(ShadowToast.getTextOfLatestToast()));
		// getLatestDialog must find a dialog here, or this line throws. Without a network that
		// dialog ends up dismissed.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void webViewActivityLoadsTheUrlAndBackWalksItsHistory() {
		// notiurl is static and read when the activity is created, so it is set first.
		Utils.notiurl = "https://www.service.example/news";
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		WebView page = (WebView) web.findViewById(R.id.webView1);
		assertEquals("https://www.service.example/news", shadowOf(page).getLastLoadedUrl());
		// When the page can go back, the back key calls goBack once and leaves the activity open.
		// When it cannot, the back key finishes the activity.
		shadowOf(page).setCanGoBack(true);
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		shadowOf(page).setCanGoBack(false);
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}

	@Test
	public void activityLogRowsShowNewestFirst() {
		ActivityLogDB log = new ActivityLogDB(RuntimeEnvironment.getApplication());
		// The rows are inserted in order: scanned, then contacted.
		for (String process : new String[] { "Apps manually scanned", "Contacted developer" }) {
			ContentValues cv = new ContentValues();
			cv.put("Date", "16:12:2026");
			cv.put("Time", "9:5:3");
			cv.put("Procces", process);
			cv.put("Description", process + " once");
			log.insertActivities(cv);
		}
		List<DateDetails> rows = new ArrayList<DateDetails>();
		Cursor cursor = log.retriveActivities();
		// A new cursor sits before its first row, so moveToNext visits every row with none
		// skipped.
		while (cursor.moveToNext())
			rows.add(new DateDetails(cursor.getString(cursor.getColumnIndex("Procces")), cursor.getString(cursor.getColumnIndex("Date")),
					cursor.getString(cursor.getColumnIndex("Time")), cursor.getString(cursor.getColumnIndex("Description"))));
		cursor.close();
		log.close();
		ActivityLogListAdapter adapter = new ActivityLogListAdapter(RuntimeEnvironment.getApplication(), R.layout.activitylog_list_item, rows);
		// Row 0 is the later insert, so the cursor returns rows newest first. The adapter joins
		// date and time with ", " as "16:12:2026, 9:5:3".
		View newest = adapter.getView(0, null, null);
		assertEquals("Contacted developer", ((TextView) newest.findViewById(R.id.procces)).getText().toString());
		assertEquals("16:12:2026, 9:5:3", ((TextView) newest.findViewById(R.id.DateandTime)).getText().toString());
		assertEquals("Contacted developer once", ((TextView) newest.findViewById(R.id.Desc)).getText().toString());
	}
}

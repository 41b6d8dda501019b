/*
 * Robolectric tests that open the bug details screen as a user does, by tapping the first scanned
 * app. They press each row button and check the dialog, share text, store link or delete request
 * it produces. One test switches to a PRO user, removes the package and resumes the screen to see
 * it close and log the uninstall. Another checks that the demo request gives its bonus only once.
 */
package com.dalretro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalretro.ui.util.ActivityLogDB;
import com.dalretro.ui.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The bug details screen, opened by a tap in the main screen's grid. */
public class AppInfoTest extends AppTestBase {

	/**
	 * Installs the package, waits for the asynchronous scan to fill the grid, taps position 0 and
	 * builds AppInfo from the intent that tap started, so the screen gets the extras the app would
	 * pass.
	 */
	private ActivityController<AppInfo> openChatter() throws Exception {
		installApp("com.example.chatter", "Chatter Messenger", 10401);
		AllAppsActivity main = Robolectric.buildActivity(AllAppsActivity.class).setup().get();
		final GridView grid = (GridView) main.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(AppInfo.class, open).setup();
	}

	/**
	 * Builds the row with no view to recycle, so each call returns a fresh view bound to that bug.
	 */
	private static View row(AppInfo info, int position) {
		ListView bugs = (ListView) info.findViewById(R.id.listView1);
		return bugs.getAdapter().getView(position, null, bugs);
	}

	private static Button button(View row, int id) {
		return (Button) row.findViewById(id);
	}

	/**
	 * Warn friends starts a chooser, and the share intent sits inside it under EXTRA_INTENT.
	 */
	private static Intent chosen(AppInfo info) {
		return shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void showsTheAppAndItsBugRows() throws Exception {
		AppInfo info = openChatter().get();
		assertEquals("Chatter Messenger", ((TextView) info.findViewById(R.id.appName)).getText().toString());
		assertEquals("Developed by Loud Labs", ((TextView) info.findViewById(R.id.textView_develeopername)).getText().toString());
		assertEquals("Encrypted storage: Messages are stored encrypted\n",
				((TextView) info.findViewById(R.id.textView_FeatureDetails)).getText().toString());
		assertEquals(2, ((ListView) info.findViewById(R.id.listView1)).getAdapter().getCount());

		View first = row(info, 0);
		assertEquals("Bug #1: Messages can be read by other apps", ((TextView) first.findViewById(R.id.analysis)).getText().toString());
		click(button(first, R.id.button_watch_demo));
		// The demo button opens a dialog whose WebView loads the video page, with the clip's
		// address URL-encoded as video_url.
		WebView video = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView1);
		assertEquals("https://www.bugtracker.example/view_video.php?video_url=https%3A%2F%2Fwww.bugtracker.example%2Fvideos%2F1001.mp4",
				shadowOf(video).getLastLoadedUrl());
		Dialog demo = ShadowDialog.getLatestDialog();
		ListView bugs = (ListView) info.findViewById(R.id.listView1);
		// Passing the first row as the view to recycle checks that the second bug rebinds the
		// button to its no-demo state.
		Button noDemo = button(bugs.getAdapter().getView(1, row(info, 0), bugs), R.id.button_watch_demo);
		assertEquals("No Demo Available", noDemo.getText().toString());
		click(noDemo);
		// No new dialog appears, so the latest one is still the demo dialog.
		assertSame(demo, ShadowDialog.getLatestDialog());

		click(button(first, R.id.button_leave_comment));
		assertEquals("This feature is in development", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		click(button(first, R.id.button_warn_friends));
		assertTrue(chosen(info).getStringExtra(Intent.EXTRA_TEXT).startsWith(
				"The app Chatter Messenger has an dangerous security bug: Messages can be read by other apps."));

		Button uninstall = button(first, R.id.button_uninstall);
		assertEquals("Temporarily Uninstall", uninstall.getText().toString());
		click(uninstall);
		AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This feature is for PRO-user only", shadowOf(pro).getTitle().toString());
		click(pro.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(Upgrade.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void proUserUninstallsThenTheAppIsLoggedGoneAndCanBeInstalledAgain() throws Exception {
		ActivityController<AppInfo> controller = openChatter();
		AppInfo info = controller.get();
		// Saved after the screen opened, so the uninstall button must read the user type at click
		// time.
		Utils.appPrefs.SaveData("user_type", "PRO");
		click(button(row(info, 0), R.id.button_uninstall));
		Intent delete = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.chatter", delete.getDataString());

		// Removes the package behind the screen's back; the pause and resume let the screen see on
		// resume that it is gone.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.chatter");
		controller.pause().resume();
		// The screen then finishes, toasts, raises callApi and writes an uninstall row to the log.
		waitFor(info::isFinishing);
		assertEquals("App uninstalled succesfully", ShadowToast.getTextOfLatestToast());
		assertTrue(Utils.getPrefsDataBoolean("callApi"));
		Cursor log = new ActivityLogDB(info).retriveActivities();
		log.moveToFirst();
		assertEquals("App uninstalled", log.getString(log.getColumnIndex("Procces")));
		log.close();

		// Built with no intent, so the app shown comes from state kept past the first screen; with
		// the package gone, the button offers install and opens the store page.
		AppInfo again = Robolectric.buildActivity(AppInfo.class).setup().get();
		Button install = button(row(again, 0), R.id.button_uninstall);
		assertEquals("Install the App", install.getText().toString());
		click(install);
		assertEquals("market://details?id=com.example.chatter", shadowOf(again).getNextStartedActivity().getDataString());
	}

	@Test
	public void requestDemoOncePerScreen() throws Exception {
		AppInfo info = openChatter().get();
		// Called directly with a null view, which the handler tolerates here.
		info.requesestDemo(null);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.image_ok));
		waitFor(() -> "Congratulations. You got 1 bonus point for this activity".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, Utils.getPrefsDataInt("requesteddemo_count"));
		assertTrue(Utils.getPrefsDataBoolean("callApi"));

		info.requesestDemo(null);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.image_ok));
		// Checked without waiting, because a second request for the same app is refused on the
		// click itself.
		assertEquals("Sorry. You can request video demo only once for an application", ShadowToast.getTextOfLatestToast());

		info.requesestDemo(null);
		Dialog cancelled = ShadowDialog.getLatestDialog();
		// Cancel just closes the dialog.
		click(cancelled.findViewById(R.id.image_cancel));
		assertTrue(!cancelled.isShowing());
	}
}

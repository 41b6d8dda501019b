/*
 * Exercises the main screen as a user would: a scan of two installed packages, a store search
 * typed with Enter, taps on the search results, the grid toggles and the rules dialog. Results
 * arrive from background work, so each step waits for an adapter, a count or a new toast before
 * asserting. The first test ends by restarting the screen without the static search text to check
 * that starts fall back to scanning.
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
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalretro.subclasses.ApplicationListAdapter;
import com.dalretro.ui.util.Details;
import com.dalretro.ui.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, as a user meets them. */
public class MainJobsTest extends AppTestBase {

	/**
	 * Both packages are installed before the activity is built, and the wait covers the scan that
	 * fills the grid off the main thread.
	 */
	private ActivityController<AllAppsActivity> scanned() throws Exception {
		installApp("com.example.chatter", "Chatter Messenger", 10301);
		installApp("com.example.notes", "Quick Notes", 10302);
		ActivityController<AllAppsActivity> controller = Robolectric.buildActivity(AllAppsActivity.class).setup();
		final GridView grid = (GridView) controller.get().findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null);
		return controller;
	}

	private static String rowText(GridView grid, int position, int id) {
		// A fresh row per call, with nothing to recycle.
		View row = grid.getAdapter().getView(position, null, grid);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void search(AllAppsActivity main, String query) {
		EditText field = (EditText) main.findViewById(R.id.editTextSearch);
		field.setText(query);
		// The Enter key press is what starts the search.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void storeSearchMarksAppsAndOpensThem() throws Exception {
		ActivityController<AllAppsActivity> controller = scanned();
		AllAppsActivity main = controller.get();
		final GridView results = (GridView) main.findViewById(R.id.GridView_playStore);
		search(main, "Loud Labs");
		// The results grid has no adapter until the search returns.
		waitFor(() -> results.getAdapter() != null);
		assertEquals("App Search", main.getTitle().toString());
		assertEquals(2, results.getAdapter().getCount());
		assertEquals("Chatter Messenger", rowText(results, 0, R.id.app_name));
		assertEquals("2 Bugs", rowText(results, 0, R.id.app_bug_count));
		assertEquals("", rowText(results, 1, R.id.app_bug_count)); // Sunny Weather: no bugs, no badges
		// The toast counts the bugs across the displayed results.
		assertEquals("2 critical bugs found in apps displayed", ShadowToast.getTextOfLatestToast());

		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(warning).getTitle().toString());
		// An app with bugs shows a warning first; its negative button still opens the details
		// screen, with the static details set to that package.
		click(warning.getButton(DialogInterface.BUTTON_NEGATIVE));
		Intent info = shadowOf(main).getNextStartedActivity();
		assertEquals(AppInfo.class.getName(), info.getComponent().getClassName());
		assertEquals("com.example.chatter", AppInfo.details.getPackage_name());

		results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);
		// A result with no bugs goes straight to its store page.
		assertEquals("market://details?id=com.example.weather", shadowOf(main).getNextStartedActivity().getDataString());

		search(main, "Paper");
		waitFor(() -> results.getAdapter().getCount() == 1);
		assertEquals("2 Badges", rowText(results, 0, R.id.app_bug_count));
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		AlertDialog badges = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Info", shadowOf(badges).getTitle().toString());
		// A result with badges shows an info dialog whose positive button opens the store page.
		click(badges.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("market://details?id=com.example.notes", shadowOf(main).getNextStartedActivity().getDataString());

		assertTrue(Utils.getPrefsDataBoolean("showPlaystoreSearch"));
		// The toast count is taken first, so the wait sees a new toast and not the earlier one.
		final int toasts = ShadowToast.shownToastCount();
		// Resuming with showPlaystoreSearch set repeats the search, and its toast now reports no
		// critical bugs.
		controller.pause().resume();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("No critical bugs founds in apps displayed", ShadowToast.getTextOfLatestToast());

		search(main, "");
		// An empty query is refused with a toast.
		assertEquals("Enter text!!!", ShadowToast.getTextOfLatestToast());

		// The next start, without the search text: once the user rescans, later starts scan again.
		SplashScreen.search_text = null;
		AllAppsActivity restarted = Robolectric.buildActivity(AllAppsActivity.class).setup().get();
		// Without search text the screen starts in scan mode.
		assertEquals("App Scan", restarted.getTitle().toString());
		final GridView rescanned = (GridView) restarted.findViewById(R.id.gridview);
		// This image starts the rescan.
		click(restarted.findViewById(R.id.imageView2));
		waitFor(() -> rescanned.getAdapter() != null);
		// The third start, built right after, fills its own grid.
		final GridView next = (GridView) Robolectric.buildActivity(AllAppsActivity.class).setup().get().findViewById(R.id.gridview);
		waitFor(() -> next.getAdapter() != null);
	}

	@Test
	public void gridToggleAndRules() throws Exception {
		AllAppsActivity main = scanned().get();
		Details gone = new Details();
		gone.setPackage_name("com.example.gone");
		gone.setImage_path("https://www.service.example/logos/gone.png");
		Details installed = new Details();
		installed.setPackage_name("com.example.notes");
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		ApplicationListAdapter adapter = new ApplicationListAdapter(main, R.layout.snippet_list_row,
				new ArrayList<Details>(Arrays.asList(gone, installed)));
		// Row 0's view is recycled for row 1, so both entries' image loads target the same
		// ImageView.
		ImageView icon = (ImageView) adapter.getView(1, adapter.getView(0, null, grid), grid).findViewById(R.id.app_icon);
		Drawable notesIcon = icon.getDrawable();
		// The earlier entry's image load fails soon after; it must not land on the recycled row.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			// Each pass runs the main looper so that a finished load's callback gets a chance to
			// land.
			waitFor(() -> true);
			assertSame(notesIcon, icon.getDrawable());
		}

		// Both toggle handlers are called directly with a null view and swap which of the two
		// panes is visible.
		main.prevulnerableShow(null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.grid_pre_vulnerable).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.vulnerable).getVisibility());
		main.vulnerableShow(null);
		assertEquals(View.GONE, main.findViewById(R.id.grid_pre_vulnerable).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.vulnerable).getVisibility());

		main.showRules(null);
		Dialog rules = ShadowDialog.getLatestDialog();
		// The rules text includes the worked score example.
		assertTrue(((TextView) rules.findViewById(R.id.TextView013)).getText().toString().contains("100-5*3=85"));
		click(rules.findViewById(R.id.image_ok));
		assertTrue(!rules.isShowing());
	}
}

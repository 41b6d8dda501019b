/*
 * Robolectric tests of the main app-list screen as it appears after launch. startFromLauncher
 * reads a tab-separated list of package names and labels and installs each app with its own uid.
 * It then runs SplashScreen, checks that the splash hands over to AllAppsActivity and finishes,
 * and builds AllAppsActivity from the splash's intent. The first test checks the scan results: two
 * grids, the score, the rating and the activity-log row. It also prints the screen for a reader.
 * The second test takes the network away and expects the no-internet toast.
 */
package com.dalretro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalretro.ui.util.ActivityLogDB;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

	/** Starts the app as its users do, from the launcher, on a device with the apps of stubs/device-apps.txt. */
	private AllAppsActivity startFromLauncher() throws Exception {
		// Each installed line takes the next uid, so the first listed app gets 10100 and the
		// second 10101.
		int uid = 10100;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.dir"), "device-apps.txt"))) {
			// Lines starting with # and blank lines are skipped. Every other line needs at least
			// two tab-separated fields, or split()[1] throws ArrayIndexOutOfBoundsException.
			if (!line.startsWith("#") && !line.isEmpty())
				installApp(line.split("\t")[0], line.split("\t")[1], uid++);
		}
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		// getNextStartedActivity gives null if the splash launched nothing, so the next line would
		// then fail with a NullPointerException rather than an assertion.
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(AllAppsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
		// Building from the splash's own intent lets AllAppsActivity see whatever that intent
		// carries.
		return Robolectric.buildActivity(AllAppsActivity.class, next).setup().get();
	}

	@Test
	public void startFromLauncherScansInstalledApps() throws Exception {
		final AllAppsActivity main = startFromLauncher();
		final GridView grid = (GridView) main.findViewById(R.id.gridview);
		// The assertions below read the grid adapter, so they can only run once the scan has set
		// it.
		waitFor(() -> grid.getAdapter() != null);

		assertTrue(main.getSupportActionBar().isShowing());
		assertEquals("UPGRADE", ((TextView) main.getWindow().getDecorView().findViewById(R.id.goPRO)).getText().toString());
		assertEquals(2, grid.getAdapter().getCount()); // chatter (2 open bugs) and wallet (1)
		String score = ((TextView) main.findViewById(R.id.score_info)).getText().toString();
		assertEquals("Your App Security Score is 85\n (OK)", score);
		assertEquals(4.0f, ((RatingBar) main.findViewById(R.id.ratingBar1)).getRating(), 0.0f);
		GridView fixed = (GridView) main.findViewById(R.id.grid_pre_vulnerable);
		assertEquals(1, fixed.getAdapter().getCount()); // notes: its one bug is fixed
		Cursor log = new ActivityLogDB(main).retriveActivities();
		assertTrue(log.moveToFirst());
		assertEquals("Apps manually scanned", log.getString(log.getColumnIndex("Procces")));
		// 3 bugs is the sum of the counts noted above: chatter's 2 plus wallet's 1.
		assertEquals("Found 2 apps with 3 serious security bugs", log.getString(log.getColumnIndex("Description")));
		log.close();

		// Nothing from here on is asserted. getView with a null convertView builds a fresh row for
		// each item just to print its name and bug text.
		System.out.println("Screen: " + main.getTitle());
		for (int id : new int[] { R.id.score_info, R.id.bugg_info })
			System.out.println("  " + ((TextView) main.findViewById(id)).getText());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View row = grid.getAdapter().getView(i, null, grid);
			System.out.println("  app: " + ((TextView) row.findViewById(R.id.app_name)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.app_bug_info)).getText());
		}
		if (ShadowToast.getLatestToast() != null)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanWithoutNetworkToastsNoInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection at all.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Robolectric.buildActivity(AllAppsActivity.class).setup();
		waitFor(() -> "No Internet Connection!!!".equals(ShadowToast.getTextOfLatestToast()));
	}
}

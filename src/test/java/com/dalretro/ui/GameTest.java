/*
 * Runs the welcome dialog and the knock game end to end through AllAppsActivity and the static
 * Utils helpers, using different android_id values to act as different devices. Requests run on
 * background threads, so each step waits for a toast, a saved preference or changed text. A
 * temporary ResponseCache records the addresses sent. The knock test builds up state in order: a
 * name claimed on another device, a new name, a scoring knock, a repeated knock, and then the
 * score, ranking, history and comment views that show it.
 */
package com.dalretro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalretro.subclasses.GameHistoryDialog;
import com.dalretro.subclasses.LeaveCommentDialog;
import com.dalretro.ui.util.Utils;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The welcome dialog, knocks, scores and the dialogs that list an app's knocks. */
public class GameTest extends AppTestBase {

	/**
	 * Refreshes Utils' preferences for the application and saves the id before the activity is
	 * built, so the screen starts with that id stored.
	 */
	private AllAppsActivity main(String androidId) {
		Utils.updateAppPrefs(RuntimeEnvironment.getApplication());
		Utils.appPrefs.SaveData("android_id", androidId);
		return Robolectric.buildActivity(AllAppsActivity.class).setup().get();
	}

	private static void accept(AlertDialog welcome, String email) {
		((EditText) welcome.findViewById(R.id.welcomeInputBox)).setText(email);
		click(welcome.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Records the address of each request that the app sends, as HttpURLConnection asks the cache first. */
	private static final List<String> sent = new CopyOnWriteArrayList<String>();
	/**
	 * Returning null from get lets each request go on to the network after its address is
	 * recorded, and put stores nothing; the list is copy-on-write because request threads add to
	 * it while the test thread reads it.
	 */
	private static final ResponseCache recorder = new ResponseCache() {
		@Override
		public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
			sent.add(uri.toString());
			return null;
		}

		@Override
		public CacheRequest put(URI uri, URLConnection connection) {
			return null;
		}
	};

	@Test
	public void welcomeDialogOptsInAValidEmailOnceOnAFreshDevice() {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("bob@example.org", "com.google"));
		AllAppsActivity main = main("welcome-user");
		Utils.callAgreement(main);
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		// The field is prefilled with the device's account address.
		assertEquals("bob@example.org", ((EditText) welcome.findViewById(R.id.welcomeInputBox)).getText().toString());
		accept(welcome, "not-an-email");
		assertEquals("Sorry, cannot opt in invalid email: not-an-email", ShadowToast.getTextOfLatestToast());
		// The flag is set even though the address was rejected, so the dialog does not come back.
		assertTrue(Utils.getPrefsDataBoolean("agreedForNewWelcome"));

		Utils.callAgreement(main);
		// No new dialog: the latest is still the first one.
		assertEquals(welcome, ShadowAlertDialog.getLatestAlertDialog());
		Utils.appPrefs.SaveDataBoolean("agreedForNewWelcome", false);
		Utils.callAgreement(main);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		sent.clear();
		// Set only around the valid opt-in and reset in finally, so other requests are not
		// recorded.
		ResponseCache.setDefault(recorder);
		try {
			accept(again, "bob@example.org");
			// The request must carry an empty user_name and the address with @ encoded as %40.
			waitFor(() -> sent.stream().anyMatch(url -> url.contains("action=update_userprofile")
					&& url.contains("&user_name=&email=bob%40example.org")));
		} finally {
			ResponseCache.setDefault(null);
		}
		// A valid address adds no toast, so the latest is still the rejection.
		assertEquals("Sorry, cannot opt in invalid email: not-an-email", ShadowToast.getTextOfLatestToast());
		Utils.doKnock(main, "com.example.wallet", "2001");
		// With no user name stored, a knock first asks for one.
		assertEquals("Username required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	private static void proceedWithName(String name) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Username required", shadowOf(ask).getTitle().toString());
		((EditText) shadowOf(ask).getView()).setText(name);
		// The name was typed into the prompt's custom view, which is the text field itself.
		click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private static void touchOutside(Dialog dialog) {
		// A touch at 5000,5000 on the dialog's root layout, which the dialogs are expected to
		// treat as outside and close.
		MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5000, 5000, 0);
		dialog.findViewById(R.id.LinearLayout1).dispatchTouchEvent(down);
	}

	@Test
	public void knocksScoreAndShowInTheGameDialogs() {
		main("rival");
		// Another device claims the name first, so the knocker's request for it is refused.
		Utils.updateUserProfile(RuntimeEnvironment.getApplication(), "carol", null);
		waitFor(() -> "carol".equals(Utils.getPrefsData("user_name")));

		final AllAppsActivity main = main("knocker");
		// An empty name counts as none, so the knock prompts for one.
		Utils.appPrefs.SaveData("user_name", "");
		Utils.doKnock(main, "com.example.wallet", "2001");
		proceedWithName("carol");
		waitFor(() -> "Username carol is taken. Please choose another one".equals(ShadowToast.getTextOfLatestToast()));
		Utils.doKnock(main, "com.example.wallet", "2001");
		proceedWithName("dave");
		waitFor(() -> "dave".equals(Utils.getPrefsData("user_name")));

		Utils.doKnock(main, "com.example.wallet", "2001");
		waitFor(() -> "Congrats! You KNOCKed the app: received 5 gold coins and scored 10 points".equals(ShadowToast.getTextOfLatestToast()));
		// A second knock on the same app and bug scores nothing.
		Utils.doKnock(main, "com.example.wallet", "2001");
		waitFor(() -> "You have already KNOCKed this bug".equals(ShadowToast.getTextOfLatestToast()));

		final TextView scores = new TextView(main);
		Utils.loadUserScores(main, scores, new TextView(main));
		waitFor(() -> "You have scored 10 points and earned 5 gold coins so far.\n\n".equals(scores.getText().toString()));
		final TextView players = new TextView(main);
		TextView label = new TextView(main);
		Utils.loadTopPlayers(main, players, label, "month");
		waitFor(() -> players.getText().toString().contains("dave (you), scored 10 points and earned 5 gold coins"));
		// The label names the current month in English.
		assertEquals("Top Players in " + new SimpleDateFormat("MMMM", Locale.ENGLISH).format(new Date()), label.getText().toString());

		new GameHistoryDialog(main, R.style.CustomDialogTheme, "com.example.wallet").show();
		final Dialog history = ShadowDialog.getLatestDialog();
		waitFor(() -> "GAME HISTORY (1)".equals(((TextView) history.findViewById(R.id.commentTitle)).getText().toString()));
		assertEquals("User dave KNOCKed the app for a security bug: received 5 gold coins and scored 10 points.\n\n",
				((TextView) history.findViewById(R.id.comments)).getText().toString());
		touchOutside(history);
		assertTrue(!history.isShowing());

		new LeaveCommentDialog(main, R.style.CustomDialogTheme, "com.example.wallet").show();
		final Dialog comments = ShadowDialog.getLatestDialog();
		final TextView title = (TextView) comments.findViewById(R.id.commentTitle);
		waitFor(() -> "ALL COMMENTS (1)".equals(title.getText().toString()));
		assertEquals("dave", ((EditText) comments.findViewById(R.id.username)).getText().toString());
		((EditText) comments.findViewById(R.id.usercomment)).setText("Still broken");
		// Cleared so that the count awaited below can only come from the reload after posting.
		title.setText("");
		click(comments.findViewById(R.id.button_post_comment));
		waitFor(() -> "ALL COMMENTS (2)".equals(title.getText().toString()));
		// The posted text is cleared from the input.
		assertEquals("", ((EditText) comments.findViewById(R.id.usercomment)).getText().toString());
		touchOutside(comments);
		assertTrue(!comments.isShowing());
	}
}

/*
 * Robolectric tests of the action-bar menu and the screens and dialogs it leads to: Upgrade,
 * RateUs with SendUsFeedBack, the About dialog with invitation codes, and a share intent. Menu
 * items are routed through Utils.handleMenuItem directly rather than clicked. Most checks read the
 * intent the activity started. Utils.appPrefs holds state that these tests set and read, such as
 * user_type, invitation_code and trial_days. The last test works against the billing helper, which
 * cancels every purchase and reports owned purchases only after addOwnedPurchaseForTest.
 */
package com.dalretro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.utils.IabHelper;
import com.android.vending.billing.utils.Purchase;
import com.dalretro.ui.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The action bar menu and the screens and dialogs it opens. */
public class MenuScreensTest extends AppTestBase {

	/**
	 * Each call builds and sets up a new AllAppsActivity, so every test starts from its own
	 * instance.
	 */
	private AllAppsActivity main() {
		return Robolectric.buildActivity(AllAppsActivity.class).setup().get();
	}

	/**
	 * Returns the target class name for an explicit intent, the action for an implicit one, or
	 * null when the item started nothing. getNextStartedActivity removes the intent it returns, so
	 * each call sees only the launch caused by its own item.
	 */
	private static String started(AllAppsActivity main, int itemId) {
		Utils.handleMenuItem(new RoboMenuItem(itemId), main);
		Intent next = shadowOf(main).getNextStartedActivity();
		return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
	}

	@Test
	public void menuItemsOpenTheirScreens() {
		AllAppsActivity main = main();
		Menu menu = new RoboMenu(main);
		main.getMenuInflater().inflate(R.menu.bug_details, menu);
		// addUPGRADEMenuItem takes the item title from the saved user_type, so the preference must
		// be saved before each call. With TRIAL the item opens Upgrade; with PRO it opens nothing.
		Utils.appPrefs.SaveData("user_type", "TRIAL");
		Utils.addUPGRADEMenuItem(main, menu);
		assertEquals("TRIAL", menu.findItem(R.id.goPRO).getTitle().toString());
		assertEquals(Upgrade.class.getName(), started(main, R.id.goPRO));
		Utils.appPrefs.SaveData("user_type", "PRO");
		Utils.addUPGRADEMenuItem(main, menu);
		assertEquals("PRO", menu.findItem(R.id.goPRO).getTitle().toString());
		assertEquals(null, started(main, R.id.goPRO));

		assertEquals(RateUs.class.getName(), started(main, R.id.rateus));
		assertEquals(Upgrade.class.getName(), started(main, R.id.upgrade));
		Utils.handleMenuItem(new RoboMenuItem(R.id.telafriend), main);
		// The started intent wraps the actual share intent in EXTRA_INTENT, and the text checked
		// is that inner intent's.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://play.google.com/store/apps/details?id=com.dalretro.ui", share.getStringExtra(Intent.EXTRA_TEXT));
		Utils.handleMenuItem(new RoboMenuItem(R.id.about), main);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Utils.handleMenuItem(new RoboMenuItem(android.R.id.home), main);
		assertTrue(main.isFinishing());
	}

	/**
	 * Sending only an ENTER key-down straight to the field is what makes the dialog take the typed
	 * code.
	 */
	private static void enterCode(Dialog about, String code) {
		EditText field = (EditText) about.findViewById(R.id.invitation_code);
		field.setText(code);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void aboutShowsVersionLinksAndChecksInvitationCodes() {
		AllAppsActivity main = main();
		Utils.callAbout(main);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version 1.0.1", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
		click(about.findViewById(R.id.Service));
		assertEquals("https://www.service.example/html/terms-services.php?from=app", shadowOf(main).getNextStartedActivity().getDataString());
		click(about.findViewById(R.id.Policy));
		assertEquals("https://www.service.example/html/privacy-policy.php?from=app", shadowOf(main).getNextStartedActivity().getDataString());

		// Codes are uppercased: "nope" comes back as NOPE in the error toast. A valid "friends" is
		// saved as FRIENDS and shown in the field with the "Invitation code:" prefix. Reopening
		// About shows the stored code.
		enterCode(about, "nope");
		waitFor(() -> "Invalid invitation code: NOPE".equals(ShadowToast.getTextOfLatestToast()));
		enterCode(about, "friends");
		final EditText field = (EditText) about.findViewById(R.id.invitation_code);
		waitFor(() -> "Invitation code:FRIENDS".equals(field.getText().toString()));
		assertEquals("FRIENDS", Utils.getPrefsData("invitation_code"));
		Utils.callAbout(main);
		assertEquals("Invitation code:FRIENDS",
				((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.invitation_code)).getText().toString());
	}

	@Test
	public void rateUsReviewFeedbackAndSkip() {
		RateUs rate = Robolectric.buildActivity(RateUs.class).setup().get();
		click(rate.findViewById(R.id.review));
		assertEquals("market://details?id=com.dalretro.ui", shadowOf(rate).getNextStartedActivity().getDataString());
		click(rate.findViewById(R.id.feedback));
		Intent form = shadowOf(rate).getNextStartedActivity();
		assertEquals(SendUsFeedBack.class.getName(), form.getComponent().getClassName());

		SendUsFeedBack feedback = Robolectric.buildActivity(SendUsFeedBack.class, form).setup().get();
		// A null View is passed because send does not use it here. The empty-text toast is read at
		// once, while the thanks toast is awaited.
		feedback.send(null);
		assertEquals("Enter text!!!", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.feedback_message)).setText("Great app");
		feedback.send(null);
		waitFor(() -> "Thank you for your feedback!!!".equals(ShadowToast.getTextOfLatestToast()));

		click(rate.findViewById(R.id.skipfronow));
		assertTrue(rate.isFinishing());
	}

	@Test
	public void serverSettingsAndUpgradeStayUnpaid() {
		main();
		// Just starting the main screen fills these preferences. trial_days reaching 7 marks them
		// stored, after which the user type, key and SKU list are read.
		waitFor(() -> Utils.getPrefsDataInt("trial_days") == 7);
		assertEquals("FREE", Utils.getPrefsData("user_type"));
		assertEquals("U1RBTkQtSU4tUFVCTElDLUtFWQ==", Utils.getPrefsData("base64EncodedPublicKey"));
		assertEquals("test_yearly_sub,test_monthly_sub", Utils.getPrefsData("subscription"));

		Upgrade upgrade = Robolectric.buildActivity(Upgrade.class).setup().get();
		assertTrue(((TextView) upgrade.findViewById(R.id.service_desp)).getText().toString()
				.endsWith("The subscription also come with 7 days of free trial"));
		// Each price shown comes from the SkuDetails of the matching SKU in the subscription list.
		assertEquals("Annual Subscription\n$9.99", ((RadioButton) upgrade.findViewById(R.id.radio_yearlysub)).getText().toString());
		assertEquals("Monthly Subscription\n$0.99", ((RadioButton) upgrade.findViewById(R.id.radio_monthlysub)).getText().toString());
		click(upgrade.findViewById(R.id.button_purchase));
		assertEquals("Purchase canceled by user or failed", ShadowToast.getTextOfLatestToast());

		// The owned list is static, so the yearly purchase stays visible to every later Upgrade.
		// The finally block empties it so other tests again see no purchase.
		IabHelper.addOwnedPurchaseForTest(new Purchase(Utils.SKU_YEARLY, "{\"productId\":\"test_yearly_sub\"}"));
		try {
			Upgrade owner = Robolectric.buildActivity(Upgrade.class).setup().get();
			AlertDialog already = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Already a PRO user", shadowOf(already).getTitle().toString());
			assertEquals("You are a PRO user with an annual subscription",
					((TextView) owner.findViewById(R.id.pro_purchased)).getText().toString());
			// These repeated waits have conditions that are already true, so any later dialog has
			// had time to appear. The latest dialog being still the same one shows that no success
			// dialog followed.
			for (int i = 0; i < 50; i++)
				waitFor(() -> true);
			assertEquals(already, ShadowAlertDialog.getLatestAlertDialog()); // no "Payment successfully received"
			// Owning the subscription changes the screen text but not the stored user type.
			assertEquals("FREE", Utils.getUserType());
		} finally {
			IabHelper.clearOwnedPurchasesForTest();
		}
	}
}

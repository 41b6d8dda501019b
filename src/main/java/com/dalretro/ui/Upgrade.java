/*
 * Runs the subscription upgrade screen. onCreate fills in the comparison table, builds an
 * IabHelper with a public key read from preferences and starts its setup. When setup succeeds, the
 * listener queries the inventory for the yearly and monthly SKUs; that result sets the two price
 * labels and, if a subscription is already owned, shows a notice and re-verifies it. The purchase
 * button launches the flow for the checked SKU, and a successful purchase is also passed to
 * Utils.verifyPurchase. onDestroy disposes the helper.
 */
package com.dalretro.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.utils.IabHelper;
import com.android.vending.billing.utils.IabResult;
import com.android.vending.billing.utils.Inventory;
import com.android.vending.billing.utils.Purchase;
import com.android.vending.billing.utils.SkuDetails;
import com.dalretro.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class Upgrade extends ActionBarActivity {
	IabHelper mHelper;
	boolean setupSucceed = false;
	/**
	 * Makes updateComparisonTable apply its text only once per activity instance.
	 */
	boolean UIUpdated=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must be called before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_upgrade);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		
		updateComparisonTable();
		final RadioButton radio_yearlysub = (RadioButton) findViewById(R.id.radio_yearlysub);
		final RadioButton radio_monthlysub = (RadioButton) findViewById(R.id.radio_monthlysub);
		final TextView pro_purchased = (TextView) findViewById(R.id.pro_purchased);
		Button purchase = (Button) findViewById(R.id.button_purchase);
		String base64EncodedPublicKey = null;
		try {
			// If the key can't be read, the preferences and server settings are refreshed and
			// finish() is called. The rest of onCreate still runs, with a null key.
			base64EncodedPublicKey = Utils.getPrefsData("base64EncodedPublicKey");
		} catch (Exception e) {
			Utils.updateAppPrefs(this);
			Utils.loadServerSettings(this, false);
			finish();
		}
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {
				// On failure the labels and prices stay as the layout defines them.
				if (result.isFailure()) {
				} else {
					boolean hasYearlySub = inventory
							.hasPurchase(Utils.SKU_YEARLY);
					boolean hasMonthlySub = inventory
							.hasPurchase(Utils.SKU_MONTHLY);

					if (!hasYearlySub && !hasMonthlySub) {
						pro_purchased.setVisibility(View.GONE);
					} else {
						String message = "You already purchased ";
						String topMessage = "You are a PRO user with ";
						String title = "Already a PRO user";
						String jsonPurchase = "";
						// The yearly subscription is checked first, so when both are owned the
						// yearly one is reported and verified.
						if (hasYearlySub) {
							jsonPurchase = inventory.getPurchase(
									Utils.SKU_YEARLY).getOriginalJson();
							message += "an annaul subscription.";
							topMessage += "an annual subscription";
						} else if (hasMonthlySub) {
							jsonPurchase = inventory.getPurchase(
									Utils.SKU_MONTHLY).getOriginalJson();
							message += "a monthly subscription.";
							topMessage += "a monthly subscription";
						}
						message += " No need to purchase again.";
						pro_purchased.setText(topMessage);
						pro_purchased.setVisibility(View.VISIBLE);
						new AlertDialog.Builder(Upgrade.this)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(title)
								.setMessage(message)
								.setPositiveButton("I got it",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
						Utils.verifyPurchase(jsonPurchase, Upgrade.this);
					}

					// Both SKUs were named in additionalSkuList, which is why their details are
					// looked up here.
					SkuDetails yearlyDetails = inventory
							.getSkuDetails(Utils.SKU_YEARLY);
					SkuDetails monthlyDetails = inventory
							.getSkuDetails(Utils.SKU_MONTHLY);
					String yearlyPrice = yearlyDetails.getPrice();
					String monthlyPrice = monthlyDetails.getPrice();
					radio_yearlysub.setText("Annual Subscription\n"
							+ yearlyPrice);
					radio_monthlysub.setText("Monthly Subscription\n"
							+ monthlyPrice);
				}
			}
		};
		// Setup completes asynchronously; the inventory query is started from inside this
		// listener, so it never runs before setup.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					setupSucceed = false;
				} else {
					setupSucceed = true;
					System.out.println("purchase setup succeed!!!");
					try {
						// flagEndAsync clears the helper's in-progress mark so the new async
						// operation is not refused because of an earlier one.
						mHelper.flagEndAsync();
						List<String> additionalSkuList = new ArrayList<String>();
						additionalSkuList.add(Utils.SKU_YEARLY);
						additionalSkuList.add(Utils.SKU_MONTHLY);
						// Passing true asks for SKU details as well as purchases, which supplies
						// the prices.
						mHelper.queryInventoryAsync(true, additionalSkuList,
								mQueryFinishedListener);
					} catch (Exception e) {
						setupSucceed = false;
						Utils.showToast(
								"Payment setup failed. Please try it again later",
								Upgrade.this);
					}
				}
			}
		});

		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result,
					Purchase purchase) {
				if (result.isFailure()) {
					Toast.makeText(Upgrade.this,
							"Purchase canceled by user or failed",
							Toast.LENGTH_SHORT).show();
				} else {
					String jsonStr = purchase.getOriginalJson();
					Utils.verifyPurchase(jsonStr, Upgrade.this);
				}
			}
		};

		purchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mHelper.flagEndAsync();
					// If neither radio button is checked, the empty string is passed as the SKU.
					String sku = "";
					if (radio_yearlysub.isChecked()) {
						sku = Utils.SKU_YEARLY;
					} else if (radio_monthlysub.isChecked()) {
						sku = Utils.SKU_MONTHLY;
					}
					mHelper.launchPurchaseFlow(Upgrade.this, sku, 10001,
							mPurchaseFinishedListener);
				} catch (Exception e) {
					Utils.showToast(
							"Service is unavailable temporarily. Please try it back later",
							Upgrade.this);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rate_us, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {

		// The Up arrow enabled in onCreate closes the screen.
		case android.R.id.home:
			finish();
			retVal = true;
			break;

		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Sets two-line HTML labels, with the second line rendered smaller by <small>, and appends the
	 * trial note when one applies.
	 */
	private void updateComparisonTable(){
		if(!UIUpdated){
			((TextView)findViewById(R.id.compare_feature2)).setText(Html.fromHtml("App Scan<br><small>Scan your apps for critical bugs</small>"));
			((TextView)findViewById(R.id.compare_feature3)).setText(Html.fromHtml("App Search<br><small>Search Google Play for secure apps</small>"));
			((TextView)findViewById(R.id.compare_feature4)).setText(Html.fromHtml("Bug Details<br><small>Access to details of all bugs</small>"));
			((TextView)findViewById(R.id.compare_feature5)).setText(Html.fromHtml("Recommended Actions<br><small>Access to steps for protecting your data</small>"));
			((TextView)findViewById(R.id.compare_feature6)).setText(Html.fromHtml("Temporarily Uninstall<br><small>Uninstall buggy apps and<br>get notified when bugs are fixed</small>"));
			((TextView)findViewById(R.id.compare_feature7)).setText(Html.fromHtml("No Advertising<br><small>Enjoy an ad-free experience</small>"));
			try {
				// A missing or unreadable value, or one of 0 or less, leaves the description
				// unchanged. A value of 7 appends "...come with 7 days of free trial".
				int trial_days = Utils.getPrefsDataInt("trial_days");
				if(trial_days>0){
					TextView sd = (TextView)findViewById(R.id.service_desp);
					String desp = sd.getText().toString();
					sd.setText(desp+"\nThe subscription also come with "+trial_days+" days of free trial");
				}
			}catch(Exception e){}
			UIUpdated=true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Errors from dispose are ignored; the field is nulled either way so the helper is not
		// reused.
		if (mHelper != null){
			try {
				mHelper.dispose();
			} catch (Exception e){
			}
		}
		mHelper = null;
		setupSucceed = false;
	}
}

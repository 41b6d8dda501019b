/*
 * Shows a rate-us screen under a transparent, overlaid action bar. The review image opens the
 * app's Play listing through Utils, the feedback image opens SendUsFeedBack, and the underlined
 * skip text acts as Back. The Up item in the action bar closes the screen.
 */
package com.dalretro.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalretro.ui.util.Utils;

public class RateUs extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView; calling it afterwards throws at runtime.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_rate_us);
		TextView skipfornow=(TextView)findViewById(R.id.skipfronow);
		// The OR adds the underline flag while keeping the existing paint flags.
		skipfornow.setPaintFlags(skipfornow.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
		skipfornow.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
				
				  // Behaves exactly like the device Back button.
				  RateUs.this.onBackPressed();
					
				}
			});
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		ImageView review = (ImageView) findViewById(R.id.review);
		review.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Utils.openDalreTroInGooglePlay(RateUs.this);
			}
		});

		ImageView feedback = (ImageView) findViewById(R.id.feedback);
		feedback.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(RateUs.this, SendUsFeedBack.class));
			}
		});
		// "#00000000" is fully transparent; with the overlay feature, the content shows beneath
		// the bar.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000")));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000")));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rate_us, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up closes this screen instead of navigating to a parent activity, and the item
			// counts as handled.
			finish();
			break;
		default:
			ret=super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
}

package com.dalretro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity: hands on to AllAppsActivity. search_text holds the last store query, which
 * AllAppsActivity writes and reads.
 */
public class SplashScreen extends Activity {
	public static String search_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, AllAppsActivity.class));
		finish();
	}
}

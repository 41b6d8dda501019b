/*
 * Wraps a themed dialog holding a WebView that starts loading the given URL as soon as the dialog
 * is built, so the page may already be loaded when show() is called. Touching outside the dialog,
 * or outside its scroll view, dismisses it.
 */
package com.dalretro.subclasses;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dalretro.ui.R;
import com.dalretro.ui.util.Utils;

public class WebViewDialog {

	Dialog dialog = null;

	public WebViewDialog(Context context, String urlStr) {
		dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.web);
		dialog.setCanceledOnTouchOutside(true);
		webView = (WebView) dialog.findViewById(R.id.webView1);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to an
		// external browser, and JavaScript is enabled for the loaded pages.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		LinearLayout lo = (LinearLayout) dialog.findViewById(R.id.LinearLayout1);
		final ScrollView sv = (ScrollView) dialog.findViewById(R.id.scrollView1);

		// Dismiss when the user touches outside the scroll view
		lo.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_DOWN) && !Utils.isViewContains(sv, (int) event.getRawX(), (int) event.getRawY())) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});

		webView.loadUrl(urlStr);
	}

	public void show() {
		dialog.show();
	}
	
	WebView webView = null;

}

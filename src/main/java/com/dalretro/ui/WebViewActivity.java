/*
 * Shows the page at Utils.notiurl in a WebView, with the title "Please wait loading..." until
 * loading reaches 100%. At that point the title is set from the "fromSerivce" intent extra. The
 * back key steps back through the web history before closing the screen.
 */
package com.dalretro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalretro.ui.util.Utils;

public class WebViewActivity extends Activity{
	
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);

		webView = (WebView) findViewById(R.id.webView1);
		// With a WebViewClient set, followed links load inside this WebView rather than in an
		// external browser.
		webView.setWebViewClient(new WebViewClient());

		String url = Utils.notiurl;
		webView.getSettings().setBuiltInZoomControls(false);
		final Activity activity = this;
		webView.setWebChromeClient(new WebChromeClient() {
			
			public void onProgressChanged(WebView view, int progress) {
				activity.setTitle("Please wait loading...");
				// setProgress takes 0 to 10000, so WebView progress of 0 to 100 is scaled by 100;
				// for example, 50 becomes 5000.
				activity.setProgress(progress * 100);
				if (progress == 100) {
					// The extra key must match the sender's spelling exactly. true gives "Privacy
					// Policy", and absent or false gives "Terms of Service".
					if(getIntent().getBooleanExtra("fromSerivce", false)){
						activity.setTitle("Privacy Policy");
					}else{
						activity.setTitle("Terms of Service");
					}
				}
			}
		});

		webView.loadUrl(url);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Only the press navigates; the release goes to super.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						finish();
					}
					retVal = true;
				} else {
					retVal = super.onKeyDown(keyCode, event);
				}
				break;
			default:
				retVal = super.onKeyDown(keyCode, event);
				break;
		}
		return retVal;
	}
	
}

/*
 * Takes the typed message and posts it off the main thread, then toasts a thanks, the server's
 * error text or a network notice. The text field is bound in onCreate and read by send, so send
 * must not run before onCreate.
 */
package com.dalretro.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import com.dalretro.ui.util.RequestMethod;
import com.dalretro.ui.util.RestClient;
import com.dalretro.ui.util.Utils;

import org.json.JSONObject;

/**
 * Feedback form opened from RateUs: sends the message to the server.
 */
public class SendUsFeedBack extends ActionBarActivity {
	private EditText message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_us_feedback);
		message = (EditText) findViewById(R.id.feedback_message);
	}

	public void send(View v) {
		final String text = message.getText().toString();
		// Only an exactly empty field is refused; text made only of spaces is still sent.
		if (text.equals("")) {
			Utils.showToast("Enter text!!!", this);
			return;
		}
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				RestClient client = new RestClient(Utils.SERVER_ADDRESS + "Json/feedback.php");
				client.AddParam("message", text);
				client.AddParam("android_id", Utils.getPrefsData("android_id"));
				client.AddParam("user_token", Utils.getPrefsData("user_token"));
				// Every failure lands in this catch and toasts the network notice: a network
				// error, a body that is not JSON, or a non-success reply without errorMessage.
				try {
					client.Execute(RequestMethod.POST);
					JSONObject in = new JSONObject(client.getResponse());
					return "success".equals(in.getString("Result")) ? "Thank you for your feedback!!!"
							: in.getString("errorMessage");
				} catch (Exception e) {
					e.printStackTrace();
					return "Network error. Try later.";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				Utils.showToast_Long(result, SendUsFeedBack.this);
			}
		}.execute();
	}
}

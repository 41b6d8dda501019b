/*
 * Shows a themed dialog listing a package's history of knock actions, fetched from a remote JSON
 * endpoint each time the dialog is opened. The constructor inflates the layout and adds a touch
 * handler that dismisses the dialog on a press outside the scroll view. show() starts a background
 * POST and displays the dialog at once, so the list fills in when the reply arrives. The task
 * builds the text off the UI thread and writes it into the dialog's views only in onPostExecute,
 * back on the UI thread.
 */
package com.dalretro.subclasses;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretro.ui.R;
import com.dalretro.ui.util.RequestMethod;
import com.dalretro.ui.util.RestClient;
import com.dalretro.ui.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameHistoryDialog {

	Context context = null;
	Dialog dialog = null;

	/**
	 * Package whose history is requested; every refresh sends it as the package_name parameter.
	 */
	private String package_name;

	public GameHistoryDialog(Context context, int theme, String p_name) {
		this.context = context;
		package_name = p_name;
		dialog = new Dialog(context, theme);
		dialog.setContentView(R.layout.game_history);

		LinearLayout lo = (LinearLayout) dialog.findViewById(R.id.LinearLayout1);
		final ScrollView sv = (ScrollView) dialog.findViewById(R.id.scrollView1);

		// Dismiss when the user touches outside the scroll view
		lo.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The test uses raw screen coordinates against sv through Utils.isViewContains. A
				// down press that fails it is consumed by returning true, and every other event
				// falls through to the children.
				if ((event.getAction() == MotionEvent.ACTION_DOWN) && !Utils.isViewContains(sv, (int) event.getRawX(), (int) event.getRawY())) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
	}

	public void show() {
		// The refresh is only started here and runs asynchronously, so the dialog appears first
		// and shows the layout's own text until the reply lands.
		updateComments();
		dialog.show();
	}

	private void updateComments() {
		new AsyncTask<String, Void, String>() {
			// doInBackground fills both fields and onPostExecute reads them; AsyncTask makes the
			// background writes visible to that UI-thread callback.
			private int count = 0;
			private StringBuilder commentsBuilder;

			protected void onPreExecute() {
				super.onPreExecute();
				Toast.makeText(dialog.getContext(), "Updating", Toast.LENGTH_SHORT).show();
			}

			@Override
			protected String doInBackground(String... params) {
				String url = "https://api.bugtracker.example/Json/user_history.php";
				String result = null;
				RestClient client = new RestClient(url);
				client.AddParam("mode", "app");
				client.AddParam("android_id", Utils.getPrefsData("android_id"));
				client.AddParam("user_token", Utils.getPrefsData("user_token"));
				client.AddParam("package_name", package_name);
				try {
					client.Execute(RequestMethod.POST);
					String output = client.getResponse();
					JSONObject in = new JSONObject(output);
					result = in.getString("Result");
					if (result.equals("success")) {
						JSONArray comments = in.getJSONArray("actions");
						// count is the size of the whole actions array, not the number of lines
						// appended. With three actions of which two are knocks, the title reads
						// GAME HISTORY (3) over two entries.
						count = comments.length();
						commentsBuilder = new StringBuilder("");
						for (int i = 0; i < count; i++) {
							JSONObject each = comments.getJSONObject(i);
							String user_name = each.getString("user_name");
							String action_name = each.getString("action_name");
							int num_coins = each.getInt("num_coins");
							int score = each.getInt("score");
							String bug_id = each.getString("bug_id");
							String valid = each.getString("valid");
							String action_time = each.getString("action_time");
							// An empty name is shown as An anonymous user; any other name gets a
							// User prefix, so x becomes User x.
							if ((user_name == null) || user_name.isEmpty())
								user_name = "An anonymous user";
							else
								user_name = "User " + user_name;

							// Only knock actions produce text; actions with other names are
							// counted but add nothing.
							if (("knock").equals(action_name)) {
								action_name = "KNOCKed the app for a security bug: received " + num_coins + " gold coins and scored " + score + " points.";
								String action = user_name + " " + action_name + "\n\n";
								commentsBuilder.append(action);
							}
						}

					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// Any failure here, such as a network error, a reply that is not JSON or a
					// missing key, becomes a null result. onPostExecute then shows Update failed
					// and leaves the previous text in place.
					result = null;
				}
				return result;
			}

			protected void onPostExecute(String result) {
				if (("success").equals(result)) {
					TextView commentTitleView = (TextView) dialog.findViewById(R.id.commentTitle);
					TextView commentsView = (TextView) dialog.findViewById(R.id.comments);
					commentTitleView.setText("GAME HISTORY (" + count + ")");
					commentsView.setText(commentsBuilder.toString());
				} else {
					Toast.makeText(dialog.getContext(), "Update failed", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

}

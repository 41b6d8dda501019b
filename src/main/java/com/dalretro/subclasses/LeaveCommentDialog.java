/*
 * Shows a dialog with a package's knock history and a form for posting a comment on that package.
 * Opening it through show() triggers a background refresh of the list. The post button reads the
 * name and comment fields, sends them as a POST on a background task and, on a success reply, runs
 * the same refresh, which also clears the comment field. The username field is prefilled from
 * stored preferences, and a press outside the scroll view dismisses the dialog. Network work
 * happens in doInBackground and view updates in onPostExecute on the UI thread.
 */
package com.dalretro.subclasses;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class LeaveCommentDialog {

	Context context = null;
	Dialog dialog = null;

	private String package_name;

	public LeaveCommentDialog(Context context, int theme, String p_name) {
		this.context = context;
		package_name = p_name;
		dialog = new Dialog(context, theme);
		dialog.setContentView(R.layout.leave_comments);

		// A missing stored name becomes an empty string, so setText never receives null and the
		// field starts blank.
		String user_name = Utils.getPrefsData("user_name");
		if (user_name == null)
			user_name = "";
		EditText usernameText = (EditText) dialog.findViewById(R.id.username);
		usernameText.setText(user_name);

		Button button_post_comment = (Button) dialog.findViewById(R.id.button_post_comment);
		button_post_comment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				EditText usernameEdit = (EditText) dialog.findViewById(R.id.username);
				EditText commentEdit = (EditText) dialog.findViewById(R.id.usercomment);

				// Both fields are read on the UI thread at click time and captured as finals, so
				// edits made while the post is in flight do not change what is sent.
				final String username = usernameEdit.getText().toString();
				final String comment = commentEdit.getText().toString();
				AsyncTask<String, Void, String> asyncUpLoadComment;
				// Each click builds and starts a new task, since an AsyncTask instance can run
				// only once; two quick clicks therefore send two posts.
				asyncUpLoadComment = new AsyncTask<String, Void, String>() {

					protected void onPreExecute() {
						super.onPreExecute();
						Toast.makeText(dialog.getContext(), "Posting", Toast.LENGTH_SHORT).show();
					}

					@Override
					protected String doInBackground(String... params) {
						String url = "https://api.bugtracker.example/Json/user_history.php";
						String result = null;
						RestClient client = new RestClient(url);
						// This request differs from the list refresh by this mode parameter and
						// the typed name and comment.
						client.AddParam("mode", "app_history");
						client.AddParam("package_name", package_name);
						client.AddParam("user_name", username);
						client.AddParam("comment", comment);
						client.AddParam("android_id", Utils.getPrefsData("android_id"));
						client.AddParam("user_token", Utils.getPrefsData("user_token"));
						try {
							client.Execute(RequestMethod.POST);
							String output = client.getResponse();
							JSONObject in = new JSONObject(output);
							// Only the Result field is read. Any exception leaves result null,
							// which onPostExecute reports as Post failed.
							result = in.getString("Result");

						} catch (Exception ex) {
							ex.printStackTrace();
							result = null;
						}
						return result;
					}

					protected void onPostExecute(String result) {
						if (("success").equals(result)) {
							// After a successful post, the refresh shows the server's updated list
							// and, through its own onPostExecute, empties the comment box while
							// keeping the username.
							updateComments();
						} else {
							Toast.makeText(dialog.getContext(), "Post failed", Toast.LENGTH_SHORT).show();
						}
						super.onPostExecute(result);
					}
				};
				asyncUpLoadComment.execute();
			}
		});

		LinearLayout lo = (LinearLayout) dialog.findViewById(R.id.LinearLayout1);
		final ScrollView sv = (ScrollView) dialog.findViewById(R.id.scrollView1);

		// Dismiss when the user touches outside the scroll view
		lo.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A down press outside sv, judged on raw screen coordinates, closes the dialog and
				// is consumed; any other event is passed on to the children.
				if ((event.getAction() == MotionEvent.ACTION_DOWN) && !Utils.isViewContains(sv, (int) event.getRawX(), (int) event.getRawY())) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
	}

	public void show() {
		updateComments();
		dialog.show();
	}

	private void updateComments() {
		new AsyncTask<String, Void, String>() {
			private int count = 0;
			private StringBuilder commentsBuilder;

			protected void onPreExecute() {
				super.onPreExecute();
				Toast.makeText(dialog.getContext(), "Updating", Toast.LENGTH_SHORT).show();
			}

			protected String doInBackground(String... params) {
				String url = "https://api.bugtracker.example/Json/user_history.php";
				String result = null;
				RestClient client = new RestClient(url);
				// Unlike the post request, this refresh sends no mode parameter, only the device
				// id, the token and the package name.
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
						// count is the full array length, so entries skipped below or without a
						// knock still add to the ALL COMMENTS total: four actions with one skipped
						// still show (4).
						count = comments.length();
						commentsBuilder = new StringBuilder("");
						for (int i = 0; i < count; i++) {
							JSONObject each = comments.getJSONObject(i);
							String user_name = each.getString("user_name");
							String action_name = each.getString("action_name");
							int num_coins = each.getInt("num_coins");
							String bug_id = each.getString("bug_id");
							String valid = each.getString("valid");
							String device_model = each.getString("device_model");
							String action_time = each.getString("action_time");

							// An entry is left out only when user_name and device_model both equal
							// the literal text null. If only one of them is that text, the entry
							// is kept and the text appears as it is.
							if (("null").equals(user_name) && ("null").equals(device_model))
								continue;
							else {
								if ((user_name == null) || user_name.isEmpty())
									user_name = "An anonymous user";
								else
									user_name = "User " + user_name;
							}

							String action = "";
							if (("knock").equals(action_name)) {
								action_name = "KNOCKed the app for a security bug and received " + num_coins + " gold coin(s)";

								// Each knock line reads name (with model) followed by the action
								// and a blank line, for example User x (with m) KNOCKed the app
								// for a security bug and received 2 gold coin(s).
								action = user_name + " (with " + device_model + ") " + action_name + "\n\n";

								commentsBuilder.append(action);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					result = null;
				}
				return result;
			}

			protected void onPostExecute(String result) {
				if (("success").equals(result)) {
					TextView commentTitleView = (TextView) dialog.findViewById(R.id.commentTitle);
					TextView commentsView = (TextView) dialog.findViewById(R.id.comments);
					EditText commentEdit = (EditText) dialog.findViewById(R.id.usercomment);
					commentTitleView.setText("ALL COMMENTS (" + count + ")");
					commentsView.setText(commentsBuilder.toString());
					// The comment box is cleared only when a refresh succeeds, so if the refresh
					// after a post fails, the typed comment stays in place.
					commentEdit.setText("");
				} else {
					Toast.makeText(dialog.getContext(), "Update failed", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

}

/*
 * Renders the bug records of the app on the AppInfo screen, one row per record with its number,
 * consequence, HTML details and action buttons. The count and items come straight from the static
 * AppInfo.details.bug_records, so the list is read as it stands on each call. Each button's
 * listener captures the row's record and position and copies the bug id and a message into static
 * AppInfo fields. It then opens a video dialog, a notice dialog, a share chooser, or an install or
 * uninstall action. The fix status and whether the app is installed decide which labels and
 * buttons appear.
 */
package com.dalretro.subclasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalretro.ui.AppInfo;
import com.dalretro.ui.R;
import com.dalretro.ui.Upgrade;
import com.dalretro.ui.util.Details;
import com.dalretro.ui.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BugListAdapter extends ArrayAdapter<String> {
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions = null;
	private ImageLoadingListener animateFirstListener = null;
	/**
	 * These views are fields, not locals, so each getView call overwrites them with the current
	 * row's views. They refer only to the row bound last.
	 */
	TextView analysisView = null;
	TextView detailsView = null;
	private Button button_watch_demo = null;
	private Button button_leave_comment = null;
	private TextView note_knock = null;
	private Button button_uninstall = null;
	private Button button_warn_friends = null;
	AppInfo app;



	public BugListAdapter(AppInfo app, int textViewResourceId) {
		super(app, textViewResourceId);
		this.app=app;
	}

	@Override
	public int getCount() {
		// There is no null guard, so AppInfo.details and its bug_records list must be set before
		// the list asks for rows.
		return AppInfo.details.bug_records.size();
	}

	@Override
	public String getItem(int position) {
		return AppInfo.details.bug_records.get(position).consequence;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) app
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = mInflater.inflate(R.layout.bug_list_item, null);
		}

		analysisView = (TextView) row.findViewById(R.id.analysis);
		detailsView = (TextView) row.findViewById(R.id.details);
		button_watch_demo = (Button) row.findViewById(R.id.button_watch_demo);
		button_uninstall=(Button) row.findViewById(R.id.button_uninstall);
		note_knock=(TextView) row.findViewById(R.id.note_knock);
		button_leave_comment=(Button) row.findViewById(R.id.button_leave_comment);
		button_warn_friends=(Button) row.findViewById(R.id.button_warn_friends);
		// The record and position are final so the click listeners below can capture them. A
		// recycled row gets new listeners that replace the old ones.
		final Details.BugRecord br = AppInfo.details.bug_records.get(position);
		final String attack_video = br.attack_video;
		final String bug_status=br.bug_status;
		//Button for watch videos demo
		if(attack_video!=null && !"".equals(attack_video) && !"null".equals(attack_video))
		{
			button_watch_demo.setText("Watch Video Demo");
			button_watch_demo.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					AppInfo.BUGID=br.bug_id;
					System.out.println("Bugid:"+AppInfo.BUGID);
					// Bugs are numbered from 1, so position 0 shows as "Bug #1".
					AppInfo.MESSAGE="Bug #"+(position+1)+": "+br.consequence;
					AppInfo.ATTACK_VIDEO=br.attack_video;
					String url = "https://www.bugtracker.example/view_video.php?video_url="; 
					try {
						// The video address is URL-encoded as UTF-8 before being appended as the
						// query value, so characters such as & or ? in it cannot break the outer
						// URL.
						url+=URLEncoder.encode(AppInfo.ATTACK_VIDEO, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					WebViewDialog viewDialog=new WebViewDialog(app, url);
					viewDialog.show();
				}
			});
		}
		else
		{
			button_watch_demo.setText("No Demo Available");
			// A recycled row may still hold the listener of a bug with a video.
			button_watch_demo.setOnClickListener(null);
		}

		//Button for leaving comments
		button_leave_comment.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				AppInfo.BUGID=br.bug_id;
				AppInfo.MESSAGE="Bug #"+(position+1)+": "+br.consequence;
				String title="This feature is in development";
				String message="This feature allows users to send comments to app developers. It is currently in development. If you still want to send your comment, please send it to support@bugtracker.example and we will route your comment to the app developer. Sorry for the inconvenience.";
				// Both dialog buttons only dismiss the dialog. The click records the bug id and
				// message and explains where comments can be sent.
				new AlertDialog.Builder(app)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("I got it", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
					}
				})
				.show();
			}
		});

		//Button for warning friends or tell about the fix

		if("fixed".equals(bug_status)){
			button_warn_friends.setText("Tell Friends About the Fix");
			button_warn_friends.setOnClickListener(new OnClickListener(){
				public void onClick(View v) 
				{
					AppInfo.BUGID=br.bug_id;
					AppInfo.MESSAGE="Bug #"+(position+1)+": "+br.consequence;
					AppInfo.DAYS_AGO="Discovered "+br.days_ago+" days ago";
					Intent sendIntent_social = new Intent(Intent.ACTION_SEND);
					sendIntent_social.setType("text/plain");
					sendIntent_social.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					sendIntent_social.putExtra(Intent.EXTRA_SUBJECT, "Great news: a security bug in "+app.app_name+" app has been fixed");
					sendIntent_social.putExtra(Intent.EXTRA_TEXT, "The "+app.app_name+" had a security bug: "+br.consequence+". The bug has been fixed. Find out more details at https://bugtracker.example/bugs.php#app="+app.package_name);
					app.startActivity(Intent.createChooser(sendIntent_social, "Share with friends about the fix"));
				}
			});

			// A fixed bug gives no reason to uninstall, so the button is hidden while the app is
			// installed and offers reinstalling when it is not.
			if(Utils.appInstalledOrNot(app.package_name))
			{
				button_uninstall.setVisibility(View.GONE);
			}
			else
			{
				button_uninstall.setText("Install the App");
				button_uninstall.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Utils.reinstallApp(app);
					}
				});
			}
		}
		else
		{
			button_warn_friends.setText("Warn Friends About the Bug");
			button_warn_friends.setOnClickListener(new OnClickListener(){
				public void onClick(View v) 
				{
					AppInfo.BUGID=br.bug_id;
					AppInfo.MESSAGE="Bug #"+(position+1)+": "+br.consequence;
					AppInfo.DAYS_AGO="Discovered "+br.days_ago+" days ago";
					Intent sendIntent_social = new Intent(Intent.ACTION_SEND);
					sendIntent_social.setType("text/plain");
					sendIntent_social.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					sendIntent_social.putExtra(Intent.EXTRA_SUBJECT, "Be cautious: security bug in "+app.app_name+" app");
					// The warning shares the store listing instead of the bug page that the fix
					// message links to for the package.
					sendIntent_social.putExtra(Intent.EXTRA_TEXT, "The app "+app.app_name+" has an dangerous security bug: "+br.consequence+". Track the fix status of the bug with DalreTro app: "+Utils.googlePlayURL);
					app.startActivity(Intent.createChooser(sendIntent_social, "Warn your friends about the critical bug"));
				}
			});

			// Made visible again because a recycled row from a fixed bug may have hidden this
			// button.
			button_uninstall.setVisibility(View.VISIBLE);
			if(Utils.appInstalledOrNot(app.package_name))
			{
				button_uninstall.setText("Temporarily Uninstall");
				button_uninstall.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						String user_type=Utils.getUserType();
						// Only "PRO" and "TRIAL" users may uninstall. Any other value, null
						// included, gets the upgrade dialog, whose positive button opens the
						// Upgrade screen.
						if(!"PRO".equals(user_type) && !"TRIAL".equals(user_type))
						{
							String title="This feature is for PRO-user only";
							String message="This feature allows user to uninstall the buggy app temporarily and get notified when the bug is fixed. To use it, UPGRADE to PRO.";
							new AlertDialog.Builder(app)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton("UPGRADE to PRO", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									app.startActivity(new Intent(app.getApplicationContext(), Upgrade.class));
								}
							})
							.setNegativeButton("Go back", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which){
								}
							})
							.show();
						}
						else
						{
							Utils.uninstallApp(app);
						}
					}
				});
			}
			else
			{
				button_uninstall.setText("Install the App");
				button_uninstall.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Utils.reinstallApp(app);
					}
				});
			}
		}

		analysisView.setText("Bug #"+(position+1)+": "+br.consequence);
		// The details are set only when the row has a details view. The text is parsed as HTML, so
		// its markup is rendered instead of shown as text.
		if (detailsView != null)
			detailsView.setText(Html.fromHtml(br.bug_details));
		return row;
	}

}

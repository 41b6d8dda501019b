/*
 * Application subclass whose onCreate fills the shared static state, appContext and appPrefs, that
 * many of the static helpers here read directly, so those helpers assume onCreate has already run.
 * Most server helpers follow one pattern. An AsyncTask builds a request that carries the stored
 * android_id and user_token, runs a RestClient call in doInBackground, and returns parsed JSON, or
 * null on any failure. Then, on the UI thread, it checks a "Result" field and either updates prefs
 * or views or toasts the server's errorMessage. Other helpers open store pages, show the about and
 * welcome dialogs, parse app and bug records into Details, and read install times. The purchase
 * flow starts in loadServerSettings, which stores the billing key and user type and may query the
 * billing inventory before handing a purchase to verifyPurchase.
 */
package com.dalretro.ui.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.utils.IabHelper;
import com.android.vending.billing.utils.IabResult;
import com.android.vending.billing.utils.Inventory;
import com.dalretro.ui.AppInfo;
import com.dalretro.ui.R;
import com.dalretro.ui.RateUs;
import com.dalretro.ui.Upgrade;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Utils extends Application {
	public static boolean notificationReceived;
	public static String notidetails;
	public static String splitter = "!@#$%";
	public static String notititle = "";
	public static String notimsg = "";
	public static String registrationId = "";
	public static String notiurl = "";
	public static String notiimgurl = "";
	public static String notifriends = "";

	/**
	 * Created lazily by updateAppPrefs. getPrefsData recreates it on demand, but methods that call
	 * appPrefs directly throw NullPointerException while it is still null.
	 */
	public static AppPreferences appPrefs = null;
	/**
	 * Holds the application context, not an activity, so keeping it in a static field does not
	 * hold on to a screen. It stays null until onCreate runs.
	 */
	public static Context appContext = null;

	/**
	 * Every endpoint is appended as a relative path such as "Json/...", so this base keeps its
	 * trailing slash.
	 */
	public static final String SERVER_ADDRESS = "https://www.service.example/";

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getPrefsData's lazy initialisation and the other static helpers can
		// find the context.
		appContext = getApplicationContext();
		// Creates appPrefs and, on first run, stores the device id and a random user token that
		// the server requests send.
		updateAppPrefs(appContext);
		// The image loader singleton gets default settings here; it must be initialised before any
		// code displays images through it.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(appContext));
	}

	public static String dalretro_package_name = "com.dalretro.ui";
	/**
	 * This app's own store page; the tell-a-friend menu item shares it as plain text.
	 */
	public static String googlePlayURL = "https://play.google.com/store/apps/details?id="
			+ dalretro_package_name;

	/**
	 * Product ids queried in loadServerSettings; when both are owned, the yearly one is checked
	 * first and wins.
	 */
	public static String SKU_YEARLY = "test_yearly_sub";
	public static String SKU_MONTHLY = "test_monthly_sub";

	/**
	 * Only NameNotFoundException maps to false; any other exception from the package manager
	 * propagates to the caller.
	 */
	public static boolean appInstalledOrNot(String package_name) {
		PackageManager pm = appContext.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(package_name,
					PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Works in screen coordinates: the view's top-left corner comes from getLocationOnScreen, so
	 * rx and ry must be raw screen positions. Edges count as inside: a 50x40 view at (100,200)
	 * contains (150,240) but not (151,240).
	 */
	public static boolean isViewContains(View view, int rx, int ry) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		int w = view.getWidth();
		int h = view.getHeight();

		if (rx < x || rx > x + w || ry < y || ry > y + h) {
			return false;
		}
		return true;
	}

	/** reinstall a package/app from the store */
	public static void reinstallApp(AppInfo app) {
		// The market: scheme opens the store app. If no activity handles it, startActivity throws
		// ActivityNotFoundException and the same listing opens as a web page instead.
		try {
			app.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + app.package_name)));
		} catch (android.content.ActivityNotFoundException anfe) {
			app.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ app.package_name)));
		}
	}
	
	/** uninstall a package/app */
	public static void uninstallApp(AppInfo app) {
		// ACTION_DELETE with a package: URI asks the system uninstaller to confirm removal.
		// uninstallClicked is set before the launch, so it is already true when the uninstall
		// screen appears.
		Uri packageURI = Uri.parse("package:" + app.package_name);

		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);

		app.uninstallClicked = true;
		app.startActivity(uninstallIntent);
	}

	/**
	 * One shared generator; every token reuses it rather than creating and seeding a new one per
	 * call.
	 */
	private static SecureRandom random = new SecureRandom();

	/**
	 * 130 random bits written in base 32 give at most 26 characters (130 / 5), and fewer when the
	 * top bits happen to be zero. updateAppPrefs uses this for user tokens and fallback device
	 * ids.
	 */
	public static String generateSecureRandomString() {
		return new BigInteger(130, random).toString(32);
	}

	/**
	 * Shows the about dialog. It displays the version string resource plus the installed
	 * versionCode, links the terms and privacy pages, and lets the user submit an invitation code
	 * once. A tap outside the content closes it. Needs appPrefs and appContext to be set.
	 */
	public static void callAbout(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.about);
		final TextView version = (TextView) dialog
				.findViewById(R.id.textViewVersion);
		final EditText editTextInvitationCode = (EditText) dialog
				.findViewById(R.id.invitation_code);
		// A stored code was already accepted by verifyInvitationCode, so the field shows it
		// read-only and gets no key listener.
		String existing_code = appPrefs.getData("invitation_code");
		if (null != existing_code && existing_code != "") {
			editTextInvitationCode.setText("Invitation code:" + existing_code);
			editTextInvitationCode.setFocusable(false);
			editTextInvitationCode.setBackgroundColor(Color.GRAY);
		} else {
			// Only Enter on key-down submits. Returning true consumes the key, so the EditText
			// does not also insert a newline.
			editTextInvitationCode.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// If the event is a key-down event on the "enter" button
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
						// Perform action on key press

						Utils.verifyInvitationCode(context,
								editTextInvitationCode);
						return true;
					}
					return false;
				}
			});
		}
		try {
			// Reads the versionCode of this app's own package. Example: a version string of "2.1"
			// and versionCode 7 give "Version 2.1.7". If the lookup fails, the code is left off.
			int code = appContext.getPackageManager().getPackageInfo(
					dalretro_package_name, 0).versionCode;
			version.setText("Version "
					+ context.getResources().getString(R.string.version) + "."
					+ code);
		} catch (PackageManager.NameNotFoundException e) {
			version.setText("Version "
					+ context.getResources().getString(R.string.version));
		}

		TextView Terms = (TextView) dialog.findViewById(R.id.Service);
		Terms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://www.service.example/html/terms-services.php?from=app")));
			}
		});
		TextView Policy = (TextView) dialog.findViewById(R.id.Policy);
		Policy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://www.service.example/html/privacy-policy.php?from=app")));
			}
		});
		// rl is the dialog's root and content is the visible card. A touch that starts on rl
		// outside content's bounds closes the dialog.
		RelativeLayout rl = (RelativeLayout) dialog
				.findViewById(R.id.RelativeLayout1);
		final LinearLayout content = (LinearLayout) dialog
				.findViewById(R.id.linearLayout1);
		// getRawX and getRawY are screen coordinates, matching the getLocationOnScreen values that
		// isViewContains compares against. Any other touch returns false and is left unhandled
		// here.
		rl.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// dismiss the dialog when touched outside its content
				if ((event.getAction() == MotionEvent.ACTION_DOWN)
						&& (!isViewContains(content, (int) event.getRawX(),
								(int) event.getRawY()))) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		dialog.show();
	}

	/**
	 * Shows the welcome dialog unless the "agreedForNewWelcome" flag is true; if reading the flag
	 * throws, the dialog is shown. Accept stores true and may register an email. Reject stores
	 * false and ends the process, so the dialog comes back on the next launch. Dismissing with
	 * Back stores nothing.
	 */
	public static void callAgreement(Activity activity) {
		boolean show = false;
		try {
			boolean agreed = appPrefs.getDataBoolean("agreedForNewWelcome");
			show = !agreed;
		} catch (Exception e) {
			show = true;
		}
		//use try to avoid warning!!!
		try {
			if (!show)
				return;
		} catch (Exception e) {
		}
			
		// Prefills the first account name that matches the platform email pattern; with no such
		// account the field starts empty.
		String email = "";
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		AccountManager accountManager = AccountManager.get(Utils.appContext);
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				email = account.name;
				break;
			}
		}

		// Inflated with a null parent because setView on the AlertDialog attaches it.
		LayoutInflater factory = (LayoutInflater) Utils.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View checkBoxView = factory.inflate(R.layout.welcome, null);
		final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.welcomeCheckbox);
		checkBox.setChecked(true);
		final EditText emailText = (EditText) checkBoxView.findViewById(R.id.welcomeInputBox);
		final String emailEx = email;
		
		emailText.setText(emailEx);
		
		// Unchecking clears the field and rechecking restores the account address, discarding any
		// edits. Accept registers an email only while the box is checked.
		checkBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if (isChecked) {
		        	emailText.setText(emailEx);
		        } 
		        else {
		        	emailText.setText("");
		        }
		    }
		});

		String msgTitle = "Welcome to BugScout";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(msgTitle)
				.setView(checkBoxView)
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The flag is saved first, so the dialog stays away even if the email step
						// below fails or is rejected.
						appPrefs.SaveDataBoolean("agreedForNewWelcome", true);

						if (checkBox.isChecked()) {
							try {
								String email = emailText.getText().toString();
								// An edited address that fails validEmail is not sent and only
								// produces a toast. A valid one goes through updateUserProfile
								// together with the stored user_name.
								if (validEmail(email)) {
									updateUserProfile(appContext, appPrefs.getData("user_name"), email);
								} else {
									 Toast.makeText(appContext, "Sorry, cannot opt in invalid email: " + email, Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} 
					}
				})
				.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// System.exit ends the whole process immediately, without normal activity
						// teardown.
						appPrefs.SaveDataBoolean("agreedForNewWelcome", false);
						System.exit(0);
					}
				});


		AlertDialog dialog = builder.create();   
		// Blocks dismissal by tapping outside, so the user has to press a button or use Back.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
	}

	// valid invitation code
	protected static void verifyInvitationCode(final Context context,
			final EditText code) {
		// The code is uppercased before it is sent and saved, so "ab12" is checked and stored as
		// "AB12", and Uri.encode escapes it for the query string. A network or parse failure
		// returns null from doInBackground, and onPostExecute then shows nothing.
		final String codeStr = code.getText().toString().toUpperCase();
		AsyncTask<String, Void, JSONObject> task = new AsyncTask<String, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(String... params) {
				String url = SERVER_ADDRESS
						+ "Json/verify_invitation.php?code=" + Uri.encode(codeStr);
				RestClient client = new RestClient(url);
				JSONObject object = null;
				try {
					client.Execute(RequestMethod.GET);
					String json = client.getResponse();
					object = new JSONObject(json);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return object;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				if (null != result) {
					String success;
					try {
						// A response that lacks "Result", or lacks "errorMessage" on failure,
						// raises JSONException and is reported as a network error.
						success = result.getString("Result");
						if ("success".equals(success)) {
							// Saving the code makes callAbout show it read-only on later openings.
							// The field is locked here too, so the same dialog cannot submit
							// again.
							appPrefs.SaveData("invitation_code", codeStr);
							code.setText("Invitation code:" + codeStr);
							code.setFocusable(false);
							code.setBackgroundColor(Color.GRAY);
							Toast.makeText(context,
									"Code successfully verified!!!",
									Toast.LENGTH_LONG).show();
						} else {
							String error = result.getString("errorMessage");
							Toast.makeText(context, error, Toast.LENGTH_LONG)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, "Network error. Try later.",
								Toast.LENGTH_LONG).show();
					}
				}
				super.onPostExecute(result);
			}
		};
		task.execute();
	}

	/**
	 * Sends a knock for one bug of one app and toasts the coins and score the server returns. It
	 * runs only when a username is stored. Otherwise checkForUsername shows its prompt and this
	 * knock is dropped, so the user has to knock again after setting a name.
	 */
	public static void doKnock(final Context context,
			final String package_name, final String bug_id) {
		if (checkForUsername(context)) {
			AsyncTask<String, Void, JSONObject> task = new AsyncTask<String, Void, JSONObject>() {
				@Override
				protected JSONObject doInBackground(String... params) {
					// package_name and bug_id are appended unencoded, so callers pass URL-safe
					// values. The device id and token identify the user to the server.
					String url = SERVER_ADDRESS
							+ "Json/user_action.php?action=knock&package_name="
							+ package_name + "&bug_id=" + bug_id
							+ "&android_id="
							+ appPrefs.getData("android_id") + "&user_token="
							+ appPrefs.getData("user_token");
					RestClient client = new RestClient(url);
					JSONObject object = null;
					try {
						client.Execute(RequestMethod.GET);
						String json = client.getResponse();
						object = new JSONObject(json);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return object;
				}

				@Override
				protected void onPostExecute(JSONObject result) {
					if (null != result) {
						String success;
						try {
							success = result.getString("Result");
							if ("success".equals(success)) {
								// getInt throws if either number is missing. That lands in the
								// network-error branch even though the server reported success.
								int coins = result.getInt("coins");
								int score = result.getInt("score");
								Toast.makeText(
										context,
										"Congrats! You KNOCKed the app: received "
												+ coins
												+ " gold coins and scored "
												+ score + " points",
										Toast.LENGTH_LONG).show();
							} else {
								String error = result
										.getString("errorMessage");
								Toast.makeText(context, error,
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(context,
									"Network error. Try later.",
									Toast.LENGTH_LONG).show();
						}
					}
					super.onPostExecute(result);
				}
			};
			task.execute();
		}
	}

	/**
	 * Returns at once and never waits for the prompt: false means no name was stored and the
	 * dialog is now showing. Proceed sends the typed name, possibly empty, with no email. The name
	 * is saved locally only after the server accepts it, so calls made before then still return
	 * false.
	 */
	public static boolean checkForUsername(final Context context) {
		boolean exists = false;
		String user_name = null;
		try {
			user_name = appPrefs.getData("user_name");
		} catch (Exception e) {
		}
		if (null == user_name || "".equals(user_name)) {
			exists = false;
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			final EditText input = new EditText(context);
			alert.setView(input);
			alert.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Username required")
					.setMessage("Please set a unique username")
					.setPositiveButton("Proceed",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String user_name = input.getText()
											.toString();
									updateUserProfile(context, user_name, null);
								}
							}).show();
		} else {
			exists = true;
		}
		return exists;
	}

	/**
	 * Sends the user's name, the device product and model, and optionally an email. A null
	 * user_name is sent as empty, and user_email is added only when validEmail accepts it. On
	 * server success the given user_name is stored locally; otherwise the server's errorMessage is
	 * toasted.
	 */
	public static void updateUserProfile(final Context context,
			final String user_name, final String user_email) {
		AsyncTask<String, Void, JSONObject> task = new AsyncTask<String, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(String... params) {
				String url;
				try {
					// Every value except android_id and user_token is URL-encoded as UTF-8; the
					// stored id and token are appended as they are.
					url = SERVER_ADDRESS
							+ "Json/user_action.php?action=update_userprofile"
							+ "&android_id="
							+ getPrefsData("android_id")
							+ "&user_token="
							+ getPrefsData("user_token")
							+ "&product="
							+ URLEncoder.encode(Build.PRODUCT, "UTF-8")
							+ "&model="
							+ URLEncoder.encode(Build.MODEL, "UTF-8")
							+ "&user_name=" + URLEncoder.encode(StringUtils.defaultString(user_name), "UTF-8");
					if (validEmail(user_email)) {
						url += "&email=";
						url += URLEncoder.encode(user_email, "UTF-8");
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					// Returning null skips the request entirely, and onPostExecute then does
					// nothing.
					return null;
				}
				RestClient client = new RestClient(url);
				JSONObject object = null;
				try {
					client.Execute(RequestMethod.GET);
					String json = client.getResponse();
					object = new JSONObject(json);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return object;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				// A null context is tolerated, so no toast is attempted without one.
				if (null != context && null != result) {
					String success;
					try {
						success = result.getString("Result");
						if ("success".equals(success)) {
							appPrefs.SaveData("user_name", user_name);
						} else {
							String error = result.getString("errorMessage");
							Toast.makeText(context, error, Toast.LENGTH_LONG)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, "Network error. Try later.",
								Toast.LENGTH_LONG).show();
					}
				}
				super.onPostExecute(result);
			}
		};
		task.execute();
	}
	
	protected static boolean validEmail(String user_email) {
		if (StringUtils.isEmpty(user_email)) {
			return false;
		}
		user_email = StringUtils.trim(user_email);

		Pattern pattern = Pattern.compile("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b");
		Matcher matcher = pattern.matcher(user_email);
		return matcher.matches();
	}

	/**
	 * Shared options-menu handler. It returns true for every id it recognises, even when goPRO
	 * does nothing because the user is already PRO. It returns false for other ids so the caller
	 * can pass the item on.
	 */
	public static boolean handleMenuItem(MenuItem item,
			final Activity activity) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			activity.finish();
			break;
		case R.id.goPRO:
			String user_type = getUserType();
	        if ("FREE".equals(user_type) || "TRIAL".equals(user_type)) {
				activity.startActivity(new Intent(activity.getApplicationContext(), Upgrade.class));
	        }
			break;
		case R.id.about:
			callAbout(activity);
			break;
		case R.id.rateus:
			activity.startActivity(new Intent(activity.getApplicationContext(),
					RateUs.class));
			break;
		case R.id.telafriend:
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// The chooser is opened as a new document task. The shared text is this app's store
			// link.
			sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, googlePlayURL);
			activity.startActivity(Intent.createChooser(sharingIntent,
					"Tell your friends abouts this app"));
			break;
		case R.id.upgrade:
			activity.startActivity(new Intent(activity.getApplicationContext(),
					Upgrade.class));
			break;
		default:
			handled = false;
			break;
		}

		return handled;
	}

	/**
	 * Uses the same market-scheme-then-web fallback as reinstallApp, for any package name.
	 */
	public static void openGooglePlayAppPage(Activity activity, String package_name) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + package_name)));
		} catch (android.content.ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ package_name)));
		}
	}

	/**
	 * Tries the package's firstInstallTime first and falls back to the APK file's last-modified
	 * time. Returns null if the package is missing or neither source gives a value.
	 */
	public static Date getInstallTime(PackageManager packageManager, String packageName) {
		return firstNonNull(
				installTimeFromPackageManager(packageManager, packageName),
				apkUpdateTime(packageManager, packageName));
	}

	private static Date apkUpdateTime(PackageManager packageManager, String packageName) {
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			File apkFile = new File(applicationInfo.sourceDir);
			// An absent file gives null rather than a 1970 date, since File.lastModified returns 0
			// for files that do not exist.
			return apkFile.exists() ? new Date(apkFile.lastModified()) : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static Date installTimeFromPackageManager( PackageManager packageManager, String packageName) {
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			// Reads the public firstInstallTime field by reflection, so a PackageInfo without that
			// field ends in NoSuchFieldException and null instead of a crash.
			Field field = PackageInfo.class.getField("firstInstallTime");
			long timestamp = field.getLong(packageInfo);
			return new Date(timestamp);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		} catch ( IllegalAccessException  | NoSuchFieldException | IllegalArgumentException | SecurityException e) {
			return null;
		}
	}

	/**
	 * Returns the first non-null argument in order, or null when all of them are null or none are
	 * given.
	 */
	private static Date firstNonNull(Date... dates) {
		for (Date timestamp : dates) {
			if (timestamp != null) {
				return timestamp;
			}
		}
		return null;
	}

	/**
	 * Appends one Details per array element to applist. A missing required scalar field throws
	 * JSONException, which ends the whole decode with earlier entries already added. The analysis,
	 * features and action_records arrays are optional. A malformed bug record is skipped on its
	 * own, but a malformed action or feature record throws out of the method.
	 */
	public static void decodeAppDetails(JSONArray jsonAppDetails,
			ArrayList<Details> applist) throws JSONException {
		Details app_details;
		int app_count = jsonAppDetails.length();
		for (int i = 0; i < app_count; i++) {
			app_details = new Details();
			JSONObject each = jsonAppDetails.getJSONObject(i);
			app_details.setPackage_name(each.getString("package_name"));
			app_details.setImage_path(each.getString("logo_url"));
			app_details.setTitle(each.getString("app_name"));
			app_details.setDeveloperName(each.getString("developer_name"));
			app_details.setBugs(each.getInt("unfixed_bugcount"));
			app_details.setAppId(each.getString("app_id"));

			JSONArray bugs = null;
			JSONArray features = null;
			JSONArray actions = null;

			// A missing array leaves its variable null, and the matching loop below is skipped.
			try {
				bugs = each.getJSONArray("analysis");
			} catch (JSONException ex) {

			}
			try {
				features = each.getJSONArray("features");
			} catch (JSONException ex) {

			}
			try {
				actions = each.getJSONArray("action_records");
			} catch (JSONException ex) {

			}

			if (null != actions) {
				for (int j = 0; j < actions.length(); j++) {
					JSONObject action_record = actions.getJSONObject(j);
					String action_name = action_record
							.getString("action_name");
					int num_coins = action_record.getInt("num_coins");
					String bug_id = action_record.getString("bug_id");
					int valid = action_record.getInt("valid");
					String action_time = action_record.getString("action_time");

					Details.ActionRecord ar = app_details.new ActionRecord(
							action_name, num_coins, bug_id, valid, action_time);
					app_details.addActionRecord(ar);
				}
			}

			if (null != bugs) {
				for (int j = 0; j < bugs.length(); j++) {
					JSONObject bug_record;
					try {
						bug_record = bugs.getJSONObject(j);

						// In this list format the bug description is read from the "analysis" key,
						// whereas loadBugs reads "consequence".
						String consequence = bug_record.getString("analysis");
						String bug_details = bug_record.getString("bug_details");
						String attack_video = bug_record.getString("attack_video");
						String bug_id = bug_record.getString("bug_id");
						String credit = bug_record.getString("credit");
						int knocks = bug_record.getInt("knocks");
						boolean knocked_by_user = bug_record
								.getBoolean("knocked_by_user");
						String days_ago = bug_record.getString("days_ago");
						String bug_status = bug_record.getString("bug_status");

						Details.BugRecord br = app_details.new BugRecord(
								consequence, bug_details, attack_video, bug_id,
								credit, days_ago, bug_status, knocks,
								knocked_by_user);
						app_details.addBugRecord(br);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (null != features) {
				for (int j = 0; j < features.length(); j++) {
					JSONObject feature_record = features.getJSONObject(j);

					String feature_name = feature_record.getString("feature_name");
					String feature_desp = feature_record.getString("feature_desp");

					app_details.addFeatureRecord(app_details.new FeatureRecord(
							feature_name, feature_desp));
				}
			}
			// Added only after all of its records are parsed, so an element that throws is never
			// added.
			applist.add(app_details);
		}
	}

	/**
	 * Scrapes the store's search page for the query and returns {package_name, title} objects, one
	 * for each result link. Never returns null: on network or parse errors it returns whatever was
	 * collected so far, possibly an empty array.
	 */
	public static JSONArray loadAppResultsFromGooglePlay(String query) {
		Document doc;
		JSONArray packages = new JSONArray();
		// Only spaces are escaped, so "photo editor" becomes "photo%20editor"; other characters
		// pass through unchanged.
		String urlStr = "https://play.google.com/store/search?c=apps&q="
				+ query.replace(" ", "%20");
		try {
			URL url = new URL (urlStr);
			// Fetches and parses the page with a 5000 ms timeout.
			doc = Jsoup.parse(url, 5000);
			Element content = doc.getElementById("body-content");
			// Without a body-content element there are no links to loop over, and the array stays
			// empty.
			Elements links = content != null ? content.getElementsByTag("a") : new Elements();
			for (Element link : links) {
				// The class attribute must equal "title" exactly, so a link that carries several
				// classes is skipped.
				if (!link.hasAttr("class")
						|| !"title".equals(link.attr("class"))) {
					continue;
				}
				String linkHref = link.attr("href");
				// A link without a query string gives null here, and JSONObject.put then leaves
				// package_name out of the object.
				String package_name = Utils.getParamValueFromURL(linkHref, "id");
				String title = link.attr("title");
				JSONObject pkg = new JSONObject();
				pkg.put("package_name", package_name);
				pkg.put("title", title);
				packages.put(pkg);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return packages;
	}

	/**
	 * Returns null only if UTF-8 is unsupported. Base64.DEFAULT wraps lines at 76 characters and
	 * ends with a newline, so the result can contain line breaks.
	 */
	public static String base64Encode(String text) {
		byte[] data = null;
		try {
			data = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return data != null ? Base64.encodeToString(data, Base64.DEFAULT) : null;
	}

	/**
	 * Returns the value of the first parameter whose name matches, trimmed but not URL-decoded.
	 * Returns null when there is no '?' or no match. Example:
	 * "/store/apps/details?id=com.a.b&hl=en" with "id" gives "com.a.b".
	 */
	public static String getParamValueFromURL(String url, String paramName) {
		String value = null;
		int i = url.indexOf('?');
		if (i < 0) {
			return value;
		}
		String[] params = url.substring(i + 1).split("&");
		for (String param : params) {
			String[] temp = param.split("=");
			String name = temp[0];
			if (paramName.equals(name)) {
				return temp[1].trim();
			}
		}
		return value;
	}

	/**
	 * Refreshes one Details from the server for the given mode. isLoaded is false while the
	 * request runs and is set back to true in every case, including network failure or bad JSON,
	 * so true means finished, not succeeded. Records are appended through the add methods.
	 */
	public static void loadBugs(final Details details, final String mode) {
		AsyncTask<String, Void, JSONObject> task = new AsyncTask<String, Void, JSONObject>() {
			@Override
			protected void onPreExecute() {
				details.setLoaded(false);
				super.onPreExecute();
			}

			@Override
			protected JSONObject doInBackground(String... params) {
				// mode and the package name are appended unencoded.
				String url = Utils.SERVER_ADDRESS
						+ "Json/view_bugs.php?mode=" + mode + "&android_id="
						+ Utils.appPrefs.getData("android_id") + "&user_token="
						+ Utils.appPrefs.getData("user_token") + "&package_name="
						+ details.getPackage_name();
				RestClient client = new RestClient(url);
				JSONObject object = null;
				try {
					client.Execute(RequestMethod.GET);
					String json = client.getResponse();
					object = new JSONObject(json);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return object;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				String success;
				try {
					// A null result from a failed request or parse skips every update but still
					// reaches setLoaded(true) below.
					if (null != result) {
						success = result.getString("Result");
						if ("success".equals(success)) {
							JSONObject record = result.getJSONObject("record");
							details.setBugs(record.getInt("unfixed_bugcount"));
							details.setDeveloperName(record
									.getString("developer_name"));
							details.setAppId(record.getString("app_id"));
							details.setImage_path(record.getString("logo_url"));

							// Each of the three arrays may be absent. Unlike decodeAppDetails, a
							// malformed record of any kind here ends parsing of everything after
							// it, through the outer JSONException catch.
							JSONArray bug_records = null;
							JSONArray feature_records = null;
							JSONArray action_records = null;
							try {
								bug_records = record
										.getJSONArray("bug_records");
							} catch (JSONException ex) {

							}
							try {
								feature_records = record
										.getJSONArray("feature_records");
							} catch (JSONException ex) {

							}
							try {
								action_records = record
										.getJSONArray("action_records");
							} catch (JSONException ex) {

							}

							if (null != action_records) {
								for (int i = 0; i < action_records.length(); i++) {
									JSONObject action_record = action_records
											.getJSONObject(i);
									String action_name = action_record
											.getString("action_name");
									int num_coins = action_record
											.getInt("num_coins");
									String bug_id = action_record
											.getString("bug_id");
									int valid = action_record.getInt("valid");
									String action_time = action_record
											.getString("action_time");

									Details.ActionRecord ar = details.new ActionRecord(
											action_name, num_coins, bug_id,
											valid, action_time);
									details.addActionRecord(ar);
								}
							}

							if (null != bug_records) {
								for (int i = 0; i < bug_records.length(); i++) {
									JSONObject bug_record = bug_records
											.getJSONObject(i);

									String consequence = bug_record.getString("consequence");
									String bug_details = bug_record.getString("bug_details");
									String attack_video = bug_record.getString("attack_video");
									String bug_id = bug_record.getString("bug_id");
									String credit = bug_record.getString("credit");
									int knocks = bug_record.getInt("knocks");
									boolean knocked_by_user = bug_record.getBoolean("knocked_by_user");
									String days_ago = bug_record.getString("days_ago");
									String bug_status = bug_record.getString("bug_status");
									
									Details.BugRecord br = details.new BugRecord(
											consequence, bug_details,
											attack_video, bug_id, credit,
											days_ago, bug_status, knocks,
											knocked_by_user);
									details.addBugRecord(br);
								}
							}
							if (null != feature_records) {
								for (int i = 0; i < feature_records.length(); i++) {
									JSONObject feature_record = feature_records
											.getJSONObject(i);

									String feature_name = feature_record
											.getString("feature_name");
									String feature_desp = feature_record
											.getString("feature_desp");

									Details.FeatureRecord fr = details.new FeatureRecord(
											feature_name, feature_desp);
									details.addFeatureRecord(fr);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Placed after the try, so even a parse failure marks the load as finished.
				details.setLoaded(true);
				super.onPostExecute(result);
			}
		};
		task.execute();
	}

	// stored email first, otherwise the last account name that looks like an email
	public static String getUserEmail(Context context) {
		// Reads through getPrefsData. With no stored email and no matching account, the result is
		// null.
		String possibleEmail = getPrefsData("user_email");
		if (null == possibleEmail || possibleEmail == "") {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccounts();
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					possibleEmail = account.name;
				}
			}
		}
		return possibleEmail;
	}

	/**
	 * Stored under the key that getUserEmail checks first.
	 */
	public static void setUserEmail(String email) {
		Utils.appPrefs.SaveData("user_email", email);
	}

	/**
	 * Hides the soft keyboard for the window that holds edit; flag 0 sets no extra hide condition.
	 */
	public static void hideKeyboard(Activity activity, EditText edit) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}
	
	public static void openDalreTroInGooglePlay(Activity activity) {
		openGooglePlayAppPage(activity, dalretro_package_name);
	}
	
	/**
	 * Returns null when the package is not installed, after printing the stack trace.
	 */
	public static ApplicationInfo getApplicationInfo(String packageName) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = appContext.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		
		return appInfo;		
	}
	
	/**
	 * Posts mode=user with the device id and token. On success it shows the user's total score and
	 * coins in userScoresView. Any failure, including a Result other than success, shows an
	 * "Update failed" toast. userHistoryLabel is not changed.
	 */
	public static void loadUserScores(final Context context, final TextView userScoresView, final TextView userHistoryLabel) {
		AsyncTask<String,Void,String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Toast.makeText(context, "Updating" , Toast.LENGTH_SHORT).show();
			}

			// These task fields are filled in doInBackground and read in onPostExecute, which
			// AsyncTask runs on the UI thread after doInBackground returns.
			private StringBuilder commentsBuilder;
			private int count = 0;
			private int total_coins = 0;
			private int total_score = 0;
			
			@Override
			protected String doInBackground(String... params) {
				String url = SERVER_ADDRESS
						+ "Json/user_history.php";
				
				RestClient client = new RestClient(url);
				client.AddParam("mode", "user");
				client.AddParam("android_id", Utils.appPrefs.getData("android_id"));
				client.AddParam("user_token", Utils.appPrefs.getData("user_token"));
				String result = null;
				
				try {
					client.Execute(RequestMethod.POST);
					String json = client.getResponse();
					JSONObject in = new JSONObject(json);
					result = in.getString("Result");
					
					// An exception anywhere, such as a missing array or total, resets result to
					// null, so onPostExecute reports failure.
					if (result.equals("success")) {
						JSONArray actions = in.getJSONArray("actions");
						total_coins = in.getInt("total_coins");
						total_score = in.getInt("total_score");

						count = actions.length();
						
						commentsBuilder = new StringBuilder("");
						for (int i=0;i<count;i++) {
							JSONObject each = actions.getJSONObject(i);
							String user_name = each.getString("user_name");
							String action_name = each.getString("action_name");
							int num_coins = each.getInt("num_coins");
							int score = each.getInt("score");
							String bug_id = each.getString("bug_id");
							String valid = each.getString("valid");
							String action_time = each.getString("action_time");
							user_name = "You";
							if ("knock".equals(action_name)) {
								action_name = "KNOCKed an app for a security bug: received " 
								+ num_coins + " gold coins and scored " + score + " points.";
								String message = action_time + " " +user_name + " " + action_name + "\n";
								commentsBuilder.append(message);
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				if ("success".equals(result)) {
					userScoresView.setText("You have scored " + total_score + " points and earned " + total_coins + " gold coins so far.\n\n");
				} else {
					Toast.makeText(context, "Update failed", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}			
		};
		task.execute();
	}
	
	/**
	 * Shows the leaderboard for mode as numbered lines. In "month" mode the label also gets the
	 * month name that the server returns.
	 */
	public static void loadTopPlayers(final Context context, final TextView userPlayersView, final TextView topPlayersLabel, final String mode) {
		AsyncTask<String,Void,String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Toast.makeText(context, "Updating" , Toast.LENGTH_SHORT).show();
			}

			private StringBuilder commentsBuilder;
			private int count = 0;
			private String month;
			
			@Override
			protected String doInBackground(String... params) {
				String url = SERVER_ADDRESS
						+ "Json/top_players.php";
				RestClient client = new RestClient(url);
				client.AddParam("mode", mode);
				client.AddParam("android_id", Utils.appPrefs.getData("android_id"));
				client.AddParam("user_token", Utils.appPrefs.getData("user_token"));
				
				String result = null;
				try {
					client.Execute(RequestMethod.POST);
					String json = client.getResponse();
					JSONObject in = new JSONObject(json);
					result = in.getString("Result");
					
					if (result.equals("success")) {
						JSONArray players = in.getJSONArray("players");
						if ("month".equals(mode)) {
							month = in.getString("month");
						}
						count = players.length();
						String your_username = appPrefs.getData("user_name");
						commentsBuilder = new StringBuilder("");
						for (int i=0;i<count;i++) {
							JSONObject each = players.getJSONObject(i);
							String user_name = each.getString("user_name");
							String device_model = each.getString("device_model");
							int total_coins = each.getInt("total_coins");
							int total_score = each.getInt("total_score");
							// The current user's row is marked by comparing against the stored
							// user_name; if no name is stored, no row is marked.
							if (user_name.equals(your_username)) {
								user_name += " (you)";
							}
							// Ranks follow the array order starting at 1, so the third entry
							// prints as "3: name, scored ...".
							String message = "" + (i+1) + ": " + user_name
											+ ", scored " + total_score + " points and earned " 
												+ total_coins + " gold coins\n";
							commentsBuilder.append(message);
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}			
			
			@Override
			protected void onPostExecute(String result) {
				if ("success".equals(result)) {
					if ("month".equals(mode)) {
						topPlayersLabel.setText("Top Players in " + month);
					}
					userPlayersView.setText(commentsBuilder.toString());
				} else {
					Toast.makeText(context, "Update failed", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}			
		};
		task.execute();
	}
	
	/**
	 * Posts the purchase JSON base64-encoded, together with the device id and token. A
	 * confirmation dialog appears only when the response's lowercase "result" field is "success";
	 * any other outcome is silent.
	 */
	public static void verifyPurchase(final String jsonPurchase, final Activity activity) {
		AsyncTask<String,Void,String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected String doInBackground(String... params) {
				String url = SERVER_ADDRESS
						+ "Json/verify_purchase.php";
				RestClient client = new RestClient(url);
				client.AddParam("purchase", Utils.base64Encode(jsonPurchase));
				client.AddParam("android_id", Utils.appPrefs.getData("android_id"));
				client.AddParam("user_token", Utils.appPrefs.getData("user_token"));
				String result = null;
				try {
					client.Execute(RequestMethod.POST);
					result = client.getResponse();
				} catch(Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}			
			
			@Override
			protected void onPostExecute(String result) {
				if (null != result) {
					JSONObject in;
					try {
						in = new JSONObject(result);
						String msg = in.getString("result");
						if ("success".equals(msg)) {
							String title = "Payment successfully received";
							String message = "You have subscribed to our PRO service. Excellent choice!!!";

							new AlertDialog.Builder(activity)
							   .setIcon(android.R.drawable.ic_dialog_info)
							   .setTitle(title)
							   .setMessage(message)
							   .setPositiveButton("I got it", new DialogInterface.OnClickListener() {
								       public void onClick(DialogInterface dialog, int whichButton) {
								       }
							   }).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				super.onPostExecute(result);
			}			
		};
		task.execute();
	}	

	/**
	 * Fetches per-user settings and stores the billing public key, subscription, user type and
	 * trial days in appPrefs. When verifyPurchase is true it then sets up billing with the
	 * received key and forwards the user's current subscription purchase to verifyPurchase.
	 */
	public static void loadServerSettings(final Activity activity, final boolean verifyPurchase) {
		AsyncTask<String,Void,String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Makes sure appPrefs exists and holds a device id before doInBackground reads it.
				if (null != appContext) {
					Utils.updateAppPrefs(appContext);
				}
			}
			
			@Override
			protected String doInBackground(String... params) {
				String url = SERVER_ADDRESS
						+ "Json/load_settings.php";
				RestClient client = new RestClient(url);
				client.AddParam("android_id", Utils.appPrefs.getData("android_id"));
				client.AddParam("user_token", Utils.appPrefs.getData("user_token"));

				String result = null;
				try {
					client.Execute(RequestMethod.POST);
					result = client.getResponse();
				} catch(Exception e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}			
			
			@Override
			protected void onPostExecute(String result) {
				if (null != result) {
					JSONObject in;
					try {
						in = new JSONObject(result);
						String msg = in.getString("Result");
						// Values are saved one at a time. If a later key such as trial_days is
						// missing, the earlier ones stay saved and the JSONException stops the
						// rest.
						if ("success".equals(msg)) {
							String base64EncodedPublicKey = in.getString("base64EncodedPublicKey");
							appPrefs.SaveData("base64EncodedPublicKey", base64EncodedPublicKey);
							String subscription = in.getString("subscription");
							appPrefs.SaveData("subscription", subscription);
							String user_type = in.getString("user_type");
							appPrefs.SaveData("user_type", user_type);
							int trial_days = in.getInt("trial_days");
							appPrefs.SaveDataint("trial_days", trial_days);
							if (verifyPurchase) {
								final IabHelper mHelper = new IabHelper(activity, base64EncodedPublicKey); 
								// The setup outcome arrives through this listener. The inventory
								// is queried only when setup succeeded, and queryInventory(true,
								// ...) also requests details for the two subscription ids.
								mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() { 
								    public void onIabSetupFinished(IabResult result) 
								    { boolean success = result.isSuccess(); 
								    	try { 
								    		if (success) { 
								    			List<String> additionalSkuList = new ArrayList<String>();
								    			additionalSkuList.add(SKU_YEARLY);
								    			additionalSkuList.add(SKU_MONTHLY);
								    			Inventory inventory = mHelper.queryInventory(true, additionalSkuList);
								    			// Yearly wins over monthly. When neither is owned,
								    			// an empty string is sent to verifyPurchase.
								    			String jsonPurchase = "";
								    			if (inventory.hasPurchase(SKU_YEARLY)) {
								    				jsonPurchase = inventory.getPurchase(SKU_YEARLY).getOriginalJson();
								    			} else if (inventory.hasPurchase(SKU_MONTHLY)) {
								    				jsonPurchase = inventory.getPurchase(SKU_MONTHLY).getOriginalJson();
								    			}
							    				verifyPurchase(jsonPurchase, activity);
								    		} 
								    	}  catch(Exception e) { 
								    		// Any exception from the inventory query or the
								    		// purchase lookup ends in this toast.
								    		showToast("Payment setup failed. Please try it again later", activity); 
								    	} 
								    } 
								}); 
								mHelper.dispose();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				super.onPostExecute(result);
			}		
		};
		task.execute();
	}
	
	/**
	 * A missing or empty user_type counts as "FREE". Other values, such as "PRO" or "TRIAL" saved
	 * by loadServerSettings, are returned as stored.
	 */
	public static String getUserType() {
        String user_type = getPrefsData("user_type");
        if (null == user_type || user_type == "") {
        	user_type = "FREE";
        } 
        return user_type;
	}
	
	/**
	 * Labels the goPRO item with the user's type for PRO and TRIAL users, and with "UPGRADE" for
	 * everyone else, then makes it visible. If the menu lacks that item, findItem returns null and
	 * the exception is swallowed.
	 */
	public static void addUPGRADEMenuItem(Activity activity, Menu menu) {
		try {
			MenuItem upgrade = menu.findItem(R.id.goPRO);
            String user_type = getUserType();
            if ("PRO".equals(user_type) || "TRIAL".equals(user_type)) {
            	upgrade.setTitle(user_type);
            } else {
            	upgrade.setTitle("UPGRADE");
            }	        	
            upgrade.setVisible(true);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Creates the prefs object once. The device id and token are written only while no android_id
	 * is stored, so later calls change nothing.
	 */
	public static void updateAppPrefs(Context context) {
		if (appPrefs == null) {
			appPrefs = new AppPreferences(context.getApplicationContext(), "DalreTro");
		}
		boolean updated = false;
		try {
			// If this read throws, updated stays false and the id is written again.
			String android_id = appPrefs.getData("android_id");
			if (android_id == "" || null == android_id) {
				updated = false;
			} else {
				updated = true;
			}
		} catch (Exception e) {
			
		}
		if (!updated) {
			// First choice: the platform ANDROID_ID plus a fresh random token.
			try {
				String android_id = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				appPrefs.SaveData("android_id", android_id);
				String user_token = generateSecureRandomString();
				appPrefs.SaveData("user_token", user_token);
				updated = true;
			} catch (Exception e) {
				
			}
		}
		
		// Reached only if saving the platform id threw. A random id is used instead, and the token
		// is set to the same string.
		if (!updated) {
			try {
				String android_id = generateSecureRandomString();
				appPrefs.SaveData("android_id", android_id);
				String user_token = android_id;
				appPrefs.SaveData("user_token", user_token);
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * Unlike the boolean and int readers below, this one creates appPrefs on demand when
	 * appContext is set. Any read error, including a still-null appPrefs, returns null.
	 */
	public static String getPrefsData(String name) {
		if (null == appPrefs && null != appContext) {
			updateAppPrefs(appContext);
		}
		String value = null;
		try {
			value = appPrefs.getData(name);
		} catch (Exception e) {
			
		}	
		return value;
	}
	
	/**
	 * Any exception, including a null appPrefs, yields false.
	 */
	public static boolean getPrefsDataBoolean(String name) {
		boolean value = false;
		try {
			value = appPrefs.getDataBoolean(name);
		} catch (Exception e) {
			
		}	
		return value;
	}
	
	/**
	 * Any exception, including a null appPrefs, yields 0.
	 */
	public static int getPrefsDataInt(String name) {
		int value = 0;
		try {
			value = appPrefs.getDataint(name);
		} catch (Exception e) {
			
		}	
		return value;
	}

	/**
	 * Short toast on the given activity; showToast_Long below shows the same message for the long
	 * duration.
	 */
	public static void showToast(String message, Activity activity) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
	
	public static void showToast_Long(String message, Activity activity) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
	
	public static final int MAX_WAIT_TIME = 60000;

	public static String GCMSenderId = "YOUR_GCM_SENDER_ID";
}

/*
 * Sets up the About preference screen by finding entries by key and attaching click handlers.
 * These open the contribution app or its store page, compose an email to the developer, rate or
 * share the app, show a changelog dialog, and open a privacy policy page. Both constructors call
 * LoadPreferences, which uses findPreference, mActivity and mContext from PreferenceBase. Each
 * lookup is cast and used without a null check, so every key must exist in the loaded hierarchy.
 * The resource flags com_hasAds and com_hasPlaces choose the privacy title and URL.
 */
package com.service.common.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.widget.Toast;

import com.service.common.DialogUtils;
import com.service.secretary.R;

import app.core.BaseAppDelegate;
import util.ErrorReporter;
import util.StringUtils;

public class AboutPreference extends PreferenceBase {
	public AboutPreference(final PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public AboutPreference(final PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	private void LoadPreferences() {
		// Donation
		final PreferenceScreen screenDonation = (PreferenceScreen) findPreference("PrefAppDonation");
		screenDonation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(final Preference preference) {
				final String contributionPackage = "com.service.contribution";
				final PackageManager packageManager = mActivity.getPackageManager();
				// getLaunchIntentForPackage returns null when the package is not installed or has
				// no launcher activity; in that case the user is sent to the store page instead.
				final Intent launchIntent = packageManager.getLaunchIntentForPackage(contributionPackage);
				if (launchIntent == null)
					DialogUtils.openPlayStoreFor(mActivity, contributionPackage);
				else {
					// SINGLE_TOP reuses the contribution activity if it is already on top, instead
					// of stacking another copy.
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mActivity.startActivity(launchIntent);
				}
				return true;
			}
		});

		/********  About Category  ********/

		// Developer
		final PreferenceScreen screenDeveloper = (PreferenceScreen) findPreference("PrefAboutDeveloper");
		screenDeveloper.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(final Preference preference) {
				final Context context = mContext;
				final String appNameVersion = getAppNameVersion();
				try {
					// ACTION_SENDTO with a mailto URI limits the chooser to email apps. Recipients
					// go in EXTRA_EMAIL as an array, split on ';' so one string can list several
					// addresses.
					final Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
					final String mailto = "developer@mail.example";
					mailIntent.putExtra(Intent.EXTRA_EMAIL, mailto.split(";"));
					// The subject is the app name with its version, for example "Name (1.2)",
					// which getAppNameVersion builds.
					mailIntent.putExtra(Intent.EXTRA_SUBJECT, appNameVersion);
					mailIntent.putExtra(Intent.EXTRA_TEXT, (String) null);
					context.startActivity(mailIntent);
				} catch (Exception e) {
					// If no email app can handle the intent, the failure is reported here instead
					// of crashing the settings screen.
					ErrorReporter.reportError(e, context);
				}
				return true;
			}
		});

		// Rate App
		final PreferenceScreen screenRate = (PreferenceScreen) findPreference("PrefAboutRate");
		screenRate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(final Preference preference) {
				DialogUtils.rateApp(mActivity);
				return true;
			}
		});

		// Recommend
		final PreferenceScreen screenRecommend = (PreferenceScreen) findPreference("PrefAboutRecommend");
		screenRecommend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(final Preference preference) {
				final BaseAppDelegate applicationContext = (BaseAppDelegate) mContext.getApplicationContext();
				final Context context = mContext;
				// The shared text combines the app name with a store link built from this
				// package's name.
				ErrorReporter.shareText(context, 2131624081, getAppName(context),
						"\nhttps://play.google.com/store/apps/details?id=".concat(context.getPackageName()));
				return true;
			}
		});

		// Version Info
		final PreferenceScreen screenVersion = (PreferenceScreen) findPreference("PrefAboutVersion");
		screenVersion.setSummary(getVersionName());

		// What's New
		final PreferenceScreen screenWhatsNew = (PreferenceScreen) findPreference("PrefAboutVersionWhatsNew");
		screenWhatsNew.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(final Preference preference) {
				final Context context = mContext;
				try {
					final BaseAppDelegate applicationContext = (BaseAppDelegate) context.getApplicationContext();
					// Two parallel resource arrays are read: version numbers and release notes
					// with the same indices. The notes array must be at least as long as the
					// versions array; otherwise the index throws and the error is reported by the
					// catch below.
					final int intArrayId = applicationContext.getUpdateVersionsId();
					final int[] maxVersionInt = context.getResources().getIntArray(intArrayId);
					final String[] changelogArray = context.getResources().getStringArray(applicationContext.getUpdateNotesId());
					final StringBuilder sb = new StringBuilder();
					sb.append("<!DOCTYPE html>");
					sb.append("<html>");
					sb.append("<body>");
					// The loop runs backwards so the last array entry, the newest, appears first,
					// and entries with empty notes are skipped. For example, versions {10,11,12}
					// with notes {"a","","c"} list 12 and then 10.
					for (int i = maxVersionInt.length - 1; i >= 0; i--) {
						final String changeInfo = changelogArray[i];
						if (!StringUtils.isEmpty(changeInfo)) {
							sb.append("<br></br>");
							final int intVersion = maxVersionInt[i];
							final String strVersion = String.valueOf(intVersion);
							final String strVersionLong = context.getString(R.string.pref_history_version);
							final String readableHeader = StringUtils.formatLabel(context, strVersionLong, strVersion);
							if (!StringUtils.isEmpty(readableHeader)) sb.append("<b>").append(readableHeader).append("</b> ").append("<br></br>");
							// Each newline in a note becomes a line break followed by the same
							// indent, so continuation lines line up with the first line.
							sb.append("&nbsp&nbsp&nbsp")
							  .append(changeInfo.replace("\n", "<br></br>&nbsp&nbsp&nbsp"))
							  .append("<br></br>");
						}
					}
					// "<br>" is only appended when at least one note was added, so its absence
					// means there is nothing to show and a toast appears instead. The closing body
					// and html tags are added only on the dialog path.
					boolean noChangeLog = sb.indexOf("<br>") < 0;
					if (!noChangeLog)
						new AlertDialog.Builder(context).
								                                setIcon(DialogUtils.getInfoIcon(context))
								                                .setTitle(R.string.pref_history_title).setIcon(DialogUtils.getInfoIcon(context))
								                                .setMessage(Html.fromHtml(sb.append("</body>").append("</html>").toString()))
								                                .setPositiveButton(android.R.string.ok, null)
								                                .setCancelable(false)
								                                .show();
					else
						ErrorReporter.showToast(context, context.getString(R.string.msg_no_change_log), Toast.LENGTH_SHORT);
				} catch (final Exception e) {
					ErrorReporter.reportError(e, context);
				}
				return true;
			}
		});

		// Privacy Policy
		final PreferenceScreen screenPrivacyPolicy = (PreferenceScreen) findPreference("PrefAboutPrivacyPolicy");
		if (mContext.getResources().getBoolean(R.bool.com_hasPlaces))
			screenPrivacyPolicy.setTitle(R.string.pref_about_privacy_title);
		screenPrivacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(final Preference preference) {
				try {
					// The ads flag takes precedence over the places flag; if neither is set, the
					// generic policy page is used.
					String url = mContext.getResources().getBoolean(R.bool.com_hasAds)
											? "https://docs.example/privacy-ads"
											: mContext.getResources().getBoolean(R.bool.com_hasPlaces)
														? "https://docs.example/privacy-places"
														: "https://docs.example/privacy";
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// NO_HISTORY keeps the viewer activity out of the back stack once the user
					// leaves it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					mActivity.startActivity(intent);
				} catch (final Exception ex) {
					ErrorReporter.reportActivityError(ex, mActivity);
				}
				return true;
			}
		});

		if (mContext.getResources().getBoolean(R.bool.com_hasAds)) {
			final PreferenceCategory categoryAbout = (PreferenceCategory) findPreference("PrefAbout");
			final BaseAppDelegate applicationContext = (BaseAppDelegate) mContext.getApplicationContext();
		}
	}

	/***
	 * @return app name
	 */
	private String getAppName() {
		return getAppName(mContext);
	}

	private static String getAppName(final Context context) {
		return context.getString(context.getApplicationInfo().labelRes);
	}

	// get app name with version
	private String getAppNameVersion() {
		// Uses the instance version name, so the result looks like "Name (1.2)".
		return getAppName().concat(" (").concat(getVersionName()).concat(")");
	}

	@SuppressWarnings("unused") public static String getAppNameVersion(final Context context) {
		return getAppName(context).concat(" (").concat(ErrorReporter.getAppVersion(context)).concat(")");
	}

	// get version name
	private String getVersionName() {
		return ErrorReporter.getAppVersion(mActivity);
	}
}

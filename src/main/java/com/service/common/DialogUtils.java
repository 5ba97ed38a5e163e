/*
 * Static helpers shared by the app's screens. They build and show alert dialogs (confirmation,
 * text input, group editing, once-only notices, rating and new-app promotions), copy cursor rows
 * into Bundles and compare form widgets against them, and check permissions, network state, screen
 * size and installed packages. Several dialogs write their outcome to the default shared
 * preferences. The prompt helpers read those keys back through isTimeToPrompt, storePromptTime and
 * markPrefTrue, so the key names act as state shared across calls and app runs. The permission
 * helpers return true when nothing needs asking and false once a request has started, leaving the
 * answer to the activity's permission callback.
 */
package com.service.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.MainPreferencesBaseHeader;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.MyToolbar;
import com.service.secretary.R;

import app.core.BaseAppDelegate;
import app.core.ColumnTypes;
import app.core.ConfirmAndOpenListener;
import app.core.ConfirmClickListener;
import app.core.ConfirmOptionClickListener;
import app.db.DbAdapter;
import app.notification.NotificationHelper;
import util.ErrorReporter;
import util.StringUtils;

import support.EnumValues;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Holds no instance state: every method is static, and the nested interfaces are callbacks that
 * the dialog builders below invoke.
 */
public class DialogUtils {
    /**
     * Lets an activity report its own destroyed flag. ActivityTask checks it, in addition to
     * Activity.isDestroyed from API 17, before showing its failure toast.
     */
    public interface ActivityDestroyCheck {
        boolean isActivityDestroyed();
    }

    public interface DoneCallback {
        void onDone();
    }

    public interface EmptyCallback {
        void onChanged(View view);
    }

    /**
     * Row model for group pickers. The id doubles as a marker: -2 is the entry for creating a
     * group, -3 the search entry and 0 the none entry, as the is...Item checks below test.
     * showGroupInputDialog treats the same -2 as the new-group case.
     */
    public static class GroupItem {
        public boolean checked;
        public long id;
        public String name;
        public String displayName;

        /**
         * Keeps name and displayName apart, so toString, and any adapter row built from it, shows
         * name while displayName can carry a different label.
         */
        public GroupItem(long id, String name, String displayName) {
            this.checked = false;
            this.id = id;
            this.name = name;
            this.displayName = displayName;
        }

        /**
         * Leaves name and displayName null, so toString returns null for such an item.
         */
        public GroupItem(long id) {
            this.checked = false;
            this.id = id;
        }

        public GroupItem(long id, String name) {
            this.checked = false;
            this.id = id;
            this.name = name;
            this.displayName = name;
        }

        /**
         * The later assignment wins, so checked ends up as the value passed in.
         */
        public GroupItem(long id, String name, boolean checked) {
            this.checked = false;
            this.id = id;
            this.name = name;
            this.displayName = name;
            this.checked = checked;
        }

        public boolean isNewGroupItem() {
            return id == -2L;
        }

        public boolean isSearchItem() {
            return id == -3L;
        }

        public boolean isNoneItem() {
            return id == 0L;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public interface GroupEditListener extends NewGroupListener {
        boolean onEditGroup(long groupId, String name, View view);

        boolean onDeleteGroup(long groupId);
    }

    /**
     * showGroupInputDialog tests at run time whether its listener implements this interface, and
     * shows its search button only when it does.
     */
    public interface GroupSearchListener extends GroupEditListener {
        void onSearchClick(long groupId);
    }

    /**
     * Pairs a string resource id, resolved to the title when createGroupAdapter binds a row, with
     * a free-text subtitle. toString returns the subtitle, so default text rendering shows the
     * subtitle rather than the title.
     */
    public static class ListItem {
        public int titleResId;
        public String subtitle;

        public ListItem(int titleResId, String subtitle) {
            this.titleResId = titleResId;
            this.subtitle = subtitle;
        }

        @Override
        public String toString() {
            return this.subtitle;
        }
    }

    public interface NewGroupListener {
        long onNewGroup(String name, View view);
    }

    /**
     * Receives the request code given to the input dialog back unchanged, together with the
     * entered text, so one callback can serve several dialogs.
     */
    public interface OkCallback {
        void onOkClicked(int requestCode, String value);
    }

    public interface Refreshable {
        void refresh();
    }

    /**
     * Opens the database off the main thread and reports failure on it. Only a WeakReference to
     * the activity is held, so a running task does not keep a finished activity in memory. Each
     * phase re-reads the reference and does nothing once it has been cleared.
     */
    public static class ActivityTask extends AsyncTask<Void, Void, Boolean> {
        public final WeakReference<Activity> activityRef;

        public ActivityTask(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            WeakReference<Activity> weakReference = this.activityRef;
            if (weakReference != null) {
                Activity activity = weakReference.get();
                if (activity != null) {
                    // The application object must be a BaseAppDelegate. This cast sits outside the
                    // try, so a mismatch throws ClassCastException on the background thread.
                    DbAdapter database = ((BaseAppDelegate) activity.getApplicationContext()).openDatabase(activity, false);
                    try {
                        // The result of openDb becomes the task's result. An exception is reported
                        // and falls through to FALSE after the finally block.
                        return database.openDb();
                    } catch (Exception e) {
                        ErrorReporter.reportError(e, activity);
                    } finally {
                        // Runs after a successful return as well as after an exception, so the
                        // helper never stays open once the task ends.
                        database.closeOpenHelper();
                    }
                }
            }
            return Boolean.FALSE;
        }

        @Override
        public void onPostExecute(Boolean result) {
            WeakReference<Activity> weakReference = this.activityRef;
            if (weakReference != null) {
                Activity activity = weakReference.get();
                if (activity != null) {
                    // The toast appears only when the result is not TRUE, so null also counts as
                    // failure. The activity must also still be alive by its own flag and, from API
                    // 17, by isDestroyed; a destroyed activity gets no toast.
                    boolean showMessage = !Boolean.TRUE.equals(result)
                            && !(activity instanceof ActivityDestroyCheck
                            && ((ActivityDestroyCheck) activity).isActivityDestroyed())
                            && !(Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
                    if (showMessage) {
                        ErrorReporter.showToast(activity, activity.getString(R.string.str_NoAccessToDB), 0);
                    }
                }
            }
        }
    }

    /**
     * @brief Create a dontShowAgainView.
     *
     * @param context Context
     * @param message Message (TextView value)
     * @param prefKey Preferences key that stores the checkbox state
     * @return view ( com_dialog_dontshowagain / AppCompatCheckBox / TextView )
     */
    public static View createDontShowAgainView(Context context, String message, final String prefKey) {
        View inflate = inflateThemed(context, R.layout.com_dialog_dontshowagain);
        AppCompatCheckBox appCompatCheckBox = (AppCompatCheckBox) inflate.findViewById(
                android.R.id.checkbox);
        appCompatCheckBox.setText(2131624185);
        ((TextView) inflate.findViewById(
                android.R.id.text1)).setText(message);
        // Each toggle is written at once with apply, so the choice persists even if the dialog is
        // then cancelled. showOnceDialog reads the same key from the same default preferences.
        appCompatCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        PreferenceManager.getDefaultSharedPreferences(compoundButton.getContext()).edit().putBoolean(prefKey, isChecked).apply();
                    }
                });
        return inflate;
    }

    /**
     * Builds an array indexed by column position that holds the type codes ColumnTypes assigns;
     * cursorToBundle switches on these codes. Each name is mapped back to its position through
     * getColumnIndex before it is stored.
     */
    public static int[] getColumnTypes(Cursor cursor) {
        String[] columnNames = cursor.getColumnNames();
        int[] types = new int[cursor.getColumnCount()];
        for (String columnName : columnNames) {
            int columnIndex = cursor.getColumnIndex(columnName);
            types[columnIndex] = ColumnTypes.resolveColumnType(cursor, columnName, columnIndex);
        }
        return types;
    }

    /**
     * Uses a two-line row layout: text1 gets the title string from the resource id and text2 the
     * subtitle, which is hidden when blank.
     */
    public static ArrayAdapter createGroupAdapter(final Context context, final List<ListItem> list) {
        return new ArrayAdapter<ListItem>(context, R.layout.com_simple_list_item_2, android.R.id.text1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                // super.getView fills text1 from toString, which is the subtitle, so the title has
                // to be set after it. Reversing the order would show the subtitle twice.
                View row = super.getView(position, convertView, viewGroup);
                TextView titleView = (TextView) row.findViewById(android.R.id.text1);
                TextView subtitleView = (TextView) row.findViewById(android.R.id.text2);
                titleView.setText(context.getString(list.get(position).titleResId));
                String subtitle = list.get(position).subtitle;
                // Visibility is set in both branches because rows are recycled through
                // convertView. A row that once hid its subtitle would otherwise stay hidden when
                // reused for an item that has one.
                if (StringUtils.isBlank(subtitle)) {
                    subtitleView.setVisibility(View.GONE);
                } else {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(subtitle);
                }
                return row;
            }
        };
    }

    /**
     * Tries three activity class names within one system-manager package, in order, then that
     * package's launcher entry. The first intent that resolves is returned, and null means none
     * exists on this device.
     */
    public static Intent getAutoStartIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        if (canResolveIntent(context, intent)) {
            return intent;
        }
        // The same Intent object is reused; setClassName replaces the previous component, so each
        // check sees only the current one.
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        if (canResolveIntent(context, intent)) {
            return intent;
        }
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        if (canResolveIntent(context, intent)) {
            return intent;
        }
        // getLaunchIntentForPackage returns null when the package is absent, and canResolveIntent
        // turns that null into false.
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
        if (canResolveIntent(context, launchIntentForPackage)) {
            return launchIntentForPackage;
        }
        return null;
    }

    /**
     * Fills the promo layout with title and text and, for seven app types, styles its icon with a
     * colour and a drawable. EnumValues.ordinal maps appType to a case, and any other ordinal
     * returns the view with the layout's own icon untouched.
     */
    public static View createNewAppView(Context context, int appType, String title, String text) {
        View inflate =
                inflateThemed(context, R.layout.com_dialog_newapp);
        ((TextView) inflate.findViewById(android.R.id.text1)).setText(title);
        ((TextView) inflate.findViewById(android.R.id.text2)).setText(text);
        int iconColor;
        int iconId;
        switch (EnumValues.ordinal(appType)) {
            case 0:
                iconColor = -1723828;
                iconId = R.drawable.com_ic_app_territory;
                break;
            case 1:
                iconColor = -9070399;
                iconId = R.drawable.com_ic_app_meters;
                break;
            case 2:
                iconColor = -5552196;
                iconId = R.drawable.com_ic_app_meeting_schedule;
                break;
            case 3:
                iconColor = -10378803;
                iconId = R.drawable.com_ic_app_reports;
                break;
            case 4:
                iconColor = -8562613;
                iconId = R.drawable.com_ic_app_earth;
                break;
            case 5:
                iconColor = -11817649;
                iconId = R.drawable.com_ic_app_secretary;
                break;
            case 6:
                iconColor = -16603150;
                iconId = R.drawable.com_ic_app_report;
                break;
            default:
                return inflate;
        }
        // 6dp converted to pixels is used for every corner radius. For example, at density 2.625
        // dpToPx gives 15.75 + 0.5, truncated to 16px.
        float f = dpToPx(context, 6);
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The eight radii are x/y pairs for the four corners.
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadii(new float[]{f, f, f, f, f, f, f, f});
        // The case's colour fills the rounded background drawable, and the case's icon is drawn
        // over it through setImageResource.
        gradientDrawable.setColor(iconColor);
        ImageView imageView = (ImageView) inflate.findViewById(
                R.id.imageResIcon);
        imageView.setBackgroundDrawable(gradientDrawable);
        imageView.setImageResource(iconId);
        return inflate;
    }

    /**
     * Any failure returns null, including a package that is not installed. A label that is not a
     * String makes the cast throw ClassCastException, which the catch also turns into null.
     */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            return (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The flags pass through withImmutableFlag first, so callers supply only their own flags, such
     * as FLAG_UPDATE_CURRENT.
     */
    public static PendingIntent getBroadcastIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, withImmutableFlag(flags));
    }

    /**
     * From API 23 FLAG_IMMUTABLE is ORed in; for example FLAG_UPDATE_CURRENT becomes
     * FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE. Below API 23 the flags pass through unchanged.
     */
    public static int withImmutableFlag(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    public static int withMutableFlag(int flags) {
        // FLAG_MUTABLE exists from API 31, where a mutability flag is required.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_MUTABLE : flags;
    }

    /**
     * The dialog must be an AlertDialog built with a list, or the cast or getListView fails. With
     * nothing checked the list reports ListView.INVALID_POSITION, which is -1.
     */
    public static int getCheckedPosition(DialogInterface dialogInterface) {
        return ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
    }

    /**
     * Builds a two-state background from theme colours: colorPrimaryDark while pressed and
     * colorPrimary otherwise.
     */
    public static StateListDrawable createPressedStateDrawable(Context context) {
        int pressedColor = resolveThemeColor(context, R.attr.colorPrimaryDark);
        int normalColor = resolveThemeColor(context, R.attr.colorPrimary);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        // The empty state set matches every state, so it must be added last. StateListDrawable
        // uses the first matching entry, and putting this entry first would hide the pressed
        // colour.
        drawable.addState(new int[0], new ColorDrawable(normalColor));
        return drawable;
    }

    /**
     * An empty name yields the system locale. "pt_BR" splits into language "pt" and country "BR",
     * and "de" gives a language-only locale. Parts after a second underscore are ignored, and a
     * null name throws NullPointerException on split.
     */
    public static Locale parseLocale(String localeName) {
        Locale locale;
        if ("".equals(localeName)) {
            locale = Resources.getSystem().getConfiguration().locale;
        } else {
            String[] split = localeName.split("_");
            if (split.length > 1) {
                locale = new Locale(split[0], split[1]);
            } else {
                locale = new Locale(localeName);
            }
        }
        return locale;
    }

    /**
     * Reads "prefConflanguage" (empty when unset, which selects the system locale), makes it the
     * JVM default and writes it into the base context's resource configuration, so later lookups
     * through those resources use it. It has to run before views are inflated to affect them, as
     * setupToolbarActivity does. Any failure is reported rather than thrown.
     */
    public static void applyLanguage(Activity activity) {
        try {
            Locale locale = parseLocale(PreferenceManager.getDefaultSharedPreferences(activity).getString("prefConflanguage", ""));
            Locale.setDefault(locale);
            Resources resources = activity.getBaseContext().getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            if (Build.VERSION.SDK_INT >= 17) {
                // From API 17 the layout direction follows the locale, so right-to-left languages
                // mirror the layout.
                configuration.setLayoutDirection(locale);
            }
            resources.updateConfiguration(configuration, displayMetrics);
        } catch (Exception e) {
            ErrorReporter.reportError(e, activity);
        }
    }

    /**
     * Blank or non-numeric text reads as 0; see parseIntSafe.
     */
    public static int getEditTextInt(EditText editText) {
        return parseIntSafe(editText.getText().toString());
    }

    /**
     * 1 is the stored form of true, matching the "1" that booleanToString produces.
     */
    public static boolean isOne(int value) {
        return value == 1;
    }

    /**
     * True only when the store package has a launchable activity and the device runs API 21 or
     * higher. Both the in-app review path and the rating dialog path branch on this.
     */
    public static boolean isPlayStoreAvailable(Activity activity) {
        return isAppInstalled(activity, "com.android.vending") && Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Delegates with no middle name, so the order still follows the last-name-first setting.
     */
    public static String joinNames(Context context, String firstName, String lastName) {
        return joinNonEmpty(context, firstName, null, lastName);
    }

    /**
     * Appends the non-blank parts in display order, each one after a space, then trims, which
     * removes the leading space when the first part is blank. First "Ann", a blank middle and last
     * "Lee" give "Ann Lee", or "Lee Ann" when DbAdapter.isLastNameFirst is true. Three blank parts
     * give "".
     */
    public static String joinNonEmpty(Context context, String firstName, String middleName, String lastName) {
        StringBuilder sb = new StringBuilder();
        if (DbAdapter.isLastNameFirst(context)) {
            if (!StringUtils.isBlank(lastName)) {
                sb.append(lastName);
            }
            if (!StringUtils.isBlank(middleName)) {
                sb.append(" ");
                sb.append(middleName);
            }
            if (!StringUtils.isBlank(firstName)) {
                sb.append(" ");
                sb.append(firstName);
            }
        } else {
            if (!StringUtils.isBlank(firstName)) {
                sb.append(firstName);
            }
            if (!StringUtils.isBlank(middleName)) {
                sb.append(" ");
                sb.append(middleName);
            }
            if (!StringUtils.isBlank(lastName)) {
                sb.append(" ");
                sb.append(lastName);
            }
        }
        return sb.toString().trim();
    }

    /**
     * Clears the text as well as hiding the view, so a reused view carries no stale value. The
     * return value tells whether anything is shown.
     */
    public static boolean setTextOrHide(TextView textView, String text) {
        if (StringUtils.isBlank(text)) {
            textView.setVisibility(View.GONE);
            textView.setText("");
            return false;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
        return true;
    }

    /**
     * Compares a date field with Year, Month and Day values saved under keySuffix; suffix "Start"
     * reads "YearStart" and so on. A saved day of 0 with a year after 1870 is read as day 1. An
     * empty field is unchanged when the saved year is 1870 or earlier, and a filled field is
     * unchanged only when day, month and year all match. Missing keys read 0, so an empty field
     * against an empty bundle is unchanged.
     */
    public static boolean isDateChanged(EditTextDate editTextDate, String keySuffix, Bundle bundle) {
        DateUtils.ServiceDate date = editTextDate.getDate();
        int year = bundle.getInt("Year".concat(keySuffix));
        int month = bundle.getInt("Month".concat(keySuffix));
        int day = bundle.getInt("Day".concat(keySuffix));
        if (day == 0 && year > 1870) {
            day = 1;
        }
        return !(date.isEmpty() && (day == 1 && month == 0 && year == 1870 || year <= 1870)
                || date.day == day && date.month == month && date.year == year);
    }

    /**
     * @brief Check whether an application is installed.
     *
     * @param context Context
     * @param packageName Package name
     * @return true if App installed
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName);
            // A package without a launcher activity has no launch intent and counts as not
            // installed, and any error also yields false.
            if (launchIntentForPackage != null && !packageManager.queryIntentActivities(launchIntentForPackage, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                installed = true;
            }
        } catch (Throwable e) {
        }
        return installed;
    }

    /**
     * A saved 1 means checked. Any other value, including a missing key read as 0, counts as
     * unchecked.
     */
    public static boolean isCheckBoxChanged(CheckBox checkBox, String key, Bundle bundle) {
        return checkBox.isChecked() != isOne(bundle.getInt(key));
    }

    /**
     * Both sides fall back to 0. A blank field against a missing key or a saved 0 is therefore no
     * change, and neither is "abc" against 0.
     */
    public static boolean isNumberChanged(EditText editText, String key, Bundle bundle) {
        return getEditTextInt(editText) != bundle.getInt(key);
    }

    /**
     * A missing or null saved string compares as "", so an empty field against it is unchanged.
     */
    public static boolean isTextChanged(EditText editText, String key, Bundle bundle) {
        String text = editText.getText().toString();
        String saved = bundle.getString(key);
        return !StringUtils.areEqual(text, saved == null ? "" : saved);
    }

    /**
     * An empty date hides and clears the view and returns false. Otherwise the date is formatted
     * with serviceDate.format and placed into the labelId string, and the method returns true.
     */
    public static boolean bindDateText(TextView textView, DateUtils.ServiceDate serviceDate, Context context, int labelId) {
        if (serviceDate.isEmpty()) {
            textView.setVisibility(View.GONE);
            textView.setText("");
            return false;
        }
        textView.setVisibility(View.VISIBLE);
        String dateText = serviceDate.format(context);
        // labelId is a label, or a format that takes the formatted date as its argument.
        textView.setText(StringUtils.format(context, context.getString(labelId), dateText));
        return true;
    }

    /**
     * Only zero length fails, so text made of spaces passes. The error is set on failure and
     * cleared on success, so a later call removes an old error. requestFocus lets callers check
     * several fields but move focus only for the one they choose.
     */
    public static boolean validateNotEmpty(EditText editText, Context context, boolean requestFocus) {
        if (editText.getText().length() == 0) {
            editText.setError(context.getString(R.string.str_EnterText_));
            if (requestFocus) {
                editText.requestFocus();
            }
            return false;
        }
        editText.setError(null);
        return true;
    }

    /**
     * Wraps the context in DialogLayoutTheme so themed attributes in the layout resolve from that
     * style. Inflating with a null root means the root's layout_ attributes take effect only once
     * a parent is given.
     */
    public static View inflateThemed(Context context, int layoutId) {
        return LayoutInflater.from(new ContextThemeWrapper(context, R.style.DialogLayoutTheme)).inflate(layoutId, null);
    }

    /**
     * Blank or unparsable text gives 0. Float.valueOf accepts a dot decimal and surrounding
     * whitespace, so "1.5" gives 1.5 but "1,5" gives 0.
     */
    public static float parseFloatSafe(String text) {
        if (StringUtils.isBlank(text)) {
            return 0.0f;
        }
        try {
            return Float.valueOf(text).floatValue();
        } catch (Exception e) {
            return 0.0f;
        }
    }

    /**
     * Blank, non-numeric or out-of-range text gives 0. Integer.parseInt rejects spaces, so " 5"
     * and "3000000000" both return 0, while "-7" returns -7.
     */
    public static int parseIntSafe(String text) {
        if (StringUtils.isBlank(text)) {
            return 0;
        }
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Resolves attr through the context's theme, following references, and returns the raw data
     * word, which holds the colour for a colour attribute. If the theme lacks attr, data keeps the
     * TypedValue's initial 0.
     */
    public static int resolveThemeColor(Context context, int attr) {
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * Null stays null; true and false become "1" and "0", the form isOne checks.
     */
    public static String booleanToString(Boolean value) {
        if (value == null) {
            return null;
        }
        return value.booleanValue() ? "1" : "0";
    }

    /**
     * Multiplies by the context's density and adds 0.5 before truncating, which rounds positive
     * values to the nearest pixel. 6dp at density 2.625 is 15.75, which gives 16.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) ((((float) dp) * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Uses the system display density and does not round, so 6dp at density 2.625 gives 15.75.
     */
    public static float dpToPxFloat(Context context, float dp) {
        context.getResources();
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Builds a web store details link with a VIEW action, which either a store app or a browser
     * can handle.
     */
    public static Intent playStoreIntent(String packageName) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://play.google.com/store/apps/details?id=");
        sb.append(packageName);
        return new Intent("android.intent.action.VIEW", Uri.parse(sb.toString()));
    }

    /**
     * Math.round rounds halves up, so 2.5f gives 3 and -2.5f gives -2.
     */
    public static int roundToInt(float value) {
        return (int) roundFloat(value, 0);
    }

    public static void showOnceDialog(Activity activity, int titleId, String message, String prefKey) {
        // A missing key reads as false, so the first call shows the dialog. Later calls show it
        // until the box has stored true under prefKey.
        if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(prefKey, false)) {
            // A null listener leaves only the OK button, which just dismisses the dialog.
            showDialogWithDontShow(activity, titleId, message, prefKey, null);
        }
    }

    /**
     * Below API 30 this returns true without any check. From API 30 it reads the grant state of
     * WRITE_EXTERNAL_STORAGE without prompting.
     */
    public static boolean hasStorageAccess(Context context) {
        return Build.VERSION.SDK_INT < 30 || hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public static boolean hasStoragePermission(Activity activity, int requestCode) {
        // On API 30 and above no request is made and true is returned. Below that, the permission
        // is requested with requestCode.
        if (Build.VERSION.SDK_INT >= 30) {
            return true;
        }
        return requestPermissions(activity, requestCode, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Masks the size class out of screenLayout, so small, normal and large layouts all return
     * true.
     */
    public static boolean isSmallScreen(Context context) {
        boolean large = false;
        // Only extra-large screens count as not small.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            large = true;
        }
        return !large;
    }

    /**
     * Without the ACCESS_NETWORK_STATE grant the state cannot be read, so the method returns true
     * and lets callers proceed. Otherwise a network counts when it is connected or still
     * connecting. When none is and showMessage is set, a toast says so before false is returned.
     */
    public static boolean isNetworkAvailable(Context context, boolean showMessage) {
        boolean connected = false;
        if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            return true;
        }
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            connected = true;
        }
        if (!connected && showMessage) {
            ErrorReporter.showToast(context, context.getString(R.string.str_NetworkNotAvailable), 0);
        }
        return connected;
    }

    /**
     * Returns true when nothing is missing, including below API 23, where there are no runtime
     * grants. Otherwise it collects the ungranted permissions, and requestCode -1 turns the call
     * into a check that returns false. Any other code shows one rationale toast if any missing
     * permission wants one, then requests only the missing permissions through the fragment if
     * given, else through the activity, and returns false. The answer arrives in that component's
     * onRequestPermissionsResult with the same requestCode.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity, PreferenceFragment preferenceFragment, Fragment fragment, int requestCode, String... permissions) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.size() <= 0) {
            return true;
        }
        if (requestCode == -1) {
            return false;
        }
        boolean showRationale = false;
        for (String permission : missing) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                showRationale = true;
            }
        }
        if (showRationale) {
            ErrorReporter.showToast(activity, activity.getString(R.string.str_PermissionRationale), 0);
        }
        String[] missingArray = missing.toArray(new String[0]);
        if (fragment != null) {
            // Throws IllegalStateException when the fragment is not attached to an activity
            fragment.requestPermissions(missingArray, requestCode);
        } else {
            activity.requestPermissions(missingArray, requestCode);
        }
        return false;
    }

    /**
     * Without a phone number, the text is shared through a SEND intent limited to the messaging
     * package. With one, separators are stripped and the country calling code is prefixed unless
     * the number starts with "+" or with that code already. With a code of "49", "170 123" becomes
     * "49170123". The number and the URI-encoded text then go into a web send link opened with
     * VIEW. Any failure, such as no app for the intent, is reported quietly.
     */
    public static void shareViaWhatsApp(Context context, String phone, String text) {
        try {
            if (StringUtils.isBlank(phone)) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.setPackage("com.whatsapp");
                intent.putExtra("android.intent.extra.TEXT", text);
                intent.setType("text/plain");
                context.startActivity(intent);
                return;
            }
            String stripSeparators = PhoneNumberUtils.stripSeparators(phone);
            if (!stripSeparators.startsWith("+")) {
                String countryCodePrefix = CountryCodes.getCallingCode(context);
                if (!stripSeparators.startsWith(countryCodePrefix)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(countryCodePrefix);
                    sb.append(stripSeparators);
                    stripSeparators = sb.toString();
                }
            }
            StringBuilder sb2 = new StringBuilder();
            sb2.append("https://api.whatsapp.com/send?phone=");
            sb2.append(stripSeparators);
            sb2.append("&text=");
            sb2.append(Uri.encode(text));
            Intent viewIntent = new Intent();
            viewIntent.setAction("android.intent.action.VIEW");
            viewIntent.setData(Uri.parse(sb2.toString()));
            context.startActivity(viewIntent);
        } catch (Exception e) {
            ErrorReporter.reportQuietly(e, context);
        }
    }

    /**
     * Null stays null; otherwise the decimal form.
     */
    public static String longToString(Long value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value);
    }

    /**
     * @brief Make the notification ID
     *
     * @param uid Base id
     * @param appId Offset added to the id
     * @return (uid * 17) + appId
     */
    public static int makeNotificationId(long uid, int appId) {
        // uid is cut to its low 32 bits before multiplying. uid 3 and appId 2 give 53, and uid 0
        // gives appId itself, which is the case showDocumentNotification uses.
        return (((int) uid) * 17) + appId;
    }

    /**
     * Shorthand with no fragment, so the request goes through the activity.
     */
    public static boolean requestPermissions(Activity activity, int requestCode, String... permissions) {
        return requestPermissionsIfNeeded(activity, null, null, requestCode, permissions);
    }

    /**
     * Same lookup as resolveThemeColor, for colorAccent. The tinted icons and the notification
     * colour take their colour from it.
     */
    public static int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    /**
     * From API 23 the context's theme takes part in resolving the colour; earlier versions use the
     * theme-less Resources call.
     */
    public static int getCompatColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }

    public static Drawable getDownloadIcon(Context context) {
        return getTintedDrawable(context, R.drawable.com_ic_file_download_white_36dp);
    }

    /**
     * @brief Get Drawable
     *
     * @param context ( Context )
     * @param resource_id ( Drawable resource id )
     * @return Drawable
     */
    public static Drawable getDrawableWithAlpha(Context context, int resource_id, boolean enabled) {
        // Loads the drawable through Resources without a theme, then dims it unless enabled.
        Drawable drawable = context.getResources().getDrawable(resource_id);
        applyAlpha(drawable, enabled);
        return drawable;
    }

    /**
     * @brief Apply alpha to Drawable
     *
     * @param drawable ( Drawable to be applied alpha )
     * @param enabled ( If this parameter is true, the drawable is left unchanged. )
     *                 ( If this parameter is false, set alpha 30. )
     * @return drawable ( Drawable applied alpha )
     */
    public static Drawable applyAlpha(Drawable drawable, boolean enabled) {
        // When enabled, nothing changes apart from a log line, so an instance dimmed by an earlier
        // call keeps its alpha.
        if (enabled) {
            Log.w("GetIcon", "Icon.mutate().setAlpha(255)");
        } else {
            // mutate gives this drawable its own state, so other drawables loaded from the same
            // resource keep full opacity. 30 on the 0 to 255 scale is about 12 percent.
            drawable.mutate().setAlpha(30);
        }
        return drawable;
    }

    /**
     * @brief Get information icon
     *
     * @param context ( Context )
     * @return Drawable
     */
    public static Drawable getInfoIcon(Context context) {
        return getTintedDrawable(context, R.drawable.com_ic_information_outline_white_24dp);
    }

    /**
     * @brief Get alert icon
     *
     * @param context ( Context )
     * @return Drawable
     */
    public static Drawable getAlertIcon(Context context) {
        return getTintedDrawable(context, R.drawable.com_ic_alert_outline_white_24dp);
    }

    /**
     * From API 13 the configuration's width in dp is used. Earlier versions compute it from
     * pixels, so 1080px at density 2.625 gives 411.
     */
    public static int getScreenWidthDp(Context context) {
        int i = Build.VERSION.SDK_INT;
        Resources resources = context.getResources();
        if (i >= 13) {
            return resources.getConfiguration().screenWidthDp;
        }
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return (int) (((float) displayMetrics.widthPixels) / displayMetrics.density);
    }

    /**
     * @brief Get tinted drawable
     *
     * @param context ( Context )
     * @param resource_id ( Drawable resource_id)
     * @return Drawable
     */
    public static Drawable getTintedDrawable(Context context, int resource_id) {
        int colorAccent = getAccentColor(context);
        Drawable drawable = context.getResources().getDrawable(resource_id);
        applyAlpha(drawable, true);
        // SRC_ATOP paints the accent colour only over the drawable's opaque pixels, so the icon
        // keeps its shape. mutate keeps the filter off other users of the same resource.
        drawable.mutate().setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * Scales by 10 to the power precision, rounds with Math.round and scales back, all in double.
     * 1.26f with precision 1 gives 12.6, then 13, then 1.3. Precision 0 rounds to a whole number,
     * and precision -1 rounds to tens, so 1234 gives 1230.
     */
    public static float roundFloat(float value, int precision) {
        double pow = Math.pow(10.0d, (double) precision);
        double d = (double) value;
        double round = (double) Math.round(d * pow);
        return (float) (round / pow);
    }

    /**
     * Asks the package manager for this package's grant state, which works with any Context and
     * never prompts.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the first result is checked, so this suits single-permission requests. An empty array,
     * which the platform delivers when a request is interrupted, returns false without a toast,
     * while a denial shows a toast.
     */
    public static boolean isPermissionGranted(Activity activity, int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ErrorReporter.showToast(activity, activity.getString(R.string.str_PermissionNotGranted), 0);
        return false;
    }

    /**
     * Reads this package's versionCode. If the lookup fails, the error is printed and logged, and
     * 0 is returned.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            String message = e.getMessage();
            if (message != null) {
                Log.e("Error", message);
            }
            return 0;
        }
    }

    /**
     * Screens below extra-large open the single-pane MainPreferencesBase. Extra-large screens open
     * MainPreferencesBaseHeader, and when an action is given, the ":android:show_fragment" extra
     * names the fragment to open first. The action is set on either intent, and the result returns
     * with request code 0.
     */
    public static void openSettings(Activity activity, String action) {
        Intent intent;
        if (isSmallScreen(activity)) {
            intent = new Intent(activity, MainPreferencesBase.class);
        } else {
            Intent headerIntent = new Intent(activity, MainPreferencesBaseHeader.class);
            if (action != null) {
                headerIntent.putExtra(":android:show_fragment", MainPreferencesBaseHeader.getPreferenceFragmentName(action, activity));
            }
            intent = headerIntent;
        }
        if (action != null) {
            intent.setAction(action);
        }
        activity.startActivityForResult(intent, 0);
    }

    /**
     * @brief Show group input dialogue
     *
     * @param value ( EditText value )
     * @param groupId Group ID
     * @param activity Activity
     * @param title Title string
     * @param listener Group listener
     */
    public static void showGroupInputDialog(String value, long groupId, Activity activity, String title, NewGroupListener listener) {
        View inflate = inflateThemed(activity, R.layout.com_input_group);
        // -2 is the same new-group id that GroupItem.isNewGroupItem checks; it selects between
        // creating a group and editing one.
        boolean isNewGroupItem = groupId == -2L;
        final TextView textView = (TextView) inflate.findViewById(
                R.id.txtInput);
        TextView textView2 = (TextView) inflate.findViewById(
                R.id.lblInput);
        // The label may be absent from the layout, so it is set only when found.
        if (textView2 != null) {
            textView2.setText(activity.getString(R.string.str_Name).concat(":"));
        }
        textView.setText(value);
        // Not cancelable, so back and outside touches do nothing and only a button closes the
        // dialog. OK hands the field, mode, listener, view, id and activity to
        // GroupNameOkListener.
        AlertDialog.Builder view = new AlertDialog.Builder(activity).setTitle(title)
                .setView(inflate)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new GroupNameOkListener(textView,
                                isNewGroupItem,
                                listener,
                                inflate,
                                groupId,
                                activity))
                .setNegativeButton(
                        android.R.string.cancel,
                        null);
        // Delete exists only for an existing group. Its label resource is formatted with an empty
        // argument.
        if (!isNewGroupItem) {
            view.setNeutralButton(activity.getResources().getString(R.string.str_DeleteItem_, ""),
                    new GroupDeleteConfirmListener(activity, value, listener, groupId));
        }
        AlertDialog create = view.create();
        // For a new group the keyboard is forced visible and the field focused as the dialog
        // opens.
        if (isNewGroupItem) {
            Window window = create.getWindow();
            if (window != null) {
                // It must be set before show.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            textView.requestFocus();
        }
        create.show();
        ImageButton imageButton = (ImageButton) inflate.findViewById(
                R.id.BtnProc);
        // The search button appears only for listeners that also implement GroupSearchListener.
        // Its click listener gets the dialog so it can act on it.
        if (listener instanceof GroupSearchListener) {
            imageButton.setOnClickListener(
                    new SearchClickListener(listener, groupId, isNewGroupItem, create));
        } else {
            imageButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows view in a non-cancelable OK/Cancel dialog. OK reads editText at click time and passes
     * the text with requestCode to okCallback, while Cancel only dismisses. editText is expected
     * to sit inside view.
     */
    public static void showTextInputDialog(View view, final EditText editText, String value, String title, String label, Context context, final int requestCode, final OkCallback okCallback) {
        TextView labelView = (TextView) view.findViewById(
                R.id.lblInput);
        if (labelView != null) {
            labelView.setText(StringUtils.localize(context, label));
        }
        AlertDialog create = new AlertDialog.Builder(context).setTitle(title).setView(view).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String text = editText.getText().toString();
                okCallback.onOkClicked(requestCode, text);
            }
        }).setNegativeButton(android.R.string.cancel, null).create();
        // The keyboard decision uses the field's text before value is applied, so a fresh empty
        // field gets focus and the keyboard.
        if (StringUtils.isEmpty(editText.getText())) {
            Window window = create.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            editText.requestFocus();
        }
        create.show();
        // value is written only after show and only if the field is actually displayed. Setting
        // text on an AutoCompleteTextView can open its suggestion list, so that list is closed
        // again.
        if (editText.isShown()) {
            editText.setText(value);
            if (editText instanceof AutoCompleteTextView) {
                ((AutoCompleteTextView) editText).dismissDropDown();
            }
        }
    }

    /**
     * @brief Show a text input dialogue whose EditText capitalises sentences.
     *
     * @param value Default value to be set in the EditText box
     * @param titleId Title ID
     * @param labelId Label ID
     * @param context Context
     * @param requestCode Request Code
     * @param okCallback OK callback
     */
    public static void showSimpleInputDialog(
            String value,
            int titleId,
            int labelId,
            Context context,
            int requestCode,
            OkCallback okCallback) {
        // Plain text with sentence capitalisation; both ids are resolved to strings here, before
        // delegating.
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        showTypedInputDialog(inputType, value, context.getString(titleId), context.getString(labelId), context, requestCode, okCallback);
    }

    /**
     * @brief Show a dialogue with an EditTextView that will accept specified type of the input
     *
     * @param inputType InputType
     * @param value EditTextView value
     * @param title Title string
     * @param promptLabel PromptLabel String
     * @param context Context
     * @param requestCode RequestCode for callback
     * @param okCallback OkCallback
     */
    public static void showTypedInputDialog(
            int inputType,
            String value,
            String title,
            String promptLabel,
            Context context,
            int requestCode,
            OkCallback okCallback) {
        // A new, empty EditText is made on each call, so showTextInputDialog always focuses it and
        // raises the keyboard.
        EditText editText = new EditText(context);
        editText.setInputType(inputType);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        // The inflated root must be a LinearLayout or the cast throws. The field is added to fill
        // its width.
        LinearLayout inflate = (LinearLayout) inflateThemed(context,
                R.layout.com_dialog_view);
        inflate.addView(editText, layoutParams);
        showTextInputDialog(inflate, editText, value, title, promptLabel, context, requestCode, okCallback);
    }

    /**
     * Same scaling as roundFloat but without float conversion. 2.675 with precision 2 gives
     * 267.4999..., because the double is slightly below 2.675, so it rounds to 267 and returns
     * 2.67.
     */
    public static double roundDouble(double value, int precision) {
        double pow = Math.pow(10.0d, (double) precision);
        double round = (double) Math.round(value * pow);
        return round / pow;
    }

    /**
     * @brief Get the Uri object with a given string.
     *
     * @param uriStr String to parse
     * @return URI, or null for a blank string
     */
    public static Uri parseUri(String uriStr) {
        // Uri.parse does not validate, so any non-blank string yields a Uri.
        if (StringUtils.isBlank(uriStr)) {
            return null;
        }
        return Uri.parse(uriStr);
    }

    /**
     * Returns null instead of 0 for blank or invalid text, so callers can tell a missing value
     * from zero. Surrounding spaces or values outside int range also give null.
     */
    public static Integer parseIntegerOrNull(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static String integerToString(Integer num) {
        if (num == null) {
            return null;
        }
        return String.valueOf(num);
    }

    /**
     * Leaves the cursor open.
     */
    public static Bundle cursorToBundle(Cursor cursor) {
        return cursorToBundle(cursor, false);
    }

    /**
     * Copies the current row into a Bundle keyed by column name. Returns null for a null cursor or
     * one still before its first row, and the cursor is not closed in that case even when close is
     * true. Columns whose type code is not handled below are left out. With close set, the cursor
     * is closed even if a getter throws.
     */
    public static Bundle cursorToBundle(Cursor cursor, boolean close) {
        if (cursor != null && !cursor.isBeforeFirst()) {
            Bundle bundle = new Bundle();
            int[] types = getColumnTypes(cursor);
            try {
                for (String columnName : cursor.getColumnNames()) {
                    int columnIndex = cursor.getColumnIndex(columnName);
                    // Type codes as resolved by ColumnTypes
                    switch (types[columnIndex]) {
                        case 1:
                            bundle.putInt(columnName, cursor.getInt(columnIndex));
                            break;
                        case 2:
                            bundle.putFloat(columnName, cursor.getFloat(columnIndex));
                            break;
                        case 3:
                            bundle.putString(columnName, cursor.getString(columnIndex));
                            break;
                        // Codes 8 and 9 store long and double values, while codes 1 and 2 store
                        // int and float.
                        case 8:
                            bundle.putLong(columnName, cursor.getLong(columnIndex));
                            break;
                        case 9:
                            bundle.putDouble(columnName, cursor.getDouble(columnIndex));
                            break;
                        default:
                            break;
                    }
                }
            } finally {
                if (close) {
                    cursor.close();
                }
            }
            return bundle;
        }
        return null;
    }

    /**
     * Does nothing when loaderCallbacks is null. If the manager has any running loader, loader id
     * is destroyed first. restartLoader then replaces any loader under id with a new one built
     * from args, and with restart set, forceLoad starts it loading at once.
     */
    public static <D> void initSupportLoader(Fragment fragment, int id, Bundle args, LoaderManager.LoaderCallbacks<D> loaderCallbacks, boolean restart) {
        if (loaderCallbacks != null) {
            LoaderManager loaderManager = LoaderManager.getInstance(fragment);
            if (loaderManager.hasRunningLoaders()) {
                loaderManager.destroyLoader(id);
            }
            if (restart) {
                loaderManager.restartLoader(id, args, loaderCallbacks).forceLoad();
            } else {
                loaderManager.restartLoader(id, args, loaderCallbacks);
            }
        }
    }

    /**
     * Same steps as the Fragment version, through the activity's support loader manager.
     */
    public static <D> void initSupportLoader(AppCompatActivity activity, int id, Bundle args, LoaderManager.LoaderCallbacks<D> loaderCallbacks, boolean restart) {
        if (loaderCallbacks != null) {
            LoaderManager supportLoaderManager = activity.getSupportLoaderManager();
            if (supportLoaderManager.hasRunningLoaders()) {
                supportLoaderManager.destroyLoader(id);
            }
            if (restart) {
                supportLoaderManager.restartLoader(id, args, loaderCallbacks).forceLoad();
            } else {
                supportLoaderManager.restartLoader(id, args, loaderCallbacks);
            }
        }
    }

    /**
     * Order matters: the language is applied before setContentView so inflated text uses it. The
     * layout must hold a MyToolbar under R.id.toolbar before it becomes the action bar.
     * noElevation removes its shadow from API 21.
     */
    public static void setupToolbarActivity(AppCompatActivity activity, int layout_id, int title_id, boolean noElevation) {
        applyLanguage(activity);
        activity.setContentView(layout_id);
        MyToolbar toolbar = (MyToolbar) activity.findViewById(
                R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        if (noElevation && Build.VERSION.SDK_INT >= 21) {
            toolbar.setElevation(0.0f);
        }
        activity.setTitle(title_id);
    }

    /**
     * @brief Show confirm dialog
     *
     * @param context ( Context )
     * @param title ( Title string )
     * @param msg ( Message string )
     * @param listener ( Listener )
     */
    public static void showConfirmDialog(Context context, String title, String msg, DialogInterface.OnClickListener listener) {
        // Cancel and back only dismiss; only OK reaches listener.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(getAlertIcon(context))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showDialogWithDontShow(
            Context context,
            int title_id,
            String msg,
            String prefKey,
            DialogInterface.OnClickListener listener) {
        // The message sits in the don't-show-again view, so ticking its box stores prefKey at
        // once, whatever button is pressed later. Cancel appears only with a listener, and the
        // dialog cannot be dismissed any other way.
        Drawable infoIcon = getInfoIcon(context);
        View view = createDontShowAgainView(context, msg, prefKey);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title_id)
                .setIcon(infoIcon)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        listener);
        if (listener != null) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * @brief Show a dialog with 'Rate it' button.
     *
     * @param activity Activity
     * @param allowIgnore ( If this parameter is true, show a button that stops further prompts ).
     *                      ( If this parameter is false, don't show that button ).
     * @param promptInterval ( Prompt interval in days )
     * @return true if a review flow or a prompt was shown, otherwise false
     */
    public static boolean showRatingPrompt(final Activity activity, SharedPreferences pref, boolean allowIgnore, final int promptInterval) {
        try {
            // With the store present, only the due time is checked, and the in-app review flow is
            // requested.
            if (isPlayStoreAvailable(activity)) {
                if (isTimeToPrompt(pref, "RatedPrefLastTime", promptInterval)) {
                    requestInAppReview(activity);
                    return true;
                }
            } else if (!pref.getBoolean("RatedPrefOk", false) && isNetworkAvailable(activity, false) && isTimeToPrompt(pref, "RatedPrefLastTime", promptInterval)) {
                // Reached without the store, when the user has not opted out under RatedPrefOk, a
                // network is up (checked without a toast) and the time is due. Reads use pref
                // while the buttons write to the default shared preferences, so pref must be that
                // same file for the buttons to affect later checks.
                AlertDialog.Builder message = new AlertDialog.Builder(activity)
                        .setTitle(R.string.str_RateTitle)
                        .setIcon(getInfoIcon(activity))
                        .setCancelable(false)
                        .setMessage(StringUtils.concatResources(activity, R.string.str_EnjoyingSecretary, R.string.str_PleaseRate));
                message.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            // Stores the moment the store was opened under RatedPrefIntent, then
                            // opens the store listing with request code 207 so the activity gets a
                            // result callback.
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("RatedPrefIntent", DateUtils.now()).apply();
                            try {
                                activity.startActivityForResult(DialogUtils.playStoreIntent(activity.getPackageName()), 207);
                            } catch (Exception e) {
                                ErrorReporter.reportError(e, activity);
                            }
                        } catch (Exception e2) {
                            ErrorReporter.reportError(e2, activity);
                        }
                    }
                }).setNegativeButton(R.string.str_Later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Later pushes RatedPrefLastTime promptInterval days ahead, and
                        // isTimeToPrompt then waits for that time.
                        DialogUtils.storePromptTime(activity, "RatedPrefLastTime", promptInterval);
                    }
                });
                if (allowIgnore) {
                    message.setNeutralButton(2131624277, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Sets RatedPrefOk, which stops this dialog for good.
                            DialogUtils.markPrefTrue(activity, "RatedPrefOk");
                        }
                    });
                }
                message.show();
                // Returns true once the dialog is shown, whatever the user then picks.
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e, activity);
        }
        return false;
    }

    public static void showCursorChooser(Cursor cursor, int titleId, int neutralTextId, Activity activity, NewGroupListener newGroupListener) {
        String title = activity.getString(titleId);
        if (cursor != null) {
            try {
                String[] strArr = {"Name"};
                int[] iArr = {android.R.id.text1};
                // Rows are shown by their Name column. SimpleCursorAdapter also requires an _id
                // column, and its absence throws, which the catch reports. Flag 0 registers no
                // content observer, so the list does not requery on data changes. A null cursor
                // shows nothing.
                SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(activity,
                        android.R.layout.simple_list_item_1,
                        cursor,
                        strArr,
                        iArr,
                        0);
                // Tapping a row goes to CursorItemClickListener and the neutral button to
                // ActivityDialogClickListener, both given the activity and the listener.
                new AlertDialog.Builder(activity).setTitle(title)
                        .setIcon(getInfoIcon(activity))
                        .setAdapter(cursorAdapter,
                                new CursorItemClickListener(cursor, activity, title, newGroupListener))
                        .setNegativeButton(R.string.str_Close, null)
                        .setNeutralButton(neutralTextId,
                                new ActivityDialogClickListener(activity, neutralTextId, newGroupListener))
                        .show();
            } catch (Exception e) {
                ErrorReporter.reportError(e, activity);
            }
        }
    }

    /**
     * Failures are reported, not thrown, so dialog button handlers can call it directly.
     */
    public static void markPrefTrue(Activity activity, String key) {
        try {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(key, true).apply();
        } catch (Exception e) {
            ErrorReporter.reportError(e, activity);
        }
    }

    /**
     * Divides in double and rounds halves up, so 7/2 is 3.5, which gives 4, and -7/2 gives -3. A
     * zero divisor yields Integer.MAX_VALUE for a positive dividend, and 0/0 gives 0.
     */
    public static int divideRounded(int dividend, int divisor) {
        return (int) roundDouble((double) dividend / (double) divisor, 0);
    }

    /**
     * A failure to start, such as no app for the link, is reported quietly instead of thrown.
     */
    public static void openPlayStoreFor(Context context, String packageName) {
        try {
            context.startActivity(playStoreIntent(packageName));
        } catch (Exception e) {
            ErrorReporter.reportQuietly(e, context);
        }
    }

    public static void rateApp(Context context) {
        openPlayStoreFor(context, context.getPackageName());
    }

    /**
     * @brief Storing prompt time at this run
     *
     * @param activity ( Activity )
     * @param key     ( dialogKey )
     * @param prompt  ( Days until the next prompt )
     */
    public static void storePromptTime(Activity activity, String key, int prompt) {
        // Stores now plus prompt days at 86400 per day, so prompt 3 adds 259200, and
        // isTimeToPrompt treats the stored value as the due time. The product is int arithmetic,
        // so prompt must stay below 24855 days to stay in range.
        try {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(key, DateUtils.now() + prompt * 86400).apply();
        } catch (Exception e) {
            ErrorReporter.reportError(e, activity);
        }
    }

    /**
     * A stored key holds the due time itself. Without it the first prompt falls promptInterval
     * days after the FirstInstall value; a missing FirstInstall reads 0, so the prompt is due once
     * now passes that offset. With interval 7 and FirstInstall T, it is due from T + 604800.
     */
    public static boolean isTimeToPrompt(SharedPreferences sp, String promptKey, int promptInterval) {
        long value;
        if (sp.contains(promptKey)) {
            value = sp.getLong(promptKey, 0);
        } else {
            value = sp.getLong("FirstInstall", 0) + promptInterval * 86400;
        }
        return DateUtils.now() >= value;
    }

    public static void startAppUpdate(Activity activity, AppUpdateInfo updateInfo, int updateType) {
        try {
            // The update result arrives in onActivityResult with request code 9243. If the intent
            // cannot be sent, its message is shown instead.
            getAppUpdateManager(activity).startUpdateFlowForResult(updateInfo, updateType, activity, 9243);
        } catch (IntentSender.SendIntentException e) {
            ErrorReporter.showMessage(activity, e.getMessage());
        }
    }

    /**
     * @brief Show a new app promotion when it is due.
     *
     * @param context { Activity }
     * @param pref    { SharedPreferences }
     * @param promptKey { SharedPreferences keyName for prompt time }
     * @param cancelKey { SharedPreferences keyName for cancel decision }
     * @param intent_action { Package name of the promoted app }
     * @return True if the promotion dialog was shown, otherwise false.
     */
    public static boolean showNewAppPromo(Activity context, SharedPreferences pref, int appType, String promptKey, String cancelKey, int dialogTitle, int prompt_interval_day, int retryDays,
                                          String intent_action) {
        try {
            // A true cancelKey ends all prompting for this promo.
            if (!pref.getBoolean(cancelKey, false)) {
                // Finding the app installed also sets cancelKey, so later calls skip the check,
                // and no dialog is shown now.
                if (isAppInstalled(context, intent_action)) {
                    markPrefTrue(context, cancelKey);
                } else {
                    // Yes, the neutral button and No each get their own listener: Yes with
                    // cancelKey and the package, neutral with cancelKey, and No with promptKey and
                    // retryDays.
                    if (isTimeToPrompt(pref, promptKey, prompt_interval_day)) {
                        new AlertDialog.Builder(context)
                                .setTitle(2131624117)
                                .setIcon(getInfoIcon(context))
                                .setView(createNewAppView(context,
                                        appType,
                                        context.getString(dialogTitle),
                                        context.getString(R.string.str_Description_General)))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.yes,
                                        new ConfirmAndOpenListener(context, cancelKey, intent_action))
                                .setNeutralButton(2131624277,
                                        new ConfirmClickListener(context, cancelKey))
                                .setNegativeButton(android.R.string.no,
                                        new ConfirmOptionClickListener(context, promptKey, retryDays))
                                .show();
                        // Returns true as soon as the dialog is shown, whatever the user then
                        // picks.
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e, context);
        }
        return false;
    }

    /**
     * Null intents, which getLaunchIntentForPackage returns for absent packages, give false.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        // MATCH_DEFAULT_ONLY is the same matching startActivity applies to implicit intents.
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            return true;
        }
        return false;
    }

    public static String showDocumentNotification(Context context, String documentId, int titleId, int smallIconId, int notificationId) {
        // Creates the channel, then on API 24 and above builds a group summary notification for
        // documentId with title, ticker, icon, accent colour and auto-cancel. It is posted under
        // makeNotificationId(0, notificationId), which equals notificationId. Below API 24 nothing
        // is posted, and documentId is returned in both cases.
        NotificationChannel channel = NotificationHelper.createChannel(context, "Document", R.string.app_name);
        NotificationHelper.NotificationBuilderCompat builderCompat = null;
        int accentColor = getAccentColor(context);
        String title = context.getString(titleId);
        if (Build.VERSION.SDK_INT >= 24) {
            NotificationHelper.NotificationBuilderCompat summaryBuilder = new NotificationHelper.NotificationBuilderCompat(context, channel);
            summaryBuilder.setContentTitle(title);
            summaryBuilder.setTicker(title);
            summaryBuilder.setSmallIcon(smallIconId);
            // Each setting goes to the platform builder when it exists, otherwise to the compat
            // builder.
            Notification.Builder builder = summaryBuilder.builder;
            if (builder != null) {
                builder.setColor(accentColor);
            } else {
                summaryBuilder.compatBuilder.setColor(accentColor);
            }
            summaryBuilder.setWhen(System.currentTimeMillis());
            Notification.Builder builder2 = summaryBuilder.builder;
            if (builder2 != null) {
                builder2.setAutoCancel(true);
            } else {
                summaryBuilder.compatBuilder.setAutoCancel(true);
            }
            Notification.Builder builder3 = summaryBuilder.builder;
            if (builder3 != null) {
                builder3.setGroup(documentId);
            } else {
                summaryBuilder.compatBuilder.setGroup(documentId);
            }
            Notification.Builder builder4 = summaryBuilder.builder;
            if (builder4 != null) {
                builder4.setGroupSummary(true);
            } else {
                summaryBuilder.compatBuilder.setGroupSummary(true);
            }
            builderCompat = summaryBuilder;
        }
        // Non-null only when the API 24 branch ran.
        if (builderCompat != null) {
            ((NotificationManager) context.getSystemService("notification")).notify(makeNotificationId(0L, notificationId), builderCompat.build());
        }
        return documentId;
    }

    public static AppUpdateManager getAppUpdateManager(Context context) {
        // The factory builds the manager once and caches it under a class lock. It uses the
        // application context so the cache does not keep an activity alive.
        return AppUpdateManagerFactory.create(context);
    }

    /**
     * Starts an asynchronous review request and returns true once it has started, not when a
     * review is shown. The manager uses the application context when one exists. The completion
     * listener runs on the main thread and launches the flow with the activity only if the request
     * succeeded; a failed request ends without any message.
     */
    public static boolean requestInAppReview(final Activity activity) {
        try {
            if (isPlayStoreAvailable(activity)) {
                Context applicationContext = activity.getApplicationContext();
                Context context = applicationContext == null ? activity : applicationContext;
                final ReviewManager manager = ReviewManagerFactory.create(context);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                OnCompleteListener<ReviewInfo> listener = new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(Task<ReviewInfo> task) {
                        if (task.isSuccessful()) {
                            ReviewInfo reviewInfo = task.getResult();
                            manager.launchReviewFlow(activity, reviewInfo);
                        }
                    }
                };
                Executor executor = TaskExecutors.MAIN_THREAD;
                request.addOnCompleteListener(executor, listener);
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e, activity);
        }
        return false;
    }
}

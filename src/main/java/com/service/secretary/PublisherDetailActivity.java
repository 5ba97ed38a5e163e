/*
 * Shows one publisher's record in a three-page pager: a detail page, a report list for a chosen
 * period, and a total page for one service year. The selected period lives in menuOption, where
 * -6, -12, -24 or -36 pick a last-months range and 5 picks the single year held in dateFilter. The
 * activity pushes these values into the pager adapter, whose pages copy them when created or when
 * refreshViews finds they differ. Editors and report screens are launched for results, and
 * onActivityResult reloads the pages. setResultData keeps the returned intent current so the
 * caller learns of edits, favorite changes and needed refreshes.
 */
package com.service.secretary;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.core.CursorListFragment;
import app.db.GroupNavAdapter;
import app.db.TabPagerAdapter;
import app.export.PublisherDetailDialogListener;
import app.export.PublisherDetailFragment;
import app.export.PublisherSaveListener;
import app.export.ServiceLauncher;
import app.export.ServiceReportFragment;
import app.pdf.PdfSettingsPreference;
import base.BaseActivity;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.common.widgets.ButtonContact;
import com.service.placepicker.ViewPlace;
import com.service.secretary.preferences.ExportPreference;
import file.export.FileHelper;
import geo.LatLngBounds;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class PublisherDetailActivity extends BaseActivity
        implements CursorListFragment.ItemCallbacks, PublisherTotalFragment.OnReportClickListener {

    public static final int DEFAULT_TAB = 0;

    /**
     * Returns null when READ_CONTACTS is not granted, without touching the database. Otherwise it
     * reads thumbnailUri from the publishers row with this id (limit 1) and closes the cursor in
     * finally, even if the query throws. When no row matches, thumbnailUri stays null and is still
     * handed to loadCircleBitmap.
     */
    public static Bitmap loadThumbnail(long id, PublisherDatabase dbHelper, Activity ctx) {
        Bitmap bitmap = null;
        if (!DialogUtils.hasPermission(ctx, android.Manifest.permission.READ_CONTACTS)) {
            return bitmap;
        }
        Cursor cursor = null;
        String thumbnailUri = null;
        try {
            cursor = dbHelper.queryTable(false, "publishers",
                    new String[]{"thumbnailUri"},
                    BaseColumns._ID + "=?",
                    new String[]{DialogUtils.longToString(id)},
                    null, null, "", "1");

            if (cursor != null && cursor.moveToFirst()) {
                thumbnailUri = cursor.getString(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        bitmap = ButtonContact.loadCircleBitmap(ctx, thumbnailUri);
        return bitmap;
    }

    /**
     * Snapshot of the period selection, taken by HeaderClickHandler before it jumps to a single
     * year, so that onKeyUp can restore the list option and both dates on back. changed marks a
     * snapshot that has not been restored yet.
     */
    public class BackupState {
        public boolean changed = false;
        public int optionList;
        public DateUtils.ServiceDate dateList, dateTotal;

        BackupState() {
        }
    }

    /**
     * Holds the period values each page is built from. The activity must set publisherDate and
     * reportDate before page 1 or 2 is created, because createPage calls copy() on them.
     */
    public static class PublisherPagerAdapter extends TabPagerAdapter {
        public int optionCode, reportOption;
        public DateUtils.ServiceDate publisherDate, reportDate;
        public PublisherDetailFragment detailPage = null;
        public ServiceReportFragment reportPage = null;
        public PublisherTotalFragment totalPage = null;

        /**
         * arguments are the activity's intent extras: page 0 receives the whole bundle, while
         * pages 1 and 2 read only the _ID and "FullName" entries.
         */
        public PublisherPagerAdapter(AppCompatActivity context, ViewPager pager, Bundle arguments) {
            super(context, pager);
            this.arguments = arguments;
        }

        public int getCurrentTab() {
            return getCurrentPage();
        }

        public void addTab(int titleId, int id) {
            addPage(titleId, id);
        }

        public void setCurrentTab(int position) {
            selectPage(position, false);
        }

        /**
         * Each page receives copies of the adapter's dates rather than the adapter's own objects.
         * refreshViews later compares a page's values with the adapter's through isEqual to decide
         * whether that page must reload.
         */
        @Override
        public Fragment createPage(int position) {
            switch (position) {
                case 0:
                    detailPage = new PublisherDetailFragment();
                    detailPage.setArguments(arguments);
                    return detailPage;
                case 1:
                    reportPage = new ServiceReportFragment();
                    // The report page is given the collapsed option while publisherDate carries
                    // the real range. For example, optionCode -12 yields option 10 with the
                    // 12-month period from currentDateRange.
                    int dateOption = getPageDateOption();
                    reportPage.publisherId = arguments.getLong(BaseColumns._ID);
                    reportPage.publisherName = arguments.getString("FullName");
                    reportPage.publisherArgs = publisherDate.copy();
                    reportPage.option = dateOption;
                    return reportPage;
                case 2:
                    totalPage = new PublisherTotalFragment();
                    totalPage.publisherId = arguments.getLong(BaseColumns._ID);
                    totalPage.fullName = arguments.getString("FullName");
                    totalPage.reportSettings = reportDate.copy();
                    totalPage.option = reportOption;
                    return totalPage;
                // Only three tabs are added, so this branch serves any unexpected position with an
                // empty fragment.
                default:
                    return new Fragment();
            }
        }

        /**
         * The report page reloads from its own saved state. The total page is reloaded only once
         * it has a context, since its loader is started against that fragment.
         */
        public void refreshCurrentPages() {
            if (reportPage != null)
                reportPage.reloadCursor(reportPage.saveState());
            if (totalPage != null && totalPage.context != null) {
                DialogUtils.initSupportLoader(totalPage, 0, totalPage.createSaveBundle(),
                        totalPage.loaderCallbacks, true);
            }
        }

        /**
         * Re-links the page fields to the fragments the pager hands in for positions 0 to 2, so
         * that later calls reach the live pages; any other position is ignored.
         */
        @Override
        public void bindPage(Fragment f, int p) {
            switch (p) {
                case 0:
                    detailPage = (PublisherDetailFragment) f;
                    break;
                case 1:
                    reportPage = (ServiceReportFragment) f;
                    break;
                case 2:
                    totalPage = (PublisherTotalFragment) f;
                    break;
            }
        }

        // The "last months" options are listed by the report page as option 10
        public final int getPageDateOption() {
            // For example, -24 maps to 10, while 5 (single year) and any other code pass through
            // unchanged.
            switch (optionCode) {
                case -36:
                case -24:
                case -12:
                case -6:
                    return 10;
                default:
                    return optionCode;
            }
        }
    }

    public PublisherPagerAdapter tabs;
    public ActionBar actionBar;
    public MenuItem addItem = null, deleteItem = null,
            shareItem = null, exportItem = null, sendItem = null,
            s21ExportItem, s21ShareItem;
    public boolean s21Enabled = false;
    /**
     * Menu action last chosen; onRequestPermissionsResult replays it once a requested permission
     * is granted.
     */
    public int selectedMenuId = -1;
    /**
     * Period code taken from the navigator groups built in onCreate: -6, -12, -24 or -36 for the
     * last-months ranges, 5 for the single service year in dateFilter.
     */
    public int menuOption;
    public PublisherDatabase dbHelper;
    public GroupNavAdapter pagerAdapter;
    public long publisherId;
    public String fullName;
    public FloatingActionButton floatingButton;
    public boolean actionBarRefresh = false;
    public boolean refreshService = false;
    /**
     * Starts as RESULT_CANCELED and becomes RESULT_OK through finishWithResult; it survives
     * recreation under "ResultOk".
     */
    public int resultCode = RESULT_CANCELED;
    public boolean favorite = false;
    public MenuItem previousItem, nextItem, favoriteItem;
    /**
     * Report row last clicked or long-pressed; the context menu actions and deleteRecord act on
     * it.
     */
    public Bundle detailBundle;
    /**
     * Date of the single service year used by option 5 and always by the total page; shiftDate and
     * HeaderClickHandler move it.
     */
    public DateUtils.ServiceDate dateFilter;
    public BackupState lastState = new BackupState();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogUtils.setupToolbarActivity(this, R.layout.com_activity_toolbar_viewpager_fab,
                2131624651, true);
        // Extract arguments
        Bundle arguments = getIntent().getExtras();

        // After recreation, the flags, identity and snapshot come from the saved state. On first
        // launch, identity comes from the intent extras, and dateFilter is taken from them only
        // when they hold a "Year" entry, otherwise today.
        if (savedInstanceState != null) {
            actionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
            refreshService = savedInstanceState.getBoolean("RefreshService", false);
            selectedMenuId = savedInstanceState.getInt("lastIdMenu");
            resultCode = savedInstanceState.getInt("ResultOk");
            restoreFromBundle(savedInstanceState);
            dateFilter = new DateUtils.ServiceDate(savedInstanceState, "Year");
            lastState.changed = savedInstanceState.getBoolean("lastChanged", false);
            lastState.optionList = savedInstanceState.getInt("OptionList");
            lastState.dateList = new DateUtils.ServiceDate(savedInstanceState, "lastDateList");
            lastState.dateTotal = new DateUtils.ServiceDate(savedInstanceState, "lastDateTotal");
        } else {
            restoreFromBundle(arguments);
            dateFilter = arguments.containsKey("Year") ?
                    new DateUtils.ServiceDate(arguments, "") :
                    DateUtils.today();
        }
        s21Enabled = ExportPreference.GetS21Enabled(this);
        // User interface
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // On the detail page (add visible), the button opens the editor with the full publisher
        // bundle under request 0. On other pages add is hidden, so openEditor starts a report
        // instead.
        floatingButton = (FloatingActionButton) findViewById(R.id.fab);
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addItem.isVisible()) {
                    if (tabs.getCurrentTab() == 0) {
                        Intent intent = new Intent(PublisherDetailActivity.this, PublisherSaveActivity.class);
                        Bundle bundle = ServiceLauncher.loadPublisherBundle(publisherId, PublisherDetailActivity.this);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 0);
                    }
                } else
                    openEditor();
            }
        });

        // Navigator rows in display order; the single-year entry (id 5) is added last, which
        // navigateBy and HeaderClickHandler rely on when they select the last position.
        ArrayList<DialogUtils.GroupItem> groupList = new ArrayList<>();
        groupList.add(new DialogUtils.GroupItem(-6L, getString(2131624554)));
        groupList.add(new DialogUtils.GroupItem(-12L, getString(2131624551)));
        groupList.add(new DialogUtils.GroupItem(-24L, getString(2131624552)));
        groupList.add(new DialogUtils.GroupItem(-36L, getString(2131624553)));
        groupList.add(new DialogUtils.GroupItem(5L, getString(2131624351), true));

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        tabs = new PublisherPagerAdapter(this, viewPager, arguments);
        tabs.addTab(2131624042, 0);
        tabs.addTab(2131624594, 1);
        tabs.addTab(2131624671, 2);
        pagerAdapter = new GroupNavAdapter(this, tabs, -24L, "publisher");
        String navTitle = getString(2131624466);
        pagerAdapter.setGroups(groupList, pagerAdapter.getGroupId(1));
        pagerAdapter.hasSubtitle = true;
        pagerAdapter.title = navTitle;
        pagerAdapter.hasTitle = true;
        pagerAdapter.notifyDataSetChanged();

        // A zero group id falls back to -24, the default option the adapter was built with.
        menuOption = (int) pagerAdapter.getGroupId(1);
        if (menuOption == 0) {
            menuOption = -24;
        }
        updateTitle(1);
        pagerAdapter.pickListener = new GroupNavAdapter.PickListener() {
            @Override
            public void onPick(int row, long option, boolean popup) {
                menuOption = (int) option;
                if (!popup)
                    refreshViews();
            }
        };
        // These values are set before any page is selected, so createPage finds non-null dates to
        // copy.
        tabs.publisherDate = currentDateRange();
        tabs.reportDate = dateFilter;
        tabs.optionCode = menuOption;
        tabs.reportOption = 5;
        // Only when the intent sets "LastTab" does the page stored under the same preference key
        // decide the starting page; otherwise the detail page opens.
        boolean lastTab = arguments.getBoolean("LastTab");
        int currentItem = lastTab ?
                PreferenceManager.getDefaultSharedPreferences(tabs.context).getInt("LastTab", 0) : 0;
        tabs.setCurrentTab(currentItem);

        // The period navigator applies only to the report page (index 1); the page listener below
        // keeps this rule as the user swipes.
        if (currentItem != 1) {
            pagerAdapter.setVisible(false);
        }

        // Publishes a result right away, so the caller gets the publisher's id, name and favorite
        // flag even if the user leaves at once.
        setResultData();

        tabs.pageChangeListener = new TabPagerAdapter.PageChangeListener() {
            @Override
            public void onPageChanged(int scroll, int page, boolean preference, boolean refresh) {
                updateMenuVisibility(page);
                pagerAdapter.setVisible(page == 1);
            }
        };
    }

    /**
     * Ids 2, 3 and 4 are favorite, previous and next. The share submenu holds 12 (report) and 13
     * (snapshot), the export submenu holds 14 and 15, and handleMenuAction dispatches them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_activity_detail, menu);
        addItem = menu.findItem(R.id.com_menu_add);
        deleteItem = menu.findItem(R.id.com_menu_delete);
        shareItem = menu.findItem(R.id.com_menu_share);
        exportItem = menu.findItem(R.id.com_menu_export);
        sendItem = menu.findItem(R.id.com_menu_send);

        previousItem = menu.add(Menu.NONE, 3, Menu.NONE, 2131624253);
        previousItem.setIcon(R.drawable.com_ic_go_previous_white);
        previousItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        nextItem = menu.add(Menu.NONE, 4, Menu.NONE, 2131624251);
        nextItem.setIcon(R.drawable.com_ic_go_next_white);
        nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        favoriteItem = menu.add(Menu.NONE, 2, Menu.NONE, 2131624198);
        favoriteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        updateFavoriteIcon();

        SubMenu item = menu.addSubMenu(Menu.NONE, 11, Menu.NONE, 2131624259);
        item.add(Menu.NONE, 12, 1, 2131624508);
        item.add(Menu.NONE, 13, 2, 2131624450);
        s21ShareItem = item.getItem();
        s21ShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        item = menu.addSubMenu(Menu.NONE, 11, Menu.NONE, 2131624249);
        item.add(Menu.NONE, 14, 1, 2131624508);
        item.add(Menu.NONE, 15, 2, 2131624450);
        s21ExportItem = item.getItem();
        s21ExportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // The menu fields were null until now, and updateMenuVisibility does nothing while addItem
        // is null, so visibility is applied here for the current page.
        updateMenuVisibility(tabs.getCurrentTab());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();

        switch (id) {
            case 2:
                // The flag and icon change first. The result is marked OK only when the database
                // update reports success.
                favorite = !favorite;
                updateFavoriteIcon();
                PublisherDatabase dbHelper = getDatabase();
                if (dbHelper.updateFavorite(publisherId, favorite ? 1 : 0)) {
                    finishWithResult();
                }
                return true;
            case 3:
                navigateBy(-1);
                return true;
            case 4:
                navigateBy(1);
                return true;
            case android.R.id.home:
                finish();
                return true;
            case R.id.com_menu_add:
                openEditor();
                return true;
            // Deletion is offered only from the detail page. The confirm dialog's listener carries
            // out the delete.
            case R.id.com_menu_delete:
                if (tabs.getCurrentTab() == 0) {
                    String title = fullName;
                    String message = StringUtils.formatMessage(this, 2131624130, 2131624652, 2131624653, 2131624178);
                    DialogUtils.showConfirmDialog(this, title, message,
                            new PublisherDetailDialogListener(this));
                }
                return true;
            default:
                return handleMenuAction(id);
        }
    }

    /**
     * The last-months codes have fixed titles. Any other code, including 5, takes its title from
     * dateFilter.
     */
    public final String getOptionTitle(int option) {
        switch (option) {
            case -36:
                return getString(2131624553);
            case -24:
                return getString(2131624552);
            case -12:
                return getString(2131624551);
            case -6:
                return getString(2131624554);
            default:
                return dateFilter.getTitle();
        }
    }

    /**
     * selectedMenuId is stored before dispatch so that an export which first needs a permission
     * can be rerun from onRequestPermissionsResult. Unknown ids return false, letting the caller
     * fall through.
     */
    public final boolean handleMenuAction(int id) {
        FileHelper.ExportAction exportAction = FileHelper.ExportAction.Export;
        FileHelper.ExportAction shareAction = FileHelper.ExportAction.Share;
        selectedMenuId = id;
        switch (id) {
            case R.id.com_menu_export:
                sendDetails(exportAction);
                return true;
            case 12:
                sendDetails(shareAction);
                return true;
            case 13:
                exportSnapshot(shareAction);
                return true;
            case 14:
                sendDetails(exportAction);
                return true;
            case 15:
                exportSnapshot(exportAction);
                return true;
            case R.id.com_menu_send:
                sendDetails(FileHelper.ExportAction.Send);
                return true;
            case R.id.com_menu_share:
                sendDetails(shareAction);
                return true;
            default:
                return false;
        }
    }

    /**
     * The ActionBarRefresh flag from the child is kept even when the child did not return
     * RESULT_OK, so it is checked before the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras = null;
        if (data != null) {
            extras = data.getExtras();
            if (extras != null && extras.getBoolean("ActionBarRefresh", false)) {
                actionBarRefresh = true;
                setResultData();
            }
        }

        if (resultCode != RESULT_OK)
            return;

        // Request 0 comes from the button's save with the full bundle, 1 from openEditor on the
        // detail page, and 2 from the report detail screens. Request 3 deletes the report held in
        // detailBundle. Cases 0 and 1 reload identity and the detail page from the returned
        // extras.
        switch (requestCode) {
            case 0:
                restoreFromBundle(extras);
                //Refresh detail
                PublisherDetailFragment detailFragment = tabs.detailPage;
                if (detailFragment != null) {
                    detailFragment.itemId = extras.getLong(BaseColumns._ID);
                    detailFragment.populateFields();
                }
                updateFavoriteIcon();
                finishWithResult();
                break;
            case 1:
                restoreFromBundle(extras);

                //Refresh detail
                detailFragment = tabs.detailPage;
                if (detailFragment != null) {
                    detailFragment.itemId = extras.getLong(BaseColumns._ID);
                    detailFragment.populateFields();
                }
                tabs.refreshCurrentPages();
                updateFavoriteIcon();
                finishWithResult();
                break;
            case 2:
                refreshService = true;
                tabs.refreshCurrentPages();
                finishWithResult();
                break;
            case 3:
                deleteRecord();
                break;
        }
    }

    /**
     * Ids 11 and 12 are the items added in onItemContextMenu. Both act on detailBundle, which that
     * method set for the pressed row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                ServiceLauncher.startServiceDetailWithExtras(this, detailBundle, 2);
                break;
            case 12:
                int year = detailBundle.getInt("Year"),
                        month = detailBundle.getInt("Month"),
                        day = detailBundle.getInt("Day");
                // The confirmation is titled with the report's month and year;
                // PublisherSaveListener handles the positive answer.
                String title = DateUtils.formatMonthYear(this, month, year);
                PublisherSaveListener publisherSaveListener = new PublisherSaveListener(this);
                DialogUtils.showConfirmDialog(this, title, getString(2131624178), publisherSaveListener);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Deletes the report whose id is in detailBundle for this publisher. Any exception is shown to
     * the user and counts as a failure, which leaves the pages and result untouched. On success,
     * RefreshService is added to the result so the caller reloads too.
     */
    public final void deleteRecord() {
        boolean success;
        try {
            success = getDatabase().deleteReport(detailBundle.getLong(BaseColumns._ID), publisherId);
        } catch (Exception e) {
            ErrorReporter.showError(e, this);
            success = false;
        }

        if (success) {
            refreshService = true;
            tabs.refreshCurrentPages();
            finishWithResult();
        }
    }

    /**
     * Opens one helper lazily and reuses it; onDestroy closes it.
     */
    public final PublisherDatabase getDatabase() {
        if (dbHelper == null) {
            dbHelper = new PublisherDatabase(this, false);
            dbHelper.open();
        }
        return dbHelper;
    }

    /**
     * Pushes the current selection into the adapter, then reloads only the pages whose stored
     * option or date differ from it. The total page always uses option 5 with dateFilter.
     */
    public final void refreshViews() {
        tabs.publisherDate = currentDateRange();
        tabs.reportDate = dateFilter;
        tabs.optionCode = menuOption;
        tabs.reportOption = 5;

        if (tabs.reportPage != null) {
            int controlDateOption = tabs.getPageDateOption();
            if (tabs.reportPage.option != controlDateOption ||
                    !tabs.reportPage.publisherArgs.isEqual(tabs.publisherDate)) {
                // A new adapter is swapped in only when the pioneer or isFirst classification
                // changes between the old and new option. For example, moving from -12 to -24 maps
                // both to 10, so the option is unchanged and only the date range differs: the page
                // reloads without a new adapter.
                boolean resetAdapter = ServiceReportFragment.isPioneerOption(tabs.reportPage.option) !=
                        ServiceReportFragment.isPioneerOption(controlDateOption) ||
                        ServiceLauncher.isFirst(tabs.reportPage.option) !=
                                ServiceLauncher.isFirst(controlDateOption);
                tabs.reportPage.publisherArgs = tabs.publisherDate.copy();
                tabs.reportPage.option = controlDateOption;
                if (resetAdapter)
                    tabs.reportPage.swapCursor(ServiceReportFragment.createAdapter(
                            tabs.reportPage.activity, controlDateOption));
                tabs.reportPage.restartLoading(false, false,
                        tabs.reportPage.saveState());
            }
        }


        if (tabs.totalPage != null &&
                (tabs.totalPage.option != tabs.reportOption || !tabs.totalPage.reportSettings.isEqual(tabs.reportDate))) {
            tabs.totalPage.reportSettings = tabs.reportDate.copy();
            tabs.totalPage.option = tabs.reportOption;
            DialogUtils.initSupportLoader(tabs.totalPage, 0, tabs.totalPage.createSaveBundle(),
                    tabs.totalPage.loaderCallbacks, true);
        }

        updateTitle(tabs.getCurrentTab());
    }

    /**
     * Favorite is read as an int, where 1 means favorite, matching what onSaveInstanceState
     * writes.
     */
    public final void restoreFromBundle(Bundle data) {
        publisherId = data.getLong(BaseColumns._ID);
        fullName = data.getString("FullName");
        favorite = data.getInt("Favorite") == 1;
    }

    public final void navigateBy(int amount) {
        int page = tabs.getCurrentTab();
        // The total page always works on the single year, so there it steps dateFilter whatever
        // menuOption holds.
        int option = page != 2 ? menuOption : 5;
        if (option == -36 ||
                option == -24 ||
                option == -12 ||
                option == -6) {
            // From a last-months view, the step also selects the navigator's last row, the
            // single-year entry, so the shifted year is what gets shown.
            shiftDate(amount);
            pagerAdapter.selectPosition(pagerAdapter.getCount() - 1, false);
        } else {
            shiftDate(amount);
            refreshViews();
        }
    }

    // Moves the year and keeps it within the current service year
    public final void shiftDate(int amount) {
        dateFilter.year += amount;
        DateUtils.ServiceDate today = DateUtils.today();
        // A later service year than today's becomes September of the year returned by
        // getServiceYear. An earlier one becomes August of the following year. The current service
        // year resets to today.
        if (dateFilter.getServiceYear() > today.getServiceYear()) {
            dateFilter.year = dateFilter.getServiceYear();
            dateFilter.month = Calendar.SEPTEMBER;
        } else if (dateFilter.getServiceYear() < today.getServiceYear()) {
            dateFilter.year = dateFilter.getServiceYear() + 1;
            dateFilter.month = Calendar.AUGUST;
        } else
            dateFilter = today;
    }

    /**
     * Handles a tap on a year header in the report list; on any other page it does nothing.
     */
    public void HeaderClickHandler(View view) {
        Bundle bundle;
        if (tabs.getCurrentTab() == 1 && tabs.reportPage != null) {
            bundle = tabs.reportPage.getItemArgs(view);
        } else {
            return;
        }
        int year = bundle.getInt(PublisherDatabase.REPORT_YEAR);
        // Remember the current selection so the back key can restore it
        lastState.changed = true;
        lastState.dateList = currentDateRange();
        lastState.dateTotal = dateFilter;
        lastState.optionList = menuOption;
        menuOption = 5;
        // Jumps to option 5 with a fixed date of (year, 7, 31) in the tapped year.
        dateFilter = new DateUtils.ServiceDate(year, 7, 31);
        int lastPosition = pagerAdapter.getCount() - 1;
        if (pagerAdapter.getSelectedPosition() != lastPosition && tabs.getCurrentTab() != 2) {
            pagerAdapter.selectPosition(lastPosition, false);
        } else {
            refreshViews();
        }
    }

    /**
     * The report page shows its period as the navigator's subtitle and leaves the action bar as it
     * is. The detail page puts the full name in the subtitle, and the total page puts the
     * single-year title there.
     */
    public final void updateTitle(int page) {
        String title;
        switch (page) {
            case 0:
                actionBar.setTitle(2131624651);
                title = fullName;
                break;
            case 1:
                pagerAdapter.setSubtitle(getOptionTitle(menuOption));
                return;
            case 2:
                actionBar.setTitle(2131624466);
                title = getOptionTitle(5);
                break;
            default:
                return;
        }
        actionBar.setSubtitle(title);
    }

    /**
     * Does not close the activity; it only marks the result OK and republishes it.
     */
    public final void finishWithResult() {
        resultCode = RESULT_OK;
        setResultData();
    }

    /**
     * ActionBarRefresh and RefreshService are added only when true, so the caller sees them only
     * after something changed.
     */
    public final void setResultData() {
        Intent intent = new Intent();
        intent.putExtra(BaseColumns._ID, publisherId);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Favorite", favorite);
        if (actionBarRefresh)
            intent.putExtra("ActionBarRefresh", actionBarRefresh);
        if (refreshService)
            intent.putExtra("RefreshService", refreshService);
        setResult(resultCode, intent);
    }

    public final void updateFavoriteIcon() {
        if (favoriteItem != null)
            favoriteItem.setIcon(favorite ? R.drawable.ic_star_white_36px : R.drawable.ic_star_border_white_36px);
    }

    /**
     * Does nothing before the options menu exists. Detail page: add, delete, favorite and send are
     * shown, with no previous or next. Report page: those are hidden, previous and next are shown,
     * and the button stays. Total page: same items as the report page, but the button is hidden.
     */
    public final void updateMenuVisibility(int controlIndex) {
        if (addItem == null)
            return;
        boolean visible;
        int extendedPage;
        switch (controlIndex) {
            case 0:
                updateMenuTitles(2131624651, false);
                floatingButton.setVisibility(View.VISIBLE);
                visible = true;
                extendedPage = -1;
                break;
            case 1:
                updateMenuTitles(2131624651, true);
                floatingButton.setVisibility(View.VISIBLE);
                visible = false;
                extendedPage = 1;
                break;
            case 2:
                updateMenuTitles(2131624651, false);
                floatingButton.setVisibility(View.GONE);
                visible = false;
                extendedPage = 1;
                break;
            default:
                extendedPage = -1;
                visible = true;
                break;
        }
        // updateMenuTitles already set add and delete visibility; the assignments below replace
        // it, so `visible` decides them in the end.
        updateTitle(controlIndex);
        addItem.setVisible(visible);
        deleteItem.setVisible(visible);
        favoriteItem.setVisible(visible);
        previousItem.setVisible(extendedPage == 1);
        nextItem.setVisible(extendedPage == 1);
        sendItem.setVisible(visible);
    }

    /**
     * snapshot is true only for the report page. Share stays visible unless it is a snapshot with
     * S-21 on; plain export appears only in a snapshot without S-21; the two S-21 submenus appear
     * only in a snapshot with S-21. The button shows a plus in a snapshot, otherwise a pencil.
     */
    public final void updateMenuTitles(int titleResId, boolean snapshot) {
        String title = getString(titleResId);
        addItem.setTitle(getResources().getString(2131624243, title));
        deleteItem.setTitle(getResources().getString(2131624245, title));
        boolean addEnabled = !snapshot;
        deleteItem.setVisible(addEnabled);
        addItem.setVisible(addEnabled);

        shareItem.setVisible(!snapshot || !s21Enabled);
        exportItem.setVisible(snapshot && !s21Enabled);
        s21ShareItem.setVisible(snapshot && s21Enabled);
        s21ExportItem.setVisible(snapshot && s21Enabled);
        floatingButton.setIcon(snapshot ? R.drawable.com_ic_plus_white_24dp : R.drawable.com_ic_pencil_white_24dp);
    }

    /**
     * For a last-months code, the negated code is passed to createPeriod; for example, -12 calls
     * createPeriod(12). Option 5 returns the dateFilter object itself, so changing the result
     * changes dateFilter.
     */
    public final DateUtils.ServiceDate currentDateRange() {
        int option = menuOption;
        return option != 5 ? ServiceLauncher.createPeriod(-option) : dateFilter;
    }

    /**
     * From the detail page, the editor receives only the group id under request 1. From the other
     * pages, a report is started under request 2 for a service year taken from dateFilter or, for
     * last-months views, from today.
     */
    public final void openEditor() {
        Intent intent;
        if (tabs.getCurrentTab() == 0) {
            intent = new Intent(this, PublisherSaveActivity.class);
            Bundle bundle = ServiceLauncher.loadPublisherBundle(publisherId, this);
            intent.putExtra("idGroup", bundle.getLong("idGroup"));
            startActivityForResult(intent, 1);
        } else {
            int menu = menuOption;
            DateUtils.ServiceDate period;
            if (menu != -36 && menu != -24 && menu != -12 && menu != -6) {
                period = dateFilter;
            } else {
                // Until the 20th a new report belongs to the previous month
                period = DateUtils.today();
                if (period.day <= 20) {
                    period.addMonths(-1);
                }
            }
            int serviceYear = period.getServiceYear();
            ServiceLauncher.startServiceDetail(this, publisherId, serviceYear, null, 2);
        }
    }

    @Override
    public void onDestroy() {
        // Closes the lazily opened helper and releases the pager's pages before the activity goes
        // away.
        if (dbHelper != null) {
            dbHelper.closeOpenHelper();
            dbHelper = null;
        }
        tabs.release();
        super.onDestroy();
    }

    @Override
    public void onReportClicked(DateUtils.DayReport periodItem) {
        Bundle detail = ServiceLauncher.loadBundleWithPeriod(publisherId, periodItem.date, this);
        if (detail != null)
            ServiceLauncher.startServiceDetailWithExtras(this, detail, 2);
    }

    @Override
    public void onItemClick(Cursor cursor, View view, int position, boolean doubleTap) {
        detailBundle = DialogUtils.cursorToBundle(cursor);
        ServiceLauncher.startServiceDetailWithExtras(this, detailBundle, 2);
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuinfo) {
        Bundle argument = null;
        Cursor cursor = null;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuinfo;
        long itemId = info.id;
        // A separate helper is opened only for this lookup and is closed in finally. If the query
        // fails, the error is reported and no items are added.
        PublisherDatabase helper = new PublisherDatabase(this, true);

        try {
            helper.open();
            cursor = (helper.queryWhereEquals("reports", helper.getTable("reports").getColumns(),
                    BaseColumns._ID, String.valueOf(itemId), null, null));
            argument = DialogUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorReporter.reportError(e, this);
        } finally {
            if (cursor != null)
                cursor.close();
            helper.closeOpenHelper();
        }
        if (argument != null) {
            int month = argument.getInt("Month"),
                    year = argument.getInt("Year");
            menu.setHeaderTitle(DateUtils.formatMonthYear(this, month, year));
            String text = getString(2131624311).toLowerCase();
            menu.add(Menu.NONE, 11, Menu.NONE, getString(2131624247, text));
            menu.add(Menu.NONE, 12, Menu.NONE, getString(2131624245, text));
        }
        // detailBundle is set even when null, so the context actions always refer to the row just
        // pressed.
        detailBundle = argument;
    }

    /**
     * Detail page: builds HTML text from the detail fragment, adding each heading only when one of
     * its values is non-empty and the address heading only when the street or city is visible.
     * Report page: shares at once unless the recommended-form dialog is shown, in which case the
     * listener shares. Total page: opens its share dialog.
     */
    public final void sendDetails(FileHelper.ExportAction mode) {
        int controlIndex = tabs.getCurrentTab();
        switch (controlIndex) {
            case 0:
                PublisherDetailFragment detail = tabs.detailPage;
                HtmlMessageBuilder builder = new HtmlMessageBuilder(detail.context);
                builder.appendHeading(2131624274);
                builder.appendBullet(detail.stateBundle.getString("FirstName"));
                builder.appendBullet(detail.stateBundle.getString("MiddleName"));
                builder.appendBullet(detail.stateBundle.getString("LastName"));
                builder.appendHeadingIfAnyNonEmpty(2131624459, detail.stateBundle.getString("GroupDesc"),
                        detail.privilegeText.getText().toString());
                builder.appendHeadingIfAnyNonEmpty(2131624523, detail.mobileContact.getText().toString(),
                        detail.homeContact.getText().toString(), detail.workContact.getText().toString());
                builder.appendHeadingIfAnyNonEmpty(2131624160, detail.baptismDateText.getText().toString(),
                        detail.birthDateText.getText().toString(), detail.genderText.getText().toString(),
                        detail.deafBlindText.getText().toString());
                ViewPlace place = detail.placeView;
                TextView[] addressViews = {place.streetView, place.cityView};
                boolean hasAddress = false;
                for (TextView addressView : addressViews) {
                    if (builder.hasVisibleText(addressView)) {
                        hasAddress = true;
                        break;
                    }
                }
                if (hasAddress) {
                    builder.appendHeading(2131624149);
                    for (TextView addressView : addressViews) {
                        if (builder.hasVisibleText(addressView)) {
                            builder.appendBullet(addressView.getText().toString());
                        }
                    }
                }
                // When the place has bounds, a map query link is added for their centre, with both
                // coordinates rounded to 6 decimal places.
                LatLngBounds location = place.placeBounds;
                if (location != null) {
                    location.getCenter();
                    builder.appendBullet("https://maps.google.com/maps?q="
                            + DialogUtils.roundDouble(place.placeBounds.getCenter().latitude, 6) + ","
                            + DialogUtils.roundDouble(place.placeBounds.getCenter().longitude, 6));
                }
                builder.appendHeadingIfAnyNonEmpty(2131624289, detail.stateBundle.getString("Notes"));
                // The true flag for Send mode is passed to shareText, with the full name as the
                // subject and no attachments.
                ErrorReporter.shareText(builder.context, mode == FileHelper.ExportAction.Send, fullName,
                        builder.toString(), null, new String[0]);
                break;
            case 1:
                ConfirmClickListener listener = new ConfirmClickListener(tabs, mode, fullName);
                boolean shareNow = !PdfSettingsPreference.showDialogRecommendedForm(tabs.context, 2131624450,
                        "formS21", listener);
                if (shareNow)
                    tabs.reportPage.shareReport(mode, fullName);
                break;
            case 2:
                tabs.totalPage.reportTotal.showShareDialog();
                break;
        }
    }

    /**
     * Uses the report page's own stored period and option rather than the activity's; nothing
     * happens before that page exists.
     */
    public final void exportSnapshot(FileHelper.ExportAction mode) {
        ServiceReportFragment reportPage = tabs.reportPage;
        if (reportPage != null) {
            ReportExporter.startExportThread(mode, reportPage.getActivity(), reportPage.publisherId,
                    reportPage.publisherName, reportPage.publisherArgs, reportPage.option);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys mirror what onCreate reads back. The second put under "OptionList" replaces the
        // first, so the key ends up holding lastState.optionList, which is where onCreate restores
        // it.
        outState.putInt("ResultOk", resultCode);
        outState.putBoolean("ActionBarRefresh", actionBarRefresh);
        outState.putBoolean("RefreshService", refreshService);
        outState.putInt("lastIdMenu", selectedMenuId);
        outState.putLong(BaseColumns._ID, publisherId);
        outState.putString("FullName", fullName);
        outState.putInt("Favorite", favorite ? 1 : 0);
        dateFilter.save(outState, "Year");
        outState.putInt("OptionList", menuOption);
        outState.putBoolean("lastChanged", lastState.changed);
        if (lastState.dateList != null)
            lastState.dateList.save(outState, "lastDateList");
        if (lastState.dateTotal != null)
            lastState.dateTotal.save(outState, "lastDateTotal");
        outState.putInt("OptionList", lastState.optionList);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returns at once when the grant result is negative. For the three export requests, the
        // total page reruns its last action, and the other pages replay the remembered menu
        // action.
        if (!DialogUtils.isPermissionGranted(this, grantResults))
            return;

        switch (requestCode) {
            case 8460:
            case 8461:
            case 8462:
                if (tabs.getCurrentTab() == 2) {
                    if (tabs.totalPage != null)
                        tabs.totalPage.reportTotal.onActionSelected(tabs.totalPage.reportTotal.lastAction);
                } else
                    handleMenuAction(selectedMenuId);
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On the report or total page, back after a header jump restores the earlier option and
        // dates instead of leaving; any other back press is handled as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int page = tabs.getCurrentTab();
            if (page == 1 || page == 2) {
                if (lastState.changed) {
                    menuOption = lastState.optionList;
                    GroupNavAdapter navAdapter = pagerAdapter;
                    // dateService is the dateFilter object itself, so setting its fields restores
                    // the single-year date in place before refreshViews pushes it to the pages.
                    DateUtils.ServiceDate dateValue = currentDateRange(), dateService = dateFilter;
                    lastState.changed = false;
                    navAdapter.selectItem(lastState.optionList, true);
                    dateValue.year = lastState.dateList.year;
                    dateValue.month = lastState.dateList.month;
                    dateValue.day = lastState.dateList.day;
                    dateService.year = lastState.dateTotal.year;
                    dateService.month = lastState.dateTotal.month;
                    dateService.day = lastState.dateTotal.day;
                    refreshViews();
                    return true;
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}

/*
 * Shows the publisher list in one of several modes picked by the "ListMode" extra, with a
 * navigation drawer of list options, a group picker, sort and group-by menus, search, and export,
 * share and import actions. onCreate reads the extras and any saved state, builds the drawer items
 * for the mode, and creates a ListPagerAdapter whose tab with id 1 hosts a PublisherListFragment;
 * a loader fills the group list. Sort, filter, group and date changes go through refreshList or
 * refreshDate into the pager adapter's fields, which reach the fragment at once or, while no
 * fragment is bound, through pendingRefresh in bindPage. Exports run on new threads with the
 * fragment's current settings, and child results come back through onActivityResult.
 * setRefreshResult reloads the list and sets RESULT_OK so the calling screen knows to refresh.
 */
package com.service.secretary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import base.BaseActivity;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.ContactPhotosTask;
import com.service.common.DialogUtils;
import com.service.common.DateUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.secretary.preferences.ExportPreference;
import com.service.secretary.preferences.GeneralPreference;
import com.service.secretary.preferences.ImportPreference;
import app.db.DrawerAdapter;
import app.db.GroupNavAdapter;
import app.db.DbAdapter;
import app.db.TabPagerAdapter;
import file.export.FileHelper;
import app.pdf.PdfSettingsPreference;
import app.core.CursorListFragment;
import app.export.ApplicationDeleteListener;
import app.export.ContactActionListener;
import app.export.ContactChoiceListener;
import app.export.ContextMenuClickListener;
import app.export.GpsKmlTask;
import app.export.ExportGroupsTask;
import app.export.ImportSendTask;
import app.export.ContactExportTask;
import app.export.ImportTask;
import app.export.ExportReportsTask;
import app.export.PublisherDeleteListener;
import app.export.PublisherDisableListener;
import app.export.ServiceLauncher;
import app.export.PublisherListFragment;
import app.export.S21ExportStarter;
import app.export.PublisherSelectListener;
import util.ErrorReporter;
import util.StringUtils;
import support.EnumValues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublisherListActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        CursorListFragment.ItemCallbacks, LoaderManager.LoaderCallbacks<List<DialogUtils.GroupItem>>,
        ImportPreferenceBase.CallbacksRefresh, ContactPhotosTask.PhotosCallback, DialogUtils.DoneCallback {
    /**
     * Read from the "IdParent" extra and sent back with the checked ids when a plain
     * multi-selection finishes.
     */
    public long idParent;
    /**
     * Holds the list settings and the bound list fragment; onDestroy sets it to null, which
     * onPhotosUpdated checks.
     */
    public ListPagerAdapter pagerAdapter;
    public FloatingActionButton fab;
    /**
     * Period the list shows, taken from the extras or ServiceLauncher.defaultPeriod and moved by
     * the next and previous menu items; refreshDate hands this same object to the pager adapter.
     */
    public DateUtils.ServiceDate serviceDate;
    /**
     * Period step passed to DateUtils.next, previous and getTitle; onCreate sets 1 and switches to
     * 5 in mode 8.
     */
    public int periodType;
    /**
     * Row view kept while a folder permission request (codes 8264 and 8265) is open, so
     * onRequestPermissionsResult can repeat the share or export for that row.
     */
    public View pendingView;
    public NavigationDrawerFragment drawerFragment;
    public GroupNavAdapter adapter;
    /**
     * Comma-separated ids of the checked rows; exportS21, exportGps and showSelectionDialog store
     * it so permission replays and onShareOption can reuse it, and it is saved across recreation.
     */
    public String checkedIds;
    /**
     * Columns of the row last clicked or long-pressed, as a Bundle; the context menu and dialog
     * actions read "_id" and "FullName" from it.
     */
    public Bundle selectedRow;
    public LoaderManager.LoaderCallbacks<List<DialogUtils.GroupItem>> loaderCallbacks;
    public SearchView searchView;
    public MenuItem sortByNameItem;
    public MenuItem sortByLastNameItem;
    public MenuItem sortByBirthItem;
    public MenuItem sortByBaptismItem;
    /**
     * Stays null until the groups loader delivers; until then getSelectedGroup returns a
     * placeholder group with id -2.
     */
    public List<DialogUtils.GroupItem> groups = null;
    /**
     * Set when a child activity returns "RefreshService"; setRefreshResult then passes that flag
     * on to this activity's caller.
     */
    public boolean refreshService = false;
    /**
     * Menu id of the last export or share request; onRequestPermissionsResult replays it for
     * request codes 8460 to 8462.
     */
    public int lastIdMenu = -1;
    /**
     * Result code kept so it can be saved and set again after recreation; setRefreshResult sets it
     * to RESULT_OK.
     */
    public int activityResult = 0;
    public MenuItem searchItem = null;
    public MenuItem sortItem = null;
    public MenuItem sortByNumberItem = null;
    public MenuItem sortByLastReportItem = null;
    public boolean sortAscending = true;
    /**
     * Id of the checked sort item; it matches the sort ids in buildOrderBy and getNameColumn and
     * is saved as "IdMenuSort".
     */
    public int sortMenuId = 6;
    /**
     * Stays 0 until the mode 4 filter menu is built or a filter item is chosen; getFilterDate maps
     * 0 to 36 months.
     */
    public int filterMenuId = 0;
    public MenuItem groupByItem = null;
    public boolean groupBy = true;
    public boolean forSelection = false;
    public boolean multiSelection = false;
    public boolean selectToShare = false;
    /**
     * Mode from the "ListMode" extra, 1 by default; it picks the theme, drawer items, menus, click
     * behaviour and preference file.
     */
    public int listMode = 1;
    /**
     * Cleared in modes 3, 5 and 6, which lock and hide the drawer and don't save or restore the
     * drawer option.
     */
    public boolean drawerEnabled = true;
    public final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String text) {
            CursorListFragment fragment = PublisherListActivity.this.pagerAdapter.fragment;
            // The fragment reloads only when the text really changes, so repeated callbacks with
            // the same query do not requery the list.
            if (fragment != null && !fragment.searchQuery.equals(text)) {
                fragment.searchQuery = text;
                fragment.reloadCursor(fragment.saveState());
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // The list already follows the typed text.
            return false;
        }
    };
    /**
     * Filled by HeaderClickHandler and used by the back key to restore the previous group and
     * drawer option.
     */
    public LastGroupChange lastGroupChange = new LastGroupChange();

    // Builds the ORDER BY clause for the chosen sort menu item
    public static String buildOrderBy(Context context, int sortId, boolean ascending, MenuItem lastReportItem) {
        DbAdapter.OrderBuilder orderBy = new DbAdapter.OrderBuilder("publishers", ascending);
        boolean addName;
        if (sortId != 7) {
            switch (sortId) {
                case 12:
                    orderBy.orders.add(orderBy.new DateOrderTerm("publishers", "Birth", orderBy.order));
                    addName = true;
                    break;
                // The raw term traces to "Ifnull(publishers.YearBapt, 9999)", so rows without a
                // baptism year sort as year 9999, after all real years when ascending; the date
                // terms then break ties inside a year.
                case 13: {
                    StringBuilder builder = new StringBuilder("Ifnull(");
                    if (!StringUtils.isEmpty("publishers")) {
                        builder.append("publishers");
                        builder.append(".");
                    }
                    String expression = builder.append("Year").append("Bapt").append(", 9999)").toString();
                    orderBy.orders.add(orderBy.new RawOrderTerm(expression, orderBy.order));
                    orderBy.orders.add(orderBy.new DateOrderTerm("publishers", "Bapt", orderBy.order));
                    orderBy.orders.add(orderBy.new DateOrderTerm("publishers", "Bapt", orderBy.order));
                    orderBy.orders.add(orderBy.new DateOrderTerm("publishers", "Birth", orderBy.order));
                    addName = true;
                    break;
                }
                case 14:
                    // A null table is passed here, unlike the other terms, so the Number column is
                    // not qualified with the table name.
                    orderBy.orders.add(orderBy.new OrderTerm(null, "Number", orderBy.order));
                    addName = true;
                    break;
                case 15:
                    // lastReportItem is created in onCreateOptionsMenu only when the period is not
                    // closed; without it this sort keeps just the localized name term.
                    if (lastReportItem != null) {
                        orderBy.orders.add(orderBy.new DateOrderTerm("publishers", "Last", orderBy.order));
                    }
                    addName = true;
                    break;
                default:
                    orderBy.addNameAscending(Boolean.FALSE);
                    addName = false;
                    break;
            }
        } else {
            orderBy.addNameDescending(Boolean.FALSE);
            addName = false;
        }
        if (addName) {
            orderBy.addLocalizedName(context, Boolean.FALSE);
        }
        return orderBy.toString();
    }

    /**
     * Does nothing while no list fragment is bound; the task gets the fragment's current sort
     * order.
     */
    public final void exportGroups(FileHelper.ExportAction mode) {
        PublisherListFragment fragment = pagerAdapter.fragment;
        if (fragment != null) {
            new Thread(new ExportGroupsTask(fragment, fragment.getActivity(), mode, fragment.sortOrder)).start();
        }
    }

    /**
     * The title from the nav adapter is used once it has one (onLoadFinished sets hasTitle),
     * otherwise the selected group's name. The reports list (fragment mode 2) gets an ImportTask
     * that also receives groupBy and the current drawer title; other modes get an ImportSendTask.
     */
    public final void exportImport(FileHelper.ExportAction mode) {
        ListPagerAdapter pager = pagerAdapter;
        String title = getCurrentTitle();
        GroupNavAdapter navAdapter = adapter;
        CharSequence groupTitle;
        if (navAdapter.hasTitle) {
            groupTitle = navAdapter.title;
        } else {
            groupTitle = navAdapter.getItem(navAdapter.getSelectedPosition()).name;
        }
        String groupName = getGroupName(null);
        PublisherListFragment fragment = pager.fragment;
        if (fragment != null) {
            Thread thread;
            if (fragment.listMode == 2) {
                thread = new Thread(new ImportTask(fragment, fragment.getActivity(), mode, fragment.groupId,
                        fragment.sortOrder, fragment.item, fragment.period, fragment.groupBy, groupName, title,
                        (String) groupTitle));
            } else {
                thread = new Thread(new ImportSendTask(fragment, fragment.getActivity(), mode, fragment.groupId,
                        fragment.sortOrder, fragment.item, fragment.period, (String) groupTitle, groupName));
            }
            thread.start();
        }
    }

    /**
     * Exports the reports of the bound fragment's group and period on a new thread, passing null
     * as the id list so the whole list is exported.
     */
    public final void exportReports(FileHelper.ExportAction mode) {
        ListPagerAdapter pager = pagerAdapter;
        String title = getCurrentTitle();
        GroupNavAdapter navAdapter = adapter;
        CharSequence groupTitle = navAdapter.hasTitle ? navAdapter.title
                : navAdapter.getItem(navAdapter.getSelectedPosition()).name;
        String groupName = getGroupName(null);
        PublisherListFragment fragment = pager.fragment;
        if (fragment != null) {
            new Thread(new ExportReportsTask(fragment, fragment.getActivity(), fragment.groupId, null, fragment.sortOrder,
                    fragment.item, fragment.period, fragment.groupBy, groupName, mode, title,
                    (String) groupTitle)).start();
        }
    }

    /**
     * Toggles the row's Favorite column: 0 becomes 1 and any other value becomes 0. The star icon
     * and the refresh result change only when updateFavorite reports success, and the database is
     * closed in every case.
     */
    public void ClickFavoriteHandler(View view) {
        CursorListFragment fragment = pagerAdapter.fragment;
        Bundle bundle;
        if (fragment != null) {
            bundle = fragment.getItemArgs(view);
        } else {
            bundle = null;
        }
        this.selectedRow = bundle;
        if (bundle != null) {
            int favorite;
            if (bundle.getInt("Favorite") == 0) {
                favorite = 1;
            } else {
                favorite = 0;
            }
            PublisherDatabase db = new PublisherDatabase(this, false);
            try {
                db.open();
                if (db.updateFavorite(this.selectedRow.getLong("_id"), favorite)) {
                    ((ImageView) view)
                            .setImageResource(favorite == 0 ? R.drawable.com_ic_star_border_24px : R.drawable.com_ic_star_24px);
                    setRefreshResult();
                }
            } catch (Exception e) {
                ErrorReporter.showError(e, this);
            } finally {
                db.closeAll();
            }
        }
    }

    /**
     * ids is stored first so permission request 8274 can call this again with the same selection.
     * When S21 export isn't enabled, showDialogRecommendedForm may take over with an
     * S21ExportStarter holding the same arguments, and a true result ends this call; otherwise the
     * export task starts on a new thread.
     */
    public final void exportS21(String ids) {
        checkedIds = ids;
        DateUtils.ServiceDate date = getFilterDate();
        String orderBy = getOrderBy();
        DialogUtils.GroupItem group = getSelectedGroup();
        int option = getOption();
        ReportExporter.cancelled = false;
        boolean enabled = ExportPreference.GetS21Enabled(this);
        if (!enabled && PdfSettingsPreference.showDialogRecommendedForm(this, 2131624450, "formS21",
                new S21ExportStarter(this, date, 10, orderBy, group, option, ids, enabled))) {
            return;
        }
        new Thread(ReportExporter.createExportTask(this, date, 10, orderBy, group, option, ids, enabled)).start();
    }

    /**
     * When no fragment is bound yet, pendingRefresh makes bindPage apply the full filter,
     * including the new date, later.
     */
    public final void refreshDate() {
        adapter.setTitle(getTitleText());
        ListPagerAdapter pager = pagerAdapter;
        // The pager adapter gets the activity's own date object, so later in-place changes by
        // DateUtils.next or previous are seen by both.
        DateUtils.ServiceDate date = pager.serviceDate = serviceDate;
        PublisherListFragment fragment = pager.fragment;
        if (fragment != null) {
            fragment.applyDisplayState(fragment.item, fragment.groupBy, date);
        } else {
            pager.pendingRefresh = true;
        }
    }

    /**
     * Copies the current sort, name column, group, drawer option and group-by flag into the pager
     * adapter first, so a fragment created later by createPage starts with the same settings.
     */
    public final void refreshList() {
        ListPagerAdapter pager = pagerAdapter;
        String orderBy = getOrderBy();
        String nameColumn = getNameColumn();
        DialogUtils.GroupItem group = getSelectedGroup();
        int option = getOption();
        boolean groupBy = this.groupBy;
        pager.orderBy = orderBy;
        pager.nameColumn = nameColumn;
        long groupId = pager.groupId = group.id;
        pager.option = option;
        pager.groupBy = groupBy;
        PublisherListFragment fragment = pager.fragment;
        if (fragment != null) {
            fragment.applyFilter(orderBy, nameColumn, groupId, option, groupBy, pager.serviceDate);
        } else {
            pager.pendingRefresh = true;
        }
    }

    /**
     * ensurePermission uses request code 8264; while it isn't granted the view is kept and
     * onRequestPermissionsResult calls this method again after a grant.
     */
    public final void shareS21(View view) {
        if (ExportPreference.GetExportS21Folder(this).ensurePermission(this, 8264)) {
            ListPagerAdapter pager = pagerAdapter;
            DialogUtils.GroupItem group = getSelectedGroup();
            DateUtils.ServiceDate date = getFilterDate();
            PublisherListFragment fragment = pager.fragment;
            if (fragment != null) {
                fragment.onRowClick(FileHelper.ExportAction.Share, view, group, date, 10);
            }
        } else {
            pendingView = view;
        }
    }

    /**
     * A header with a group id of 0 or more switches to that group and first records the current
     * group and drawer option, so the back key in onKeyUp can return. In mode 8 a negative id
     * names a drawer item instead: a header with idGroup -61 selects drawer item 61.
     */
    public void HeaderClickHandler(View view) {
        CursorListFragment fragment = pagerAdapter.fragment;
        long groupId = (fragment != null ? fragment.getItemArgs(view) : null).getLong("idGroup");
        if (groupId >= 0L) {
            long currentId = getSelectedGroup().id;
            if (currentId != groupId) {
                LastGroupChange change = lastGroupChange;
                change.changed = true;
                change.groupId = currentId;
                change.itemId = getOption();
                adapter.selectItem(groupId, false);
            }
        } else if (listMode == 8) {
            LastGroupChange change = lastGroupChange;
            change.changed = true;
            change.groupId = getSelectedGroup().id;
            lastGroupChange.itemId = getOption();
            NavigationDrawerFragment drawer = this.drawerFragment;
            int position = drawer.getPositionForId(-groupId);
            // The drawer callback is invoked by hand only when setCurrentPosition reports a
            // change, so this activity's onDrawerItemSelected runs and reloads the list.
            if (drawer.setCurrentPosition(position, true)) {
                NavigationDrawerFragment.NavigationDrawerCallbacks callbacks = drawer.callbacks;
                if (callbacks != null) {
                    DrawerAdapter drawerAdapter = drawer.drawerAdapter;
                    if (drawerAdapter != null) {
                        callbacks.onDrawerItemSelected(drawerAdapter.getItem(position));
                    }
                }
            }
        }
    }

    /**
     * Request code 24219 is used; when the permission is missing, onRequestPermissionsResult
     * rebuilds the adapter and calls this again. The task reports back through onPhotosUpdated.
     */
    public final void loadThumbnails() {
        if (DialogUtils.requestPermissions(this, 24219, "android.permission.READ_CONTACTS")) {
            ErrorReporter.showToast(this, getString(2131624127), Toast.LENGTH_SHORT);
            new ContactPhotosTask(this).execute();
        }
    }

    /**
     * Item ids 10 and 11 are always added; the third item is 14 in mode 5, 12 when the selected
     * group is the search item, and 13 otherwise. onContextItemSelected handles all of them, for
     * both the context menu and the mode 5 popup.
     */
    public final void addPublisherMenuItems(Menu menu) {
        String itemName = getString(2131624311).toLowerCase();
        menu.add(0, 10, 0, getString(2131624252, itemName));
        menu.add(0, 11, 0, getString(2131624247, itemName));
        if (listMode == 5) {
            menu.add(0, 14, 0, getString(2131624245, getString(2131624482)));
        } else {
            DialogUtils.GroupItem group = getSelectedGroup();
            int itemId;
            String title;
            if (group == null ? false : group.isSearchItem()) {
                itemId = 12;
                title = getString(R.string.publisher_menu_disable);
            } else {
                itemId = 13;
                title = getString(2131624246, itemName);
            }
            menu.add(0, itemId, 0, title);
        }
    }

    // In mode 8 the date is moved to the end of the service year, but not past the current month
    public final void adjustServiceDate() {
        if (listMode == 8) {
            // These writes change the shared date object in place, so the pager adapter sees them
            // even without refreshDate.
            DateUtils.ServiceDate date = serviceDate;
            date.day = 31;
            date.month = 7;
            DateUtils.ServiceDate today = DateUtils.today();
            DateUtils.ServiceDate current = serviceDate;
            int year = current.year;
            int todayYear = today.year;
            // True when the end-of-year date lies after today's month. For example, with today in
            // month 3 of the same year, month 7 is later, so the date is replaced by one built
            // from the first of today's month and passed through addMonths(-1).
            boolean afterToday = year > todayYear || (year == todayYear && current.month > today.month);
            if (afterToday && current.getServiceYear() == today.getServiceYear()) {
                (serviceDate = new DateUtils.ServiceDate(today.year, today.month, 1)).addMonths(-1);
            }
        }
    }

    public final String getCurrentTitle() {
        // The drawer's current item names the list; getItemTitle picks the text.
        return getItemTitle(drawerFragment.getCurrentItem());
    }

    /**
     * Items 0, 10 and 60 are shown with a fixed string resource instead of their drawer name;
     * every other item uses its own name.
     */
    public final String getItemTitle(DrawerAdapter.ChartDataSet item) {
        int id = item.id;
        int resId;
        if (id != 0) {
            if (id != 10) {
                if (id != 60) {
                    return item.name;
                }
                resId = 2131624480;
            } else {
                resId = 2131624594;
            }
        } else {
            resId = 2131624654;
        }
        return getString(resId);
    }

    public final int getOption() {
        DrawerAdapter.ChartDataSet item = drawerFragment.getCurrentItem();
        // -1 when the drawer has no current item; the value is the id of the drawn item, such as
        // 10 or 60.
        return (int) (item != null ? item.id : -1L);
    }

    public void ShareClickHandler(View view) {
        // Only the mode 3 list offers contact actions: SMS (101) only when the row has a mobile
        // number, e-mail (102) only with an e-mail address, WhatsApp (104) only when that app is
        // installed, and 103 in every case. In other modes the button shares the row's S21 form.
        if (listMode == 3) {
            try {
                CursorListFragment fragment = pagerAdapter.fragment;
                Bundle bundle;
                if (fragment != null) {
                    bundle = fragment.getItemArgs(view);
                } else {
                    bundle = null;
                }
                selectedRow = bundle;
                if (bundle != null) {
                    ArrayList<DrawerAdapter.ChartDataSet> list = new ArrayList<>();
                    list.add(new DrawerAdapter.ChartDataSet(getString(2131624583)));
                    if (!StringUtils.isEmpty(selectedRow.getString("PhoneMobile"))) {
                        list.add(new DrawerAdapter.ChartDataSet(101, getString(2131624562), ""));
                    }
                    if (!StringUtils.isEmpty(selectedRow.getString("Email"))) {
                        list.add(new DrawerAdapter.ChartDataSet(102, getString(2131624675), ""));
                    }
                    if (DialogUtils.isAppInstalled(this, "com.whatsapp")) {
                        list.add(new DrawerAdapter.ChartDataSet(104, getString(2131623954), ""));
                    }
                    list.add(new DrawerAdapter.ChartDataSet(103, getString(2131624461), ""));
                    showListDialog(list, new ContactActionListener(this, list), selectedRow.getString("FullName"));
                }
            } catch (Exception e) {
                ErrorReporter.showError(e, this);
            }
        } else {
            shareS21(view);
        }
    }

    /**
     * Null when explicit ids are given, since the export then covers a selection, or when the
     * selected group is the new-group item.
     */
    public final String getGroupName(String ids) {
        if (ids == null && !getSelectedGroup().isNewGroupItem()) {
            return getSelectedGroup().name;
        }
        return null;
    }

    public final boolean onExportMenu(int itemId) {
        FileHelper.ExportAction share = FileHelper.ExportAction.Share;
        FileHelper.ExportAction export = FileHelper.ExportAction.Export;
        // Stored before dispatch so that, if an export waits for a permission, request codes 8460
        // to 8462 can replay the same menu item.
        lastIdMenu = itemId;
        switch (itemId) {
            case R.id.menu_export_complete:
            case R.id.menu_export_contacts:
            case R.id.menu_export_names:
                exportPublishers(export, itemId, null);
                return true;
            case R.id.menu_export_gps:
                exportGps(export, null);
                return true;
            case R.id.menu_export_groups:
                exportGroups(export);
                return true;
            case R.id.menu_export_import:
                exportImport(export);
                return true;
            case R.id.menu_export_reports:
                exportReports(export);
                return true;
            case R.id.menu_share_complete:
            case R.id.menu_share_contacts:
            case R.id.menu_share_names:
                exportPublishers(share, itemId, null);
                return true;
            case R.id.menu_share_gps:
                exportGps(share, null);
                return true;
            case R.id.menu_share_groups:
                exportGroups(share);
                return true;
            case R.id.menu_share_import:
                exportImport(share);
                return true;
            case R.id.menu_share_reports:
                exportReports(share);
                return true;
            default:
                return false;
        }
    }

    /**
     * With nothing checked only a toast appears. Otherwise the title shows the checked count
     * against the list size, for example the drawer title, a suffix and " 3 / 20" for 3 of 20
     * rows.
     */
    public final void showSelectionDialog(List<DrawerAdapter.ChartDataSet> list, DialogInterface.OnClickListener listener) {
        boolean empty = StringUtils.isEmpty(checkedIds = ListPagerAdapter.getCheckedIds(pagerAdapter));
        if (empty) {
            ErrorReporter.showToast(this, getString(2131624067), Toast.LENGTH_SHORT);
        } else {
            String[] ids = checkedIds.split(",");
            CursorListFragment fragment = pagerAdapter.fragment;
            // 0 is shown as the total when no list fragment is bound.
            int count = fragment != null ? fragment.itemCount : 0;
            showListDialog(list, listener,
                    new StringBuilder(getCurrentTitle()).append(getString(2131624324)).append(" ").append(ids.length)
                    .append(" / ").append(count).toString());
        }
    }

    /**
     * For a closed period the row's service record opens; otherwise the publisher's detail with
     * its services.
     */
    public final void openSelected() {
        Bundle row = this.selectedRow;
        if (PublisherListFragment.isPeriodClosed(getOption(), pagerAdapter.serviceDate)) {
            openService(row);
        } else {
            openPublisherServices(row);
        }
    }

    public final void openPublisherServices(Bundle bundle) {
        // Opens the detail for the period the pager adapter shows, with request code 3;
        // onActivityResult then selects the returned id.
        ServiceLauncher.openPublisherDetail(this, bundle.getLong("_id"), bundle.getString("FullName"), bundle.getInt("Favorite"),
                pagerAdapter.serviceDate, 3, true);
    }

    /**
     * 101 and 102 send to the ";"-joined mobile numbers or e-mail addresses of checkedIds; the
     * export and share ids limit those exports to the same checked rows.
     */
    public final void onShareOption(int itemId) {
        FileHelper.ExportAction share = FileHelper.ExportAction.Share;
        FileHelper.ExportAction export = FileHelper.ExportAction.Export;
        switch (itemId) {
            case 101:
                ErrorReporter.sendSms(this, getValues(checkedIds, "PhoneMobile"), null);
                break;
            case 102:
                ErrorReporter.sendEmail(this, getValues(checkedIds, "Email"), null, null);
                break;
            case R.id.menu_export_complete:
            case R.id.menu_export_contacts:
            case R.id.menu_export_names:
                exportPublishers(export, itemId, checkedIds);
                break;
            case R.id.menu_export_gps:
                exportGps(export, checkedIds);
                break;
            case R.id.menu_share_complete:
            case R.id.menu_share_contacts:
            case R.id.menu_share_names:
                exportPublishers(share, itemId, checkedIds);
                break;
            case R.id.menu_share_gps:
                exportGps(share, checkedIds);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(Cursor cursor, View view, int position, boolean checked) {
        if (this.multiSelection) {
            return;
        }
        Bundle bundle = DialogUtils.cursorToBundle(cursor);
        this.selectedRow = bundle;
        // In selection mode the tapped row itself is the answer and the activity closes.
        if (forSelection) {
            Intent intent = new Intent();
            intent.putExtras(this.selectedRow);
            // The caller receives the clicked row's columns as extras.
            setResult(RESULT_OK, intent);
            finish();
        } else {
            int mode = listMode;
            // In mode 5 a pioneer row opens at once; other rows show the publisher actions in a
            // popup handled by ContextMenuClickListener.
            if (mode == 5) {
                if (bundle.getInt("Pioneer") == 1) {
                    openSelected();
                } else {
                    PopupMenu popup = new PopupMenu(this, view, Gravity.NO_GRAVITY);
                    addPublisherMenuItems(popup.getMenu());
                    popup.setOnMenuItemClickListener(new ContextMenuClickListener(this));
                    popup.show();
                }
            } else if (mode == 2) {
                long serviceId = bundle.getLong("idService");
                Bundle row = this.selectedRow;
                // An idService of 0 means the publisher has no report for the shown month, so a
                // new one is started for that year and month; request code 6 makes
                // onActivityResult refresh the list whether it was saved or cancelled.
                if (serviceId == 0L) {
                    long publisherId = row.getLong("_id");
                    DateUtils.ServiceDate date = serviceDate;
                    ServiceLauncher.startServiceDetail(this, publisherId, date.year, date.month, 6);
                } else {
                    openService(row);
                }
            } else {
                openSelected();
            }
        }
    }

    public final void setRefreshResult() {
        // Reloads the bound fragment, or marks the refresh as pending when none is bound.
        pagerAdapter.refresh();
        // RESULT_OK tells the caller to refresh. It is kept in activityResult so that it survives
        // recreation.
        activityResult = RESULT_OK;
        Intent intent = new Intent();
        // The extra is added only when a child asked for it, so the caller sees "RefreshService"
        // only in that case.
        boolean refresh = refreshService;
        if (refresh) {
            intent.putExtra("RefreshService", refresh);
        }
        setResult(activityResult, intent);
    }

    @Override
    public void onLoadFinished(Loader<List<DialogUtils.GroupItem>> loader, List<DialogUtils.GroupItem> list) {
        if (loader.getId() == 0) {
            try {
                groups = list;
                if (list.size() > 0) {
                    // The first group is renamed to the activity title. In date modes the last
                    // group is also dropped from the list.
                    groups.get(0).name = (String) getTitle();
                    if (isDateMode()) {
                        List<DialogUtils.GroupItem> items = groups;
                        items.remove(items.size() - 1);
                    }
                }
                GroupNavAdapter navAdapter = adapter;
                List<DialogUtils.GroupItem> items = groups;
                CharSequence title = getTitleText();
                // The pager's group id is passed so the picker selects the group the list already
                // shows; with the title set, exportImport and exportReports use it as the group
                // title.
                navAdapter.setGroups(items, pagerAdapter.groupId);
                navAdapter.hasSubtitle = false;
                navAdapter.title = title;
                navAdapter.hasTitle = true;
                navAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                ErrorReporter.showError(e, this);
            }
        }
    }

    @Override
    public void onDrawerItemSelected(DrawerAdapter.ChartDataSet item) {
        // A negative id moves the drawer to position 1 before the list reloads.
        int id = item.id;
        if (id < 0) {
            drawerFragment.setCurrentPosition(1, true);
        }
        String title = getItemTitle(item);
        // In date modes the drawer title goes to the tab with id 1 that onCreate added; in other
        // modes it becomes the nav adapter title.
        if (isDateMode()) {
            ListPagerAdapter pager = pagerAdapter;
            Iterator<TabPagerAdapter.Tab> iterator = pager.tabs.iterator();
            TabPagerAdapter.Tab tab;
            do {
                if (!iterator.hasNext()) {
                    tab = null;
                    break;
                }
                tab = iterator.next();
            } while (tab.id != 1);
            tab.title = title;
            pager.notifyDataSetChanged();
        } else {
            adapter.setTitle(title);
        }
        refreshList();
        MenuItem groupByItem = this.groupByItem;
        if (groupByItem != null) {
            // Group-by is switched off while option 60 is shown and on again for any other option.
            groupByItem.setEnabled(pagerAdapter.option != 60);
        }
    }

    @Override
    public boolean onPhotosUpdated() {
        ListPagerAdapter pager = pagerAdapter;
        if (pager != null) {
            PublisherListFragment fragment = pager.fragment;
            if (fragment != null) {
                fragment.rebuildAdapter();
            } else {
                pager.pendingThumbnails = true;
            }
            pagerAdapter.refresh();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A missing result intent is replaced by an empty one, so getReturnExtraId and the extras
        // reads below still have an intent.
        if (intent == null) {
            intent = new Intent();
        } else {
            if (intent.getBooleanExtra("RefreshService", false)) {
                refreshService = true;
            }
            if (intent.getBooleanExtra("ActionBarRefresh", false)) {
                reloadGroups();
            }
            // The result is passed on to the caller, then this activity closes and starts again
            // with its own intent; nothing after this runs.
            if (intent.getBooleanExtra("RESTART_ACTIVITY", false)) {
                Intent restartIntent = getIntent();
                setResult(resultCode, intent);
                finish();
                startActivity(restartIntent);
                return;
            }
        }
        // Request codes 0 and RESULT_S21_REPORT are handled before the result code is checked, so
        // they act even when the child was cancelled. Request code 6 also refreshes in both cases.
        if (requestCode == 0) {
            reloadGroups();
            setRefreshResult();
            return;
        }
        if (requestCode == ImportPreference.RESULT_S21_REPORT) {
            ImportPreference.importServiceS21Dialog(this);
            return;
        }
        if (requestCode == 6) {
            setRefreshResult();
        }
        if (resultCode != RESULT_OK) {
            // A cancelled search or new-publisher step of an S21 or S4 import cancels this
            // activity too, returning RESULT_CANCELED to its caller.
            if (resultCode == RESULT_CANCELED && (requestCode == ImportPreference.RESULT_S21_PUBLISHER_FIND
                    || requestCode == ImportPreference.RESULT_S21_PUBLISHER_NEW
                    || requestCode == ImportPreference.RESULT_S4_PUBLISHER_FIND
                    || requestCode == ImportPreference.RESULT_S4_PUBLISHER_NEW)) {
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }
        long returnExtraId = getReturnExtraId(intent);
        switch (requestCode) {
            // In selection mode a newly created publisher is returned to the caller as if it had
            // been tapped.
            case 1:
                if (forSelection) {
                    this.selectedRow = ServiceLauncher.loadPublisherBundle(returnExtraId, this);
                    Intent result = new Intent();
                    result.putExtras(this.selectedRow);
                    setResult(RESULT_OK, result);
                    finish();
                    return;
                }
                // otherwise select the new publisher like an edited one
            case 2:
            case 3: {
                CursorListFragment fragment = pagerAdapter.fragment;
                if (fragment != null) {
                    // The returned id is handed to the fragment as pendingId, with selectOnLoad
                    // false, once a list fragment is bound.
                    fragment.pendingId = returnExtraId;
                    fragment.selectOnLoad = false;
                }
                break;
            }
            case 7:
                break;
            // Ids come back from the mode 5 selection screen the add button opens; they are added
            // for the current period, and a successful add reloads the list. This case returns
            // before setRefreshResult.
            case 22: {
                String ids = intent.getExtras().getString("ListIds");
                if (StringUtils.isEmpty(ids)) {
                    ErrorReporter.showToast(this, getString(2131624067), Toast.LENGTH_SHORT);
                    return;
                }
                PublisherDatabase db = new PublisherDatabase(this, false);
                try {
                    db.open();
                    if (db.addPublishers(serviceDate, ids)) {
                        ErrorReporter.showToast(this, getString(2131624123), Toast.LENGTH_SHORT);
                        pagerAdapter.refresh();
                    }
                } catch (Exception e) {
                    ErrorReporter.showError(e, this);
                } finally {
                    db.closeAll();
                }
                return;
            }
            case 1016:
                ServiceLauncher.handleDetailResult(requestCode, intent, this);
                break;
            // Falls through on purpose: a new publisher marks the list for refresh and then imports
            // exactly like a found one.
            case ImportPreference.RESULT_S21_PUBLISHER_NEW:
                setRefreshResult();
            case ImportPreference.RESULT_S21_PUBLISHER_FIND:
                ImportPreference.importServiceS21(this, intent);
                return;
            // Falls through on purpose: as for S21, a new publisher marks the list for refresh
            // first.
            case ImportPreference.RESULT_S4_PUBLISHER_NEW:
                setRefreshResult();
            case ImportPreference.RESULT_S4_PUBLISHER_FIND:
                ImportPreference.importServiceS4(this, intent);
                return;
            default:
                return;
        }
        // Reached by request codes 1 outside selection mode, 2, 3, 7 and 1016, so each of these
        // marks the caller's result for refresh.
        setRefreshResult();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 10 opens the row, 11 edits it, 12, 13 and 14 ask to confirm disable, delete or
        // application delete, and 16 opens the publisher's services from the closed-period menu;
        // all of them act on selectedRow.
        switch (item.getItemId()) {
            case 10:
                openSelected();
                return true;
            case 11:
                ServiceLauncher.openPublisherSave(this, selectedRow.getLong("_id"), 2);
                return true;
            case 12:
                DialogUtils.showConfirmDialog(this, selectedRow.getString("FullName"),
                        getString(R.string.publisher_disable_question),
                        new PublisherDisableListener(this));
                return true;
            case 13: {
                String name = selectedRow.getString("FullName");
                PublisherDeleteListener listener = new PublisherDeleteListener(this);
                DialogUtils.showConfirmDialog(this, name, getString(2131624181), listener);
                return true;
            }
            case 14: {
                String name = selectedRow.getString("FullName");
                String title = StringUtils.format(this, getString(2131624482), name);
                ApplicationDeleteListener listener = new ApplicationDeleteListener(this);
                DialogUtils.showConfirmDialog(this, title, getString(2131624178), listener);
                return true;
            }
            case 16:
                openPublisherServices(selectedRow);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // The reports action forces mode 1 with drawer option 10, whatever the extras say.
        if ("com.service.intent.action.Reports".equals(getIntent().getAction())) {
            extras.putInt("ListMode", 1);
            extras.putInt("Option", 10);
        }
        // A multi-selection request also counts as a selection, so forSelection holds for both
        // extras.
        forSelection = (this.multiSelection = extras.getBoolean("ForMultiSelection", false))
                || extras.getBoolean("ForSelection", false);
        selectToShare = extras.getBoolean("SelectToShare", false);
        listMode = extras.containsKey("ListMode") ? EnumValues.fromOrdinal(extras.getInt("ListMode")) : 1;
        // An empty date from the extras falls back to the default period, and adjustServiceDate
        // then moves it for mode 8.
        if ((serviceDate = new DateUtils.ServiceDate(extras, "")).isEmpty()) {
            serviceDate = ServiceLauncher.defaultPeriod();
        }
        adjustServiceDate();
        periodType = 1;
        if (extras.containsKey("IdParent")) {
            idParent = extras.getLong("IdParent");
        }
        int titleId;
        boolean showTabs;
        // Each mode picks a theme, whether tabs show, whether the drawer is enabled and the title;
        // mode 8 instead changes the period step and keeps the default theme.
        switch (listMode) {
            case 2:
                setTheme(R.style.loc_ThemeReports_WithoutActionbar);
                showTabs = true;
                titleId = 2131624493;
                break;
            case 4:
                setTheme(R.style.loc_ThemeS21_WithoutActionbar);
                showTabs = false;
                titleId = 2131624493;
                break;
            case 3:
                setTheme(R.style.com_AppThemeRed);
                drawerEnabled = false;
                showTabs = true;
                titleId = 2131624493;
                break;
            case 5:
                setTheme(R.style.loc_themeAuxiliary_WithoutActionbar);
                drawerEnabled = false;
                titleId = 2131624483;
                showTabs = true;
                break;
            case 8:
                periodType = 5;
                showTabs = true;
                titleId = 2131624493;
                break;
            case 6:
                setTheme(R.style.com_AppThemeRed);
                drawerEnabled = false;
                titleId = 2131624483;
                showTabs = true;
                break;
            default:
                if (forSelection) {
                    setTheme(R.style.com_AppThemeRed);
                }
                showTabs = false;
                titleId = 2131624493;
                break;
        }
        int option;
        if (extras.containsKey("Option")) {
            option = extras.getInt("Option");
        } else {
            option = 0;
        }
        // setTheme calls above come before super.onCreate and the layout setup, since a theme
        // takes effect only when set before the views are inflated.
        super.onCreate(savedInstanceState);
        DialogUtils.setupToolbarActivity(this, R.layout.com_activity_drawer, titleId, showTabs);
        // Saved state wins over the extras for the date and, when the drawer is enabled, the
        // drawer option; these keys are written in onSaveInstanceState.
        if (savedInstanceState != null) {
            serviceDate = new DateUtils.ServiceDate(savedInstanceState, "");
            if (drawerEnabled) {
                option = savedInstanceState.getInt("IdItem");
            }
            LastGroupChange change = lastGroupChange;
            lastGroupChange.changed = savedInstanceState.getBoolean("lastChanged", false);
            change.groupId = savedInstanceState.getLong("idGroup");
            change.itemId = savedInstanceState.getInt("idItem");
            // A saved RESULT_OK is set again so that a recreated activity still tells its
            // caller to refresh.
            int result = savedInstanceState.getInt("ResultOk");
            activityResult = result;
            if (result == RESULT_OK) {
                setResult(result);
            }
        }
        (adapter = new GroupNavAdapter(this, getPreferencesName())).pickListener = new GroupNavAdapter.PickListener() {
            @Override
            public void onPick(int position, long id, boolean restoring) {
                if (!restoring) {
                    PublisherListActivity.this.refreshList();
                }
            }
        };
        // The preference file depends on the mode, so sort, group-by and filter choices are kept
        // apart for each kind of list.
        SharedPreferences preferences = getListPreferences();
        sortMenuId = preferences.getInt("IdMenuSort", sortMenuId);
        sortAscending = preferences.getBoolean("sortASC", sortAscending);
        groupBy = preferences.getBoolean("GroupBy", groupBy);
        // Each drawer list holds header rows, empty separator rows and items with ids; the last
        // item is appended after the mode branch. Modes 3, 5 and 6 get just that one item.
        ArrayList<DrawerAdapter.ChartDataSet> list = new ArrayList<>();
        int mode = listMode;
        DrawerAdapter.ChartDataSet lastItem;
        if (mode == 2) {
            list.add(new DrawerAdapter.ChartDataSet(getString(2131624594), true));
            list.add(new DrawerAdapter.ChartDataSet(10, getString(2131624150), ""));
            list.add(new DrawerAdapter.ChartDataSet(11, getString(2131624596), ""));
            list.add(new DrawerAdapter.ChartDataSet(12, getString(2131624525), ""));
            list.add(new DrawerAdapter.ChartDataSet());
            list.add(new DrawerAdapter.ChartDataSet(13, getString(2131624433), ""));
            list.add(new DrawerAdapter.ChartDataSet(14, getString(2131624421), ""));
            list.add(new DrawerAdapter.ChartDataSet(15, getString(2131624424), ""));
            list.add(new DrawerAdapter.ChartDataSet(16, getString(2131624426), ""));
            list.add(new DrawerAdapter.ChartDataSet());
            list.add(new DrawerAdapter.ChartDataSet(18, getString(2131624408), ""));
            lastItem = new DrawerAdapter.ChartDataSet(19, getString(2131624494), "");
        } else if (mode == 3) {
            lastItem = new DrawerAdapter.ChartDataSet(11, getString(2131624596), "");
        } else if (mode == 5) {
            lastItem = new DrawerAdapter.ChartDataSet(50, getString(2131624421), "");
        } else if (mode == 6) {
            lastItem = new DrawerAdapter.ChartDataSet(51, getString(2131624490), "");
        } else if (mode == 8) {
            list.add(new DrawerAdapter.ChartDataSet(getString(2131624479), true));
            list.add(new DrawerAdapter.ChartDataSet(getString(2131624493)));
            list.add(new DrawerAdapter.ChartDataSet(60, getString(2131624150), ""));
            list.add(new DrawerAdapter.ChartDataSet(66, getString(2131624434), ""));
            list.add(new DrawerAdapter.ChartDataSet(61, getString(2131624437), ""));
            list.add(new DrawerAdapter.ChartDataSet(63, getString(2131624439), ""));
            list.add(new DrawerAdapter.ChartDataSet(64, getString(2131624436), ""));
            lastItem = new DrawerAdapter.ChartDataSet(65, getString(2131624435), "");
        } else {
            list.add(new DrawerAdapter.ChartDataSet(getString(2131624654), true));
            list.add(new DrawerAdapter.ChartDataSet(0, getString(2131624150), ""));
            list.add(new DrawerAdapter.ChartDataSet(1, getString(2131624201), ""));
            list.add(new DrawerAdapter.ChartDataSet(2, getString(2131624511), ""));
            list.add(new DrawerAdapter.ChartDataSet(3, getString(2131624512), ""));
            list.add(new DrawerAdapter.ChartDataSet(40, getString(2131624500), ""));
            list.add(new DrawerAdapter.ChartDataSet());
            list.add(new DrawerAdapter.ChartDataSet(getString(2131624493)));
            list.add(new DrawerAdapter.ChartDataSet(30, getString(2131624432), ""));
            list.add(new DrawerAdapter.ChartDataSet(31, getString(2131624556), ""));
            list.add(new DrawerAdapter.ChartDataSet(32, getString(2131624490), ""));
            list.add(new DrawerAdapter.ChartDataSet(33, getString(2131624488), ""));
            list.add(new DrawerAdapter.ChartDataSet(34, getString(2131624458), ""));
            list.add(new DrawerAdapter.ChartDataSet(35, getString(2131624410), ""));
            list.add(new DrawerAdapter.ChartDataSet(36, getString(2131624411), ""));
            list.add(new DrawerAdapter.ChartDataSet(37, getString(2131624420), ""));
            list.add(new DrawerAdapter.ChartDataSet(38, getString(2131624422), ""));
            list.add(new DrawerAdapter.ChartDataSet(39, getString(2131624408), ""));
            list.add(new DrawerAdapter.ChartDataSet());
            list.add(new DrawerAdapter.ChartDataSet(41, getString(2131624522), ""));
            lastItem = new DrawerAdapter.ChartDataSet(42, getString(2131624503), "");
        }
        list.add(lastItem);
        this.drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // option selects the starting drawer item, from the extras or saved state.
        this.drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, list, -1, option);
        if (!drawerEnabled) {
            // Lock and hide the navigation drawer
            NavigationDrawerFragment drawer = this.drawerFragment;
            DrawerLayout layout = drawer.drawerLayout;
            if (layout != null) {
                // Together with the hidden fragment and the disabled indicator, the locked drawer
                // cannot be opened in modes 3, 5 and 6.
                layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawer.drawerToggle.setDrawerIndicatorEnabled(false);
            }
            drawer.drawerLocked = true;
            getSupportFragmentManager().beginTransaction().hide(this.drawerFragment).commit();
        }
        ViewPager pager = (ViewPager) findViewById(R.id.container);
        (pagerAdapter = new ListPagerAdapter(this, pager, this.selectedRow)).serviceDate = serviceDate;
        // Without an "idGroup" extra the list starts on the nav adapter's first group id.
        if (extras.containsKey("idGroup")) {
            pagerAdapter.groupId = extras.getLong("idGroup");
        } else {
            pagerAdapter.groupId = adapter.getGroupId(0);
        }
        pagerAdapter.orderBy = getOrderBy();
        pagerAdapter.nameColumn = getNameColumn();
        ListPagerAdapter listPager = pagerAdapter;
        listPager.option = option;
        listPager.groupBy = groupBy;
        listPager.multiSelection = this.multiSelection;
        listPager.listMode = listMode;
        // Only one tab is added; its id 1 makes createPage build the publisher list for it.
        listPager.addTab(getCurrentTitle(), 1);
        pagerAdapter.setup(0, showTabs);
        FloatingActionButton button = (FloatingActionButton) findViewById(R.id.fab);
        fab = button;
        // In multi-selection the button confirms the checks: mode 4 exports S21 forms of the
        // checked rows, SelectToShare shows the share and export list, mode 3 shows SMS and
        // e-mail, and any other mode returns the ids, IdParent and the date to the caller.
        if (this.multiSelection) {
            button.setIcon(R.drawable.com_ic_check_white_32dp);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PublisherListActivity activity = PublisherListActivity.this;
                    int mode = activity.listMode;
                    if (mode == 4) {
                        activity.exportS21(ListPagerAdapter.getCheckedIds(activity.pagerAdapter));
                    } else if (activity.selectToShare) {
                        ArrayList<DrawerAdapter.ChartDataSet> list = new ArrayList<>();
                        list.add(new DrawerAdapter.ChartDataSet(activity.getString(2131624600)));
                        list.add(new DrawerAdapter.ChartDataSet(101, activity.getString(2131624562), ""));
                        list.add(new DrawerAdapter.ChartDataSet(102, activity.getString(2131624675), ""));
                        list.add(new DrawerAdapter.ChartDataSet(activity.getString(2131624259)));
                        list.add(new DrawerAdapter.ChartDataSet(R.id.menu_share_names, activity.getString(2131624544), ""));
                        list.add(new DrawerAdapter.ChartDataSet(R.id.menu_share_contacts, activity.getString(2131624542), ""));
                        list.add(new DrawerAdapter.ChartDataSet(R.id.menu_share_complete, activity.getString(2131624541), ""));
                        list.add(new DrawerAdapter.ChartDataSet(R.id.menu_share_gps, activity.getString(2131624514), ""));
                        list.add(new DrawerAdapter.ChartDataSet(activity.getString(2131624249)));
                        list.add(new DrawerAdapter.ChartDataSet(R.id.menu_export_names, activity.getString(2131624544), ""));
                        list.add(new DrawerAdapter.ChartDataSet(R.id.menu_export_contacts, activity.getString(2131624542), ""));
                        list.add(new DrawerAdapter.ChartDataSet(R.id.menu_export_complete, activity.getString(2131624541), ""));
                        list.add(new DrawerAdapter.ChartDataSet(R.id.menu_export_gps, activity.getString(2131624514), ""));
                        activity.showSelectionDialog(list, new PublisherSelectListener(activity, list));
                    } else if (mode == 3) {
                        ArrayList<DrawerAdapter.ChartDataSet> list = new ArrayList<>();
                        list.add(new DrawerAdapter.ChartDataSet(activity.getString(2131624583)));
                        list.add(new DrawerAdapter.ChartDataSet(101, activity.getString(2131624562), ""));
                        list.add(new DrawerAdapter.ChartDataSet(102, activity.getString(2131624675), ""));
                        activity.showSelectionDialog(list, new ContactChoiceListener(activity, list));
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("ListIds", ListPagerAdapter.getCheckedIds(activity.pagerAdapter));
                        intent.putExtra("IdParent", activity.idParent);
                        activity.pagerAdapter.serviceDate.putExtras(intent);
                        activity.setResult(RESULT_OK, intent);
                        activity.finish();
                    }
                }
            });
        } else {
            int fabMode = listMode;
            if (fabMode == 2 || fabMode == 8) {
                // The reports and mode 8 lists have no add button.
                button.setVisibility(View.GONE);
            } else {
                // In mode 5 the button opens a mode 5 multi-selection of this screen with option
                // 51 and the current date and group, answered as request code 22. Elsewhere it
                // opens the publisher editor with request code 1, passing the group id except for
                // the new, none and search items, which pass 0.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PublisherListActivity activity = PublisherListActivity.this;
                        if (activity.listMode == 5) {
                            Intent intent = new Intent(activity, PublisherListActivity.class);
                            intent.putExtra("ListMode", 5);
                            intent.putExtra("ForMultiSelection", true);
                            intent.putExtra("Option", 51);
                            activity.serviceDate.putExtras(intent);
                            intent.putExtra("idGroup", activity.getSelectedGroup().id);
                            activity.startActivityForResult(intent, 22);
                        } else {
                            Intent intent = new Intent(activity, PublisherSaveActivity.class);
                            DialogUtils.GroupItem group = activity.getSelectedGroup();
                            intent.putExtra("idGroup", !group.isNewGroupItem() && !group.isNoneItem() && !group.isSearchItem() ? group.id : 0L);
                            activity.startActivityForResult(intent, 1);
                        }
                    }
                });
            }
        }
        // Loader 0 feeds onLoadFinished, which fills groups and the group picker.
        loaderCallbacks = this;
        initLoader(0, null, this);
        // A pending S21 import dialog is opened again before any other import is tried.
        if (ImportPreference.IsServiceS21DialogOpened(this)) {
            ImportPreference.importServiceS21Dialog(this);
        } else {
            boolean reportImported;
            try {
                Intent intent = getIntent();
                // A "Report" extra imports one S4 report. The sender's publisher id is mapped
                // through the "temp" preferences: for id 42 the key is "P42", read with default 0
                // and loaded as a publisher. If that gives no name, the name from the extras is
                // used.
                if (intent.getBooleanExtra("Report", false)) {
                    Bundle reportArgs = intent.getBundleExtra("ReportArgs");
                    long publisherId = reportArgs.getLong("idPublisher");
                    String name = reportArgs.getString("Name");
                    Bundle publisher = ServiceLauncher.loadPublisherBundle(
                            getSharedPreferences("temp", Context.MODE_PRIVATE).getLong("P".concat(String.valueOf(publisherId)), 0L), this);
                    String fullName;
                    if (publisher != null) {
                        fullName = publisher.getString("FullName");
                    } else {
                        fullName = null;
                    }
                    if (StringUtils.isEmpty(fullName)) {
                        fullName = name;
                    }
                    int year = reportArgs.getInt("Year");
                    int month = reportArgs.getInt("Month");
                    reportArgs.getInt("Day");
                    ImportPreference.importS4(this, fullName, publisherId, year, month, reportArgs.getInt("PioneerReport"),
                            reportArgs.getInt("Placements"), reportArgs.getInt("Video"),
                            new DateUtils.Tally(reportArgs.getInt("Hours"), reportArgs.getInt("Minutes"), 0, 0),
                            reportArgs.getInt("ReturnVisits"), reportArgs.getInt("BibleStudies"),
                            reportArgs.getInt("HoursLDC"), reportArgs.getInt("Miles"), reportArgs.getString("Notes"));
                    reportImported = true;
                } else {
                    reportImported = false;
                }
            } catch (Exception e) {
                ErrorReporter.showError(e, this);
                reportImported = false;
            }
            // A document given as intent data is imported as a PDF only on a fresh start with no
            // report import, and the data is cleared from the intent after the import.
            if (!reportImported && savedInstanceState == null) {
                Intent intent = getIntent();
                if (intent != null && intent.getData() != null) {
                    ImportPreference.importPdfFile(this, new FileHelper.DocumentFile(intent.getData()));
                    intent.setData(null);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_publisher, menu);
        SearchView actionView = (SearchView) (searchItem = menu.findItem(R.id.menu_search)).getActionView();
        searchView = actionView;
        if (actionView != null) {
            actionView.setOnQueryTextListener(queryTextListener);
            searchView.setIconifiedByDefault(false);
            Intent intent = getIntent();
            String action;
            String query;
            // Search intents from the system or the voice action open the search box filled with
            // their query, without submitting it.
            if (intent != null && (action = intent.getAction()) != null
                    && (action.equals("android.intent.action.SEARCH")
                    || action.equals("com.google.android.gms.actions.SEARCH_ACTION"))) {
                query = intent.getStringExtra("query");
            } else {
                query = null;
            }
            if (query != null) {
                searchItem.expandActionView();
                searchView.setQuery(query, false);
            }
        }
        // The sort items use ids 6, 7, 12, 13, 14 and 15, the same ids buildOrderBy and
        // getNameColumn switch on; the last-report sort exists only when the period is not closed.
        SubMenu subMenu = (sortItem = menu.findItem(R.id.menu_sort)).getSubMenu();
        sortByNameItem = subMenu.add(1, 6, 2, 2131624269);
        sortByLastNameItem = subMenu.add(1, 7, 3, 2131624270);
        sortByBirthItem = subMenu.add(1, 12, 4, 2131624403);
        sortByBaptismItem = subMenu.add(1, 13, 5, 2131624397);
        sortByNumberItem = subMenu.add(1, 14, 6, 2131624290);
        if (!PublisherListFragment.isPeriodClosed(getOption(), pagerAdapter.serviceDate)) {
            sortByLastReportItem = subMenu.add(1, 15, 7, 2131624592);
        }
        subMenu.setGroupCheckable(1, true, true);
        MenuItem checkedSort = sortItem.getSubMenu().findItem(sortMenuId);
        // A saved sort id that is missing from the menu, such as 15 for a closed period, falls
        // back to the name sort, id 6.
        setSortChecked(checkedSort == null ? sortItem.getSubMenu().findItem(6) : checkedSort);
        (groupByItem = menu.findItem(R.id.menu_groupby)).setChecked(groupBy);
        groupByItem.setEnabled(pagerAdapter.option != 60);
        boolean showActions;
        // In selection mode a cancel item appears and the share, export, select, groups,
        // thumbnails and settings items are hidden below.
        if (forSelection) {
            menu.findItem(R.id.com_menu_cancel).setVisible(true);
            showActions = false;
        } else {
            showActions = true;
        }
        if (multiSelection) {
            menu.findItem(R.id.com_menu_selectAll).setVisible(true);
            menu.findItem(R.id.com_menu_unselectAll).setVisible(true);
        }
        int mode = listMode;
        if (mode == 2) {
            menu.findItem(R.id.menu_previous).setVisible(true);
            menu.findItem(R.id.menu_next).setVisible(true);
            menu.findItem(R.id.menu_share_complete).setVisible(false);
            menu.findItem(R.id.menu_export_complete).setVisible(false);
            menu.findItem(R.id.menu_share_groups).setVisible(false);
            menu.findItem(R.id.menu_export_groups).setVisible(false);
            menu.findItem(R.id.menu_share_gps).setVisible(false);
            menu.findItem(R.id.menu_export_gps).setVisible(false);
        } else if (mode == 1) {
            menu.findItem(R.id.menu_select).setVisible(true);
            menu.findItem(R.id.menu_share_reports).setVisible(false);
            menu.findItem(R.id.menu_export_reports).setVisible(false);
        } else if (mode == 8) {
            menu.findItem(R.id.menu_previous).setVisible(true);
            menu.findItem(R.id.menu_next).setVisible(true);
            menu.findItem(R.id.menu_share_groups).setVisible(false);
            menu.findItem(R.id.menu_export_groups).setVisible(false);
            menu.findItem(R.id.menu_share_gps).setVisible(false);
            menu.findItem(R.id.menu_export_gps).setVisible(false);
            menu.findItem(R.id.menu_share_reports).setVisible(false);
            menu.findItem(R.id.menu_export_reports).setVisible(false);
            menu.findItem(R.id.menu_share_import).setVisible(false);
            menu.findItem(R.id.menu_export_import).setVisible(false);
        } else if (mode == 5) {
            menu.findItem(R.id.menu_previous).setVisible(true);
            menu.findItem(R.id.menu_next).setVisible(true);
            menu.findItem(R.id.menu_share_groups).setVisible(false);
            menu.findItem(R.id.menu_export_groups).setVisible(false);
            menu.findItem(R.id.menu_share_gps).setVisible(false);
            menu.findItem(R.id.menu_export_gps).setVisible(false);
        } else if (mode == 4) {
            MenuItem filterItem = menu.findItem(R.id.menu_filter);
            filterItem.setVisible(true);
            SubMenu filterMenu = filterItem.getSubMenu();
            SharedPreferences preferences = getListPreferences();
            MenuItem checkedFilter;
            if (preferences.contains("Filter")) {
                checkedFilter = filterMenu.findItem(filterMenuId = preferences.getInt("Filter", filterMenuId));
            } else {
                checkedFilter = null;
            }
            if (checkedFilter == null) {
                filterMenuId = R.id.menu_filter_24;
                checkedFilter = filterMenu.findItem(R.id.menu_filter_24);
            }
            checkedFilter.setChecked(true);
        }
        if (!showActions) {
            menu.findItem(R.id.menu_share).setVisible(false);
            menu.findItem(R.id.menu_export).setVisible(false);
            menu.findItem(R.id.menu_select).setVisible(false);
            menu.findItem(R.id.menu_groups).setVisible(false);
            menu.findItem(R.id.menu_thumbnails).setVisible(false);
            menu.findItem(R.id.menu_settings).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Search expands the search box only while its menu item is visible.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH && searchItem.isVisible()) {
                searchItem.expandActionView();
                return true;
            }
        } else {
            // Back returns to the group shown before a header click
            LastGroupChange change = lastGroupChange;
            // Group and drawer option are restored; refreshList is then called once for both
            // changes.
            if (change.changed) {
                GroupNavAdapter navAdapter = adapter;
                change.changed = false;
                navAdapter.selectItem(change.groupId, true);
                NavigationDrawerFragment drawer = drawerFragment;
                drawer.setCurrentPosition(drawer.getPositionForId(change.itemId), true);
                refreshList();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the base class handles are not looked at here.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId = item.getItemId();
        switch (itemId) {
            case 6:
            case 7:
            case 12:
            case 13:
            case 14:
            case 15: {
                // The up chevron icon marks a descending sort. Tapping the checked item without an
                // icon makes it descending, tapping it again with the icon makes it ascending, and
                // tapping an unchecked item starts ascending.
                sortAscending = item.getIcon() != null || !item.isChecked();
                sortMenuId = item.getItemId();
                refreshList();
                SharedPreferences.Editor editor = getListPreferences().edit();
                editor.putInt("IdMenuSort", sortMenuId);
                editor.putBoolean("sortASC", sortAscending);
                editor.apply();
                setSortChecked(item);
                return true;
            }
            case android.R.id.home:
                // Home closes an open drawer first; only with the drawer closed does it finish the
                // activity.
                if (!drawerFragment.closeDrawer()) {
                    finish();
                }
                return false;
            case R.id.com_menu_cancel:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.com_menu_selectAll: {
                CursorListFragment fragment = pagerAdapter.fragment;
                if (fragment != null) {
                    fragment.setAllChecked(true);
                }
                return true;
            }
            case R.id.com_menu_unselectAll: {
                CursorListFragment fragment = pagerAdapter.fragment;
                if (fragment != null) {
                    fragment.setAllChecked(false);
                }
                return true;
            }
            case R.id.menu_thumbnails:
                loadThumbnails();
                return true;
            // The filter choice is only stored here; getFilterDate reads it when the next S21
            // export runs.
            case R.id.menu_filter_12:
            case R.id.menu_filter_24:
            case R.id.menu_filter_36:
            case R.id.menu_filter_6:
                filterMenuId = itemId;
                item.setChecked(true);
                getListPreferences().edit().putInt("Filter", filterMenuId).apply();
                return true;
            case R.id.menu_groupby: {
                // The check mark is toggled by hand and then read back as the new group-by
                // setting, which is stored and applied.
                item.setChecked(!item.isChecked());
                groupBy = item.isChecked();
                refreshList();
                SharedPreferences.Editor editor = getListPreferences().edit();
                editor.putBoolean("GroupBy", groupBy);
                editor.apply();
                return true;
            }
            case R.id.menu_groups:
                GeneralPreference.OpenListGroupsService(this);
                return true;
            // Moves the period one step, corrects it for mode 8 and then pushes the new title and
            // date to the list.
            case R.id.menu_next:
                DateUtils.next(serviceDate, periodType);
                adjustServiceDate();
                refreshDate();
                return false;
            case R.id.menu_previous:
                DateUtils.previous(serviceDate, periodType);
                adjustServiceDate();
                refreshDate();
                return false;
            case R.id.menu_search:
                return false;
            // Opens a second copy of this screen for multi-selection sharing, starting from the
            // same option, date and group.
            case R.id.menu_select: {
                Intent intent = new Intent(this, PublisherListActivity.class);
                intent.putExtra("ForMultiSelection", true);
                intent.putExtra("SelectToShare", true);
                intent.putExtra("Option", pagerAdapter.option);
                serviceDate.putExtras(intent);
                intent.putExtra("idGroup", getSelectedGroup().id);
                startActivity(intent);
                return true;
            }
            case R.id.menu_settings:
                DialogUtils.openSettings(this, null);
                return true;
            default:
                // Any other item is tried as an export or share item; unknown ids return false.
                return onExportMenu(itemId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted request replays what asked for it: the kept row view for 8264 and 8265, the
        // S21 export for 8274, the thumbnails for 24219, and the last export or share item for
        // 8460 to 8462.
        if (DialogUtils.isPermissionGranted(this, grantResults)) {
            switch (requestCode) {
                case 8264: {
                    View view = pendingView;
                    if (view != null) {
                        shareS21(view);
                    }
                    break;
                }
                case 8265: {
                    View view = pendingView;
                    if (view != null) {
                        exportS21ToFile(view);
                    }
                    break;
                }
                case 8274:
                    exportS21(checkedIds);
                    break;
                case 24219: {
                    ListPagerAdapter pager = pagerAdapter;
                    PublisherListFragment fragment = pager.fragment;
                    if (fragment != null) {
                        fragment.rebuildAdapter();
                    } else {
                        pager.pendingThumbnails = true;
                    }
                    loadThumbnails();
                    break;
                }
                case 8460:
                case 8461:
                case 8462:
                    if (selectToShare) {
                        onShareOption(lastIdMenu);
                        break;
                    }
                    onExportMenu(lastIdMenu);
                    break;
                default:
                    break;
            }
        } else if (requestCode == 24219) {
            pagerAdapter.refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate (date, ResultOk, IdItem, the last group change) and
        // in onRestoreInstanceState (lastIdMenu, listIdsChecked).
        super.onSaveInstanceState(outState);
        outState.putInt("ResultOk", activityResult);
        // The date is saved from the pager adapter, which after refreshDate holds the same object
        // as serviceDate.
        pagerAdapter.serviceDate.saveState(outState, "");
        outState.putInt("lastIdMenu", lastIdMenu);
        outState.putString("listIdsChecked", checkedIds);
        if (drawerEnabled) {
            outState.putInt("IdItem", getOption());
        }
        LastGroupChange change = lastGroupChange;
        outState.putBoolean("lastChanged", change.changed);
        outState.putLong("idGroup", change.groupId);
        outState.putInt("idItem", change.itemId);
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // No menu is shown in multi-selection. For a closed period the long-pressed row's service
        // record for the shown date is loaded and offers ids 10 and 16; otherwise the publisher
        // row offers the publisher items.
        if (!multiSelection) {
            if (PublisherListFragment.isPeriodClosed(getOption(), pagerAdapter.serviceDate)) {
                DateUtils.ServiceDate date = pagerAdapter.serviceDate;
                long id = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
                PublisherDatabase db = new PublisherDatabase(this, true);
                Bundle bundle = null;
                Cursor cursor = null;
                try {
                    db.open();
                    cursor = db.fetchService(id, date);
                    bundle = DialogUtils.cursorToBundle(cursor);
                } catch (Exception e) {
                    // A failed lookup is only logged; selectedRow then stays null and the menu
                    // gets no items.
                    ErrorReporter.logError(e, this);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.closeAll();
                }
                selectedRow = bundle;
                if (bundle != null) {
                    menu.setHeaderTitle(bundle.getString("FullName"));
                    menu.add(0, 10, 0, getString(2131624252, getString(2131624602).toLowerCase()));
                    menu.add(0, 16, 0, getString(2131624252, getString(2131624651).toLowerCase()));
                }
            } else {
                Bundle bundle = ServiceLauncher.loadPublisherBundle(((AdapterView.AdapterContextMenuInfo) menuInfo).id, this);
                selectedRow = bundle;
                if (bundle != null) {
                    menu.setHeaderTitle(bundle.getString("FullName"));
                    addPublisherMenuItems(menu);
                }
            }
        }
    }

    /**
     * Same flow as shareS21, but saves the form to a file and uses request code 8265 for the
     * folder permission.
     */
    public final void exportS21ToFile(View view) {
        if (ExportPreference.GetExportS21Folder(this).ensurePermission(this, 8265)) {
            ListPagerAdapter pager = pagerAdapter;
            DialogUtils.GroupItem group = getSelectedGroup();
            DateUtils.ServiceDate date = getFilterDate();
            PublisherListFragment fragment = pager.fragment;
            if (fragment != null) {
                fragment.onRowClick(FileHelper.ExportAction.Export, view, group, date, 10);
            }
        } else {
            pendingView = view;
        }
    }

    /**
     * A null id list exports the whole list and names the file after the selected group; menuId
     * tells the task whether to export full data, contacts or names.
     */
    public final void exportPublishers(FileHelper.ExportAction mode, int menuId, String ids) {
        ListPagerAdapter pager = pagerAdapter;
        String title = getCurrentTitle();
        String groupName = getGroupName(ids);
        PublisherListFragment fragment = pager.fragment;
        if (fragment != null) {
            new Thread(new ContactExportTask(fragment, fragment.getActivity(), fragment.groupId, ids, fragment.sortOrder,
                    fragment.item, fragment.period, groupName, menuId, mode, title)).start();
        }
    }

    public final void exportGps(FileHelper.ExportAction mode, String ids) {
        // ids is stored so that a later permission replay and onShareOption see the same
        // selection.
        checkedIds = ids;
        PublisherListFragment fragment = pagerAdapter.fragment;
        if (fragment != null) {
            new Thread(new GpsKmlTask(fragment, fragment.getActivity(), fragment.groupId, ids, fragment.item,
                    fragment.period, mode)).start();
        }
    }

    public void ExportClickHandler(View view) {
        exportS21ToFile(view);
    }

    /**
     * Reruns loader 0 so onLoadFinished refills the group picker, for example after a child
     * changed the groups.
     */
    public final void reloadGroups() {
        restartLoader(0, null, loaderCallbacks);
    }

    // Joins the values of a column for the given publishers with ";"
    public final String getValues(String ids, String column) {
        // A separator is written before each value and the first one is cut off at the end: values
        // "a" and "b" give ";a;b" and then "a;b". No rows, a null cursor or an error give "".
        StringBuilder builder = new StringBuilder();
        PublisherDatabase db = new PublisherDatabase(this, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.fetchColumn(ids, column);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    builder.append(";");
                    builder.append(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorReporter.showError(e, this);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.closeAll();
        }
        return builder.length() > 0 ? builder.substring(1) : "";
    }

    /**
     * The -2 placeholder stands in until the loader delivers the groups; after that the group at
     * the nav adapter's selected position is returned.
     */
    public final DialogUtils.GroupItem getSelectedGroup() {
        List<DialogUtils.GroupItem> items = groups;
        if (items == null) {
            return new DialogUtils.GroupItem(-2L);
        }
        return items.get(adapter.getSelectedPosition());
    }

    public final DateUtils.ServiceDate getFilterDate() {
        int months;
        // Filter ids map to 6, 12 or 24 months; the 36-month item, the unset value 0 and any other
        // id give 36.
        switch (filterMenuId) {
            case R.id.menu_filter_12:
                months = 12;
                break;
            case R.id.menu_filter_24:
                months = 24;
                break;
            case R.id.menu_filter_6:
                months = 6;
                break;
            default:
                months = 36;
                break;
        }
        return ServiceLauncher.createPeriod(months);
    }

    /**
     * Only the two name sorts have an index column: 6 gives "FullName", 7 gives "LastName", and
     * other sorts give null; createPage passes it on as the fragment's indexKey.
     */
    public final String getNameColumn() {
        int sortId = this.sortMenuId;
        if (sortId != 6) {
            if (sortId != 7) {
                return null;
            }
            return "LastName";
        }
        return "FullName";
    }

    public final String getPreferencesName() {
        int mode = listMode;
        // Modes 5 and 6 share one preference file; modes 2, 7 and 8 have their own, and the
        // remaining modes use "publisher".
        if (mode != 5 && mode != 6) {
            if (mode == 2) {
                return "publisher_rpt";
            }
            if (mode == 7) {
                return "publisher_ina";
            }
            if (mode == 8) {
                return "publisher_s10";
            }
            return "publisher";
        }
        return "publisher_aux";
    }

    public final SharedPreferences getListPreferences() {
        return getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    public final void showListDialog(List<DrawerAdapter.ChartDataSet> list, DialogInterface.OnClickListener listener, String title) {
        // Items are shown with the drawer's item adapter, so entries without ids act as section
        // headers as in the drawer.
        DrawerAdapter itemAdapter = new DrawerAdapter(this, list);
        new AlertDialog.Builder(this).setTitle(title).setAdapter(itemAdapter, listener).setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public final void openService(Bundle bundle) {
        // The bundle is changed in place: the row id moves to "idPublisher" and "_id" becomes the
        // service id, so a selectedRow passed here holds the service id afterwards. Request code 7
        // only refreshes the list on return.
        bundle.putLong("idPublisher", bundle.getLong("_id"));
        bundle.putLong("_id", bundle.getLong("idService"));
        ServiceLauncher.startServiceDetailWithExtras(this, bundle, 7);
    }

    public final void setSortChecked(MenuItem item) {
        // A null item, such as a missing sort id, leaves the check marks and icons unchanged.
        if (item == null) {
            return;
        }
        item.setChecked(true);
        sortByNameItem.setIcon(null);
        sortByLastNameItem.setIcon(null);
        sortByBirthItem.setIcon(null);
        sortByBaptismItem.setIcon(null);
        sortByNumberItem.setIcon(null);
        MenuItem lastReportItem = this.sortByLastReportItem;
        if (lastReportItem != null) {
            lastReportItem.setIcon(null);
        }
        // The chevron is what onOptionsItemSelected reads to tell whether the checked sort is
        // descending.
        if (!sortAscending) {
            item.setIcon(R.drawable.com_ic_chevron_up);
        }
    }

    public final boolean isDateMode() {
        int mode = listMode;
        // These modes show one period at a time: their title comes from the date, the drawer title
        // goes to the tab, and the last group is dropped.
        return mode == 2 || mode == 5 || mode == 6 || mode == 8;
    }

    @Override
    public Loader<List<DialogUtils.GroupItem>> onCreateLoader(int id, Bundle args) {
        // The activity starts only loader 0, so every id gets a groups loader.
        return new GroupsLoader(this);
    }

    @Override
    public void onDestroy() {
        // The loader is destroyed and the group adapter cleared before the pager adapter is
        // dropped; onPhotosUpdated then sees null and does nothing.
        destroyLoader(0);
        GroupNavAdapter navAdapter = adapter;
        if (navAdapter != null) {
            navAdapter.clear();
        }
        pagerAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        setRefreshResult();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These values are needed by the permission replays, which can arrive after the activity
        // was recreated.
        lastIdMenu = savedInstanceState.getInt("lastIdMenu");
        checkedIds = savedInstanceState.getString("listIdsChecked");
    }

    @Override
    public void onLoaderReset(Loader<List<DialogUtils.GroupItem>> loader) {
        // The group picker is emptied when the loader's data is no longer valid.
        adapter.clear();
    }

    @Override
    public void onDone() {
        // Reloads the groups once a dialog reports it is done.
        reloadGroups();
    }

    @Override
    public boolean onDrawerItemLongClicked(DrawerAdapter.ChartDataSet item) {
        // Long presses on drawer items are not handled.
        return false;
    }

    public final String getOrderBy() {
        // The last-report sort item is passed so buildOrderBy leaves out that term when the menu
        // didn't offer it.
        return buildOrderBy(this, sortMenuId, sortAscending, sortByLastReportItem);
    }

    public final CharSequence getTitleText() {
        // Date modes show the period as the title; other modes show the drawer title.
        if (isDateMode()) {
            return DateUtils.getTitle(this, serviceDate, periodType);
        }
        return getCurrentTitle();
    }

    // Group shown before a header click, restored by the back key
    public class LastGroupChange {
        public long groupId;
        public int itemId;
        /**
         * Stays false until a header click changes the group; the back key clears it after
         * restoring groupId and the drawer item itemId.
         */
        public boolean changed = false;
    }

    /**
     * Loads the group choices from the "publishers_groups" table on a background thread; on an
     * error it logs and delivers null.
     */
    public static final class GroupsLoader extends AsyncTaskLoader<List<DialogUtils.GroupItem>> {
        public Context context;

        @Override
        public List<DialogUtils.GroupItem> loadInBackground() {
            PublisherDatabase db = new PublisherDatabase(context, true);
            List<DialogUtils.GroupItem> list;
            try {
                db.open();
                list = db.getNameChoices("publishers_groups", true);
            } catch (Exception e) {
                ErrorReporter.logError(e, getContext());
                list = null;
            } finally {
                db.closeAll();
            }
            return list;
        }

        public GroupsLoader(Context context) {
            super(context);
            this.context = context;
        }
    }

    /**
     * Keeps the list settings between fragment creations so a new PublisherListFragment starts
     * with them. fragment stays null until a page with tab id 1 is created or bound, and the
     * pending flags hold changes made in the meantime.
     */
    public static class ListPagerAdapter extends TabPagerAdapter {
        public int listMode;
        public long groupId;
        public String orderBy;
        public String nameColumn;
        public int option;
        public boolean groupBy;
        public DateUtils.ServiceDate serviceDate;
        public boolean multiSelection;
        public PublisherListFragment fragment = null;
        public boolean pendingRefresh = false;
        public boolean pendingThumbnails = false;

        public ListPagerAdapter(AppCompatActivity activity, ViewPager pager, Bundle arguments) {
            super(activity, pager);
            // Arguments are passed in at construction; onCreate passes selectedRow.
            this.arguments = arguments;
        }

        public void addTab(String title, int id) {
            TabPagerAdapter.Tab tab = new TabPagerAdapter.Tab();
            tab.id = id;
            tab.title = title;
            // The tab's position is its index in the list at the time it is added.
            tab.position = tabs.size();
            tabs.add(tab);
            notifyDataSetChanged();
        }

        // Shows the pages at the position; the tab strip only when showTabs
        public void setup(int position, boolean showTabs) {
            selectPage(position, false);
            // Only PagerTabStrip children of the pager are shown or hidden.
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i) instanceof PagerTabStrip) {
                    pager.getChildAt(i).setVisibility(showTabs ? View.VISIBLE : View.GONE);
                }
            }
        }

        // Comma separated ids of the checked rows, or null without a list
        public static String getCheckedIds(ListPagerAdapter pagerAdapter) {
            CursorListFragment fragment = pagerAdapter.fragment;
            String ids;
            if (fragment != null) {
                long[] checkedItemIds = fragment.listView.getCheckedItemIds();
                ids = "";
                // A comma goes before each id and the first one is cut off: checked ids 4 and 9
                // give ",4,9" and then "4,9". No checked rows give "".
                for (long id : checkedItemIds) {
                    ids = ids.concat(",").concat(String.valueOf(id));
                }
                if (ids.length() != 0) {
                    ids = ids.substring(1);
                }
            } else {
                ids = null;
            }
            return ids;
        }

        @Override
        public Fragment createPage(int position) {
            // The tab with id 1 is the publisher list. Any other tab gets an empty fragment.
            if (tabs.get(position).id != 1) {
                return new Fragment();
            }
            PublisherListFragment listFragment = new PublisherListFragment();
            fragment = listFragment;
            listFragment.sortOrder = orderBy;
            listFragment.indexKey = nameColumn;
            listFragment.groupId = groupId;
            listFragment.item = option;
            listFragment.groupBy = groupBy;
            // The fragment gets its own copy of the date, so later in-place changes to the shared
            // date reach it only through applyFilter or applyDisplayState.
            listFragment.period = serviceDate.copy();
            listFragment.multiSelection = multiSelection;
            listFragment.listMode = listMode;
            return fragment;
        }

        public void refresh() {
            // Keeps the fragment's current state while reloading; with no fragment the reload
            // waits for bindPage.
            CursorListFragment listFragment = this.fragment;
            if (listFragment != null) {
                listFragment.reloadCursor(listFragment.saveState());
            } else {
                pendingRefresh = true;
            }
        }

        @Override
        public void bindPage(Fragment created, int position) {
            // The bound fragment replaces the stored reference, and any filter change or thumbnail
            // rebuild requested while no fragment was bound is applied once and then cleared.
            if (tabs.get(position).id == 1) {
                PublisherListFragment listFragment = fragment = (PublisherListFragment) created;
                if (pendingRefresh) {
                    listFragment.applyFilter(orderBy, nameColumn, groupId, option, groupBy, serviceDate);
                    pendingRefresh = false;
                }
                if (pendingThumbnails) {
                    fragment.rebuildAdapter();
                    pendingThumbnails = false;
                }
            }
        }
    }
}

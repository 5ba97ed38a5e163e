/*
 * Base list screen that loads rows through LoaderManager loader id 0 and shows them with a
 * SimpleCursorAdapter, a count footer and optional multiple choice. A subclass first calls
 * swapCursor(adapter), which installs the adapter and makes this fragment the loader callbacks.
 * startInitialLoad or reloadCursor then start the load, and onLoadFinished swaps the new cursor
 * in, restores the activated row and refreshes the footer. Sort, search, group, index key,
 * multi-selection and tab survive recreation through saveListState and onCreate, and
 * writeArguments and readArguments add subclass fields. Clicks and context menus go to the host
 * activity.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.DialogUtils;
import com.service.secretary.R;

import util.ErrorReporter;

public abstract class CursorListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public Context context;
    public Activity activity;
    /**
     * Row shown as checked in single-choice mode. It is saved as activated_position when not
     * INVALID_POSITION and restored in onActivityCreated.
     */
    public int activatedPosition = ListView.INVALID_POSITION;
    /**
     * Row to activate after the next load. setActivatedPosition falls back to it, and
     * onLoadFinished resets it to INVALID_POSITION after each load.
     */
    public int pendingPosition = ListView.INVALID_POSITION;
    /**
     * Set by startInitialLoad, so its initLoader call happens at most once per fragment instance.
     */
    public boolean loadStarted = false;
    /**
     * Null until swapCursor sets it to this fragment, so swapCursor has to run before
     * startInitialLoad or reloadCursor.
     */
    public LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    public String sortOrder = "";
    public String indexKey = "";
    public String searchQuery = "";
    public int tabKey;
    public long groupId = 0;
    public ListView listView;
    public SimpleCursorAdapter adapter;
    public boolean multiSelection = false;
    public TextView bottomText;
    public boolean showBottomText = true;
    /**
     * Rows counted by the last updateFooter call, minus the zero-id rows of a CursorWrapper. It is
     * 0 when there is no footer text view or no cursor.
     */
    public int itemCount;
    /**
     * An _id to find in the next loaded cursor, where 0 means none. onLoadFinished clears it after
     * one search, whether or not it matched.
     */
    public long pendingId = 0;
    /**
     * When true, a position restored by onLoadFinished is also sent to the callbacks as a click
     * with a null view.
     */
    public boolean selectOnLoad = false;
    /**
     * Holds the host activity while attached, so the dispatch methods call it without a null
     * check.
     */
    public ItemCallbacks callbacks = EMPTY_CALLBACKS;
    /**
     * Read only in onActivityCreated, so it must be set before then to take effect.
     */
    public boolean fastScroll = false;

    /**
     * Host activity contract; onAttach rejects any activity that does not implement it.
     */
    public interface ItemCallbacks {

        /**
         * Callback for an item being clicked.
         */
        void onItemClick(Cursor cursor, View view, int position, boolean root);

        void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
    }

    /**
     * If the host implements this, dispatchItemClick and onCreateContextMenu call
     * onCursorItemClick and onCreateContextMenuItem instead of the ItemCallbacks methods.
     */
    public interface ContextItemCallbacks extends ItemCallbacks {

        void onCreateContextMenuItem(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);

        void onCursorItemClick(Cursor cursor, View view, int position, boolean root);
    }

    /**
     * A dummy implementation of the Callbacks interface that does nothing. Used
     * only when this fragment is not attached to an activity.
     */
    public static ItemCallbacks EMPTY_CALLBACKS = new ItemCallbacks() {

        @Override
        public void onItemClick(Cursor cursor, View view, int position, boolean root) {

        }

        @Override
        public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        }
    };

    /**
     * Restores the state written by saveListState. Each key is read only if present, so missing
     * keys keep the field defaults. readArguments runs only when there is saved state, not on
     * first creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = activity = getActivity();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("Sort")) {
                sortOrder = savedInstanceState.getString("Sort");
            }
            if (savedInstanceState.containsKey("Search")) {
                searchQuery = savedInstanceState.getString("Search");
            }
            if (savedInstanceState.containsKey("indexKey")) {
                indexKey = savedInstanceState.getString("indexKey");
            }
            if (savedInstanceState.containsKey("idGroup")) {
                groupId = savedInstanceState.getLong("idGroup");
            }
            if (savedInstanceState.containsKey("ForMultiSelection")) {
                multiSelection = savedInstanceState.getBoolean("ForMultiSelection");
            }
            if (savedInstanceState.containsKey("keyTab")) {
                tabKey = savedInstanceState.getInt("keyTab");
            }
            readArguments(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.com_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached for setActivatedPosition, restartLoading and setAllChecked, which therefore need
        // to run after this point.
        this.listView = getListView();
        if (fastScroll) {
            this.listView.setFastScrollEnabled(true);
        }
        this.listView.setOnCreateContextMenuListener(this);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
            setActivatedPosition(savedInstanceState.getInt("activated_position"));
        }

        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.com_row_bottom, null);
        // With showBottomText false the footer is still added, but bottomText stays null, so
        // updateFooter leaves it alone.
        if (showBottomText)
            bottomText = footer.findViewById(R.id.txtBottom);
        // Added as not selectable, so the footer row is not clickable.
        listView.addFooterView(footer, null, false);
        if (multiSelection) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        }

        // Subclass hook, called after the footer and choice mode are set up.
        onPrepareList();
        // In multiple-choice mode, any checks the ListView restored are cleared. If reading the
        // checked count fails, the error is logged and the count is treated as 0.
        if (multiSelection) {
            int checkedItems = 0;
            try {
                checkedItems = listView.getCheckedItemCount();
            } catch (Exception e) {
                ErrorReporter.logError(e, context);
            }
            if (checkedItems > 0)
                setAllChecked(false);
        }
    }

    public void onPrepareList() {

    }

    /**
     * Replaces EMPTY_CALLBACKS with the host activity; onDetach puts the dummy back.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof ItemCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (ItemCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the active callbacks interface to the dummy implementation.
        callbacks = EMPTY_CALLBACKS;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt("activated_position", activatedPosition);
        }
        // Writes the same keys that onCreate reads back.
        saveListState(outState);
    }

    @Override
    public void onDestroy() {
        LoaderManager lm = LoaderManager.getInstance(this);
        // Loader 0 is the only loader this class starts.
        if (lm.hasRunningLoaders())
            lm.destroyLoader(0);
        super.onDestroy();
    }

    /**
     * Runs once per instance, and later calls are ignored even with other args. args must be
     * non-null; its Sort value replaces sortOrder and becomes null if the key is absent.
     */
    public void startInitialLoad(Bundle args) {
        if (!loadStarted) {
            loadStarted = true;
            sortOrder = args.getString("Sort");
            LoaderManager.getInstance(this).initLoader(0, args, loaderCallbacks);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    /**
     * Handles only loader 0. If pendingId is set, it looks for that _id first at activatedPosition
     * and then row by row. For example, with pendingId 42 and activatedPosition 3, a row 3 holding
     * 42 matches at once; otherwise a match at row 7 makes pendingPosition 7. The cursor is then
     * swapped in, the footer updated, and pendingPosition activated unless the list is in
     * multiple-choice mode. A null cursor only clears the adapter.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (cursorLoader.getId() == 0) {
            if (cursor != null) {
                boolean found = false;
                // Once we have an active ID then we track it here in the new cursor
                if (pendingId > 0) {
                    try {
                        int idx = cursor.getColumnIndex(BaseColumns._ID);
                        // Try the activated position first, otherwise search the whole cursor
                        if (activatedPosition != ListView.INVALID_POSITION && cursor.moveToPosition(activatedPosition)
                                && cursor.getLong(idx) == pendingId) {
                            found = true;
                        } else if (cursor.moveToFirst()) {
                            do {
                                if (cursor.getLong(idx) == pendingId) {
                                    found = true;
                                    break;
                                }
                            } while (cursor.moveToNext());
                            // With no match, the cursor is moved back before the first row.
                            if (!found)
                                cursor.moveToPosition(-1);
                        }
                    } catch (Exception e) {
                        ErrorReporter.logError(e, context);
                    } finally {
                        // Cleared even when the search throws, so each id is searched for only
                        // once.
                        pendingId = 0;
                    }
                }
                if (found) {
                    // On a match the cursor still sits on the matching row, so its position is
                    // that row's index.
                    pendingPosition = cursor.getPosition();
                }
                adapter.swapCursor(cursor);
                updateFooter();
                cursor.getCount();
                if (pendingPosition != ListView.INVALID_POSITION && listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
                    setActivatedPosition(pendingPosition);
                    if (selectOnLoad) {
                        dispatchItemClick(null, activatedPosition);
                    }
                }
                // Reset whether or not it was used, so a position never carries over into a later
                // load.
                pendingPosition = ListView.INVALID_POSITION;
            } else {
                clearCursor();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        clearCursor();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        dispatchItemClick(v, position);
    }

    /**
     * Passes the adapter's item at position, which is the cursor moved to that row, with root
     * always true. The view is null when called from onLoadFinished.
     */
    public void dispatchItemClick(View view, int position) {
        if (callbacks instanceof app.core.CursorListFragment.ContextItemCallbacks)
            ((app.core.CursorListFragment.ContextItemCallbacks) callbacks).onCursorItemClick((Cursor) getListAdapter().getItem(position), view, position, true);
        else callbacks.onItemClick((Cursor) getListAdapter().getItem(position), view, position, true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The activity's own menu items are added before the callback adds its items.
        getActivity().onCreateContextMenu(menu, v, menuInfo);

        if (callbacks instanceof app.core.CursorListFragment.ContextItemCallbacks)
            ((app.core.CursorListFragment.ContextItemCallbacks) callbacks).onCreateContextMenuItem(menu, v, menuInfo);
        else callbacks.onItemContextMenu(menu, v, menuInfo);
    }

    /**
     * An INVALID_POSITION argument falls back to pendingPosition. If that is INVALID too,
     * activatedPosition becomes INVALID and nothing is checked. For example, with pendingPosition
     * 5, setActivatedPosition(INVALID_POSITION) checks and scrolls to row 5.
     */
    public final void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            position = pendingPosition;
        }
        activatedPosition = position;
        if (activatedPosition != ListView.INVALID_POSITION) {
            listView.setItemChecked(activatedPosition, true);
            listView.setSelection(activatedPosition);
        }
    }

    /**
     * Does nothing until swapCursor has installed an adapter.
     */
    public void clearCursor() {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Passes every Cursor call through to the wrapped cursor. It also counts, once at
     * construction, the rows whose _id is 0, so updateFooter can leave them out of the shown
     * count.
     */
    public static class CursorWrapper implements Cursor {
        public Cursor cursor;
        public int zeroIdCount;

        public CursorWrapper(Cursor c) {
            cursor = c;
            zeroIdCount = 0;
            if (c != null) {
                c.getCount();
                // Counting happens only when the first row's _id is 0. For ids 0, 5, 0 the count
                // is 2, but for ids 5, 0, 0 it stays 0. When the scan runs, it leaves the wrapped
                // cursor past its last row.
                if (c.moveToFirst()) {
                    int idx = c.getColumnIndex(BaseColumns._ID);
                    if (c.getLong(idx) == 0) {
                        zeroIdCount++;
                        while (c.moveToNext()) {
                            if (c.getLong(idx) == 0)
                                zeroIdCount++;
                        }
                    }
                }
            }
        }

        @Override
        public void close() {
            // Unlike the other methods, close checks for a null or already closed cursor first.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        @Override
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
            cursor.copyStringToBuffer(columnIndex, buffer);
        }

        @Override
        @Deprecated
        public void deactivate() {
            cursor.deactivate();
        }

        @Override
        public byte[] getBlob(int columnIndex) {
            return cursor.getBlob(columnIndex);
        }

        @Override
        public int getColumnCount() {
            return cursor.getColumnCount();
        }

        @Override
        public int getColumnIndex(String columnName) {
            return cursor.getColumnIndex(columnName);
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) {
            return cursor.getColumnIndexOrThrow(columnName);
        }

        @Override
        public String getColumnName(int columnIndex) {
            return cursor.getColumnName(columnIndex);
        }

        @Override
        public String[] getColumnNames() {
            return cursor.getColumnNames();
        }

        @Override
        public int getCount() {
            return cursor.getCount();
        }

        @Override
        public double getDouble(int columnIndex) {
            return cursor.getDouble(columnIndex);
        }

        @Override
        public Bundle getExtras() {
            return cursor.getExtras();
        }

        @Override
        public float getFloat(int columnIndex) {
            return cursor.getFloat(columnIndex);
        }

        @Override
        public int getInt(int columnIndex) {
            return cursor.getInt(columnIndex);
        }

        @Override
        public long getLong(int columnIndex) {
            return cursor.getLong(columnIndex);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public Uri getNotificationUri() {
            return cursor.getNotificationUri();
        }

        @Override
        public int getPosition() {
            return cursor.getPosition();
        }

        @Override
        public short getShort(int columnIndex) {
            return cursor.getShort(columnIndex);
        }

        @Override
        public String getString(int columnIndex) {
            return cursor.getString(columnIndex);
        }

        @TargetApi(11)
        @Override
        public int getType(int columnIndex) {
            return cursor.getType(columnIndex);
        }

        @Override
        public boolean getWantsAllOnMoveCalls() {
            return cursor.getWantsAllOnMoveCalls();
        }

        @Override
        public boolean isAfterLast() {
            return cursor.isAfterLast();
        }

        @Override
        public boolean isBeforeFirst() {
            return cursor.isBeforeFirst();
        }

        @Override
        public boolean isClosed() {
            return cursor.isClosed();
        }

        @Override
        public boolean isFirst() {
            return cursor.isFirst();
        }

        @Override
        public boolean isLast() {
            return cursor.isLast();
        }

        @Override
        public boolean isNull(int columnIndex) {
            return cursor.isNull(columnIndex);
        }

        @Override
        public boolean move(int offset) {
            return cursor.move(offset);
        }

        @Override
        public boolean moveToFirst() {
            return cursor.moveToFirst();
        }

        @Override
        public boolean moveToLast() {
            return cursor.moveToLast();
        }

        @Override
        public boolean moveToNext() {
            return cursor.moveToNext();
        }

        @Override
        public boolean moveToPosition(int position) {
            return cursor.moveToPosition(position);
        }

        @Override
        public boolean moveToPrevious() {
            return cursor.moveToPrevious();
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
            cursor.registerContentObserver(observer);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            cursor.registerDataSetObserver(observer);
        }

        @Override
        @Deprecated
        public boolean requery() {
            return cursor.requery();
        }

        @Override
        public Bundle respond(Bundle extras) {
            return cursor.respond(extras);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void setExtras(Bundle extras) {
            cursor.setExtras(extras);
        }

        @Override
        public void setNotificationUri(ContentResolver cr, Uri uri) {
            cursor.setNotificationUri(cr, uri);
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            cursor.unregisterContentObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            cursor.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Subclass hook that adds its own keys after the base keys, so a key of the same name replaces
     * the base value.
     */
    public abstract void writeArguments(Bundle args);

    /**
     * Subclass hook that reads its own keys; it is called from onCreate only when a saved state
     * exists.
     */
    public abstract void readArguments(Bundle args);

    public void saveListState(Bundle args) {
        args.putString("Sort", this.sortOrder);
        args.putString("Search", this.searchQuery);
        args.putLong("idGroup", this.groupId);
        args.putString("indexKey", this.indexKey);
        args.putBoolean("ForMultiSelection", multiSelection);
        args.putInt("keyTab", tabKey);
        writeArguments(args);
    }

    /**
     * Returns a new Bundle with the layout onCreate reads, including the subclass keys.
     */
    public Bundle saveState() {
        Bundle args = new Bundle();
        saveListState(args);
        return args;
    }

    public void swapCursor(SimpleCursorAdapter adapter) {
        try {
            // The adapter field is set before setListAdapter. If setListAdapter throws,
            // loaderCallbacks stays unset and the exception is only logged.
            this.adapter = adapter;
            setListAdapter(adapter);
            // Refreshes the count from whatever cursor the new adapter already holds.
            updateFooter();
            loaderCallbacks = this;
        } catch (Exception e) {
            ErrorReporter.logError(e, context);
        }
    }

    /**
     * With resetPos, the row at activatedPosition is unchecked before reloading; the new
     * activation then comes from onLoadFinished.
     */
    public void restartLoading(boolean onStart, boolean resetPos, Bundle partialArguments) {
        if (resetPos) {
            listView.setItemChecked(activatedPosition, false);
        }

        reloadCursor(partialArguments);
    }

    /**
     * adapter.getCount counts only cursor rows, because the footer belongs to the ListView. For
     * example, 12 rows in a CursorWrapper with zeroIdCount 2 give itemCount 10 and a visible
     * footer text, while 3 or fewer hide it.
     */
    public final void updateFooter() {
        itemCount = 0;
        if (bottomText != null) {
            int vis = View.INVISIBLE;
            Cursor cur = null;
            if (adapter != null && (cur = adapter.getCursor()) != null) {
                int cnt = adapter.getCount();
                itemCount = cnt;
                if (cur instanceof CursorWrapper)
                    itemCount -= ((CursorWrapper) cur).zeroIdCount;
                if (itemCount > 3) {
                    bottomText.setText(activity.getResources().getString(2131624312, itemCount));
                    vis = View.VISIBLE;
                }
            }
            bottomText.setVisibility(vis);
        }
    }

    /**
     * A null args keeps the current sortOrder. Otherwise its Sort value replaces it, or null if
     * the key is absent.
     */
    public void reloadCursor(Bundle args) {
        if (args != null)
            sortOrder = args.getString("Sort");
        DialogUtils.initSupportLoader(this, 0, args, loaderCallbacks, false);
    }

    /**
     * Converts the row at the given view's list position into a Bundle.
     */
    public Bundle getItemArgs(View view) {
        int pos = getListView().getPositionForView(view);
        return DialogUtils.cursorToBundle((Cursor) getListAdapter().getItem(pos));
    }

    /**
     * Returns the adapter's own cursor moved to position, so moving it changes the row other
     * callers see.
     */
    public Cursor getCursorAt(int position) {
        Cursor c = (Cursor) getListAdapter().getItem(position);
        return c;
    }

    public final void setAllChecked(boolean checked) {
        // Excludes footer rows, and group header rows (not enabled) stay unchecked. For example,
        // 10 data rows plus the footer give getCount 11 and a last index of 9.
        int lastPosition = listView.getCount() - listView.getFooterViewsCount() - 1;
        for (int i = 0; i <= lastPosition; i++) {
            listView.setItemChecked(i, checked && listView.getAdapter().isEnabled(i));
        }
        listView.getItemAtPosition(0);
    }

}

package com.service.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import app.db.ImageLoader;
import app.drive.DriveBackupManager;
import app.drive.ListFolderTask;
import file.export.FileHelper;

/**
 * One pane of the file picker: the contents of currentItem below rootItem, as a list or a grid,
 * sorted by sortState. Local folders are read here; Drive listings are filled in by the Drive
 * side through driveManager. A click goes to the activity, which must be a SelectionListener.
 */
public class FileListFragment extends Fragment implements AdapterView.OnItemClickListener {

    public interface SelectionListener {
        void onItemSelected(FileListFragment fragment, FileListItem parent, FileListItem item);
    }

    /** order 1 sorts by name, 2 by date, 3 by type; folders always come first. */
    public static class SortState {
        public int order = 1;
        public boolean ascending = true;
    }

    /**
     * A file or folder, local or on Drive. Drive items carry their id and a path below "/Drive"
     * built from the names. The entry that leads up (isRoot) keeps the folder it opens in parent.
     */
    public static class FileListItem {
        public File file;
        /** The folder the item opens, or the one a file lies in. */
        public File folder;
        public String name;
        public String driveId;
        public long modified;
        public long size;
        public boolean isDirectory;
        public boolean isRoot;
        public boolean placeholder;
        public FileListItem parent;

        public FileListItem(File file, FileListItem parent) {
            this.file = file;
            this.parent = parent;
            name = file.getName();
            isDirectory = file.isDirectory();
            modified = file.lastModified();
            size = isDirectory ? 0L : file.length();
            folder = isDirectory ? file : file.getParentFile();
        }

        public FileListItem(String driveId, String name, long modified, long size, boolean isDirectory, FileListItem parent) {
            this(name, modified, size, isDirectory, false, parent);
            this.driveId = driveId;
        }

        public FileListItem(String name, long modified, long size, boolean isDirectory, boolean isRoot, FileListItem parent) {
            this.name = name;
            this.modified = modified;
            this.size = size;
            this.isDirectory = isDirectory;
            this.isRoot = isRoot;
            this.parent = parent;
            file = (parent == null) ? new File(File.separator, name) : new File(parent.file, name);
            folder = (isDirectory || parent == null) ? file : parent.file;
        }

        /** The ".." entry shown in current, leading to the folder above it. */
        public FileListItem(FileListItem current) {
            FileListItem target = current.parent;
            if (target == null && current.driveId == null && current.file.getParentFile() != null) {
                target = new FileListItem(current.file.getParentFile(), null);
            }
            parent = target;
            name = "..";
            isDirectory = true;
            isRoot = true;
            if (target != null) {
                file = target.file;
                folder = target.folder;
                driveId = target.driveId;
            } else {
                file = folder = current.file;
            }
        }

        public String getPath() throws IOException {
            return file.getCanonicalPath();
        }

        /**
         * Stores the path under key and, for Drive items, the ids from the top of the path down
         * to this item under key + "_Ids", joined with U+2022 bullets.
         */
        public void saveTo(String key, SharedPreferences.Editor editor) {
            editor.putString(key, file.getAbsolutePath());
            if (driveId == null) {
                editor.remove(key.concat("_Ids"));
                return;
            }
            StringBuilder ids = new StringBuilder(driveId);
            for (FileListItem item = parent; item != null && item.driveId != null; item = item.parent) {
                ids.insert(0, "\u2022").insert(0, item.driveId);
            }
            editor.putString(key.concat("_Ids"), ids.toString());
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public boolean twoPane;
    public boolean allowSelect = true;
    public boolean listMode = true;
    public boolean accountMode = true;
    public boolean forceReload;
    public boolean usingDrive;
    public int filterType;
    public ImageLoader thumbnailLoader;
    public DriveBackupManager driveManager;
    public ListView listView;
    public GridView gridView;
    public FileListItem rootItem;
    public FileListItem currentItem;
    public FileListItem selectedItem;
    public FileListItem loadedItem;
    public final SortState sortState = new SortState();
    public final ArrayList<FileListItem> items = new ArrayList<>();
    public FileAdapter adapter;
    private int loadGeneration;

    /**
     * Rebuilds a Drive folder chain from its path and ids. ids hold the ids from the top of the
     * path down to file; skip counts the ids at the end that belong to items below file.
     */
    public static FileListItem createItem(File file, String[] ids, int skip) {
        int index = ids.length - 1 - skip;
        FileListItem parent = (index > 0) ? createItem(file.getParentFile(), ids, skip + 1) : null;
        return new FileListItem(ids[index], file.getName(), 0L, 0L, true, parent);
    }

    public static FileListItem createItemFromPath(String path) {
        return new FileListItem(new File(path), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        adapter = new FileAdapter(context, items);
        listView = new ListView(context);
        gridView = new GridView(context);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth((int) (96 * context.getResources().getDisplayMetrics().density));
        for (AbsListView view : new AbsListView[]{listView, gridView}) {
            view.setAdapter(adapter);
            view.setOnItemClickListener(this);
        }
        FrameLayout frame = new FrameLayout(context);
        frame.addView(listView);
        frame.addView(gridView);
        setListMode(listMode);
        return frame;
    }

    public void setupFragment(int filterType, ImageLoader thumbnailLoader, boolean usingDrive) {
        this.filterType = filterType;
        this.thumbnailLoader = thumbnailLoader;
        this.usingDrive = usingDrive;
    }

    public void setListMode(boolean listMode) {
        this.listMode = listMode;
        listView.setVisibility(listMode ? View.VISIBLE : View.GONE);
        gridView.setVisibility(listMode ? View.GONE : View.VISIBLE);
    }

    /** A pane out of account mode shows nothing to pick from and ignores clicks. */
    public void setAccountMode(boolean accountMode) {
        this.accountMode = accountMode;
        listView.setEnabled(accountMode);
        gridView.setEnabled(accountMode);
    }

    public boolean isUnderRoot(FileListItem root, FileListItem path) {
        String rootPath = root.file.getAbsolutePath();
        String itemPath = path.file.getAbsolutePath();
        return itemPath.equals(rootPath) || itemPath.startsWith(rootPath + File.separator);
    }

    public void navigateTo(FileListItem path, FileListItem root) {
        rootItem = root;
        currentItem = path;
        selectedItem = null;
        forceReload = true;
        reloadItems();
    }

    public void clearList() {
        items.clear();
        currentItem = null;
        selectedItem = null;
        loadedItem = null;
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists currentItem again when it changed since the last load or forceReload is set. Below
     * the root the list starts with the ".." entry.
     */
    public void reloadItems() {
        if (currentItem == null || (!forceReload && currentItem == loadedItem)) {
            return;
        }
        forceReload = false;
        loadedItem = currentItem;
        items.clear();
        if (driveManager == null) {
            if (rootItem != null && !currentItem.file.equals(rootItem.file)) {
                items.add(new FileListItem(currentItem));
            }
            File[] files = currentItem.file.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (accept(file)) {
                        items.add(new FileListItem(file, currentItem));
                    }
                }
            }
        } else {
            // The Drive folder is listed on the Drive executor; its rows come in when it returns.
            // Auth failures start recovery with 1020, which reloads the root on success.
            final FileListItem folder = currentItem;
            final int generation = ++loadGeneration;
            Tasks.call(driveManager.executor, new ListFolderTask(driveManager, folder.driveId, false, null, folder))
                    .addOnSuccessListener(new OnSuccessListener<Object>() {
                        @Override
                        public void onSuccess(Object listing) {
                            if (folder == loadedItem && generation == loadGeneration) {
                                items.addAll(((DriveBackupManager.BackupListing) listing).items);
                                sortItems();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            driveManager.handleError(e, 1020);
                        }
                    });
        }
        sortItems();
        adapter.notifyDataSetChanged();
    }

    /** Folders always pass; files pass when their extension belongs to a bit of filterType. */
    public boolean accept(File file) {
        if (file.isHidden()) {
            return false;
        }
        if (file.isDirectory() || filterType == 0 || filterType == -1) {
            return true;
        }
        String extension = FileHelper.getExtension(file.getName());
        return ((filterType & 2) != 0 && (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png")
                || extension.equals("gif") || extension.equals("bmp") || extension.equals("webp")))
                || ((filterType & 4) != 0 && extension.equals("xls"))
                || ((filterType & 8) != 0 && extension.equals("pdf"))
                || ((filterType & 0x10) != 0 && extension.equals("kml"))
                || ((filterType & 0x20) != 0 && extension.equals("dat"))
                || ((filterType & 0x40) != 0 && extension.equals("xlsx"));
    }

    /**
     * Picking the same order again flips the direction, another order starts ascending. Returns
     * the new direction.
     */
    public boolean applySortOrder(int order) {
        if (sortState.order == order) {
            sortState.ascending = !sortState.ascending;
        } else {
            sortState.order = order;
            sortState.ascending = true;
        }
        sortItems();
        adapter.notifyDataSetChanged();
        return sortState.ascending;
    }

    public void sortItems() {
        Collections.sort(items, new Comparator<FileListItem>() {
            @Override
            public int compare(FileListItem a, FileListItem b) {
                // ".." first, a Drive "more" placeholder last, then folders before files
                if (a.isRoot != b.isRoot) return a.isRoot ? -1 : 1;
                if (a.placeholder != b.placeholder) return a.placeholder ? 1 : -1;
                if (a.isDirectory != b.isDirectory) return a.isDirectory ? -1 : 1;
                int result;
                if (sortState.order == 2) {
                    result = Long.compare(a.modified, b.modified);
                } else if (sortState.order == 3) {
                    result = FileHelper.getExtension(a.name).compareTo(FileHelper.getExtension(b.name));
                } else {
                    result = 0;
                }
                if (result == 0) {
                    result = a.name.compareToIgnoreCase(b.name);
                }
                return sortState.ascending ? result : -result;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileListItem item = items.get(position);
        if (item.placeholder) {
            return;
        }
        if (allowSelect) {
            ((AbsListView) parent).setItemChecked(position, true);
        }
        selectedItem = item;
        if (item.isRoot && item.parent != null) {
            currentItem = item.parent;
        }
        ((SelectionListener) getActivity()).onItemSelected(this, currentItem, item);
    }

    /** Rows show the name over the date and size; grid cells show a thumbnail over the name. */
    public class FileAdapter extends ArrayAdapter<FileListItem> {

        public FileAdapter(Context context, ArrayList<FileListItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean grid = parent instanceof GridView;
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                Context context = getContext();
                float density = context.getResources().getDisplayMetrics().density;
                int size = (int) ((grid ? 88 : 48) * density);
                int padding = (int) (8 * density);
                row = new LinearLayout(context);
                row.setOrientation(grid ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                row.setGravity(grid ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
                row.setPadding(padding, padding, padding, padding);
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(image, new LinearLayout.LayoutParams(size, size));
                LinearLayout texts = new LinearLayout(context);
                texts.setOrientation(LinearLayout.VERTICAL);
                texts.setPadding(grid ? 0 : padding, 0, 0, 0);
                texts.addView(new TextView(context));
                texts.addView(new TextView(context));
                row.addView(texts);
            }
            FileListItem item = getItem(position);
            ImageView image = (ImageView) row.getChildAt(0);
            ViewGroup texts = (ViewGroup) row.getChildAt(1);
            ((TextView) texts.getChildAt(0)).setText(item.name);
            TextView details = (TextView) texts.getChildAt(1);
            details.setVisibility(grid || item.isRoot || item.placeholder ? View.GONE : View.VISIBLE);
            String date = DateFormat.getDateFormat(getContext()).format(new Date(item.modified));
            details.setText(item.isDirectory ? date : date + "   (" + FileHelper.formatFileSize(item.size, true) + ")");
            boolean thumbnail = thumbnailLoader != null && !item.isDirectory && item.driveId == null && !item.placeholder;
            image.setVisibility(thumbnail || grid ? View.VISIBLE : View.GONE);
            if (thumbnail) {
                thumbnailLoader.display(item.file.getPath(), image);
            } else {
                image.setImageDrawable(null);
            }
            return row;
        }
    }
}

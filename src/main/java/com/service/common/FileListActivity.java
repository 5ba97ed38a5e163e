/*
 * Lets the user browse local storage roots or Google Drive accounts in one or two FileListFragment
 * panes, then returns the chosen file or folder as the activity result. onCreate reads the intent
 * extras and the preferences kept for the current filterType, and sets up the panes and the
 * navigator. It then builds roots (Drive accounts plus a new-account entry, or storage volumes
 * once read permission is granted) and reopens the last location. Navigator picks go to selectRoot
 * and pane clicks come back through onItemSelected. updatePath keeps currentPath and the path
 * label in step, and returnSelection reads currentPath. saveState writes the sort order, view mode
 * and last location back to the same preferences file.
 */
package com.service.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.DialogUtils.GroupItem;
import com.service.secretary.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

import app.drive.DriveBackupManager;
import file.export.FileHelper;
import app.db.GroupNavAdapter;
import app.db.ImageLoader;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Fragments report item clicks through SelectionListener, so both panes call onItemSelected with
 * themselves as the first argument.
 */
public class FileListActivity extends AppCompatActivity
		implements FileListFragment.SelectionListener {

	public static final int IGNORED_ZERO = 0;
	// ids of the sort sub-menu items
	private static final int MENU_SORT_NAME = 2;
	private static final int MENU_SORT_DATE = 3;
	private static final int MENU_SORT_TYPE = 4;
	public TextView pathView;
	public GroupNavAdapter navigator;
	/**
	 * Taken from a resource flag. Code that touches rightPane checks this flag first, so the
	 * two-pane layout must contain file_list2 whenever the flag is true.
	 */
	public boolean twoPane;
	/**
	 * Set only when request 1020 returns. It is kept across recreation through the instance state
	 * and handed back to the caller by cancel().
	 */
	public boolean accountChanged = false;
	public DriveBackupManager driveClient;

	/**
	 * Positions match the navigator's positions, because getCurrentRoot indexes this list with the
	 * navigator's selected index. In Drive mode the last entry is the new-account item with id -1.
	 */
	public ArrayList<GroupItem> roots;

	/**
	 * Holds the directory from the "DefaultFolder" extra, or null when that extra is empty.
	 * loadRoots tries to open it first.
	 */
	public String defaultFolder = "";
	public boolean useListView = true;

	/**
	 * The item last passed to updatePath. It is null while a root is freshly opened, and
	 * returnSelection then refuses to finish.
	 */
	public FileListFragment.FileListItem currentPath;

	/**
	 * Bit flags from the "FilterTypeFile" extra, and the value -1 turns on selection mode (the FAB
	 * and the add menu item). The value is also part of the preferences file name.
	 */
	public int filterType = 0;
	public ImageLoader thumbnailLoader;
	public FileListFragment fragment;
	public FileListFragment rightPane;
	public MenuItem viewToggleItem;
	public MenuItem sortNameItem;
	public MenuItem sortDateItem;
	public MenuItem sortTypeItem;
	/**
	 * Menu id of the active sort (2, 3 or 4), kept as "IdMenuSort".
	 */
	public int sortId;
	public boolean sortAscending;
	/**
	 * Index of the root that selectRoot last opened, or -1. A cancelled Drive sign-in returns to
	 * this index.
	 */
	public int selectedIndex = -1;
	public boolean usingDrive;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The resource flag chooses between the two-pane layout and the single list layout.
		twoPane = this.getResources().getBoolean(R.bool.com_useListTwoPanes);
		int layout = twoPane ? R.layout.com_file_activity_twopane : R.layout.com_file_activity_list;
		DialogUtils.setupToolbarActivity(this, layout, android.R.string.search_go, true);
		if (savedInstanceState != null) {
			// Only a restored instance keeps the flag; a fresh start begins with false.
			accountChanged = savedInstanceState.getBoolean("AccountHasChanged", accountChanged);
		}
		Bundle arg = this.getIntent().getExtras();
		if (arg != null) {
			if (arg.containsKey("FilterTypeFile")) {
				filterType = arg.getInt("FilterTypeFile", 0);
			}
			if (arg.containsKey("DefaultFolder")) {
				String defaultFilePath = arg.getString("DefaultFolder");
				// Example: "/sdcard/Docs/a.pdf" that exists as a file becomes "/sdcard/Docs". A
				// directory or a missing path becomes its absolute path, and an empty extra
				// becomes null.
				if (StringUtils.isEmpty(defaultFilePath)) {
					defaultFilePath = null;
				} else {
					File defaultFile = new File(defaultFilePath);
					// try pick folder from file
					if (defaultFile.isFile()) {
						defaultFilePath = defaultFile.getParent();
					} else {
						defaultFilePath = defaultFile.getAbsolutePath();
					}
				}
				defaultFolder = defaultFilePath;
			}
			usingDrive = arg.getBoolean("usingDrive", false);
		}
		pathView = (TextView) this.findViewById(R.id.txtPath);
		// Bit 2 turns on thumbnails; for example filterType 6 (2|4) does. The list-view value set
		// here is only a default, because the stored "useViewList" preference overrides it.
		if ((filterType & 2) == 2) {
			thumbnailLoader = new ImageLoader(this);
			thumbnailLoader.targetSize = (int) getResources().getDimension(R.dimen.com_file_image_size);
			useListView = true;
		}

		SharedPreferences prefs = getPrefs();
		sortId = prefs.getInt("IdMenuSort", MENU_SORT_NAME);
		sortAscending = prefs.getBoolean("sortASC", true);
		useListView = prefs.getBoolean("useViewList", useListView);

		fragment = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentList);
		fragment.twoPane = twoPane;
		fragment.setupFragment(filterType, thumbnailLoader, usingDrive);

		// In two panes the left pane is locked to list mode with single choice, and the stored
		// view mode applies to the right pane that shows the contents.
		FileListFragment viewModePane = fragment;
		if (this.findViewById(R.id.file_list2) != null) {
			// two-pane layout
			fragment.listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			fragment.gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			fragment.setListMode(true);

			rightPane = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.file_list2);
			rightPane.twoPane = twoPane;
			rightPane.allowSelect = false;
			rightPane.setupFragment(filterType, thumbnailLoader, usingDrive);
			rightPane.setAccountMode(false);
			viewModePane = rightPane;
		}
		viewModePane.setListMode(useListView);

		navigator = new GroupNavAdapter(this, "files2x");
		navigator.pickListener = new GroupNavAdapter.PickListener() {
			@Override
			public void onPick(int index, long key, boolean isChoosing) {
				// Picks that happen while the navigator is still choosing are ignored, so only a
				// final pick reopens a root.
				if (!isChoosing) {
					FileListActivity.this.selectRoot(index);
				}
			}
		};

		// The stored sort is applied to the pane that lists the contents: the right pane in two
		// panes, otherwise the only pane.
		int order = sortIdToOrder(sortId);
		FileListFragment sortedPane = twoPane ? rightPane : fragment;
		FileListFragment.SortState sortState = sortedPane.sortState;
		sortState.order = order;
		sortState.ascending = sortAscending;

		if (usingDrive) {
			roots = new ArrayList<>();
			SharedPreferences prefs2 = getPrefs();
			// The last account is read only on a fresh start; after recreation index stays -1 and
			// the navigator keeps its own selection.
			String lastAccount = savedInstanceState == null ? prefs2.getString("Account", null) : null;
			int accountCount = prefs2.getInt("AccountsNumber", 0);
			int index = -1;
			// Accounts are stored as AccountName1..AccountNameN with "AccountsNumber" = N, and
			// empty names are skipped. Example: N=2, names a and b, last account b gives roots
			// [1:a, 2:b, -1:new] and index 1.
			for (int i = 1; i <= accountCount; i++) {
				String accountName = prefs2.getString("AccountName".concat(String.valueOf(i)), null);
				if (!StringUtils.isEmpty(accountName)) {
					if (StringUtils.equals(lastAccount, accountName)) {
						index = roots.size();
					}
					roots.add(new GroupItem(i, accountName));
				}
			}
			// add new account
			roots.add(new GroupItem(-1L, getString(R.string.com_drive_new_account), true));

			// Only the new-account entry exists, so it is selected and the list waits for a
			// sign-in.
			if (roots.size() == 1) {
				// if accounts are not defined then select new account and wait
				// for signIn
				navigator.setSelectedId(0L);
			}
			saveAccounts();
			if (index != -1) {
				navigator.setSelectedIndex(index);
			}

			// The new-account entry has no account, so the client gets an empty name.
			String accountName = (getCurrentRoot().id == -1L) ? "" : getAccountName();
			driveClient = new DriveBackupManager(this, accountName);
			// restrict the Drive listing to the MIME types of the file filter
			int filter = this.filterType;
			ArrayList<String> mimeTypes = new ArrayList<>();
			driveClient.mimeTypes = mimeTypes;
			// Each filter bit adds its MIME types; for example filterType 0x48 lists xlsx and pdf
			// files only.
			if ((filter & 2) == 2) {
				mimeTypes.add("image/jpeg");
				driveClient.mimeTypes.add("image/png");
				driveClient.mimeTypes.add("image/gif");
				driveClient.mimeTypes.add("image/bmp");
				driveClient.mimeTypes.add("image/jpg");
				driveClient.mimeTypes.add("image/webp");
			}
			if ((filter & 0x40) == 64) {
				driveClient.mimeTypes.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			}
			if ((filter & 4) == 4) {
				driveClient.mimeTypes.add("application/vnd.ms-excel");
			}
			if ((filter & 8) == 8) {
				driveClient.mimeTypes.add("application/pdf");
			}
			if ((filter & 0x10) == 16) {
				driveClient.mimeTypes.add("application/vnd.google-earth.kml+xml");
			}
			if ((filter & 0x20) == 32) {
				driveClient.mimeTypes.add("text/dat");
				driveClient.mimeTypes.add("application/octet-stream");
			}
			// Both panes share one Drive client, so an account switch in selectRoot reaches both
			// of them.
			fragment.driveManager = driveClient;
			if (twoPane) {
				rightPane.driveManager = driveClient;
			}
			if (!StringUtils.isEmpty(accountName)) {
				// force Drive Service creation
				driveClient.initDriveService(driveClient.getAccount(), "https://www.googleapis.com/auth/drive.readonly");
				SharedPreferences pref = getPrefs();
				String lastPath = pref.getString("ParentPath", null);
				String lastPathIds = pref.getString("ParentPath".concat("_Ids"), null);
				String lastRoot = pref.getString("Root", null);
				String lastRootIds = pref.getString("Root".concat("_Ids"), null);
				// The location is restored only when all four saved values are present. The id
				// lists were joined with a separator character and are split back on the same
				// character here.
				if (StringUtils.isEmpty(lastPath) || StringUtils.isEmpty(lastPathIds) || StringUtils.isEmpty(lastRoot) ||
						StringUtils.isEmpty(lastRootIds)) {
					selectCurrentRoot();
				} else {
					FileListFragment.FileListItem path = FileListFragment.createItem(new File(lastPath), lastPathIds.split("\u2022"), 0);
					FileListFragment.FileListItem root = FileListFragment.createItem(new File(lastRoot), lastRootIds.split("\u2022"), 0);
					updatePath(path);
					if (twoPane) {
						// The right pane is restored only if the saved path lies under the saved
						// root; otherwise the current root is opened fresh.
						if (fragment.isUnderRoot(root, path)) {
							fragment.navigateTo(root, root);
							rightPane.setAccountMode(true);
							rightPane.navigateTo(path, root);
						} else {
							selectCurrentRoot();
						}
					} else {
						fragment.navigateTo(path, root);
					}
				}
			}
		} else {
			// The value 542 is matched in onRequestPermissionsResult. If permission is already
			// held the roots load now; otherwise they load when the grant arrives.
			if (DialogUtils.requestPermissions(this, 542, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				loadRoots(savedInstanceState);
			}
		}
		// In selection mode the FAB confirms whatever currentPath holds, which can be a folder.
		boolean showFab = this.filterType == -1;
		if (showFab) {
			FloatingActionButton fab = (FloatingActionButton) this.findViewById(R.id.fabCheck);
			fab.setVisibility(View.VISIBLE);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FileListActivity.this.returnSelection();
				}
			});
		}
	}

	/**
	 * Fills roots with readable storage roots, hands them to the navigator, then opens the default
	 * folder, the saved location or the selected root, in that order of preference.
	 */
	public final void loadRoots(Bundle savedInstanceState) {
		// create Roots item list
		BufferedReader reader = null;
		try {
			roots = new ArrayList<>();
			// On API 18 and later, each app-specific external directory is climbed up to its
			// "Android" folder, whose parent is the volume root. Example:
			// /storage/emulated/0/Android/data/pkg/files gives /storage/emulated/0.
			if (Build.VERSION.SDK_INT >= 18) {
				StorageManager storageManager = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? this.getSystemService(StorageManager.class) : null;
				for (File f : ContextCompat.getExternalFilesDirs(this, null)) {
					if (f == null) {
						continue;
					}
					// climb up to the "Android" folder of the app-specific directory
					do {
						f = f.getParentFile();
					}
					while (f != null && !f.getPath().endsWith(File.separator + "Android"));
					if (f != null) {
						File pathRoot = f.getParentFile();
						if (pathRoot != null) {
							// one root - one name
							String rootName;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								// The label is the text after the last colon of the storage
								// volume's string form; below API 24 the path itself is used.
								String[] tokens = storageManager.getStorageVolume(pathRoot).toString().split(":");
								rootName = tokens[tokens.length - 1];
							} else {
								rootName = pathRoot.getPath();
							}
							// The id equals the position in the list, so ids stay unique among the
							// roots.
							roots.add(new GroupItem(roots.size(), pathRoot.getPath(), rootName));
						}
					}
				}
			} else {
				// On older devices the external storage directory is taken first, and unique stops
				// a path from being added twice across all three scans.
				HashSet<String> unique = new HashSet<>();
				File extObj = Environment.getExternalStorageDirectory();
				if (this.isReadableStorage(extObj)) {
					String path = extObj.getPath();
					roots.add(new GroupItem(roots.size(), path));
					unique.add(path);
				}
				// also check every parent folder below the file system root for other roots
				while (true) {
					extObj = extObj.getParentFile();
					// The scan stops before the file system root. For /mnt/sdcard only the
					// children of /mnt are listed, because the parent of "/" is null.
					if (extObj == null || extObj.getParentFile() == null) {
						break;
					}
					File[] files = extObj.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							File file = files[i];
							if (this.isReadableStorage(file)) {
								String path = file.getPath();
								if (path.endsWith("legacy") || path.endsWith("emulated")) {
									continue;
								}
								if (!unique.contains(path)) {
									unique.add(path);
									roots.add(new GroupItem(roots.size(), path));
								}
							}
						}
					}
				}
				// also check the mount table for mounted storages
				String FLAG_STRING = "vfat";
				String OTHER_FLAG = "/mnt";
				reader = new BufferedReader(new FileReader("/proc/mounts"));
				Log.d("StorageUtils", "/proc/mounts");
				String fileData;
				while ((fileData = reader.readLine()) != null) {
					Log.d("StorageUtils", fileData);
					if (fileData.contains(FLAG_STRING) || fileData.contains(OTHER_FLAG)) {
						// In a /proc/mounts line the first field is the device and the second is
						// the mount point. Only vold block devices outside the secure, asec, obb,
						// mapper and tmpfs entries are kept.
						StringTokenizer tokenizer = new StringTokenizer(fileData, " ");
						// skip the device field
						tokenizer.nextToken();
						String mountPoint = tokenizer.nextToken();
						if (fileData.contains("/dev/block/vold") && !fileData.contains("/mnt/secure")
								&&
								!fileData.contains("/mnt/asec") && !fileData.contains("/mnt/obb") &&
								!fileData.contains("/dev/mapper") && !fileData.contains("tmpfs")) {
							if (unique.contains(mountPoint)) {
								continue;
							}
							if (!this.isReadableStorage(new File(mountPoint))) {
								continue;
							}
							unique.add(mountPoint);
							roots.add(new GroupItem(roots.size(), mountPoint));
						}
					}
				}
			}
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException io_e) {
			ErrorReporter.logError(io_e, this);
		} catch (Exception e) {
			ErrorReporter.logError(e, this);
		} finally {
			FileHelper.closeQuietly(reader);
		}

		// When nothing was found, the parent of the download directory serves as the only root.
		if(roots.size() == 0) {
			// try default external path
			File file = FileHelper.getDownloadDirectory(this);
			if(file != null) {
				file = file.getParentFile();
			}
			if(file != null) {
				roots.add(new GroupItem(0L, file.getPath()));
			}
		}

		navigator.setRoots(getString(android.R.string.search_go), roots);
		// try to restore the default folder or the last path
		int index = 0;
		String lastPath = null;
		String lastRoot = null;
		// The default folder wins only on a fresh start and only if it exists. Its index is that
		// of the first root whose name is a prefix of it. If no root matches, lastRoot stays null
		// and the saved preferences are used instead.
		if (!StringUtils.isEmpty(defaultFolder) && savedInstanceState == null) {
			if (new File(defaultFolder).exists()) {
				lastPath = defaultFolder;
				for (GroupItem root : roots) {
					// select it
					if (defaultFolder.startsWith(root.name)) {
						lastRoot = root.name;
						break;
					}
					index++;
				}
			}
		}

		if (lastRoot == null) {
			SharedPreferences prefs = getPrefs();
			lastPath = prefs.getString("ParentPath", null);
			lastRoot = prefs.getString("Root", null);
			index = navigator.getSelectedIndex();
		}
		String restorePath = null;
		// A different index is applied only if the navigator has that many entries. Otherwise
		// restorePath stays null and the current root opens.
		if (navigator.getSelectedIndex() != index) {
			// pick default root
			if (navigator.getCount() > index) {
				navigator.setSelectedIndex(index);
				navigator.setSelectedId(getCurrentRoot().id);
				restorePath = lastPath;
			}
		} else {
			restorePath = lastPath;
		}

		// The saved path must still exist. In two panes it must also lie under the root, or the
		// code falls through to selectCurrentRoot.
		if (restorePath != null && lastRoot != null) {
			FileListFragment.FileListItem lastPathItem = FileListFragment.createItemFromPath(restorePath);
			FileListFragment.FileListItem lastRootItem = FileListFragment.createItemFromPath(lastRoot);
			if (lastPathItem.file.exists()) {
				updatePath(lastPathItem);
				if (twoPane) {
					if (fragment.isUnderRoot(lastRootItem, lastPathItem)) {
						fragment.navigateTo(lastRootItem, lastRootItem);
						rightPane.setAccountMode(true);
						rightPane.navigateTo(lastPathItem, lastRootItem);
						return;
					}
				} else {
					fragment.navigateTo(lastPathItem, lastRootItem);
					return;
				}
			}
		}
		selectCurrentRoot();
	}

	public final void selectCurrentRoot() {
		selectRoot(this.navigator.getSelectedIndex());
	}

	/**
	 * Clears the path label, then opens the root at groupIndex in the left pane and empties the
	 * right pane. The new-account entry starts a Drive sign-in and returns before anything is
	 * selected.
	 */
	public final void selectRoot(int groupIndex) {
		updatePath(null);
		if (this.roots.isEmpty()) {
			this.selectedIndex = -1;
			this.fragment.clearList();
		} else {
			// Returning here leaves selectedIndex unchanged, so a cancelled sign-in can go back to
			// the previous account.
			if (this.usingDrive && this.roots.get(groupIndex).id == -1L) {
				Intent signIn = DriveBackupManager.signInIntent(this, "https://www.googleapis.com/auth/drive.readonly");
				startActivityForResult(signIn, 1005);
				return;
			}
			this.selectedIndex = groupIndex;
			FileListFragment.FileListItem root;
			String folder = roots.get(groupIndex).name;
			// Old choices are cleared so no highlight from the previous root remains.
			ListView listView = fragment.listView;
			if (listView != null) {
				listView.clearChoices();
			}
			GridView gridView = fragment.gridView;
			if (gridView != null) {
				gridView.clearChoices();
			}
			DriveBackupManager driveManager = fragment.driveManager;
			// For Drive the client switches to the account named by the root and lists from the
			// item with the id "root". Local roots open their path directly.
			if (driveManager != null) {
				driveManager.accountName = folder;
				driveManager.initDriveService(driveManager.getAccount(), "https://www.googleapis.com/auth/drive.readonly");
				root = new FileListFragment.FileListItem("root", "Drive",
						0L, 0L, true, null);
			} else {
				root = FileListFragment.createItemFromPath(folder);
			}
			this.fragment.navigateTo(root, root);
		}
		if (this.twoPane) {
			this.rightPane.setAccountMode(false);
			this.rightPane.clearList();
		}
	}

	public final String getAccountName() {
		return getCurrentRoot().displayName;
	}

	/**
	 * Stores path as currentPath and shows it relative to the current root. Example: root
	 * "/storage/emulated/0" and path "/storage/emulated/0/Download" show "/Download". A null path
	 * shows "/Drive" in Drive mode and an empty label otherwise.
	 */
	public final String updatePath(FileListFragment.FileListItem path) {
		this.currentPath = path;
		String val = "";
		if (path != null) {
			try {
				String root = (roots == null) ? "" : getCurrentRoot().name;
				String pathStr = path.getPath();
				val = pathStr.startsWith(root) ? pathStr.substring(root.length()) : pathStr;
			} catch (Exception exp) {
				ErrorReporter.logError(exp, this);
			}
		} else if (usingDrive) {
			// roots
			val = "/Drive";
		}
		this.pathView.setText(val);
		return val;
	}

	/**
	 * The navigator's selected index must be a valid position in roots.
	 */
	public final GroupItem getCurrentRoot() {
		return roots.get(navigator.getSelectedIndex());
	}

	@Override
	public void onItemSelected(FileListFragment fragment, FileListFragment.FileListItem parent, FileListFragment.FileListItem item) {
		try {
			if (item.isRoot) {
				fragment.forceReload = true;
				fragment.reloadItems();
			} else {
				this.updatePath(item);
				FileListFragment.FileListItem selected = this.currentPath;
				if (selected.isDirectory) {
					if (this.twoPane) {
						this.rightPane.setAccountMode(true);
						this.rightPane.navigateTo(this.currentPath, this.fragment.rootItem);
					} else {
						FileListFragment list = this.fragment;
						list.currentItem = selected;
						list.selectedItem = null;
						list.forceReload = false;
						list.reloadItems();
					}
				} else {
					this.returnSelection();
				}
			}
		} catch (Exception exp) {
			ErrorReporter.logError(exp, this);
		}
	}

	/**
	 * Opens item (a folder just made in parent) in the pane and shows its path; the pane keeps
	 * the left pane's root.
	 */
	public final void showFragment(FileListFragment pane, FileListFragment.FileListItem parent, FileListFragment.FileListItem item) {
		updatePath(item);
		pane.setAccountMode(true);
		pane.navigateTo(item, fragment.rootItem);
	}

	/**
	 * Returns false and keeps the activity open when nothing is selected or the path cannot be
	 * read; otherwise it sets RESULT_OK and finishes. Drive results carry "DriveId" and "Account";
	 * local results carry "FileName".
	 */
	public final boolean returnSelection() {
		try {
			if (this.currentPath == null) {
				return false;
			}
			Intent intent = new Intent();
			if (usingDrive) {
				intent.putExtra("DriveId", currentPath.driveId);
				intent.putExtra("Account", getAccountName());
			} else {
				intent.putExtra("FileName", currentPath.getPath());
			}
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		} catch (IOException io_exception) {
			ErrorReporter.logError(io_exception, this);
			return false;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.com_activity_filedialog, menu);
		boolean isSelecting = this.filterType == -1;
		if (isSelecting && !usingDrive) {
			menu.findItem(R.id.com_menu_add).setVisible(true);
		}
		this.viewToggleItem = menu.findItem(R.id.com_menu_view);
		FileListFragment fr = twoPane ? rightPane : fragment;
		this.updateViewIcon(fr.listMode);
		MenuItem menu_sorting = menu.findItem(R.id.com_menu_sort);
		SubMenu sm = menu_sorting.getSubMenu();
		this.sortNameItem = sm.add(0, MENU_SORT_NAME, 1, R.string.com_name);
		this.sortDateItem = sm.add(0, MENU_SORT_DATE, 2, R.string.com_date);
		this.sortTypeItem = sm.add(0, MENU_SORT_TYPE, 3, R.string.com_type);
		this.sortNameItem.setCheckable(true);
		this.sortDateItem.setCheckable(true);
		this.sortTypeItem.setCheckable(true);

		// set checked item
		// and image
		MenuItem mi = (sortId == MENU_SORT_DATE) ? sortDateItem : (sortId == MENU_SORT_TYPE) ?
				sortTypeItem : sortNameItem;
		mi.setChecked(true);
		// A descending sort is marked with the chevron icon on the checked item.
		if (!sortAscending) {
			menu.findItem(sortId).setIcon(R.drawable.com_ic_chevron_up);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		int id = mi.getItemId();
		if (id == R.id.com_menu_cancel) {
			this.cancel();
			return true;
		} else if (id == R.id.com_menu_add) {
			// Asks for a name and passes it to FileNameOkListener, which gets this activity.
			DialogUtils.showSimpleInputDialog("", R.string.com_addFile, R.string.com_name, this,
					0, new FileNameOkListener(this));
			return true;
		} else if (id == R.id.com_menu_home) {
			this.selectCurrentRoot();
		} else if (id == R.id.com_menu_view) {
			FileListFragment fr;
			if (this.twoPane) {
				rightPane.setListMode(!rightPane.listMode);
				fr = rightPane;
			} else {
				fragment.setListMode(!fragment.listMode);
				fr = fragment;
			}
			this.updateViewIcon(fr.listMode);
		} else if (id == R.id.com_menu_sort) {
			return true;
		} else if (this.sortIdToOrder(id) != 0) {
			// Only sort ids reach this branch; any other id goes to the default handling below.
			sortId = mi.getItemId();
			sortNameItem.setChecked(false);
			sortDateItem.setChecked(false);
			sortTypeItem.setChecked(false);
			sortNameItem.setIcon(null);
			sortDateItem.setIcon(null);
			sortTypeItem.setIcon(null);

			// applySortOrder's result is stored as the new direction, and only the left pane's
			// result is kept.
			int order = this.sortIdToOrder(sortId);
			if (order != 0) {
				sortAscending = fragment.applySortOrder(order);
				if (twoPane)
					rightPane.applySortOrder(order);
			}

			mi.setChecked(true);
			if (!sortAscending) {
				mi.setIcon(R.drawable.com_ic_chevron_up);
			}
			return true;
		}
		return super.onOptionsItemSelected(mi);
	}

	/**
	 * Maps the sort menu ids 2, 3 and 4 to orders 1, 2 and 3, and any other id to 0. That 0 lets
	 * onOptionsItemSelected tell sort clicks apart from other menu items.
	 */
	public final int sortIdToOrder(int idMenu) {
		switch (idMenu) {
			case MENU_SORT_NAME:
				return 1;
			case MENU_SORT_DATE:
				return 2;
			case MENU_SORT_TYPE:
				return 3;
		}
		return 0;
	}

	@Override
	public void onDestroy() {
		// State is saved before the thumbnail cache is cleared.
		this.saveState();
		// clear memory
		if (thumbnailLoader != null) {
			thumbnailLoader.clearCache();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Google-drive accounts
			case (1005):
				// Called after sign-in attempt.
				if (resultCode == Activity.RESULT_OK) {
					String name = DriveBackupManager.getAccountEmail(this, data);
					boolean found = false;
					GroupItem item = null;
					// The search stops before the last entry, the new-account item. A match simply
					// selects that account.
					for (int i = 0; i < roots.size() - 1; i++) {
						item = roots.get(i);
						if (StringUtils.equals(item.displayName, name)) {
							navigator.selectPosition(i, false);
							found = true;
							break;
						}
					}
					if (!found) {
						// add group to roots
						int id = roots.size() - 1;
						roots.add(id, new GroupItem(id, name));
						saveAccounts();
						navigator.selectPosition(id, false);
						navigator.setSelectedId(id);
						selectRoot(id);
						// update preferences
						id = roots.size() - 1;
						SharedPreferences.Editor editor = getPrefs().edit();
						editor.putInt("AccountsNumber", id);
						editor.putString("AccountName".concat(String.valueOf(id)), name);
						editor.apply();
					}
				} else if (selectedIndex != -1) {
					// return to the previously selected account
					navigator.selectPosition(selectedIndex, true);
				} else {
					cancel();
				}
				break;
			case (1020):
				// The OK result reopens the current root. Otherwise a new-account selection falls
				// back to the first account, or the current account is removed.
				accountChanged = true;
				if (resultCode == Activity.RESULT_OK) {
					selectCurrentRoot();
					break;
				} else if (getCurrentRoot().id == -1L) {
					if (roots.size() > 1) {
						// select older group
						navigator.selectPosition(0, true);
						selectRoot(0);
						break;
					}
				} else {
					String name = getAccountName();
					// remove the current account from the preferences
					for (int i = 0; i < roots.size() - 1; i++) {
						GroupItem item = roots.get(i);
						if (StringUtils.equals(item.displayName, name)) {
							roots.remove(i);
							saveAccounts();
							// update preferences
							int lastId = roots.size() - 1;
							SharedPreferences.Editor editor = getPrefs().edit();
							editor.putInt("AccountsNumber", lastId);
							for (int j = i; j < roots.size() - 1; j++) {
								item = roots.get(j);
								editor.putString("AccountName".concat(String.valueOf(j + 1)),
										item.displayName);
							}
							editor.apply();
							break;
						}
					}
					if (roots.size() > 1) {
						navigator.selectPosition(0, true);
						selectRoot(0);
						break;
					}
				}
				// Reached when no account is left to show, so the activity finishes as cancelled.
				cancel();
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// The request code matches the one used in onCreate, and a denial ends the activity as
		// cancelled.
		if (requestCode == 542) {
			if (DialogUtils.isPermissionGranted(this, grantResults)) {
				loadRoots(null);
			} else {
				cancel();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.saveState();
		outState.putBoolean("AccountHasChanged", accountChanged);
	}

	/**
	 * Does nothing until the left pane has a current item. In two panes the right pane's item and
	 * root are preferred, with the left pane's as fallback. The values are written under
	 * "ParentPath" and "Root" for the next start.
	 */
	public final void saveState() {
		if (fragment.currentItem == null) {
			return;
		}
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("IdMenuSort", sortId);
		editor.putBoolean("sortASC", sortAscending);
		editor.putBoolean("useViewList", useListView);
		if (usingDrive) {
			editor.putString("Account", getAccountName());
		}

		FileListFragment.FileListItem parent = null;
		if (twoPane) {
			parent = rightPane.currentItem;
		}
		if (parent == null) {
			parent = fragment.currentItem;
		}
		parent.saveTo("ParentPath", editor);
		FileListFragment.FileListItem root = null;
		if (twoPane) {
			root = rightPane.rootItem;
		}
		if (root == null) {
			root = fragment.rootItem;
		}
		root.saveTo("Root", editor);
		editor.apply();
	}

	public final void cancel() {
		// The flag is returned so the caller learns about account changes even when nothing was
		// picked.
		Intent intent = new Intent();
		intent.putExtra("AccountHasChanged", accountChanged);
		this.setResult(Activity.RESULT_CANCELED, intent);
		this.finish();
	}

	public final SharedPreferences getPrefs() {
		// Example: filterType 2 uses the file "files2x2", so each filter keeps its own sort, view
		// mode and last location.
		return getSharedPreferences("files2x".concat(String.valueOf(filterType)), Context.MODE_PRIVATE);
	}

	public final void updateViewIcon(boolean listMode) {
		// Also records the mode for saveState. The icon and title offer the other mode, so list
		// mode shows the grid option.
		this.useListView = listMode;
		if (this.useListView) {
			this.viewToggleItem.setTitle(R.string.com_viewgrid);
			this.viewToggleItem.setIcon(R.drawable.com_ic_view_grid_outline);
		} else {
			this.viewToggleItem.setTitle(R.string.com_viewlist);
			this.viewToggleItem.setIcon(R.drawable.com_ic_format_list_bulleted);
		}
	}

	public final void saveAccounts() {
		// Pushes the current account list to the navigator under a "Google Drive" heading. It is
		// called after each change to roots.
		this.navigator.setRoots("Google Drive", roots);
	}

	public final boolean isReadableStorage(File stat) {
		// Empty folders are rejected as well, because at least one entry is required.
		return stat.isDirectory() && !stat.isHidden() && stat.canRead() && stat.listFiles() != null && stat.listFiles().length > 0;
	}
}

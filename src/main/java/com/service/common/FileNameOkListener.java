/*
 * Creates a subfolder named by the prompt's text inside the folder the file list is showing, then
 * opens it in the right pane in two-pane layouts, else in the single fragment. Nothing happens
 * when no folder is current, and a failed creation shows an error.
 */
package com.service.common;

import java.io.File;

import file.export.FileHelper;
import util.ErrorReporter;

/**
 * Listener for a filename entered at a prompt.
 */
public class FileNameOkListener implements DialogUtils.OkCallback {
    public final FileListActivity activity;

    @Override
    public void onOkClicked(int which, String inputText) {
        FileListFragment.FileListItem currentFile = activity.currentPath;
        if (currentFile != null) {
            File dir = new File(currentFile.folder, inputText);
            // A false result from ensureDirectory leaves createdDir null and sends control to the
            // error branch below.
            File createdDir = FileHelper.ensureDirectory(dir)? dir : null;
            if (createdDir != null) {
                FileListFragment fileListFragment =
                        activity.twoPane ? activity.rightPane : activity.fragment;
                activity.showFragment(fileListFragment, activity.currentPath,
                        new FileListFragment.FileListItem(createdDir, activity.currentPath));
            } else {
                ErrorReporter.showError(activity, 2131624197);
            }
        }
    }

    public FileNameOkListener(FileListActivity fileListActivity) {
        this.activity = fileListActivity;
    }
}

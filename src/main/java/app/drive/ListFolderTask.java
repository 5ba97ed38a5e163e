/*
 * Lists one Drive folder for a file browser and returns a BackupListing of FileListItems. It
 * builds a query for the non-trashed children of folderId, optionally narrowed to the manager's
 * MIME types, runs it on the calling thread and converts the results. Paged calls fetch 100
 * entries at a time and store the next page token in the listing's title. The first page of any
 * folder other than root begins with an entry built from parentItem.
 */
package app.drive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.service.common.FileListFragment;

import text.StringBuilders;

import util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ListFolderTask implements Callable {

    public final DriveBackupManager outer;
    public final String folderId;
    public final boolean paged;
    public final String pageToken;
    public final FileListFragment.FileListItem parentItem;

    public ListFolderTask(DriveBackupManager outer, String folderId, boolean paged, String pageToken, FileListFragment.FileListItem parentItem) {
        this.outer = outer;
        this.folderId = folderId;
        this.paged = paged;
        this.pageToken = pageToken;
        this.parentItem = parentItem;
    }

    @Override
    public Object call() throws IOException {

        Drive.Files.List listRequest = outer.drive.files().list()
            .setSpaces("drive")
            .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, parents)");

        // With folderId abc, the query so far reads trashed=false and 'abc' in parents.
        StringBuilder query = new StringBuilder();
        query.append(" trashed=false ");
        query.append(" and '");
        query.append(folderId);
        query.append("' in parents");
        // Folders are always listed; files only when their MIME type is in the filter.
        List<String> mimeTypes = outer.mimeTypes;
        if (mimeTypes != null && mimeTypes.size() > 0) {
            StringBuilders.appendAll(query, " and (mimeType='", "application/vnd.google-apps.folder", "'");
            for (String mimeType : outer.mimeTypes) {
                StringBuilders.appendAll(query, " or mimeType = '", mimeType, "'");
            }
            query.append(")");
        }
        // Ordering by folder and then name puts folders ahead of files, with each group sorted by
        // name.
        listRequest.setQ(query.toString()).setOrderBy("folder, name");
        if (paged) {
            listRequest.setPageSize(100);
            if (pageToken != null) listRequest.setPageToken(pageToken);
        }
        FileList fl = listRequest.execute();
        DriveBackupManager.BackupListing listing = outer.new BackupListing();
        listing.items = new ArrayList<>();
        // An unpaged call, or a paged call without a token, counts as a first page. Only then, and
        // only below root, is the parent entry added.
        if ((!paged || pageToken == null) && !StringUtils.equals(folderId, "root")) {
            listing.items.add(new FileListFragment.FileListItem(parentItem));
        }
        if (paged) {
            listing.title = fl.getNextPageToken();
        }

        for (File file : fl.getFiles()) {
            // Files without a size, such as folders, get 0L.
            listing.items.add(new FileListFragment.FileListItem(
                file.getId(), file.getName(), file.getModifiedTime().getValue(),
                file.getSize() != null ? file.getSize() : 0L,
                StringUtils.equals(file.getMimeType(), "application/vnd.google-apps.folder"),
                parentItem
            ));
        }
        // A page of exactly 100 files may have more behind it, so a placeholder row named ... is
        // appended; a shorter page gets none.
        if (paged && fl.getFiles().size() == 100) {
            FileListFragment.FileListItem item = new FileListFragment.FileListItem("...", 0L, 0L, false, false, parentItem);
            item.placeholder = true;
            listing.items.add(item);
        }
        return listing;
    }
}

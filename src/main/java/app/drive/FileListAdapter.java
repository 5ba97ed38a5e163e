/*
 * Fills two-line rows for Drive backup files. The first line shows the file description; the
 * second shows the modified time, formatted by the manager, followed by the file size in
 * parentheses.
 */
package app.drive;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.api.services.drive.model.File;

import file.export.FileHelper;

import java.util.List;

public class FileListAdapter extends ArrayAdapter<File> {

    public final DriveBackupManager owner;
    public final List<File> files;

    public FileListAdapter(DriveBackupManager owner, Context context, int resource, int textViewResourceId, List<File> objects, List<File> files) {
        super(context, resource, textViewResourceId, objects);
        this.owner = owner;
        this.files = files;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        TextView text2 = (TextView) view.findViewById(android.R.id.text2);

        // Rows read from files rather than from the adapter's own items, so position must index
        // both lists the same way.
        File file = this.files.get(position);

        text1.setText(file.getDescription());
        // formatDate needs the manager's date and time formats set, as start does; a row reads
        // like date, bullet, time, then the size.
        text2.setText(new StringBuilder(DriveBackupManager.formatDate(owner, file.getModifiedTime(), true))
                .append("   (")
                .append(FileHelper.formatFileSize(file.getSize(), true))
                .append(")")
        );

        return view;
    }
}

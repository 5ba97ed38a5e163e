/*
 * Dialog click handler that asks the owning pager adapter's report page to share the report, using
 * the export mode and name given when the listener was built.
 */
package com.service.secretary;

import android.content.DialogInterface;

import file.export.FileHelper;

public class ConfirmClickListener implements DialogInterface.OnClickListener
{
    public final PublisherDetailActivity.PublisherPagerAdapter owner;
    public final FileHelper.ExportAction exportMode;
    public final String name;

    public ConfirmClickListener(PublisherDetailActivity.PublisherPagerAdapter owner, FileHelper.ExportAction exportMode, String name)
    {
        this.owner = owner;
        this.exportMode = exportMode;
        this.name = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The which argument is never read, so any button this listener is attached to starts the
        // share.
        owner.reportPage.shareReport(exportMode, name);
    }
}

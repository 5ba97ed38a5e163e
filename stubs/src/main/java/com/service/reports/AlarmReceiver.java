// Stand-in for the companion reports app, another program that is not installed here. The import
// settings ask it for its data with an ordered broadcast (action "com.service.import", addressed
// to com.service.reports.AlarmReceiver, extra "fromPackage"); it answers with the URI of a copy of
// its database as the result data, or with nothing. This receiver answers with the database file
// it was given. Register it where the companion would be:
// context.registerReceiver(new AlarmReceiver(file), new IntentFilter("com.service.import"), Context.RECEIVER_EXPORTED)
// (Robolectric delivers the app's addressed broadcast to it because the class names match).
package com.service.reports;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class AlarmReceiver extends BroadcastReceiver {

    public final File database;

    public AlarmReceiver(File database) {
        this.database = database;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.service.import".equals(intent.getAction())) {
            setResultData(database != null && database.exists() ? Uri.fromFile(database).toString() : "");
        }
    }
}

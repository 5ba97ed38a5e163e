/*
 * Forwards a preference click to either the import handler or the browse handler of one
 * ImportPreferenceBase, chosen by the type given at construction.
 */
package com.service.common.preferences;

import android.preference.Preference;

public final class PreferenceClickListener
        implements Preference.OnPreferenceClickListener {
    // Selects which handler the click is forwarded to
    public final int type;
    public final ImportPreferenceBase preferenceBase;

    public PreferenceClickListener(ImportPreferenceBase importPreferenceBase, int type) {
        this.type = type;
        preferenceBase = importPreferenceBase;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (type) {
            case 0:
                return ImportPreferenceBase.onImportClick(preferenceBase, preference);
            // Every type other than 0 runs the browse handler, and its boolean result is returned
            // as whether the click was handled.
            default:
                return ImportPreferenceBase.onBrowseClick(preferenceBase, preference);
        }
    }
}

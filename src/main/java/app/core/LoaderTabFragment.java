/*
 * Base fragment for tabs that load data through a LoaderManager. It saves its tab index and lets
 * subclasses add their own state through onSaveState and onRestoreState. A subclass must assign
 * loaderCallbacks before the first initLoader call.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

public abstract class LoaderTabFragment extends Fragment
{
    public Context context;
    public LoaderManager.LoaderCallbacks loaderCallbacks;
    public int tab;
    /**
     * Set on the first initLoader call. It is a plain field and is not saved, so a new fragment
     * instance starts again from false.
     */
    public boolean loaderStarted = false;

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        bundle.putInt("keyTab", tab);
        onSaveState(bundle);
    }    public abstract void onSaveState(Bundle bundle);

    /**
     * Builds a bundle with the same contents that onSaveInstanceState writes, for use outside the
     * framework's save cycle.
     */
    public Bundle createSaveBundle()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("keyTab", tab);
        onSaveState(bundle);
        return bundle;
    }

    public void initLoader(Bundle args)
    {
        if (!loaderStarted)
        {
            loaderStarted = true;
            // Uses loader id 0, and forceLoad starts loading at once instead of waiting for the
            // loader's start. Later calls do nothing, even with different args.
            LoaderManager.getInstance(this).initLoader(0, args, loaderCallbacks).forceLoad();
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        context = getContext();
        if (bundle != null)
        {
            // The tab is read only when the key is present, but onRestoreState runs for any
            // non-null bundle.
            if (bundle.containsKey("keyTab"))
                tab = bundle.getInt("keyTab");
            onRestoreState(bundle);
        }
    }

    public abstract void onRestoreState(Bundle bundle);

}

/*
 * Base fragment that keeps a tab index and an item id. They are restored in onCreate and written
 * back in onSaveInstanceState under the keys "keyTab" and "_id".
 */
package app.core;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class IdTabFragment extends Fragment
{

    public int tab;
    public long itemId;
    public Bundle stateBundle;
    public Context context;

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        context = getContext();
        // Saved state wins over the fragment arguments, and only saved state supplies the tab; on
        // a first creation the tab stays 0.
        if (savedState != null)
        {
            stateBundle = savedState;
            tab = savedState.getInt("keyTab");
        }
        else
            stateBundle = getArguments();
        // The id is -1 when there is no bundle at all or when the bundle lacks "_id".
        itemId = stateBundle != null ? stateBundle.getLong("_id", -1) : -1;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        bundle.putLong("_id", itemId);
        bundle.putInt("keyTab", tab);
    }

}

/*
 * Base fragment that keeps a tab index across recreation under the key "keyTab".
 */
package app.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class TabStateFragment extends Fragment
{

    public int tab;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // With no saved state, tab keeps its default of 0.
        if (bundle != null)
            tab = bundle.getInt("keyTab");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        bundle.putInt("keyTab", tab);
    }

}

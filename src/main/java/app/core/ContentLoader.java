package app.core;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class ContentLoader<D> extends AsyncTaskLoader<D> {

    public ContentLoader(Context context) {
        super(context);
        onContentChanged();
    }

    @Override
    protected void onStartLoading() {
        // take a pending content change and reload if there was one
        boolean contentChanged = takeContentChanged();
        if (contentChanged) {
            forceLoad();
        }
    }

}

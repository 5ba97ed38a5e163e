package app.core;

import android.content.Context;

public abstract class ContentLoader<D> extends g0.a_2<D> {

    public ContentLoader(Context context) {
        super(context);
        f();
    }

    @Override
    public void h() {
        // take a pending content change and reload if there was one
        boolean contentChanged = g;
        g = false;
        h |= contentChanged;
        if (contentChanged) {
            e();
        }
    }

}

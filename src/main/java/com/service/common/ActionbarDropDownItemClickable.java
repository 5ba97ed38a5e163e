package com.service.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.secretary.R;

/**
 * A clickable widget used in the drop down list on the action bar.
 * A checked item is highlighted and its text is tinted.
 */
public class ActionbarDropDownItemClickable extends RelativeLayout implements Checkable {
    public boolean checked;
    public TextView textView;
    public Context context;

    public ActionbarDropDownItemClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * textView is only assigned in onFinishInflate, so this must not run before inflation
     * finishes. Checked items take the selected background and accent text color; unchecked ones
     * go transparent with the drawer text color.
     */
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checked) {
            setBackgroundResource(R.color.com_actionbar_dropdown_item_selected);
            textView.setTextColor(DialogUtils.getAccentColor(context));
        } else {
            setBackgroundResource(android.R.color.transparent);
            textView.setTextColor(getResources().getColor(R.color.com_drawer_item_text));
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /** Flips the checked flag without updating the item's colors. */
    @Override
    public void toggle() {
        this.checked = !this.checked;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain a TextView with the platform text1 id, since setChecked uses it
        // without a null check.
        textView = (TextView) findViewById(android.R.id.text1);
    }

}

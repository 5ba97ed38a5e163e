/*
 * Drawer row that restyles itself when its checked state changes: the background, the title color
 * and, when present, the icon tint follow the flag. Two optional styled attributes, read once at
 * construction, decide whether unchecking removes the icon tint and which color marks a checked
 * row. Child views are found only after inflation, so setChecked needs onFinishInflate to have run
 * first.
 */
package com.service.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.secretary.R;

import app.core.StyleableIds;
import app.widget.CheckableRelativeLayout;

/**
 * A clickable widget used in the main navigation drawer.
 * A checked item is highlighted and its text and icon are tinted.
 */
public class DrawerListItemClickable extends CheckableRelativeLayout {
    public TextView titleView;
    public ImageView iconView;
    public boolean clearTintOnUncheck;
    public int tintColor = 0;

    public DrawerListItemClickable(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without attributes, clearTintOnUncheck stays false and tintColor stays 0, and 0 later
        // means the accent color is used.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(
                    attrs, StyleableIds.secondPairAttrs);
            clearTintOnUncheck = a.getBoolean(0, false);
            tintColor = a.getColor(1, tintColor);
            a.recycle();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setBackgroundResource(checked ? R.color.com_drawer_item_selected : android.R.color.transparent);
        if (checked) {
            // A tint of 0 is replaced by the accent color on the first check and cached in the
            // field, so later checks skip the lookup.
            if (this.tintColor == 0) this.tintColor = DialogUtils.getAccentColor(context);
            titleView.setTextColor(this.tintColor);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleView.setTextColor(context.getColor(R.color.com_drawer_item_text));
        } else {
            titleView.setTextColor(getResources().getColor(R.color.com_drawer_item_text));
        }
        // A layout without imageResIcon, or an icon with no drawable, gets only the background and
        // text changes.
        if (iconView != null) {
            Drawable drw = iconView.getDrawable();
            if (drw != null) {
                if (checked) {
                    if (this.tintColor == 0) this.tintColor = DialogUtils.getAccentColor(context);
                    // mutate() keeps this filter on this drawable instead of on state shared with
                    // other drawables loaded from the same resource.
                    drw.mutate().setColorFilter(this.tintColor, PorterDuff.Mode.SRC_ATOP);
                } else if (clearTintOnUncheck) {
                    drw.mutate().clearColorFilter();
                } else {
                    drw.mutate().setColorFilter(getResources().getColor(R.color.com_drawer_icon), PorterDuff.Mode.SRC_ATOP);
                }
                iconView.setImageDrawable(drw);
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) this.findViewById(android.R.id.text1);
        iconView = (ImageView) this.findViewById(R.id.imageResIcon);
    }
}

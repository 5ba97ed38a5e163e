/*
 * Each ChartDataSet gets a view built in code, with no layout file. getItemViewType sorts the
 * items into three pools (entries, header-like text rows and separators), so a recycled view only
 * comes back for the same kind of row, and getView rebuilds it from the item's flags. The type,
 * enabled state, id and view are all read from the items list by position. isEnabled together with
 * areAllItemsEnabled keeps headers, titles, separators, unselectable items and hidden items from
 * taking clicks, and each row's id is the item's own id field.
 */
package app.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter of the drawer, the group pickers and the choice dialogs. Each item is a
 * ChartDataSet: a title, a section header, a separator or an entry with an id, a name, an
 * optional second line and an icon (a resource, a drawable or a contact photo).
 */
public class DrawerAdapter extends ArrayAdapter<DrawerAdapter.ChartDataSet> {

    /**
     * The same list the ArrayAdapter is given; getView, getItemViewType, isEnabled and getItemId
     * all read rows from it by position.
     */
    public final List<ChartDataSet> items;

    public DrawerAdapter(Context context, List<ChartDataSet> items) {
        super(context, 0, items);
        this.items = items;
    }

    public static class ChartDataSet {
        public static final int TYPE_ITEM = 0;
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_SEPARATOR = 2;
        /**
         * TYPE_TITLE is 4, but getItemViewType maps it to the same pool (1) as TYPE_HEADER, so the
         * type values need not run from 0 to the view type count.
         */
        public static final int TYPE_TITLE = 4;

        public int id;
        public String name;
        /** Second line, shown under the name when not empty. */
        public String subtitle;
        public int iconId;
        public Drawable drawable;
        public Bitmap photo;
        public int type = TYPE_ITEM;
        public boolean selectable = true;
        /** A hidden item keeps its position but takes no room. */
        public boolean visible = true;

        /** A separator line. */
        public ChartDataSet() {
            // Separators and headers set selectable to false, so isEnabled turns them off; the
            // entry constructors keep the default true.
            type = TYPE_SEPARATOR;
            selectable = false;
        }

        /** A section header. */
        public ChartDataSet(String name) {
            this.name = name;
            type = TYPE_HEADER;
            selectable = false;
        }

        /** The title at the top of a list (title true), or a section header. */
        public ChartDataSet(String name, boolean title) {
            // Chains to the header constructor, so a title is also unselectable and only its type
            // changes.
            this(name);
            if (title)
                type = TYPE_TITLE;
        }

        public ChartDataSet(int id, String name, String subtitle) {
            this.id = id;
            this.name = name;
            this.subtitle = subtitle;
        }

        public ChartDataSet(int id, String name, int iconId) {
            this.id = id;
            this.name = name;
            this.iconId = iconId;
        }

        /** A group read from the "idGroup" and "GroupDesc" extras. */
        public ChartDataSet(Bundle bundle) {
            // The id may have been stored as an int or a long: any Number is taken through
            // intValue, and a missing or non-numeric value gives 0. putExtras always writes it
            // back as an int.
            Object id = bundle.get("idGroup");
            this.id = id instanceof Number ? ((Number) id).intValue() : 0;
            this.name = bundle.getString("GroupDesc");
        }

        public void putExtras(Bundle bundle) {
            bundle.putInt("idGroup", id);
            bundle.putString("GroupDesc", name);
        }

        @Override
        public String toString() {
            // Never null, so whatever prints or filters the items by toString gets an empty string
            // for a separator, which has no name.
            return name == null ? "" : name;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int type = items.get(position).type;
        // Separator maps to 2, entry to 0, and both header and title to 1, which fits the count of
        // 3 above; header and title differ only in text size, and getView sets that on every call.
        return type == ChartDataSet.TYPE_SEPARATOR ? 2 : type == ChartDataSet.TYPE_ITEM ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).selectable && items.get(position).visible;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        // Headers, titles and separators keep the default id 0.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChartDataSet item = items.get(position);
        // The list's own context: the adapter's may be the dark toolbar's
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // A hidden row gets a fresh zero-height view, never the recycled one; that view can later
        // return as a convertView of its type, so the branches below check or reset what they
        // reuse.
        if (!item.visible) {
            View empty = new View(context);
            empty.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return empty;
        }
        if (item.type == ChartDataSet.TYPE_SEPARATOR) {
            View line = convertView != null ? convertView : new View(context);
            // One dp of height, rounded: at density 2.75 that is 3 pixels; the layout params are
            // set again because the recycled view may be a hidden row's zero-height one.
            line.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(density)));
            line.setBackgroundColor(0x1F000000);
            return line;
        }
        // A recycled view that is not a TextView, such as a hidden row's empty view, is replaced
        // by a new one.
        TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // 16 dp: at density 2 the sides get 32 pixels, the top and bottom 16, and the icon sits 32
        // pixels from the text.
        int padding = Math.round(16 * density);
        text.setPadding(padding, padding / 2, padding, padding / 2);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setCompoundDrawablePadding(padding);
        // Min height, typeface, size, text and drawables are set in both branches, so a recycled
        // TextView keeps nothing from the row it showed before.
        if (item.type == ChartDataSet.TYPE_ITEM) {
            text.setMinHeight(Math.round(48 * density));
            text.setTypeface(Typeface.DEFAULT);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            CharSequence label = item.name;
            if (item.subtitle != null && !item.subtitle.isEmpty())
                label = item.name + "\n" + item.subtitle;
            text.setText(label);
            Drawable icon = item.drawable;
            // A contact photo takes precedence over a given drawable, and the drawable over the
            // resource id; iconId 0 means no icon.
            if (item.photo != null)
                icon = new BitmapDrawable(context.getResources(), item.photo);
            else if (icon == null && item.iconId != 0)
                icon = context.getResources().getDrawable(item.iconId);
            if (icon != null) {
                // setCompoundDrawables draws with the drawable's own bounds, which are empty for a
                // new drawable, so this 24 dp square gives the icon its size.
                int size = Math.round(24 * density);
                icon.setBounds(0, 0, size, size);
            }
            text.setCompoundDrawables(icon, null, null, null);
        } else {
            text.setMinHeight(0);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.type == ChartDataSet.TYPE_TITLE ? 18 : 13);
            text.setText(item.name);
            text.setCompoundDrawables(null, null, null, null);
        }
        return text;
    }
}

/*
 * Hosts a row of navigation items built from string and icon resources, optionally divided by thin
 * separators. Items are added in order to an inner container and kept in a map by their id.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.service.common.DialogUtils;
import com.service.secretary.R;

import java.util.HashMap;
import java.util.Map;

public class BottomNavigationView extends LinearLayout {
	public Context context = null;
	public LayoutInflater inflater = null;
	/**
	 * Keyed by item id; adding a second item with the same id replaces the map entry, while the
	 * earlier view stays in the row.
	 */
	public Map<Integer, BottomNavigationItem> items;
	public BottomNavigationView.OnMenuItemSelectedListener listener = null;
	public LinearLayout itemContainer;
	
	public BottomNavigationView(Context context, AttributeSet attrs) {
		super(context, null);
		
		this.context = context;
		
		inflater = LayoutInflater.from(context);
		
		inflater.inflate(R.layout.com_bottom_navigation_view, this, true);

        itemContainer = (LinearLayout) findViewById(R.id.linearLayout);
		items = new HashMap<Integer, BottomNavigationItem>();
    }
	
	public void setOnMenuItemSelectedListener(BottomNavigationView.OnMenuItemSelectedListener listener)
    {
		this.listener = listener;
	}
	
	public void setBackgroundColorId(int colorId) {
		findViewById(R.id.linearLayout0)
			.setBackgroundColor(DialogUtils.getCompatColor(context, colorId));
	}
	
	/**
	 * Each item keeps the listener that is current when it is created, so
	 * setOnMenuItemSelectedListener must run before the addItem calls.
	 */
	public void addItem(int id, int captionId, int iconId) {
		String caption = context.getString(captionId);
		BottomNavigationItem item = new BottomNavigationItem(inflater, itemContainer, listener);
		item.caption.setText(caption);
		item.icon.setImageResource(iconId);
		item.id = id;
		item.view.setVisibility(View.VISIBLE);
		items.put(id, item);
	}

	/**
	 * The 1dp-wide separator carries no weight, so the weighted items share the width left beside
	 * it.
	 */
	public void addSeparator() {
		View sep = new View(context, null);
		sep.setBackgroundColor(DialogUtils.getCompatColor(context, R.color.com_bottom_navigation_sep));
		
		LayoutParams params = new LayoutParams(
				DialogUtils.dpToPx(context, 1), LayoutParams.MATCH_PARENT);

		itemContainer.addView(sep, params);
	}
	
	/**
	 * Declares no methods; items cast the listener to MainCallback to find the activity.
	 */
	public interface OnMenuItemSelectedListener
    {
		
    }
}

/*
 * Builds one cell of a bottom navigation bar and turns a tap on it into an action in the main
 * activity. The constructor inflates the cell and appends it to the container with an equal share
 * of the width. The owning bar then sets the caption, icon and id. A tap uses that id either to
 * start a screen or to open the drawer.
 */
package app.widget;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.secretary.AttendanceListActivity;
import com.service.secretary.MainActivity;
import com.service.secretary.PublisherListActivity;
import com.service.secretary.R;

import analytics.Analytics;
import app.export.MainCallback;

public class BottomNavigationItem {
	public static final int ID_DRAWER = 100;
	public static final int ID_REPORTS = 9;
	public static final int ID_PUBLISHERS = 10;
	public static final int ID_MULTI_EDIT = 11;
	public static final int ID_MEETINGS = 20;

	public View view;
	public TextView caption;
	public ImageView icon;
	/**
	 * Stays -1 until the owning bar assigns it; a tap whose id matches no case starts nothing.
	 */
	public int id = -1;
	public BottomNavigationView.OnMenuItemSelectedListener listener = null;
	public boolean checked;
	
	public BottomNavigationItem(LayoutInflater inflater, LinearLayout container,
			BottomNavigationView.OnMenuItemSelectedListener listener) {
		
		this.view = inflater.inflate(R.layout.com_bottom_navigation_item, null);

		this.caption = (TextView) view.findViewById(R.id.textCaption);
		this.icon = (ImageView) view.findViewById(R.id.imageIcon);
		
		container.addView(view);
		
		// Read only after addView, because the view was inflated without a parent and gets
		// LinearLayout params once it is added; width 0 with weight 1 gives every item the same
		// share of the row.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.weight = 1.0f;
		params.width = 0;
		view.setLayoutParams(params);
		
		this.listener = listener;
		setClickListener();
    }
	
	private void setClickListener() {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The listener must be a MainCallback here, since the activity to launch from is
				// read from it.
				MainCallback callback = (MainCallback) listener;
				
				MainActivity activity = callback.activity;
				switch(id) {
					case ID_REPORTS: {
						Analytics.logEvent(activity, "Reports");
						Intent intent = new Intent(activity, PublisherListActivity.class);
						intent.putExtra("ListMode", 1);
						intent.putExtra("Option", 10);
						activity.putGroupExtra(intent);
						// Every screen launch uses request code 510, and only the reports item
						// logs an analytics event.
						activity.startActivityForResult(intent, 510);
						break;
					}
					case ID_PUBLISHERS: {
						Intent intent = new Intent(activity, PublisherListActivity.class);
						intent.putExtra("ListMode", 0);
						activity.putGroupExtra(intent);
						activity.startActivityForResult(intent, 510);
						break;
					}
					case ID_MULTI_EDIT: {
						Intent intent = new Intent(activity, PublisherListActivity.class);
						intent.putExtra("ListMode", 3);
						intent.putExtra("ForMultiSelection", true);
						activity.putGroupExtra(intent);
						activity.startActivityForResult(intent, 510);
						break;
					}
					case ID_MEETINGS:
						activity.startActivityForResult(new Intent(activity, AttendanceListActivity.class), 510);
						break;
					case ID_DRAWER:
						activity.drawerLayout.openDrawer(activity.drawerView, true);
						break;
				}
				
				// toggle view state
				checked = !checked;
			}
			
		});
	}
}

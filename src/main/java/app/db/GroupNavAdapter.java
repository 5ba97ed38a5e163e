package app.db;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.service.common.DialogUtils.GroupItem;

import java.util.List;

/**
 * The group drop-down of a screen's toolbar. Once the groups are set, a spinner takes the place of
 * the toolbar title: closed, it shows the title (when hasTitle) over the picked group, or over the
 * subtitle (when hasSubtitle). The group the user picks is saved for the page shown, in the
 * screen's preferences file.
 */
public class GroupNavAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener
{
	public interface PickListener
	{
		/** restoring is true when the pick comes from the code (a saved or given choice), not from the user */
		void onPick(int position, long id, boolean restoring);
	}

	public final AppCompatActivity activity;
	public final ActionBar actionBar;
	public final TabPagerAdapter pagerAdapter;
	public final long defaultId;
	public final String preferencesName;
	public final Spinner spinner;
	public List<GroupItem> items = null;
	public CharSequence title;
	public CharSequence subtitle;
	public boolean hasTitle = false;
	public boolean hasSubtitle = false;
	public PickListener pickListener;
	public int selectedPosition = -1;

	public GroupNavAdapter(AppCompatActivity activity, TabPagerAdapter pagerAdapter, long defaultId, String preferencesName)
	{
		this.activity = activity;
		this.pagerAdapter = pagerAdapter;
		this.defaultId = defaultId;
		this.preferencesName = preferencesName;
		actionBar = activity.getSupportActionBar();
		spinner = new Spinner(actionBar.getThemedContext());
		spinner.setAdapter(this);
		spinner.setOnItemSelectedListener(this);
	}

	public GroupNavAdapter(AppCompatActivity activity, String preferencesName)
	{
		this(activity, null, 0L, preferencesName);
	}

	/** The group saved for the page, or the default one */
	public long getGroupId(int page)
	{
		return activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getLong("idGroup" + page, defaultId);
	}

	/** Shows the groups in place of the title and selects the one with the id (else the first) */
	public void setGroups(List<GroupItem> groups, long selectedId)
	{
		items = groups;
		notifyDataSetChanged();
		if(groups != null)
		{
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(spinner);
			actionBar.setDisplayShowCustomEnabled(true);
			selectItem(selectedId, true);
		}
	}

	/**
	 * Selects the group with the id. When none has it, the first one is selected and the listener
	 * hears it as a new pick, since the screen shows another group than the one it asked for.
	 */
	public void selectItem(long id, boolean restoring)
	{
		int position = -1;
		for(int i = 0; i < items.size(); i++)
		{
			if(items.get(i).id == id)
			{
				position = i;
				break;
			}
		}
		if(position == -1)
		{
			position = 0;
			restoring = false;
		}
		selectedPosition = position;
		spinner.setSelection(position);
		if(pickListener != null && position < items.size())
		{
			pickListener.onPick(position, items.get(position).id, restoring);
		}
	}

	public int getSelectedPosition()
	{
		return selectedPosition < 0 ? 0 : selectedPosition;
	}

	/** The file picker's roots under the title, with the saved one (else the first) selected; the listener is not told. */
	public void setRoots(CharSequence title, List<GroupItem> roots)
	{
		this.title = title;
		hasTitle = true;
		PickListener listener = pickListener;
		pickListener = null;
		setGroups(roots, getGroupId(0));
		pickListener = listener;
	}

	/** Saves the id as the one to select when the groups are set again */
	public void setSelectedId(long id)
	{
		activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putLong("idGroup0", id).apply();
	}

	public void setSelectedIndex(int position)
	{
		selectedPosition = position;
		spinner.setSelection(position);
	}

	public int getSelectedIndex()
	{
		return getSelectedPosition();
	}

	/** Selects the position and tells the listener, as selectItem does for an id */
	public void selectPosition(int position, boolean restoring)
	{
		setSelectedIndex(position);
		if(pickListener != null)
		{
			pickListener.onPick(position, items.get(position).id, restoring);
		}
	}

	public void setTitle(CharSequence title)
	{
		this.title = title;
		if(items == null)
		{
			actionBar.setTitle(title);
		}
		notifyDataSetChanged();
	}

	public void setSubtitle(CharSequence subtitle)
	{
		this.subtitle = subtitle;
		if(items == null)
		{
			actionBar.setSubtitle(subtitle);
		}
		notifyDataSetChanged();
	}

	/** Shows the drop-down in place of the title, or hides it and shows the toolbar's own title */
	public void setVisible(boolean visible)
	{
		boolean shown = visible && items != null;
		actionBar.setDisplayShowCustomEnabled(shown);
		actionBar.setDisplayShowTitleEnabled(!shown);
	}

	/** Removes the groups and gives the toolbar its title back */
	public void clear()
	{
		items = null;
		selectedPosition = -1;
		actionBar.setDisplayShowCustomEnabled(false);
		if(title != null)
		{
			actionBar.setTitle(title);
		}
		actionBar.setSubtitle(subtitle);
		actionBar.setDisplayShowTitleEnabled(true);
		notifyDataSetChanged();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// The spinner also reports the selections made by the code
		if(position == selectedPosition || items == null)
		{
			return;
		}
		selectedPosition = position;
		long groupId = items.get(position).id;
		int page = pagerAdapter != null ? pagerAdapter.getCurrentPage() : 0;
		activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putLong("idGroup" + page, groupId).apply();
		if(pickListener != null)
		{
			pickListener.onPick(position, groupId, false);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public GroupItem getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return items.get(position).id;
	}

	/** The closed drop-down: the title line over the group or the subtitle */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView != null ? convertView
				: android.view.LayoutInflater.from(actionBar.getThemedContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		TextView first = (TextView)view.findViewById(android.R.id.text1);
		TextView second = (TextView)view.findViewById(android.R.id.text2);
		String name = getItem(position).name;
		first.setText(hasTitle ? title : name);
		CharSequence line = hasSubtitle ? subtitle : hasTitle ? name : null;
		second.setText(line);
		second.setVisibility(line == null ? View.GONE : View.VISIBLE);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView != null ? convertView
				: android.view.LayoutInflater.from(actionBar.getThemedContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		((TextView)view.findViewById(android.R.id.text1)).setText(getItem(position).name);
		return view;
	}
}

/*
 * Makes a relative layout checkable and shows the checked state by painting a selection colour as
 * its background.
 */
package app.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.service.secretary.R;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	public boolean checked;
	public Context context;
	
	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	/**
	 * Unchecking clears the whole background, including one set in the layout file; setBackground
	 * needs API 16, so older versions use the deprecated call.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		
		// show selected status
		if(checked)
			this.setBackgroundResource(R.color.com_drawer_item_selected);
		else if(Build.VERSION.SDK_INT >= 16)
			this.setBackground(null);
		else
	        this.setBackgroundDrawable(null);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

}

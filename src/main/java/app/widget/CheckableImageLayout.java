/*
 * Adds a check image to the checkable layout, visible only while the item is checked.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.service.secretary.R;

public class CheckableImageLayout extends CheckableRelativeLayout {

	public ImageView checkImage;

	public CheckableImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		checkImage =  null;
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);

		// The image is looked up on the first call and cached; if the layout has none, the field
		// stays null and the lookup repeats on every later call.
		if(checkImage == null) {
			checkImage = (ImageView) findViewById(R.id.com_ImageCheck);
			if(checkImage == null)
				return;
				
			checkImage.setVisibility(checked ? View.VISIBLE : View.GONE);
		} else {
			checkImage.setVisibility(checked ? View.VISIBLE : View.GONE);
		}
	}
	
	
}

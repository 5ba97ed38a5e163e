package app.export;

import app.widget.NavigationBar;
import com.service.secretary.MainActivity;

/**
 * Only keeps the activity for navigation bar menu selection.
 */
public class MainCallback implements NavigationBar.OnMenuItemSelectedListener
{
    public final MainActivity activity;

    public MainCallback(MainActivity activity)
    {
        this.activity = activity;
    }
}

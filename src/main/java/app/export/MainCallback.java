/*
 * Bottom navigation menu listener that keeps a reference to the MainActivity it was created for.
 */
package app.export;

import app.widget.BottomNavigationView;
import com.service.secretary.MainActivity;

public class MainCallback implements BottomNavigationView.OnMenuItemSelectedListener
{
    public final MainActivity activity;

    public MainCallback(MainActivity activity)
    {
        this.activity = activity;
    }
}

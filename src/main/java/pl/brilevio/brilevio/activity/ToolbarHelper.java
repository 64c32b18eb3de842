package pl.brilevio.brilevio.activity;

import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import pl.brilevio.brilevio.R;

/**
 * Every screen's layout holds a Toolbar with the id toolbar; it becomes the support action bar
 * with the up arrow on. Callers hide the arrow or set the title and logo themselves.
 */
public class ToolbarHelper {

    public static void initToolbar(ActionBarActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}

/*
 * Toggles the sliding menu: it closes the list when the activity's drawer layout reports it open,
 * and opens it otherwise.
 */
package unnamed;

import android.view.View;

import com.norsavo.Link2SD.Link2SD;

public class DrawerButtonClickListener implements View.OnClickListener {

    /** The enclosing activity */
    final Link2SD activity;

    public DrawerButtonClickListener(Link2SD act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        // Both views are fetched from the activity on every click, so the toggle acts on the views
        // the activity holds at that moment.
        if (Link2SD.getDrawerLayout(activity).isDrawerOpen(Link2SD.getSlidingMenuList(activity)))  {
            Link2SD.getDrawerLayout(activity).closeDrawer(Link2SD.getSlidingMenuList(activity));
        } else {
            Link2SD.getDrawerLayout(activity).openDrawer(Link2SD.getSlidingMenuList(activity));
        }
    }
}

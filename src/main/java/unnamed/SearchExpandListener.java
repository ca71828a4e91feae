/*
 * Locks the drawer while the search action view is expanded and unlocks it on collapse. Returning
 * true lets each expand and collapse go ahead.
 */
package unnamed;

import com.actionbarsherlock.view.MenuItem;
import com.norsavo.Link2SD.Link2SD;

public class SearchExpandListener implements MenuItem.OnActionExpandListener {
    /** The enclosing activity */
    final Link2SD activity;

    public SearchExpandListener(Link2SD act) {
        activity = act;
    }

    public boolean onMenuItemActionCollapse(MenuItem item) {
        Link2SD.unlockDrawer(activity);
        return true;
    }

    public boolean onMenuItemActionExpand(MenuItem item) {
        Link2SD.lockDrawer(activity);
        return true;
    }
}

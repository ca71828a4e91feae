/*
 * Drawer toggle that leaves the standard indicator handling to its superclass. As the drawer
 * settles closed or open, it swaps the sliding menu icon and enables or disables the activity's
 * menu items. The icon chosen follows the light or dark theme flag.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

public class DrawerToggleListener extends ActionBarDrawerToggle {
    final Link2SD activity;

    /**
     * The first argument is kept for the static activity helpers. The second goes only to the
     * superclass, together with the layout and the resource ids.
     */
    public DrawerToggleListener(Link2SD link2sd, Activity activity,
            DrawerLayout drawerLayout, int drawerImageRes,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = link2sd;
    }

    /** Called when a drawer has settled in a completely closed state. */
    @Override
    public void onDrawerClosed(View view) {
        Link2SD.getSlidingMenuImage(activity).setImageResource(
                Link2SD.isLightTheme ? R.drawable.miaposi_ic_drawer_light : R.drawable.miaposi_ic_drawer);
        // Menu items become usable again only once the drawer has fully closed.
        Link2SD.setMenuItemsEnabled(activity, true);
    }

    /** Called when a drawer has settled in a completely open state. */
    @Override
    public void onDrawerOpened(View drawerView) {
        Link2SD.getSlidingMenuImage(activity).setImageResource(
                Link2SD.isLightTheme ? R.drawable.miaposi_ic_drawer_small_light
                        : R.drawable.miaposi_ic_drawer_small);
        // Menu items stay disabled while the drawer is open, until onDrawerClosed enables them
        // again.
        Link2SD.setMenuItemsEnabled(activity, false);
    }

}

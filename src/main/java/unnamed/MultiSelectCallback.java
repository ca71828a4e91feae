/*
 * Drives the action mode used to pick several apps at once. Creating the mode inflates its menu
 * and hides the move items when isApp2SdSupported is false. It also themes the icons, locks the
 * drawer closed, sets the activity's multi-select flag and sends message 3 to the UI handler.
 * Ending the mode resets selections and unlocks the drawer. Item clicks either change the
 * selection or first check what the operation needs, then pass a numeric code to startLinkConfirm.
 */
package unnamed;

import android.support.v4.widget.DrawerLayout;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

/** Action mode callback for the multi-selection of apps */
public final class MultiSelectCallback implements ActionMode.Callback {

    /** The enclosing activity */
    final Link2SD activity;

    // The multiselect choose menu
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Every id, even an unlisted one, ends at return true. So the click counts as handled even
        // when a check fails and only a warning is shown.
        switch (item.getItemId()) {
        case R.id.miaposi_menu_selectall:
            // Select All
            Link2SD.selectAllApps(activity);
            break;
        case R.id.miaposi_menu_selectnone:
            // Select None
            Link2SD.clearAllSelections(activity);
            break;
        case R.id.miaposi_selectcreatelink:
            // Link Selected
            if (Link2SD.sdExtMounted) {
                // The code given to startLinkConfirm selects the operation: 10 links, 11 unlinks
                // and 12 to 17 cover the other actions below. The values must agree with what
                // startLinkConfirm expects.
                Link2SD.startLinkConfirm(activity, 10);
            } else {
                Link2SD.showAlertResource(activity, R.string.miaposi_notmounted, R.string.miaposi_mount_fail);
            }
            break;
        case R.id.miaposi_selectremovelink:
            // Unlink Selected
            if (Link2SD.sdExtMounted) {
                Link2SD.startLinkConfirm(activity, 11);
            } else {
                Link2SD.showAlertResource(activity, R.string.miaposi_notmounted, R.string.miaposi_mount_fail);
            }
            break;
        case R.id.miaposi_selectmove2sd:
            // Selected Apps to SD
            if (!CommonHelper.isApp2SdSupported()) {
                CommonHelper.showMessageDialog(activity, activity.getResources().getString(R.string.miaposi_warning),
                        activity.getResources().getString(R.string.miaposi_app2sd_not_supported), 0);
                break;
            }
            if (!CommonHelper.isAdbEnabled(activity)) {
                CommonHelper.showAdbWarning(activity);
                break;
            }
            Link2SD.startLinkConfirm(activity, 14);
            break;
        case R.id.miaposi_selectmove2phone:
            // Selected Apps to Internal
            if (!CommonHelper.isAdbEnabled(activity)) {
                CommonHelper.showAdbWarning(activity);
                break;
            }
            Link2SD.startLinkConfirm(activity, 15);
            break;
        case R.id.miaposi_selectfreeze:
            // Selected Freeze Apps
            Link2SD.startLinkConfirm(activity, 16);
            break;
        case R.id.miaposi_selectunfreeze:
            // Selected Unfreeze Apps
            Link2SD.startLinkConfirm(activity, 17);
            break;
        case R.id.miaposi_selectreinstall:
            // Selected Reinstall Apps
            if (!CommonHelper.isAdbEnabled(activity)) {
                CommonHelper.showAdbWarning(activity);
                break;
            }
            Link2SD.startLinkConfirm(activity, 13);
            break;
        case R.id.miaposi_selectuninstall:
            // Selected Uninstall Apps
            if (!CommonHelper.isAdbEnabled(activity)) {
                CommonHelper.showAdbWarning(activity);
                break;
            }
            Link2SD.startLinkConfirm(activity, 12);
            break;
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The items are hidden after inflation, because findItem only finds items that have been
        // inflated.
        mode.getMenuInflater().inflate(R.menu.multiselect_menu, menu);
        if (!CommonHelper.isApp2SdSupported()) {
            menu.findItem(R.id.miaposi_selectmove2phone).setVisible(false);
            menu.findItem(R.id.miaposi_selectmove2sd).setVisible(false);
        }
        // The icons follow the theme flag as it stands when the mode is created.
        menu.findItem(R.id.miaposi_menu_multiselect_more)
        .setIcon(Link2SD.isLightTheme ? R.drawable.miaposi_ic_more_light : R.drawable.miaposi_ic_more);
        menu.findItem(R.id.miaposi_menu_selectall)
        .setIcon(Link2SD.isLightTheme ? R.drawable.miaposi_ic_select_all_light : R.drawable.miaposi_ic_select_all);
        menu.findItem(R.id.miaposi_menu_selectnone)
        .setIcon(Link2SD.isLightTheme ? R.drawable.miaposi_ic_select_none_light : R.drawable.miaposi_ic_select_none);

        // The drawer stays locked closed for the whole mode, so the sliding menu cannot open while
        // apps are being selected. onDestroyActionMode unlocks it.
        Link2SD.getDrawerLayout(activity).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        Link2SD.multiSelectMode = true;
        // uiHandler is checked for null first, so creating the mode still works when no handler is
        // set.
        if (Link2SD.uiHandler != null) {
            Link2SD.uiHandler.sendEmptyMessage(3);
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Selections are reset before the drawer unlocks, so the list is back to normal when the
        // menu can open again.
        Link2SD.resetSelections(activity);
        Link2SD.getDrawerLayout(activity).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode that the menu was not changed.
        return false;
    }



    /** Private constructor */
    private MultiSelectCallback(Link2SD act) {
        activity = act;
    }

    /** The second argument is unused */
    public MultiSelectCallback(Link2SD act, ExitOnClickListener none) {
        this(act);
    }
}

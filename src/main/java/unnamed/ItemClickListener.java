/*
 * Handles taps in the sliding menu. It first closes the drawer if it is open, then reads the
 * tapped entry's index and starts the matching action. The actions are reloading the list, the
 * partition dialog, the relink and dex-link steps, cache cleaning, and the reboot dialog.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.norsavo.Link2SD.Link2SD;

public class ItemClickListener implements AdapterView.OnItemClickListener {

    /** The enclosing activity */
    final Link2SD activity;

    /**
     * This constructor is private, so instances come from the two-argument constructor.
     */
    private ItemClickListener(Link2SD act) {
        activity = act;
    }


    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        if (Link2SD.getDrawerLayout(activity).isDrawerOpen(Link2SD.getSlidingMenuList(activity))) {
            Link2SD.getDrawerLayout(activity).closeDrawer(Link2SD.getSlidingMenuList(activity));
        }

        // pos is the adapter position used to read the activity's menu list, so that list must
        // match the order shown. The action comes from the entry's own index, not its position: an
        // entry at position 0 with index 9 opens the reboot dialog.
        IndexedName info = (IndexedName) Link2SD.getMenuItems(activity).get(pos);
        // Indices outside 1 to 9 match no case and do nothing.
        switch (info.getIndex()) {
        case 1:
            Link2SD.reloadAppList(activity);
            return;
        case 2:
            Link2SD.showPartitionDialog(activity, false);
            return;
        case 3:
            new AppLinkManager(activity).startApkRelink();
            return;
        case 4:
            new AppLinkManager(activity).startLibRelink();
            return;
        case 5:
            new AppLinkManager(activity).startDexLink();
            return;
        case 6:
            new AppCacheManager(activity).cleanSdExt();
            return;
        case 7:
            new AppCacheManager(activity).cleanDalvikCache();
            return;
        case 8:
            new AppCacheManager(activity).confirmClearCache(0L);
            return;
        case 9:
            new RebootDialog(activity).showRebootDialog();
            return;
        }
    }

    /** The second argument is unused */
    public ItemClickListener(Link2SD act, ExitOnClickListener nullObj) {
        this(act);
    }
}

/*
 * Builds the list title from the chosen filter key and the number of matching entries. It then
 * re-sorts the apps and hides the loading state if that is still visible. The key is checked
 * against the known keys in a fixed order, and the first match picks the title resource.
 */
package unnamed;

import android.view.View;
import android.widget.Filter;

import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

/** A {@link Filter.FilterListener} that will be called when a filter is completed. Displays the number of visible entries in the current filter in the title */
public class FilterCountListener implements Filter.FilterListener {

    /** The calling activity */
    final Link2SD activity;
    /** The currently selected filter */
    final String filter;

    /**
     * The filter key is final, so each filter choice needs its own listener instance. The key must
     * not be null, since equals is called on it.
     */
    public FilterCountListener(Link2SD act, String filter) {
        activity = act;
        this.filter = filter;
    }

    @Override
    public void onFilterComplete(int count) {
        String title = "";
        if (filter.equals("")) {
            title += activity.getResources().getString(R.string.miaposi_filter_all_title);
        } else if (filter.equals("")) {
            title += activity.getResources().getString(R.string.miaposi_filter_system_title);
        } else if (filter.equals("")) {
            title += activity.getResources().getString(R.string.miaposi_filter_user_title);
        } else if (filter.equals("")) {
            title += activity.getResources().getString(R.string.miaposi_filter_linked_title);
        } else if (filter.equals("")) {
            title += activity.getResources().getString(R.string.miaposi_filter_onSD_title);
        } else if (filter.equals("")) {
            title += activity.getResources().getString(R.string.miaposi_filter_oninternal_title);
        } else if (filter.equals("frozen")) {
            title += activity.getResources().getString(R.string.miaposi_filter_frozen_title);
        } else if (filter.equals("movable")) {
            title += activity.getResources().getString(R.string.miaposi_filter_movable_title);
        } else if (filter.equals("updated")) {
            title += activity.getResources().getString(R.string.miaposi_filter_updated_title);
        } else if (filter.equals("encrypted")) {
            title += activity.getResources().getString(R.string.miaposi_encrypted);
        }
        // The count always goes last, in parentheses. With the frozen key and 12 matches, the
        // title is the frozen title followed by " (12)". A key that matches no branch leaves only
        // " (12)".
        title += " (" + count + ")";
        Link2SD.getFilterTitle(activity).setText(title);
        // Sorting runs after the filter has finished, so the entries now shown are put in the
        // chosen order.
        Link2SD.sortApps(activity);

        // The loading view is hidden only when it is visible, so filter runs during normal use do
        // not touch it.
        if (Link2SD.getLoadingContainer(activity).getVisibility() == View.VISIBLE) {
            Link2SD.showLoadingState(activity, false);
        }
    }

}

/*
 * After a search filter finishes, this listener puts the match count in front of the app-list
 * title and re-sorts the apps. It reaches the activity through the search listener that created
 * it.
 */
package unnamed;

import android.widget.Filter;

import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

class FilterCompleteListener implements Filter.FilterListener {

    final SearchQueryListener parent;

    FilterCompleteListener(SearchQueryListener searchQueryListener) {
        this.parent = searchQueryListener;
    }

    @Override
    public void onFilterComplete(int itemCount) {
        // For 7 matches the text is "7", a space, then the title string.
        Link2SD.getFilterTitle(parent.activity).setText(itemCount + " " + parent.activity.getResources().getString(R.string.miaposi_title_app_list));
        Link2SD.sortApps(parent.activity);
    }

}

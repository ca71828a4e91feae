/*
 * Feeds search text to the app list. Each change is saved in the activity's shared query field. An
 * empty query reapplies the normal filter, and any other text runs the adapter's filter with a
 * prefix, reporting to a completion listener.
 */
package unnamed;

import com.norsavo.Link2SD.Link2SD;

public class SearchQueryListener implements com.actionbarsherlock.widget.SearchView.OnQueryTextListener {

    /** The enclosing activity */
    final Link2SD activity;

    public SearchQueryListener(Link2SD act) {
        activity = act;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        try {
            // The query is stored even when empty, so the shared field always holds the latest
            // text.
            Link2SD.filterQuery = newText.toString();
            if (newText.length() == 0) {
                Link2SD.applyFilter(activity);
            } else {
                // Filter the list with the query text
                Link2SD.getAppAdapter(activity).getFilter().filter("~.~" + newText, new FilterCompleteListener(this));
            }
        } catch (Exception e) {
        }
        // Returns true even after a caught failure, so the change always counts as handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only drops focus, because filtering already ran as the text changed.
        Link2SD.getSearchView(activity).clearFocus();
        return true;
    }
}

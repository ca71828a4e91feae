/*
 * Filters a PackageBaseAdapter's entries: performFiltering, which Android runs off the UI thread,
 * builds a new list from the adapter's originalItems, and publishResults swaps that list in as the
 * visible one.
 */
package unnamed;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

class PackageFilter extends Filter
{
	final PackageBaseAdapter adapter;

	PackageFilter(PackageBaseAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	protected FilterResults performFiltering(CharSequence prefix)
	{
		FilterResults results = new FilterResults();
		// The first run snapshots the visible list as the unfiltered master copy.
		if (this.adapter.originalItems == null)
		{
			synchronized (this.adapter.lock)
			{
				this.adapter.originalItems = new ArrayList(this.adapter.items);
			}
		}
		// An empty or null query restores a copy of every entry.
		if ((prefix == null) || (prefix.length() == 0))
			synchronized (this.adapter.lock)
			{
				ArrayList list = new ArrayList(this.adapter.originalItems);
				results.values = list;
				results.count = list.size();
			}
		else {
			String prefixString = prefix.toString().toLowerCase();
			ArrayList values = this.adapter.originalItems;
			int count = values.size();
			ArrayList newValues = new ArrayList(count);
			// The query is lowercased first, so "Frozen" selects the frozen filter and "~.~Cam"
			// searches names for "cam"; any other text is treated as a state-code prefix.
			if (prefixString.startsWith("~.~"))
				this.adapter.filterByName(values, newValues, prefixString.substring("~.~".length()));
			else if (prefixString.compareTo("frozen") == 0)
				this.adapter.filterDisabled(values, newValues);
			else if (prefixString.compareTo("movable") == 0)
				this.adapter.filterMovable(values, newValues);
			else if (prefixString.compareTo("updated") == 0)
				this.adapter.filterUpdated(values, newValues);
			else if (prefixString.compareTo("encrypted") == 0)
				this.adapter.filterEncrypted(values, newValues);
			else
				this.adapter.filterByStatePrefix(values, newValues, prefixString);
			results.values = newValues;
			results.count = newValues.size();
		}
		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results)
	{
		if (results.values != null)
		{
			this.adapter.items = ((List)results.values);
			// An empty result invalidates the data set instead of reporting a change.
			if (results.count > 0)
				this.adapter.notifyDataSetChanged();
			else
				this.adapter.notifyDataSetInvalidated();
		}

	}
}

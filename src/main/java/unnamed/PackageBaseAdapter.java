/*
 * Keeps a list of PackageEntry objects for a list view and narrows it through PackageFilter. items
 * is what the view shows; the first filter pass copies it into originalItems, and after that add
 * and remove edit only that full copy, so items changes only when a filter result is published.
 * The filter helpers scan a source list and append matches to a list the caller supplies.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PackageBaseAdapter extends BaseAdapter implements Filterable
{
	/**
	 * Guards creation, copying and editing of originalItems, which the filter reads off the UI
	 * thread.
	 */
	final Object lock = new Object();
	private Context context;
	/**
	 * Currently shown entries; replaced wholesale by PackageFilter.publishResults.
	 */
	List items;
	/**
	 * Null until the first filter run; from then on it is the unfiltered master list.
	 */
	ArrayList originalItems;
	private int resource;
	private int dropDownResource;
	private int textViewId = 0;
	private LayoutInflater inflater;
	private PackageFilter filter;
	/**
	 * When true, add, remove and sort call notifyDataSetChanged; that call sets it back to true,
	 * so turning it off lasts only until the next notification.
	 */
	private boolean notifyOnChange = true;

	public PackageBaseAdapter(Context context, int resource, List items)
	{
		init(context, resource, 0, items);
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int layoutResource)
	{
		View v;
		// Reuses a recycled row when one is given; otherwise inflates without attaching, leaving
		// the parent to add it.
		if (convertView == null)
			v = this.inflater.inflate(layoutResource, parent, false);
		else
			v = convertView;
		TextView tv;
		try
		{
			// textViewId 0, which the constructor always passes, means the inflated root itself
			// must be the TextView.
			if (this.textViewId == 0)
				tv = (TextView)v;
			else
				tv = (TextView)v.findViewById(this.textViewId);
		}
		catch (ClassCastException e)
		{
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
		}
		PackageEntry item = getEntry(position);
		// A plain PackageEntry takes the toString branch, so the row shows its state code, such as
		// aui.
		if ((item instanceof CharSequence))
			tv.setText((CharSequence)item);
		else
			tv.setText(item.toString());
		return v;
	}

	private void init(Context context, int resource, int textViewResourceId, List items)
	{
		this.context = context;
		this.inflater = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		this.resource = (this.dropDownResource = resource);
		this.items = items;
		this.textViewId = textViewResourceId;
	}

	final void filterDisabled(ArrayList listOfObjects, ArrayList listWithFilteredObjects)
	{
		if (listOfObjects != null)
		{
			int i = 0;
			int size = listOfObjects.size();
			for (;i < size; i++)
			{
				PackageEntry item = (PackageEntry)listOfObjects.get(i);
				if (!item.isEnabled)
					listWithFilteredObjects.add(item);
			}
		}
	}

	/**
	 * Case-insensitive substring match on displayName; an empty filter matches every entry.
	 */
	final void filterByName(ArrayList listOfObjects, ArrayList listWithFilteredObjects, String filter)
	{
		if (listOfObjects != null)
		{
			int i = 0;
			int size = listOfObjects.size();
			for (;i < size; i++) {
				PackageEntry item = (PackageEntry)listOfObjects.get(i);
				if (item.displayName.toLowerCase().contains(filter.toLowerCase()))
					listWithFilteredObjects.add(item);
			}
		}
	}

	/**
	 * Keeps entries whose installLocation is 0 or 2, as isMovable decides.
	 */
	final void filterMovable(ArrayList listOfObjects, ArrayList listWithFilteredObjects)
	{
		if (listOfObjects != null)
		{
			int i = 0;
			int size = listOfObjects.size();
			for (;i < size; i++)
			{
				PackageEntry item = (PackageEntry)listOfObjects.get(i);
				if (item.isMovable())
					listWithFilteredObjects.add(item);
			}
		}
	}

	/**
	 * Matches the start of the toString state code; e.g. "au" keeps aui, aud and aul entries but
	 * not system "as" ones.
	 */
	final void filterByStatePrefix(ArrayList listOfObjects, ArrayList listWithFilteredObjects, String stateQuery)
	{
		if (listOfObjects != null)
		{
			int i = 0;
			int size = listOfObjects.size();
			for (;i < size; i++)
			{
				PackageEntry item = (PackageEntry)listOfObjects.get(i);
				if (item.toString().startsWith(stateQuery))
					listWithFilteredObjects.add(item);
			}
		}
	}

	final void filterUpdated(ArrayList listOfObjects, ArrayList listWithFilteredObjects)
	{
		if (listOfObjects != null)
		{
			int i = 0;
			int size = listOfObjects.size();
			for (;i < size; i++)
			{
				PackageEntry item = (PackageEntry)listOfObjects.get(i);
				if (item.isUpdated)
					listWithFilteredObjects.add(item);
			}
		}
	}

	final void filterEncrypted(ArrayList listOfObjects, ArrayList listWithFilteredObjects)
	{
		if (listOfObjects != null)
		{
			int i = 0;
			int size = listOfObjects.size();
			for (;i < size; i++)
			{
				PackageEntry item = (PackageEntry)listOfObjects.get(i);
				if (item.isEncrypted)
					listWithFilteredObjects.add(item);
			}
		}
	}

	public PackageEntry getEntry(int i)
	{
		return (PackageEntry)this.items.get(i);
	}

	/**
	 * Once filtering has begun, the entry goes into originalItems under the lock and shows on
	 * screen only after the next filter pass.
	 */
	public void add(PackageEntry item)
	{
		if (this.originalItems != null)
		{
			synchronized (this.lock)
			{
				this.originalItems.add(item);
				if (this.notifyOnChange)
					notifyDataSetChanged();
			}
		}
		else
		{
			this.items.add(item);
			if (this.notifyOnChange)
				notifyDataSetChanged();
		}
	}

	/**
	 * Sorts only the visible list; originalItems keeps its order, so a later refilter brings that
	 * order back.
	 */
	public void sort(Comparator comparator)
	{
		Collections.sort(this.items, comparator);
		if (this.notifyOnChange)
			notifyDataSetChanged();
	}

	public void setNotifyOnChange(boolean notifyOnChange)
	{
		this.notifyOnChange = notifyOnChange;
	}

	/**
	 * Same routing as add; the notification is sent outside the lock.
	 */
	public void remove(PackageEntry item)
	{
		if (this.originalItems != null)
		{
			synchronized (this.lock)
			{
				this.originalItems.remove(item);
			}
		}
		else
		{
			this.items.remove(item);
		}
		if (this.notifyOnChange)
			notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return this.items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(position, convertView, parent, this.dropDownResource);
	}

	@Override
	public Filter getFilter()
	{
		// Created once and reused, so every getFilter call returns the same filter bound to this
		// adapter.
		if (this.filter == null)
			this.filter = new PackageFilter(this);
		return this.filter;
	}

	@Override
	public Object getItem(int position)
	{
		return getEntry(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they shift when the list is filtered or sorted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(position, convertView, parent, this.resource);
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		this.notifyOnChange = true;
	}
}

/*
 * List adapter for the sliding menu, with one plain text row for each IndexedName.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the sliding menu. Row i shows the name of list item i; ItemClickListener reads the
 * same list by position.
 */
public class DrawerMenuAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<IndexedName> items;

    public DrawerMenuAdapter(Context context, ArrayList<IndexedName> items) {
        this.inflater = LayoutInflater.from(context);
        // The caller's list itself is kept, so changes the caller makes to it show once the
        // adapter is told that its data changed.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so an id follows the row's place in the list and not a
        // particular item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        // A recycled row is reused and only its text is replaced. The cast works because the root
        // view of simple_list_item_1 is a TextView.
        if (view == null) {
            view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        view.setText(items.get(position).name);
        return view;
    }
}

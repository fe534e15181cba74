/*
 * Supplies RingtoneItem rows to a list view, building each row with RingtoneViewFactory and the
 * hosting MainActivity.
 */
package com.alnelix.classicalringtone;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.alnelix.classicalringtone.ui.RingtoneViewFactory;

import java.util.List;

public class RingtoneListAdapter extends ArrayAdapter<RingtoneItem> {

    private List<RingtoneItem> items;

    public RingtoneListAdapter(Activity activity, int resource, List<RingtoneItem> objects) {
        super(activity, resource, objects);
        items = objects;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int pos) {
        // Returns the first index of this item in the list. RingtoneItem does not override equals,
        // so this matches the position unless the same object appears twice.
        return items.indexOf(getItem(pos));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RingtoneItem item = getItem(position);
        // getContext() must be a MainActivity, or the cast throws.
        return RingtoneViewFactory.createView((MainActivity) getContext(),convertView, parent, item);
    }

}

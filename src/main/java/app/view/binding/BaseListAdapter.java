/*
 * Base list adapter that keeps its items in an in-memory list and leaves view creation to
 * subclasses, which get the context and a LayoutInflater from the constructor.
 */
package app.view.binding;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseListAdapter<E> extends BaseAdapter {
    protected Context context;
    protected List<E> items;
    protected LayoutInflater inflater;

    public BaseListAdapter(Context context) {
        this.context = context;
        items = new LinkedList<>();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The refresh flag lets callers add or clear many items and then notify the list once at the
     * end.
     */
    public void addItem(E item, boolean refresh) {
        items.add(item);
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public void clear(boolean refresh) {
        items.clear();
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // A position at or past the end yields null instead of an exception.
        if (items.size() > i) {
            return items.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return i;
    }

}

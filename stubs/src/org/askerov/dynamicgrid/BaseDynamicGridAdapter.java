// Stand-in for DynamicGrid's BaseDynamicGridAdapter: the adapter of a DynamicGridView, holding the
// items in their current order, each with an id that stays with it when it is dragged.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<Object> items = new ArrayList<>();
    private final List<Long> ids = new ArrayList<>();
    private long nextId;
    private int columnCount;

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
        set(items);
    }

    /** Replaces the items; the caller notifies the change. */
    public void set(List<?> items) {
        this.items.clear();
        ids.clear();
        for (Object item : items) {
            this.items.add(item);
            ids.add(nextId++);
        }
    }

    /** The items in their current order. */
    public List<Object> getItems() {
        return items;
    }

    /** Moves the item at from to position to (a drag in the grid). */
    void move(int from, int to) {
        items.add(to, items.remove(from));
        ids.add(to, ids.remove(from));
        notifyDataSetChanged();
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
        return ids.get(position);
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public Context getContext() {
        return context;
    }
}

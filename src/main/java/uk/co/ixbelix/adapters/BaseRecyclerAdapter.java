/*
 * Abstract RecyclerView adapter base that keeps items in a list, reports the list size as the item
 * count and appends batches.
 */
package uk.co.ixbelix.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<TItem, TViewHolder extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<TViewHolder> {
    protected List<TItem> _items = new ArrayList<TItem>();

    /**
     * notifyDataSetChanged redraws every row, not only the appended range.
     */
    public void addItems(List<TItem> items) {
        _items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    public TItem getItem(int position) throws ArrayIndexOutOfBoundsException {
        return _items.get(position);
    }
}

/*
 * Stand-in for Groupie's GroupieAdapter (com.xwray.groupie, not served): a RecyclerView adapter
 * whose rows are the rows of its groups in order. Each row's layout is its view type; a change in
 * any group redraws the list.
 */
package com.xwray.groupie;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;

public class GroupieAdapter extends RecyclerView.Adapter<GroupieViewHolder> {
    // The groups shown, as the children of one section.
    private final Section mGroups = new Section();
    // An item of each layout seen, which makes the view holders of that type.
    private final SparseArray<Item> mItemOfLayout = new SparseArray<>();

    public GroupieAdapter() {
        mGroups.setOnChanged(this::notifyDataSetChanged);
    }

    /** Shows these groups in place of the old ones. */
    public void update(Collection<? extends Group> groups) {
        mGroups.clear();
        mGroups.addAll(groups);
    }

    public void clear() {
        mGroups.clear();
    }

    /** The item's row, or -1 when it is not shown. */
    public int getAdapterPosition(Item item) {
        for (int position = 0; position < getItemCount(); position++) {
            if (mGroups.getItem(position) == item) {
                return position;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mGroups.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        Item item = mGroups.getItem(position);
        mItemOfLayout.put(item.getLayout(), item);
        return item.getLayout();
    }

    @Override
    public GroupieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return mItemOfLayout.get(viewType).createViewHolder(view);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(GroupieViewHolder holder, int position) {
        mGroups.getItem(position).bind(holder, position);
    }
}

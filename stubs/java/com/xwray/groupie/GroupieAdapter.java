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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupieAdapter extends RecyclerView.Adapter<GroupieViewHolder> {
    private final List<Group> mGroups = new ArrayList<>();
    // An item of each layout seen, which makes the view holders of that type.
    private final SparseArray<Item> mItemOfLayout = new SparseArray<>();
    private final Runnable mOnChanged = this::notifyDataSetChanged;

    /** Shows these groups in place of the old ones. */
    public void update(Collection<? extends Group> groups) {
        for (Group group : mGroups) {
            group.setOnChanged(null);
        }
        mGroups.clear();
        for (Group group : groups) {
            group.setOnChanged(mOnChanged);
            mGroups.add(group);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        update(new ArrayList<>());
    }

    /** The item's row, or -1 when it is not shown. */
    public int getAdapterPosition(Item item) {
        for (int position = 0; position < getItemCount(); position++) {
            if (getItem(position) == item) {
                return position;
            }
        }
        return -1;
    }

    private Item getItem(int position) {
        for (Group group : mGroups) {
            if (position < group.getItemCount()) {
                return group.getItem(position);
            }
            position -= group.getItemCount();
        }
        throw new IndexOutOfBoundsException("no row " + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Group group : mGroups) {
            count += group.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Item item = getItem(position);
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
        getItem(position).bind(holder, position);
    }
}

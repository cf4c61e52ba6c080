/*
 * Part of the Groupie stand-in (com.xwray.groupie, not served): a group of an optional header and
 * child groups, whose rows are the header's and then the children's in order. Any change, its own
 * or a child's, runs the adapter's hook.
 */
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

abstract class NestedGroup implements Group {
    final Group mHeader;
    final List<Group> mChildren = new ArrayList<>();
    private Runnable mOnChanged;

    NestedGroup(Group header) {
        mHeader = header;
    }

    /** Rows of the children shown: all of them unless a subclass hides them. */
    int childRowsShown() {
        int count = 0;
        for (Group child : mChildren) {
            count += child.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return (mHeader == null ? 0 : mHeader.getItemCount()) + childRowsShown();
    }

    @Override
    public Item getItem(int position) {
        if (mHeader != null) {
            if (position < mHeader.getItemCount()) {
                return mHeader.getItem(position);
            }
            position -= mHeader.getItemCount();
        }
        for (Group child : mChildren) {
            if (position < child.getItemCount()) {
                return child.getItem(position);
            }
            position -= child.getItemCount();
        }
        throw new IndexOutOfBoundsException("no row " + position);
    }

    @Override
    public void setOnChanged(Runnable onChanged) {
        mOnChanged = onChanged;
        if (mHeader != null) {
            mHeader.setOnChanged(onChanged);
        }
        for (Group child : mChildren) {
            child.setOnChanged(onChanged);
        }
    }

    public void addAll(Collection<? extends Group> groups) {
        for (Group group : groups) {
            group.setOnChanged(mOnChanged);
        }
        mChildren.addAll(groups);
        notifyChanged();
    }

    public void notifyChanged() {
        if (mOnChanged != null) {
            mOnChanged.run();
        }
    }
}

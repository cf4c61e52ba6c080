/*
 * Stand-in for Groupie's Item (com.xwray.groupie, not served): one row, a group of itself.
 * Subclasses give its layout, make its view holder and bind it.
 */
package com.xwray.groupie;

import android.view.View;

public abstract class Item<VH extends GroupieViewHolder> implements Group {
    private Runnable mOnChanged;

    public abstract void bind(VH viewHolder, int position);

    /** The layout resource, also the row's view type. */
    public abstract int getLayout();

    public abstract VH createViewHolder(View itemView);

    /** Rebinds the rows shown. */
    public void notifyChanged() {
        if (mOnChanged != null) {
            mOnChanged.run();
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public Item getItem(int position) {
        return this;
    }

    @Override
    public void setOnChanged(Runnable onChanged) {
        mOnChanged = onChanged;
    }
}

/*
 * Stand-in for Groupie's GroupieViewHolder (com.xwray.groupie, not served): the RecyclerView holder
 * of an Item's row.
 */
package com.xwray.groupie;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GroupieViewHolder extends RecyclerView.ViewHolder {
    public GroupieViewHolder(View rootView) {
        super(rootView);
    }
}

/*
 * Stand-in for Groupie's Group (com.xwray.groupie, not served): a run of adapter rows, one Item or a
 * nested group of them. Only the members the app calls, plus the change hook GroupieAdapter sets.
 */
package com.xwray.groupie;

public interface Group {
    int getItemCount();

    /** The row at the position within this group. */
    Item getItem(int position);

    /** The adapter's hook: run when this group's rows change. */
    void setOnChanged(Runnable onChanged);
}

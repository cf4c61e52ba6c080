/*
 * Stand-in for Groupie's ExpandableGroup (com.xwray.groupie, not served): a header whose children
 * show only while the group is expanded. A header that is an ExpandableItem is handed the group.
 */
package com.xwray.groupie;

public class ExpandableGroup extends NestedGroup {
    private boolean mExpanded;

    public ExpandableGroup(Group header, boolean isExpanded) {
        super(header);
        mExpanded = isExpanded;
        if (header instanceof ExpandableItem) {
            ((ExpandableItem) header).setExpandableGroup(this);
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void onToggleExpanded() {
        mExpanded = !mExpanded;
        notifyChanged();
    }

    @Override
    int childRowsShown() {
        return mExpanded ? super.childRowsShown() : 0;
    }
}

/*
 * Stand-in for Groupie's Section (com.xwray.groupie, not served): an optional header over a list of
 * groups that can be added, removed and cleared.
 */
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.Collection;

public class Section extends NestedGroup {
    public Section() {
        super(null);
    }

    public Section(Group header, Collection<? extends Group> children) {
        super(header);
        addAll(children);
    }

    public void removeAll(Collection<? extends Group> groups) {
        for (Group group : groups) {
            group.setOnChanged(null);
        }
        mChildren.removeAll(groups);
        notifyChanged();
    }

    public void clear() {
        removeAll(new ArrayList<>(mChildren));
    }
}

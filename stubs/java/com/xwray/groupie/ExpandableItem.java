/*
 * Stand-in for Groupie's ExpandableItem (com.xwray.groupie, not served): the header of an
 * ExpandableGroup, handed its group so that it can toggle it.
 */
package com.xwray.groupie;

public interface ExpandableItem {
    void setExpandableGroup(ExpandableGroup onToggleListener);
}

package com.pelsavio.Permission;

import androidx.fragment.app.Fragment;

/**
 * One page of the old permission tutorial: the fragment it shows and the pages before and after
 * it, linked by TutorialInfo.
 */
@Deprecated
public class TutorialSpec {
    public Fragment fragment;
    public TutorialSpec next;
    public TutorialSpec prev;
}

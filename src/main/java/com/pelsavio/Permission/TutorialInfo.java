/*
 * Maps a tutorial type to a chain of TutorialSpec pages through a lazily created shared instance.
 * Types 0, 5 and 6 get a fresh two-page chain; every other type gets null.
 */
package com.pelsavio.Permission;

@Deprecated
public class TutorialInfo {
    private static TutorialInfo tutorialInfo = null;
    public static final int ENABLE_PERMISSION           = 0;
    public static final int ENABLE_ACCESSIBILITY        = 1;
    public static final int ENABLE_USAGE_ACCESS         = 2;
    public static final int ENABLE_ALERT_WINDOW         = 3;
    public static final int ENABLE_ALERT_WINDOW_AND_OTHERS         = 4;
    public static final String TUTORIAL_TYPE = "TUTORIAL_TYPE";
    public static final int DYNAMIC_CHECK_STRONG_PERMISSION = 5 ;
    public static final int DYNAMIC_CHECK_TMMS_NOT_WORK = 6 ;

    public static TutorialInfo getInstance() {
        if(tutorialInfo == null) {
            tutorialInfo = new TutorialInfo();
        }
        return tutorialInfo;
    }

    /**
     * The Integer is unboxed by the switch, so a null type throws NullPointerException.
     */
    public TutorialSpec[] getTutorialInfoByType(Integer type) {
        TutorialSpec[] spec = null;

        switch(type) {
            case DYNAMIC_CHECK_STRONG_PERMISSION:
            case DYNAMIC_CHECK_TMMS_NOT_WORK:
            case ENABLE_PERMISSION:
                spec = AppInfoSpec();
                break;
        }

        return spec;
    }
    /**
     * Builds new fragments on each call. Page 0 has no prev and its next is page 1; page 1 points
     * to page 0 both ways, so next from page 1 wraps to page 0 and back from page 0 finds nothing.
     */
    private TutorialSpec[] AppInfoSpec(){

        final int size = 2;

        AppInfoFragment appInfoFragment = new AppInfoFragment();
        AppPermissionOffFragment appPermissionOffFragment = new AppPermissionOffFragment();

        TutorialSpec[] tutorialSpec = new TutorialSpec[size];
        for(int i = 0; i < size; ++i){
            tutorialSpec[i] = new TutorialSpec();
        }

        tutorialSpec[0].fragment = appInfoFragment;
        tutorialSpec[0].next = tutorialSpec[1];
        tutorialSpec[0].prev = null;

        tutorialSpec[1].fragment = appPermissionOffFragment;
        tutorialSpec[1].next = tutorialSpec[0];
        tutorialSpec[1].prev = tutorialSpec[0];

        return tutorialSpec;
    }
}

/*
 * Carries an insertion-ordered set of strings, null until set, and a trial flag that defaults to
 * true; both setters return this so the event can be filled in one chained expression.
 */
package com.pelsavio.vpn.event;

import java.util.LinkedHashSet;

public class DownDCListEvent {

    boolean mIsTrial = true;
    LinkedHashSet<String> mDCArray = null;
    
        public LinkedHashSet<String> getDCArray(){
            return mDCArray;
        }
        
        public DownDCListEvent setDCArray(LinkedHashSet<String> set){
            this.mDCArray = set;
            return this;
        }
        public boolean isTrial() {
            return mIsTrial;
        }
        public DownDCListEvent setTrial(boolean isTrial) {
            this.mIsTrial = isTrial;            
            return this;
        }
}

/*
 * Carries an insertion-ordered string-to-string map, null until set; the setter returns this for
 * chaining.
 */
package com.pelsavio.vpn.event;

import java.util.LinkedHashMap;

public class DownDCGateway {
    
    LinkedHashMap<String,String> mDcGwMap = null;
    
    public LinkedHashMap<String,String> getDcGwMap() {
            return mDcGwMap;
    }
    
    public DownDCGateway setDcGwMap(LinkedHashMap<String, String> map) {
        this.mDcGwMap = map;
        return this;
    }
}

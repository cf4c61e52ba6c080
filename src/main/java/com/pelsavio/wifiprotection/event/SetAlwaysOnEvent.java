/*
 * Mutable event payload holding one always-on flag; its setter returns this so calls chain.
 */
package com.pelsavio.wifiprotection.event;

public class SetAlwaysOnEvent {

    public boolean isAlwaysOn;

    public boolean getIsAlwaysOn() {
        return this.isAlwaysOn;
    }

    public SetAlwaysOnEvent setIsAlwaysOn(boolean isAlwaysOn) {
        this.isAlwaysOn = isAlwaysOn;
        return this;
    }
}

/*
 * Drawer entry bound to the shared live sports model; it also keeps an event count that starts at
 * 0.
 */
package com.evrevik.menu.types;

public class Live extends Sport {

    private Integer mLiveEvents = 0;

    public Live() {
        super(com.evrevik.api.models.Sport.live);
    }

    public void setLiveEvents(Integer liveEvents) {
        mLiveEvents = liveEvents;
    }

    public Integer getLiveEvents() {
        return mLiveEvents;
    }
}

// Stand-in for the video SDK's tracker factory: makes the page's event tracker.
package com.duanqu.qupai.tracking;

public class ActivityTrackerFactory {
    public Tracker create() {
        return new Tracker();
    }
}

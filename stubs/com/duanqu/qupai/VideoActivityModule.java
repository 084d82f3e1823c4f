// Stand-in for the video SDK's activity module: hands out the page's event tracker.
package com.duanqu.qupai;

import com.duanqu.qupai.tracking.ActivityTrackerFactory;
import com.duanqu.qupai.tracking.Tracker;

public class VideoActivityModule {
    public Tracker providerTracker(ActivityTrackerFactory factory) {
        return factory.create();
    }
}

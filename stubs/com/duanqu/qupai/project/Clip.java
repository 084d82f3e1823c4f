// Stand-in for the video SDK's recorded clip: its video file and duration.
package com.duanqu.qupai.project;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Clip {
    @JsonProperty public String videoFile;
    @JsonProperty public long durationNano;

    public long getDurationNano() {
        return durationNano;
    }
}

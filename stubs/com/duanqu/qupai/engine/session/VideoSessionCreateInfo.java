// Stand-in for the video SDK's session settings, with the members the app and the SDK files call.
package com.duanqu.qupai.engine.session;

public class VideoSessionCreateInfo {
    private int outputDurationLimit;
    private int outputVideoBitrate;
    private boolean hasImporter;
    private String waterMarkPath;
    private int waterMarkPosition;
    private boolean hasEditorPage;

    public int getOutputDurationLimit() {
        return outputDurationLimit;
    }

    public int getOutputVideoBitrate() {
        return outputVideoBitrate;
    }

    public boolean hasImporter() {
        return hasImporter;
    }

    public String getWaterMarkPath() {
        return waterMarkPath;
    }

    public int getWaterMarkPosition() {
        return waterMarkPosition;
    }

    public boolean hasEditorPage() {
        return hasEditorPage;
    }

    public static class Builder {
        private final VideoSessionCreateInfo info = new VideoSessionCreateInfo();

        public Builder setOutputDurationLimit(int limit) {
            info.outputDurationLimit = limit;
            return this;
        }

        public Builder setOutputVideoBitrate(int bitrate) {
            info.outputVideoBitrate = bitrate;
            return this;
        }

        public Builder setHasImporter(boolean hasImporter) {
            info.hasImporter = hasImporter;
            return this;
        }

        public Builder setWaterMarkPath(String path) {
            info.waterMarkPath = path;
            return this;
        }

        public Builder setWaterMarkPosition(int position) {
            info.waterMarkPosition = position;
            return this;
        }

        public Builder setHasEditorPage(boolean hasEditorPage) {
            info.hasEditorPage = hasEditorPage;
            return this;
        }

        public VideoSessionCreateInfo build() {
            return info;
        }
    }
}

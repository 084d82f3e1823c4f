// Stand-in for the video SDK's session: the settings the app passed to initRecord, the JSON mapper and the asset store.
package com.duanqu.qupai.engine.session;

import com.duanqu.qupai.asset.AssetRepository;
import com.fasterxml.jackson.databind.ObjectMapper;

public class VideoSessionClient {
    private final ObjectMapper mapper = new ObjectMapper();
    private final AssetRepository assets = new AssetRepository();
    private VideoSessionCreateInfo createInfo = new VideoSessionCreateInfo.Builder().build();

    public VideoSessionCreateInfo getCreateInfo() {
        return createInfo;
    }

    public void setCreateInfo(VideoSessionCreateInfo createInfo) {
        this.createInfo = createInfo;
    }

    public ObjectMapper getObjectMapper() {
        return mapper;
    }

    public AssetRepository getAssetRepository() {
        return assets;
    }
}

// Stand-in for the video SDK's sound project client: the mapper sound projects are written with.
package com.duanqu.qupai.orch.android;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SoundProjectFactoryClient implements SoundProjectFactory.Client {
    private final ObjectMapper mapper;

    public SoundProjectFactoryClient(AssetRepository assets, ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public ObjectMapper getObjectMapper() {
        return mapper;
    }
}

// The dagger factory (generated code, not in the first commit) for SoundProjectFactoryClient.
package com.duanqu.qupai.orch.android;

import com.duanqu.qupai.asset.AssetRepository;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SoundProjectFactoryClient_Factory {
    public static Factory<SoundProjectFactoryClient> create(Provider<AssetRepository> assets, Provider<ObjectMapper> mapper) {
        return () -> new SoundProjectFactoryClient(assets.get(), mapper.get());
    }
}

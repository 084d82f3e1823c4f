// The dagger factory (generated code, not in the first commit) for SceneFactoryClientImpl.
package com.duanqu.qupai.stage.android;

import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SceneFactoryClientImpl_Factory {
    public static Factory<SceneFactoryClientImpl> create(Provider<Context> context, Provider<AssetRepository> assets,
                                                         Provider<ObjectMapper> mapper) {
        // This gives a lambda; a dagger-generated factory instead returns an instance of its own
        // _Factory class.
        return () -> new SceneFactoryClientImpl(context.get(), assets.get(), mapper.get());
    }
}

// The dagger factory (generated code, not in the first commit) for ProjectClientModule.provideSceneFactoryClient.
package com.duanqu.qupai.editor;

import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProjectClientModule_ProvideSceneFactoryClientFactory {
    public static Factory<SceneFactory.Client> create(ProjectClientModule module, Provider<SceneFactoryClientImpl> client) {
        return () -> module.provideSceneFactoryClient(client.get());
    }
}

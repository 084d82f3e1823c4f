// The dagger factory (generated code, not in the first commit) for ProjectClientModule.provideSoundProjectFactoryClient.
package com.duanqu.qupai.editor;

import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProjectClientModule_ProvideSoundProjectFactoryClientFactory {
    public static Factory<SoundProjectFactory.Client> create(ProjectClientModule module, Provider<SoundProjectFactoryClient> client) {
        return () -> module.provideSoundProjectFactoryClient(client.get());
    }
}

// The dagger factory (generated code, not in the first commit) for ProjectClientModule.provideProjectClient.
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.stage.SceneFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProjectClientModule_ProvideProjectClientFactory {
    public static Factory<ProjectClient> create(ProjectClientModule module, Provider<ProjectConnection> connection,
                                                Provider<AssetRepository> assets, Provider<SceneFactory.Client> scene,
                                                Provider<SoundProjectFactory.Client> sound,
                                                Provider<VideoSessionCreateInfo> createInfo) {
        // Dagger's generated factory throws if the provides method returns null; this lambda
        // passes null through.
        return () -> module.provideProjectClient(connection.get(), assets.get(), scene.get(), sound.get(), createInfo.get());
    }
}

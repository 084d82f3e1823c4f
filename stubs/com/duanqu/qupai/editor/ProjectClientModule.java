// Stand-in for the video SDK's project client dagger module.
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;

public class ProjectClientModule {
    public ProjectClient provideProjectClient(ProjectConnection connection, AssetRepository assets, SceneFactory.Client scene,
                                              SoundProjectFactory.Client sound, VideoSessionCreateInfo createInfo) {
        return new ProjectClient(connection, assets, scene, sound, createInfo);
    }

    public SceneFactory.Client provideSceneFactoryClient(SceneFactoryClientImpl client) {
        return client;
    }

    public SoundProjectFactory.Client provideSoundProjectFactoryClient(SoundProjectFactoryClient client) {
        return client;
    }
}

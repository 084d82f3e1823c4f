// Stand-in for the video SDK's project client: writes the connected project's render scenes (its clips, under the watermark) and sound project.
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;
import com.duanqu.qupai.stage.android.SceneWriterImpl;
import com.duanqu.qupai.stage.resource.WaterMark;
import com.duanqu.qupai.stage.scene.ActorGroup;
import com.duanqu.qupai.stage.scene.Scene;
import com.duanqu.qupai.stage.scene.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProjectClient {
    private final ProjectConnection connection;
    private final SceneFactoryClientImpl sceneClient;
    private final SoundProjectFactory.Client soundClient;
    private String waterMarkPath;
    private int waterMarkPosition;
    private Project project;

    public ProjectClient(ProjectConnection connection, AssetRepository assets, SceneFactory.Client sceneClient,
                         SoundProjectFactory.Client soundClient, VideoSessionCreateInfo createInfo) {
        this.connection = connection;
        this.sceneClient = (SceneFactoryClientImpl) sceneClient;
        this.soundClient = soundClient;
    }

    public void onStart() {
        project = connection.getProject();
    }

    public void onDestroy() {
        project = null;
    }

    public Project getProject() {
        return project;
    }

    public String getRenderOutputFilePath() {
        return project.getExportPath();
    }

    public String getExportThumbnailPath() {
        return project.getExportThumbnailPath();
    }

    public String getExportThumbnailWithoutAnimationPath() {
        return project.getExportThumbnailWithoutAnimationPath();
    }

    public String getPreviewThumbnailPath() {
        return project.getPreviewThumbnailPath();
    }

    public SceneFactory.SceneOptions newSceneOptions() {
        return new SceneFactory.SceneOptions();
    }

    public SoundProjectFactory.SoundOptions newSoundOptions() {
        return new SoundProjectFactory.SoundOptions();
    }

    public void setWaterMarkPath(String path) {
        waterMarkPath = path;
    }

    public void setWaterMarkPosition(int position) {
        waterMarkPosition = position;
    }

    /** The clips one after another (times in seconds), under the watermark when one is set. */
    public File writeScene(SceneFactory.SceneOptions options, String name) {
        ActorGroup clips = new ActorGroup();
        clips.setSize(options.width, options.height);
        for (Clip clip : project.clips) {
            VideoView video = new VideoView();
            video.src = clip.videoFile;
            video.setSize(options.width, options.height);
            video.inPoint = clips.outPoint;
            video.outPoint = clips.outPoint += clip.getDurationNano() / 1e9f;
            clips.addChild(video);
        }
        ActorGroup root = waterMarkPath == null ? clips
                : new WaterMark(waterMarkPath, waterMarkPosition, sceneClient.getContext()).wrap(clips);
        return new SceneWriterImpl(sceneClient, project.dir, name).writeScene(new Scene(root, options));
    }

    /** The renderer takes the same scene for its YUV output. */
    public File writeYUVScene(SceneFactory.SceneOptions options, String name) {
        return writeScene(options, name);
    }

    /** The clips' own sound, with the chosen music if any. */
    public File writeSound(SoundProjectFactory.SoundOptions options) {
        List<String> tracks = new ArrayList<>();
        for (Clip clip : project.clips) tracks.add(clip.videoFile);
        Map<String, Object> sound = new LinkedHashMap<>();
        sound.put("tracks", tracks);
        sound.put("music", options.music);
        File file = new File(project.dir, "sound.json");
        try {
            soundClient.getObjectMapper().writeValue(file, sound);
        } catch (IOException e) {
            return null;
        }
        return file;
    }
}

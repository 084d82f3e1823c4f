/*
 * Runs a project's render jobs behind a full-screen progress bar and returns the outcome to the
 * caller. onCreate opens a ProjectConnection, injects the ProjectClient and sets the project URI.
 * The connection's change callback then fills a task deque for the requested mode and starts its
 * head. Each task's completion posts a message to TaskHandler, which stops and disposes the
 * finished task, then starts the next one or, once the deque is empty, builds the EditorResult and
 * finishes with RESULT_OK. Every task carries its own start and span on the shared 0 to 100 bar,
 * so progress reads as one sequence.
 */
package com.duanqu.qupai.recorder;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.engine.session.Bootstrap;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.frontend.android.RenderTask;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.ProjectManagerClient;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.utils.Assert;
import com.duanqu.qupai.view.ImmersiveSupport;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.inject.Inject;

/**
 * <pre>
 *     RenderProgressActivity：
 *         渲染的进度条界面，包括主体Activity
 *     TODO:
 *         添加后台渲染任务
 * </pre>
 */
public class RenderProgressActivity extends Activity
        implements RenderTask.OnCompletionListener,
        RenderTask.OnProgressListener,
        ProjectConnection.OnChangeListener {
    //启动模式
    private int _RenderMode;

    /**
     * 渲染主体需要的相关数据
     */
    private VideoSessionCreateInfo _CreateInfo;

    /**
     * This activity's onCreate and onDestroy open and close this client as a pair.
     */
    private final ProjectManagerClient _PMClient = new ProjectManagerClient();
    // 负责逐个渲染方式的Handler
    private TaskHandler _TaskHandler;
    // 渲染任务队列
    private Deque<RenderTask> _RenderTaskDeque;
    // 当前正在执行的渲染任务对象
    private RenderTask _CurrentTask;
    // 视图：进度条
    private ProgressBar _RenderProgress;
    // 视图：进度条显示百分比
    private TextView _RenderText;

    /**
     * Null until _Component.inject runs in onCreate; the render, queueing and result methods below
     * all read it.
     */
    @Inject
    ProjectClient _ProjectClient;

    /**
     * Its change callback starts rendering.
     */
    ProjectConnection _ProjectConnection;

    private RenderActivityComponent _Component;

    //RenderActivity的启动mode值
    public static final String RENDER_MODE = "RENDER_MODE";
    //正式渲染
    public static final int RENDER_MODE_EXPORT=0;
    //预览渲染
    public static final int RENDER_MODE_THUMBNAIL=1;

    //TaskHandler的消息：执行下一个任务 / 全部完成
    private static final int PICK_RENDER_TASK=0;
    /**
     * onCompletion picks between the two by whether any tasks remain queued at that moment.
     */
    private static final int COMPLETE_RENDER_TASK=1;

    /**
     * The project URI travels as the intent data and the mode as the RENDER_MODE extra; the result
     * returns to the caller's onActivityResult under requestCode. NO_ANIMATION suppresses the
     * opening transition, matching the zero transition used on finish.
     */
    public static void launch(Activity activity, int requestCode, Uri uri,int mode) {
        final Intent intent = new Intent(activity, RenderProgressActivity.class);

        intent.setData(uri);
        // FLAG_ACTIVITY_CLEAR_TOP flag makes the activity started with
        // singleTop launch mode to be replaced,
        // which is equivalent to finish the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(RENDER_MODE, mode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same intent as the Activity overload, but started from the fragment so the result is
     * delivered to it.
     */
    public static void launch(Fragment fragment, int requestCode, Uri uri,int mode) {
        final Intent intent = new Intent(fragment.getActivity(), RenderProgressActivity.class);

        intent.setData(uri);
        // FLAG_ACTIVITY_CLEAR_TOP flag makes the activity started with
        // singleTop launch mode to be replaced,
        // which is equivalent to finish the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(RENDER_MODE, mode);
        fragment.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        ImmersiveSupport.attachBaseContext(this, newBase);
    }

    @Override
    public void onChange(final ProjectConnection connection, final Project project) {

        // The client is started before the enable methods below write scenes through it.
        _ProjectClient.onStart();

        //TASK:启动渲染任务
        //TODO:恰当的地方初始化渲染任务列表
        switch (_RenderMode) {
            // Tasks run in the order they are added. The thumbnails take 0 to 20, the optional
            // overlay thumbnails also report 0 to 20, and the video adds 80 from 20, so the bar
            // reaches 100 only when the video is done.
            case RENDER_MODE_EXPORT: {
                enableExportThumbnailTask(0, 20);
                if (project.getDIYOverlays().size() > 0) {
                    enableExportThumbnailWithoutAnimationTask(0, 20);
                }
                enableExportTask(20, 80);
                break;
            }
            case RENDER_MODE_THUMBNAIL:
                enablePreviewThumbnailTask();
                break;
            // An unknown mode queues nothing and returns before the deque is read, so no task
            // starts.
            default:Assert.fail();
                return ;
        }
        // The first task is started here directly, and later ones start from TaskHandler.
        // _CurrentTask is left unchanged, so this task's completion counts as new.
        RenderTask renderTask = _RenderTaskDeque.remove();

        renderTask.setOnCompletionListener(this);
        renderTask.setOnProgressListener(this);
        renderTask.start();
    }

    /**
     * Builds the caller's result from the loaded project and closes the activity; TaskHandler
     * calls it once a completion finds the deque empty.
     */
    private void complete() {

        final Project project = _ProjectClient.getProject();

        EditorResult result = new EditorResult();

        result.setDurationNano(project.getDurationNano());
        result.setTimestamp();
        result.fromProject(project);
        result.setExportPath(project.getExportPath());
        String thumbnailPath = project.getExportThumbnailPath();
        if (thumbnailPath != null) {
            // Ten names, one per thumbnail frame: String.format receives the 1-based index, so the
            // pattern is filled with 1 through 10, matching frameCount 10 in
            // enableExportThumbnailTask.
            String[] thumbnails = new String[10];
            for (int index = 0; index < thumbnails.length; ++index) {
                thumbnails[index] = String.format(thumbnailPath, index + 1);
            }

            result.setExportThumbnail(thumbnails);
        }


        thumbnailPath = project.getExportThumbnailWithoutAnimationPath();
        // This is the same overlay test that decided in onChange whether the no-animation
        // thumbnails were rendered at all.
        if (project.getDIYOverlays().size() > 0 
            && thumbnailPath != null) {

            String[] thumbnails = new String[10];
            for (int index = 0; index < thumbnails.length; ++index) {
                thumbnails[index] = String.format(thumbnailPath, index + 1);
            }
            result.setExportThumbnailWithoutAnimation(thumbnails);
        }
        final Intent data = new Intent();

        // The result travels under this extra key, with the project URI as the intent data.
        data.putExtra("qupai.edit.result", result.get());
        data.setData(project.getUri());

        setResult(RESULT_OK, data);
        finish();
        // Called after finish with zero animations so the activity closes without a transition.
        overridePendingTransition(0, 0);
    }

    /**
     * 任务列表加入渲染和导出任务
     *
     * @param progressStart
     * @param progressTotal
     */
    private void enableExportTask(final int progressStart,
                                  final int progressTotal) {

        // Queues the final video: writes a YUV scene and a sound file through the project client,
        // then points a task with the session's output bitrate at both.
        String exportPath = _ProjectClient.getRenderOutputFilePath();
        //{渲染场景
        SceneFactory.SceneOptions sceneOptions = _ProjectClient.newSceneOptions();

        sceneOptions.flags = 15;
        //}End

        SoundProjectFactory.SoundOptions soundOptions = _ProjectClient.newSoundOptions();
        String exportSceneName = "scene-export-video.json";

        File scene = _ProjectClient.writeYUVScene(sceneOptions,exportSceneName);

        File sound = _ProjectClient.writeSound(soundOptions);
        //导出
        RenderTask exportTask = new RenderTask();
        exportTask.setVideoBitrate(_CreateInfo.getOutputVideoBitrate());
        exportTask.setSource(scene.getAbsolutePath(), sound.getAbsolutePath());
        exportTask.setOutputURL(exportPath);
        exportTask.setProgressStart(progressStart);
        exportTask.setProgressTotal(progressTotal);

        //入队等待执行
        _RenderTaskDeque.add(exportTask);
    }

    /**
     * 任务列表加入导出缩略图的任务
     *
     * @param progressStart
     * @param progressTotal
     */
    private void enableExportThumbnailTask(final int progressStart,
                                           final int progressTotal) {
        //{场景设置
        SceneFactory.SceneOptions sceneOptions = _ProjectClient.newSceneOptions();
        // Ten frames, one for each of the ten thumbnail names built in complete.
        sceneOptions.flags = 15;
        sceneOptions.frameCount = 10;

        //加水印
        _ProjectClient.setWaterMarkPath(_CreateInfo.getWaterMarkPath());
        _ProjectClient.setWaterMarkPosition(_CreateInfo.getWaterMarkPosition());

        // The scene is written after the watermark path and position are set on the client.
        File scene = _ProjectClient.writeScene(sceneOptions, "scene-export-thumb.json");

        String exportPath = _ProjectClient.getExportThumbnailPath();

        //导出
        RenderTask exportTask = new RenderTask();
        // The sound path is null, so only the scene is given as input.
        exportTask.setSource(scene.getAbsolutePath(), null);
        exportTask.setOutputURL(exportPath);
        exportTask.setProgressStart(progressStart);
        exportTask.setProgressTotal(progressTotal);

        //入队等待执行
        _RenderTaskDeque.add(exportTask);
    }

    private void enableExportThumbnailWithoutAnimationTask(
        final int progressStart,
        final int progressTotal) {

        //{场景设置
        SceneFactory.SceneOptions sceneOptions = _ProjectClient.newSceneOptions();
        // Ten 128 by 128 frames; complete builds ten matching names for them when the project has
        // overlays.
        sceneOptions.flags = 6;

        sceneOptions.frameCount = 10;
        sceneOptions.width = 128;
        sceneOptions.height = 128;

        //加水印
        _ProjectClient.setWaterMarkPath(_CreateInfo.getWaterMarkPath());
        _ProjectClient.setWaterMarkPosition(_CreateInfo.getWaterMarkPosition());

        File scene = _ProjectClient.writeScene(
            sceneOptions,
            "scene-export-without-animation-thumb.json");

        String exportPath =
            _ProjectClient.getExportThumbnailWithoutAnimationPath();

        //导出
        RenderTask exportTask = new RenderTask();
        exportTask.setSource(scene.getAbsolutePath(), null);
        exportTask.setOutputURL(exportPath);
        exportTask.setProgressStart(progressStart);
        exportTask.setProgressTotal(progressTotal);

        //入队等待执行
        _RenderTaskDeque.add(exportTask);
    }
    /**
     * 任务列表加入导出预览缩略图
     */
    private void enablePreviewThumbnailTask() {
        //{场景设置
        SceneFactory.SceneOptions sceneOptions = _ProjectClient.newSceneOptions();
        // Eight 120 by 120 frames, and the task spans the whole bar from 0 to 100 because it is
        // the only task in thumbnail mode.
        sceneOptions.flags = 0;

        sceneOptions.frameCount = 8;
        sceneOptions.width = 120;
        sceneOptions.height = 120;

        File scene = _ProjectClient.writeScene(sceneOptions, "scene-preview.json");

        String exportPath = _ProjectClient.getPreviewThumbnailPath();

        //导出
        RenderTask exportTask = new RenderTask();
        exportTask.setSource(scene.getAbsolutePath(), null);
        exportTask.setOutputURL(exportPath);
        exportTask.setProgressStart(0);
        exportTask.setProgressTotal(100);

        //入队等待执行
        _RenderTaskDeque.add(exportTask);
    }

    /**
     * Reacts once per task: a repeated completion for the task already held in _CurrentTask is
     * ignored. The deque size at this moment decides between the next task and the result, and the
     * work is posted to TaskHandler rather than done inside this callback.
     */
    @Override
    public void onCompletion(RenderTask renderTask) {
        //地址不对等通过(当task改变时)
        if (renderTask != _CurrentTask) {
            _CurrentTask = renderTask;

            Message msg = Message.obtain();
            //首先渲染缩略图
            //TODO:优先级队列
            if (_RenderTaskDeque.size() != 0) {
                msg.what = PICK_RENDER_TASK;
            } else {
                msg.what = COMPLETE_RENDER_TASK;
            }
            msg.obj = renderTask;
            _TaskHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _ProjectConnection = new ProjectConnection(this, _PMClient);
        VideoSessionClient videoSessionClient= Bootstrap.getVideoSessionClient(this);
        _CreateInfo = videoSessionClient.getCreateInfo();

        setContentView(R.layout.activity_qupai_render_progress);

        // Keeps the display awake for the length of the render.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _RenderTaskDeque= new ArrayDeque();
        _CurrentTask = null;

        final Intent intent = getIntent();
        // A missing extra falls back to thumbnail mode.
        _RenderMode = intent.getIntExtra(RENDER_MODE, RENDER_MODE_THUMBNAIL);

        // Created here on the main thread, so task switching and complete run on that thread's
        // looper.
        _TaskHandler = new TaskHandler();

        _RenderProgress = (ProgressBar) findViewById(R.id.renderProgress);
        _RenderText = (TextView) findViewById(R.id.renderText);

        // TODO: move
        _PMClient.onCreate(this);
        // Injection must precede setProjectUri below because onChange reads _ProjectClient; only
        // the two required builder parts are set.
        _Component = DaggerRenderActivityComponent.builder()
                .videoSessionClient(videoSessionClient)
                .renderActivityModule(new RenderActivityModule(this))
                .build();
        _Component.inject(this);

        Uri project = getIntent().getData();

        // The listener is added before the URI is set, so the change that follows setting it
        // reaches onChange.
        _ProjectConnection.addOnChangeListener(this);
        _ProjectConnection.setProjectUri(project);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //清理渲染队列
        clearTaskList();

        _ProjectConnection.removeOnChangeListener(this);
        _ProjectClient.onDestroy();
        // TODO: move
        _PMClient.onDestroy(this);
    }

    /**
     * Consumes every touch so nothing on the screen reacts while rendering.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //放弃触屏事件的处理
        return true;
    }

    @Override
    public void onProgress(RenderTask renderTask, float done) {
        // 计算当前全部任务的总进程的百分比，并显示在界面上
        int progress =
                (int) (renderTask.getProgressStart()
                        + done / renderTask.getDuration() * renderTask.getProgressTotal());
        // Example: an export task with start 20 and total 80 that is halfway through its duration
        // gives 20 + 0.5 * 80 = 60, shown as 60%; the int cast drops any fraction.
        _RenderText.setText(progress + "%");
        _RenderProgress.setProgress(progress);
    }

    /**
     * 清理渲染任务队列
     */
    private void clearTaskList() {
        // Only tasks still waiting in the deque are stopped and disposed here; a task already
        // removed to run is no longer in it.
        for (RenderTask task : _RenderTaskDeque) {
            task.stop();
            task.dispose();
        }
        _RenderTaskDeque.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Pending tasks are kept while the screen is hidden and dropped in onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImmersiveSupport.onWindowFocusChanged(this, hasFocus);
    }

    /**
     * Moves from one task to the next. msg.obj is the task that just completed, which is stopped
     * and disposed first; then either the deque head is started with this activity as listener, or
     * complete builds the result.
     */
    class TaskHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            //清理队列头前一个对象
            ((RenderTask)msg.obj).stop();
            ((RenderTask)msg.obj).dispose();

            RenderTask renderTask;
            switch (msg.what) {
                case PICK_RENDER_TASK: {
                    //头任务对象
                    renderTask = _RenderTaskDeque.removeFirst();

                    //继续渲染
                    renderTask.setOnCompletionListener(RenderProgressActivity.this);
                    renderTask.setOnProgressListener(RenderProgressActivity.this);
                    renderTask.start();
                    break;
                }
                case COMPLETE_RENDER_TASK: {
                    complete();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }
}

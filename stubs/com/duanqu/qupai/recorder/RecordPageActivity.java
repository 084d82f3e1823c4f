// Stand-in for the video SDK's record page (the camera is a device, not rebuilt): the recorded clip is the file the
// system property qupai.record.clip names, else a placeholder it writes. Next renders it, Save keeps it, Cancel gives up.
package com.duanqu.qupai.recorder;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.duanqu.qupai.VideoActivityModule;
import com.duanqu.qupai.engine.session.Bootstrap;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.tracking.ActivityTrackerFactory;
import com.duanqu.qupai.tracking.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordPageActivity extends Activity implements RecorderSession.Client {
    public static final String CLIP_PROPERTY = "qupai.record.clip";
    private static final int REQUEST_RENDER = 1;
    private static final long MIN_DURATION_NANO = 2000000000L;

    private RecorderSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = new File(getFilesDir(), "qupai/" + System.currentTimeMillis());
        dir.mkdirs();
        ClipManager clips = new ClipManager(MIN_DURATION_NANO);
        session = new RecorderSession(this, clips, dir);
        RecorderBinding binding = new RecorderBinding(session);
        Tracker tracker = new VideoActivityModule().providerTracker(new ActivityTrackerFactory());

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        new NextStepButtonBinding(addButton(page, R.id.qupai_record_next, R.string.qupai_record_next), tracker, binding);
        new SaveButtonBinding(addButton(page, R.id.qupai_record_save, R.string.qupai_record_save), binding, tracker);
        new CancelButtonBinding(addButton(page, R.id.qupai_record_cancel, R.string.qupai_record_cancel), binding);
        setContentView(page);

        clips.addClip(record(dir));
    }

    private Button addButton(LinearLayout page, int id, int text) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        page.addView(button);
        return button;
    }

    /** The camera's clip: its length from the file, else the session's duration limit (at least the minimum). */
    private Clip record(File dir) {
        String path = System.getProperty(CLIP_PROPERTY);
        File file = path != null ? new File(path) : new File(dir, "clip.mp4");
        if (path == null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("stand-in clip " + System.currentTimeMillis()).getBytes("UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        long durationNano = Math.max(MIN_DURATION_NANO,
                Bootstrap.getVideoSessionClient(this).getCreateInfo().getOutputDurationLimit() * 1000000000L);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (ms != null) durationNano = Long.parseLong(ms) * 1000000L;
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // not a clip the device can read: it keeps the recording length
        }
        Clip clip = new Clip();
        clip.videoFile = file.getAbsolutePath();
        clip.durationNano = durationNano;
        return clip;
    }

    @Override
    public void nextStep(Uri project) {
        RenderProgressActivity.launch(this, REQUEST_RENDER, project, RenderProgressActivity.RENDER_MODE_EXPORT);
    }

    @Override
    public void cancelSession() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_RENDER) return;
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            session.setLocked(false);
        }
    }
}

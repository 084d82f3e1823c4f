/*
 * Robolectric tests of the recording SDK as the app drives it. openRecordPage starts the plugin
 * host, configures a recording session and asks the service to open the record page from a
 * throwaway caller. It then builds RecordPageActivity itself from the intent that request
 * recorded. One test cancels that page and checks what the caller gets back; the other writes a
 * project with a clip and a text overlay to JSON with ProjectMarshaller and reads it back.
 */
package com.duanqu.qupai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Matrix;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.jackson.ProjectMarshaller;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.recorder.RecordPageActivity;
import com.duanqu.qupai.sdk.android.QupaiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * A plain android.app.Application replaces any Application the manifest names, so no app-level
 * setup runs in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoRecordTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app's calls: plugin host start, initRecord, showRecordPage from an activity; returns the record page. */
    private RecordPageActivity openRecordPage() {
        // Robolectric starts no real services, so this hands the binder of a fresh MediaServer to
        // any bindService call that names that component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaServer.class), new MediaServer().onBind(null));
        AlibabaSDK.asyncInit(app, new InitResultCallback() {
            public void onSuccess() {
            }

            public void onFailure(int code, String message) {
                fail(message);
            }
        });
        // The stub asyncInit registers its services before posting onSuccess, so getService
        // already answers here without the callback having run.
        QupaiService service = AlibabaSDK.getService(QupaiService.class);
        service.initRecord(new VideoSessionCreateInfo.Builder().setOutputDurationLimit(15).setOutputVideoBitrate(2000000)
                .setWaterMarkPath("assets://Qupai/watermark/bg_trans.9.png").setWaterMarkPosition(1).build());
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        service.showRecordPage(caller, 10001, true, (code, message) -> fail(message));
        // Robolectric records the started activity rather than launching it, so the request code
        // is checked here and the page is built from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(10001, started.requestCode);
        return Robolectric.buildActivity(RecordPageActivity.class, started.intent).setup().get();
    }

    @Test
    public void cancelledRecordPageReturnsNoResult() {
        RecordPageActivity record = openRecordPage();

        record.findViewById(R.id.qupai_record_cancel).performClick();

        // Cancelling must finish the page with RESULT_CANCELED and no data intent, which is what
        // the caller's onActivityResult would see.
        assertTrue(record.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(record).getResultCode());
        assertNull(shadowOf(record).getResultIntent());
    }

    @Test
    public void projectMarshallerWritesAndReadsBackAProject() {
        Project project = new Project();
        project.dir = app.getFilesDir();
        Clip clip = new Clip();
        clip.videoFile = "/sdcard/clip.mp4";
        // Three seconds in nanoseconds is 3000000000, above the int maximum of 2147483647, so the
        // round trip checks that the duration survives as a full long.
        clip.durationNano = 3000000000L;
        project.clips.add(clip);
        DIYOverlayDescriptor overlay = new DIYOverlayDescriptor();
        overlay.text = "hi";
        overlay.transform = new Matrix();
        overlay.transform.setTranslate(12, 34);
        project.getDIYOverlays().add(overlay);
        File file = new File(app.getFilesDir(), "project.json");

        assertTrue(new ProjectMarshaller().marshall(project, file));
        Project read = new ProjectMarshaller().unmarshall(file);

        assertNotNull(read);
        assertEquals(app.getFilesDir(), read.dir);
        assertEquals("/sdcard/clip.mp4", read.clips.get(0).videoFile);
        // With a single clip, the project's duration is expected to equal that clip's duration.
        assertEquals(3000000000L, read.getDurationNano());
        assertEquals("hi", read.getDIYOverlays().get(0).text);
        float[] values = new float[9];
        read.getDIYOverlays().get(0).transform.getValues(values);
        // MTRANS_X and MTRANS_Y index the translation cells of the nine matrix values, compared
        // with zero tolerance.
        assertEquals(12f, values[Matrix.MTRANS_X], 0f);
        assertEquals(34f, values[Matrix.MTRANS_Y], 0f);
    }
}

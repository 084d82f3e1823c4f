/*
 * One end-to-end test: sign in against a stub server, record a clip through the recorder screens
 * and post it. The test then checks that the server's feed serves back exactly the clip bytes and
 * the thumbnail bytes. The recorder gets its input file through a system property, and a
 * MediaServer binder is registered with the shadow application for bindService. The activities are
 * chained by hand: each intent started for a result is built with Robolectric, and its result is
 * passed back with receiveResult, innermost first. The post is found by polling getFeeds until a
 * type 2 feed appears.
 */
package com.cybevik.ui;

import static com.cybevik.ui.JobTests.await;
import static com.cybevik.ui.JobTests.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.User;
import com.cybevik.ui.setting.AddVideoUI;
import com.duanqu.qupai.MediaServer;
import com.duanqu.qupai.recorder.RecordPageActivity;
import com.duanqu.qupai.recorder.RenderProgressActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import server.ApiServer;

/** Record a video and post it: from the main screen's publish menu to a video feed on the server. */
@RunWith(RobolectricTestRunner.class)
public class VideoPostTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ApiServer server;

	@After
	public void stop() {
		// Cleared after the test so the clip path it set does not outlive it.
		System.clearProperty(RecordPageActivity.CLIP_PROPERTY);
		User.logout();
		server.stop();
	}

	@Test
	public void recordedVideoIsPostedWithItsThumbnail() throws Exception {
		server = ApiServer.start(0);
		System.setProperty("cybevik.api.base", "http://localhost:" + server.port());
		System.setProperty("cybevik.api.baseV2", "http://localhost:" + server.port());
		// JobTests::await serves as the waiter: it runs the looper until the sign-in callback has
		// stored the user JSON.
		JobTests.signIn("video-user", JobTests::await);
		byte[] clipBytes = {1, 2, 3, 4, 5, 6};
		File clip = new File(app.getCacheDir(), "input.mp4");
		Files.write(clip.toPath(), clipBytes);
		// Hands the recorder this six-byte file as its clip, so the uploaded video can later be
		// compared byte for byte.
		System.setProperty(RecordPageActivity.CLIP_PROPERTY, clip.getPath());
		// Robolectric does not start services on bind, so a bind to MediaServer is answered with
		// the binder of an instance created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaServer.class), new MediaServer().onBind(null));

		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		idle(100);
		// The publish menu has to be opened before its take_video item is clicked.
		main.findViewById(R.id.add_publish).performClick();
		main.findViewById(R.id.take_video).performClick();
		ShadowActivity.IntentForResult recordStart = shadowOf(main).getNextStartedActivityForResult();
		RecordPageActivity record = Robolectric.buildActivity(RecordPageActivity.class, recordStart.intent).setup().get();
		record.findViewById(com.duanqu.qupai.recorder.R.id.qupai_record_next).performClick();
		ShadowActivity.IntentForResult renderStart = shadowOf(record).getNextStartedActivityForResult();
		RenderProgressActivity render = Robolectric.buildActivity(RenderProgressActivity.class, renderStart.intent).setup().get();
		// Rendering finishes asynchronously; the render screen finishing is the sign that its
		// result intent is set.
		await(render::isFinishing);
		// Results go back innermost first: the render result to the record screen, then the record
		// screen's own result to the main screen.
		shadowOf(record).receiveResult(renderStart.intent, Activity.RESULT_OK, shadowOf(render).getResultIntent());
		shadowOf(main).receiveResult(recordStart.intent, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());

		Intent post = shadowOf(main).getNextStartedActivity();
		assertEquals(AddVideoUI.class.getName(), post.getComponent().getClassName());
		AddVideoUI addVideo = Robolectric.buildActivity(AddVideoUI.class, post).setup().get();
		// The thumbnail at imagepath is read before release, so its bytes can be compared with
		// what the feed serves.
		byte[] thumbnailBytes = Files.readAllBytes(new File(post.getStringExtra("imagepath")).toPath());
		addVideo.findViewById(R.id.release).performClick();

		JSONObject[] video = new JSONObject[1];
		// Calls getFeeds at most once per round, and only while no video has been found. The 200
		// ms idle gives its callback a chance to run before the check.
		await(() -> {
			if (video[0] == null) {
				ApiClient.getInstance().getFeeds(0, callback(res -> {
					JSONArray feeds = res.getResult().optJSONArray("feeds");
					for (int i = 0; feeds != null && i < feeds.length(); i++) {
						// A feed of type 2 is taken as the video. If several match, the last one
						// in the list is kept.
						if (feeds.optJSONObject(i).optInt("type") == 2) {
							video[0] = feeds.optJSONObject(i);
						}
					}
				}));
				idle(200);
			}
			return video[0] != null;
		});
		// Both URLs come from the server's feed, so equal bytes show that the clip and the
		// thumbnail arrived unchanged.
		assertArrayEquals(clipBytes, download(video[0].getString("videoUrl")));
		assertArrayEquals(thumbnailBytes, download(video[0].getString("url")));
	}

	private interface Answer {
		/**
		 * Lets a success handler throw the checked exceptions of the org.json getters.
		 */
		void onSuccess(ApiResponse response) throws Exception;
	}

	private static ApiCallback callback(Answer answer) {
		return new ApiCallback() {
			public void onSuccess(ApiResponse res) {
				try {
					answer.onSuccess(res);
				} catch (Exception e) {
					// A handler failure surfaces as an IllegalStateException on the thread that
					// runs the callback.
					throw new IllegalStateException(e);
				}
			}

			public void onError2(ApiResponse res) {
			}

			public void onFailure(int code, Header[] headers, byte[] body, Throwable e) {
			}

			public void onNetworkError() {
			}

			public void onFinish() {
			}
		};
	}

	private static byte[] download(String url) throws Exception {
		// A feed without the URL fails here as an assertion.
		assertNotNull(url);
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}

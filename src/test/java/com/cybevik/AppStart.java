/*
 * Runs the app's start-up path once, in the sequence below. The test starts the local server and
 * points both API base properties at it. It lets WelcomeUI run until it starts its next activity,
 * then builds that activity from the same intent. Finally it walks the shown view tree to print
 * its texts and draws the decor view into a PNG.
 */
package com.cybevik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybevik.ui.WelcomeUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import server.ApiServer;

/**
 * Starts the app as its users do, with Robolectric as its host: the replacement server on this
 * machine, WelcomeUI's splash, then the activity it opens. Prints the texts that show and saves a
 * screenshot to target/app-start.png. Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 leaves the choice of port to the server, and port() reports the one it got.
        ApiServer server = ApiServer.start(0);
        String base = "http://localhost:" + server.port();
        // These are set before any activity is built, so code that reads them during start-up sees
        // the local server.
        System.setProperty("cybevik.api.base", base);
        System.setProperty("cybevik.api.baseV2", base);

        Activity welcome = Robolectric.buildActivity(WelcomeUI.class).setup().get();
        // Advances the main looper's clock by three seconds, so work the splash posted with a
        // delay gets to run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // This is the intent WelcomeUI fired. Its class name and extras are used unchanged to
        // start the next screen.
        Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
        // The activity is looked up by class name so the test follows whichever screen WelcomeUI
        // chose, and it gets the same intent.
        Activity activity = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Runs whatever the new activity posted during setup before its views are read.
        ShadowLooper.idleMainLooper();

        System.out.println("Started: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // createBitmap throws on a zero width or height, so this depends on setup() having laid
        // out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/app-start.png");
        server.stop();
    }

    private void printTexts(View view) {
        // A view must be a TextView, shown, and partly inside the visible area to count, so hidden
        // or off-screen texts are skipped.
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

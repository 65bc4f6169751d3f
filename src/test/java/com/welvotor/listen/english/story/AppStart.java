/*
 * Starts the server on stubs/data before anything touches the app, then lets the package manager
 * pick the launcher activity, so the run follows the manifest and not a class named here. The
 * progress dialog is awaited, and the looper is then pumped for a fixed extra time so late network
 * callbacks can land. The row texts are gathered from laid-out children, and the whole window is
 * drawn from the decor view. The server is stopped in a finally block, so a failed launch or write
 * still shuts it down.
 */
package com.welvotor.listen.english.story;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import storyserver.StoryServer;

/**
 * Starts the app as a device would, under Robolectric: the story server stand-in, then the
 * launcher activity that the manifest names. After the first category sync it prints the screen
 * and writes target/start/categories.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The whole run is one test method, so it runs only when this class is chosen, under the same
     * Robolectric setup the other tests use.
     */
    @Test
    public void start() throws Exception {
        // Started before the activity is built, because setup() runs the activity's first sync
        // against it straight away.
        StoryServer server = StoryServer.start(new File("stubs/data"));
        // the device creates the providers that the manifest declares when the app starts
        Robolectric.setupContentProvider(PicassoProvider.class);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Resolves the MAIN/LAUNCHER entry from the merged manifest; if no such activity is
            // declared this returns null and the next line fails.
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // asSubclass throws ClassCastException if the named class is not an Activity, so a
            // wrong launcher entry fails here.
            Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives create, start, post-create, resume and visible, so the views are laid
            // out when it returns.
            Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
            // Read right after setup: the latest dialog shown, or null if none appeared. In that
            // case the wait below passes at once.
            Dialog progress = ShadowDialog.getLatestDialog();
            // Device.waitFor pumps the main looper and throws after ten seconds if the dialog is
            // still showing.
            Device.waitFor(() -> progress == null || !progress.isShowing());
            // 40 rounds of 20 ms real sleep and 50 ms of looper time give about 0.8 s of wall time
            // and 2 s of main-thread time for images and late callbacks.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }

            System.out.println("== " + activity.getTitle());
            // getChildCount counts only the rows laid out on screen, not the adapter's full count,
            // which matches what the PNG shows.
            ListView list = activity.findViewById(R.id.listCats);
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                visibleTexts(list.getChildAt(i), texts);
                System.out.println("  " + String.join(" | ", texts));
            }

            View root = activity.getWindow().getDecorView();
            // The decor view's size comes from the layout pass done in setup; a zero width or
            // height would make createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start/categories.png");
            // Creates target/start when it is missing; the boolean result is ignored, and
            // FileOutputStream fails if the folder still cannot be made.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth-first in child order and collects non-empty TextView texts. It
     * stops at any view that is INVISIBLE or GONE, so the children of hidden groups are skipped
     * too.
     */
    private static void visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses count as text. An empty TextView is left out, and
        // since it is not a ViewGroup the walk ends there.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

package com.welvotor.listen.english.story;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.content.Intent;
import android.widget.ListView;

import com.welvotor.listen.english.story.entities.ListeningCat;
import com.welvotor.listen.english.story.listening.ListListeningDialogsActivity;

import com.squareup.picasso.PicassoProvider;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import storyserver.StoryServer;

/**
 * What the tests share: the story server on a copy of stubs/data, and time for the app's
 * network callbacks to reach the main thread.
 */
public class Device {

    /** The story server on a fresh copy of stubs/data, which the test may change, for each test. */
    public static class Server extends ExternalResource {
        private final TemporaryFolder folder = new TemporaryFolder();
        private StoryServer server;

        @Override
        protected void before() throws Throwable {
            folder.create();
            server = startServer(folder.getRoot());
        }

        @Override
        protected void after() {
            server.stop();
            folder.delete();
        }

        /** The server's data folder. */
        public File data() {
            return folder.getRoot();
        }
    }

    private static StoryServer startServer(File copy) throws IOException {
        Path from = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path to = copy.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to);
                }
            }
        }
        // the device creates the providers that the manifest declares when the app starts
        Robolectric.setupContentProvider(PicassoProvider.class);
        // the host's media decoder: every source plays for six seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        return StoryServer.start(copy);
    }

    /** Stores category id as a category sync would, and opens its story list once its stories are in. */
    public static ListListeningDialogsActivity openStories(long id, int stories) throws InterruptedException {
        App app = (App) RuntimeEnvironment.getApplication();
        app.getDaoSession().getListeningCatDao().insertOrReplace(new ListeningCat(id, "Category " + id, "", "", 1, 0));
        ListListeningDialogsActivity activity = Robolectric.buildActivity(ListListeningDialogsActivity.class,
                new Intent(app, ListListeningDialogsActivity.class).putExtra("cat_id", id)).setup().get();
        ListView list = activity.findViewById(R.id.listLessons);
        waitFor(() -> list.getAdapter().getCount() == stories && list.getChildCount() == stories);
        return activity;
    }

    /** Runs the main looper until done holds, or fails after ten seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

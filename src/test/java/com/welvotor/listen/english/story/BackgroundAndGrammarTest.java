/*
 * Checks the background download service and the grammar screens against a fresh server copy for
 * each test. The sync tests open a story list with the network reported as absent and confirm
 * nothing was stored. They then restore the network, list the service as running and start it, and
 * poll the database until enough category-story links exist. The timer test takes snapshots of JVM
 * timer threads around repeated starts and a destroy. The grammar tests drive a lesson row's heart
 * and build item views directly to check icons, numbering and score backgrounds.
 */
package com.welvotor.listen.english.story;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvotor.listen.english.story.entities.DaoSession;
import com.welvotor.listen.english.story.entities.GrammarCat;
import com.welvotor.listen.english.story.entities.GrammarLesson;
import com.welvotor.listen.english.story.entities.ListeningCat;
import com.welvotor.listen.english.story.entities.ListeningCatDialog;
import com.welvotor.listen.english.story.entities.ListeningDialog;
import com.welvotor.listen.english.story.listening.ListListeningDialogsActivity;
import com.welvotor.listen.english.story.service.DownloadListeningService;
import com.welvotor.listen.english.story.view.GrammarCatItemView;
import com.welvotor.listen.english.story.view.GrammarTestItemView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAndGrammarTest {
    @Rule
    public Device.Server server = new Device.Server();

    /** Opens the story list of openedCat offline, then lets the service run its first sync. */
    private DaoSession syncInBackgroundAfterOpening(long openedCat, int links) throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        DaoSession session = app.getDaoSession();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same NetworkInfo can be put back later. Setting null makes
        // getActiveNetworkInfo report no connection.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Counted before opening the list, so the assertion after setup proves the offline opening
        // stored no stories.
        long stored = session.getListeningDialogDao().count();
        // Two categories, ids 1 and 2, so each test can tell which one the service chose by
        // counting its linked stories.
        session.getListeningCatDao().insert(new ListeningCat(1L, "Daily Life", "", "", 1, 0));
        session.getListeningCatDao().insert(new ListeningCat(2L, "Travel", "", "", 1, 0));
        // setup() runs the list activity through resume while offline, leaving behind only
        // whatever state opening it records.
        Robolectric.buildActivity(ListListeningDialogsActivity.class, new Intent().putExtra("cat_id", openedCat)).setup();
        assertEquals(stored, session.getListeningDialogDao().count());

        shadowOf(cm).setActiveNetworkInfo(online);
        // the system lists the service as running, which Ion checks before it answers a service
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadListeningService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        // create() then onStartCommand with flags 0 and startId 1, the way the system starts the
        // service once.
        Robolectric.buildService(DownloadListeningService.class).create().startCommand(0, 1);
        // Polls for up to 40 s, each round 50 ms of real sleep plus 50 ms of looper time. A
        // timeout does not fail here, so the caller's assertions report what was missing.
        long end = System.currentTimeMillis() + 40000;
        while (session.getListeningCatDialogDao().count() < links && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Empties the session's identity cache, so the caller's loads and getDialogs calls read
        // the rows the service wrote instead of cached entities.
        session.clear();
        return session;
    }

    @Test
    public void serviceSyncsTheCategoryThatTheStoryListOpenedLast() throws Exception {
        // Category 2 was opened last, so the wait ends at two links, and category 1 must have
        // none.
        DaoSession session = syncInBackgroundAfterOpening(2L, 2);
        assertEquals(2, session.getListeningCatDao().load(2L).getDialogs().size());
        assertEquals("Hotel Check-in", session.getListeningCatDao().load(2L).getDialogs().get(0).getTitle());
        assertEquals(0, session.getListeningCatDao().load(1L).getDialogs().size());
    }

    @Test
    public void serviceSyncsTheFirstCategoryAfterTheFavorites() throws Exception {
        // cat_id 0 is the favorites list, not a stored category, so the service takes category 1
        // and links its three stories while category 2 stays empty.
        DaoSession session = syncInBackgroundAfterOpening(0L, 3);
        assertEquals(3, session.getListeningCatDao().load(1L).getDialogs().size());
        assertEquals(0, session.getListeningCatDao().load(2L).getDialogs().size());
    }

    @Test
    public void serviceSyncsPastAStoredStoryWithoutDate() throws Exception {
        DaoSession session = ((App) RuntimeEnvironment.getApplication()).getDaoSession();
        // Story 9 is stored and linked to category 2 before the sync. Reaching three links means
        // the two server stories were added next to it rather than the sync stopping on it.
        session.getListeningDialogDao().insert(new ListeningDialog(9L, "Undated", "", "", 0, 1, 0, "", 0L, 0, null, false));
        session.getListeningCatDialogDao().insert(new ListeningCatDialog(null, 2L, 9L));
        syncInBackgroundAfterOpening(2L, 3);
        assertEquals(3, session.getListeningCatDao().load(2L).getDialogs().size());
    }

    /**
     * java.util.Timer names its thread "Timer-" plus a serial number by default, so this finds
     * timers from anywhere in the JVM. Comparing against an earlier snapshot isolates the new
     * ones.
     */
    private static Set<Thread> timers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    /** Waits up to two seconds for the timer threads that were not there before to come down to count. */
    private static void assertNewTimers(Set<Thread> before, int count) throws InterruptedException {
        // Loops while there are too many new timers, for up to two seconds, so a thread that is
        // still ending has time to exit. The final assertion checks for equality, so too few also
        // fails.
        long end = System.currentTimeMillis() + 2000;
        Set<Thread> added;
        do {
            Thread.sleep(20);
            added = timers();
            // timers() returns a new set on each call, so removeAll never changes the caller's
            // before snapshot.
            added.removeAll(before);
        } while (added.size() > count && System.currentTimeMillis() < end);
        assertEquals(count, added.size());
    }

    @Test
    public void serviceKeepsOneTimerAcrossStartsAndStopsItWhenDestroyed() throws Exception {
        Set<Thread> before = timers();
        ServiceController<DownloadListeningService> service =
                Robolectric.buildService(DownloadListeningService.class).create().startCommand(0, 1).startCommand(0, 2);
        assertNewTimers(before, 1);
        // After destroy the new timer thread must end, bringing the count back to zero within the
        // two seconds.
        service.destroy();
        assertNewTimers(before, 0);
    }

    @Test
    public void grammarLessonHeartSendsTheVoteAndShowsTheServersCount() throws Exception {
        DaoSession session = ((App) RuntimeEnvironment.getApplication()).getDaoSession();
        // Lessons for categories 3 and 4; the list opened with cat_id 3 must show only the first,
        // which the wait for one child confirms.
        session.getGrammarLessonDao().insert(new GrammarLesson(7L, 3L, "Present simple", false, 0));
        session.getGrammarLessonDao().insert(new GrammarLesson(8L, 4L, "Past simple", false, 0));
        ListGrammarLessonsActivity activity = Robolectric.buildActivity(ListGrammarLessonsActivity.class,
                new Intent().putExtra("cat_id", 3L)).setup().get();
        ListView list = activity.findViewById(R.id.listLessons);
        Device.waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Present simple", ((TextView) row.findViewById(R.id.lessonTitle)).getText().toString());
        row.findViewById(R.id.imgGrmLike).performClick();
        // The number shown comes back from the server after the vote, so it is polled rather than
        // read at once.
        Device.waitFor(() -> ((TextView) row.findViewById(R.id.tvNumbLike)).getText().toString().equals("1"));
        assertEquals(R.drawable.ic_action_favorite, shadowOf(((ImageView) row.findViewById(R.id.imgGrmLike)).getDrawable()).getCreatedFromResId());
        assertEquals("You like this lesson!", ShadowToast.getTextOfLatestToast());
        // Clears the cache so the load reads the stored liked flag instead of the entity the row
        // already changed in memory.
        session.clear();
        assertEquals(true, session.getGrammarLessonDao().load(7L).getLiked());
    }

    @Test
    public void grammarRowsShowTheirIconsAndScoreBands() {
        Context context = RuntimeEnvironment.getApplication();
        GrammarCatItemView catView = new GrammarCatItemView(context);
        GrammarCat cat = new GrammarCat();
        cat.setTitle("Tenses");
        // Id 0 gets the favorite icon; any other id, such as 5 below, gets the grammar category
        // icon.
        cat.setId(0L);
        catView.setCat(cat);
        ImageView catImg = catView.findViewById(R.id.catImg);
        assertEquals(R.drawable.ic_action_favorite, shadowOf(catImg.getDrawable()).getCreatedFromResId());
        cat.setId(5L);
        catView.setCat(cat);
        assertEquals(R.drawable.ic_grammar_cat, shadowOf(catImg.getDrawable()).getCreatedFromResId());
        // The numbered form puts the position in front: 3 and "Tenses" give "3. Tenses".
        catView.setCat(cat, 3);
        assertEquals("3. Tenses", ((TextView) catView.findViewById(R.id.catTitle)).getText().toString());

        GrammarTestItemView testView = new GrammarTestItemView(context);
        TextView result = testView.findViewById(R.id.testResult);
        // Pairs of score and expected background. Because 49 gives circle_bad and 50 gives
        // circle_passed, the lower band changes at exactly 50.
        int[][] bands = {{49, R.drawable.circle_bad}, {50, R.drawable.circle_passed}, {65, R.drawable.circle_good},
                {85, R.drawable.circle_wonderful}};
        for (int[] band : bands) {
            testView.setTest(band[0], "Test");
            assertEquals(band[0] + "%", result.getText().toString());
            assertEquals(band[1], shadowOf(result.getBackground()).getCreatedFromResId());
        }
        // A score of 0 hides the percentage and shows the test image instead.
        testView.setTest(0, "Test");
        assertEquals(View.GONE, result.getVisibility());
        assertEquals(View.VISIBLE, testView.findViewById(R.id.testImg).getVisibility());
    }
}

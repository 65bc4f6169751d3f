/*
 * Covers one category's story list: order after a sync, row texts, the heart vote and the
 * favorites list, search across categories, and sharing. Tests reach the screen through
 * Device.openStories, which stores the category and waits until the given number of stories is in
 * both the adapter and the laid-out rows. titles() reads adapter items while rowText() reads
 * laid-out children, so rowText works only for rows on screen.
 */
package com.welvotor.listen.english.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.welvotor.listen.english.story.entities.DaoSession;
import com.welvotor.listen.english.story.entities.ListeningCatDao;
import com.welvotor.listen.english.story.entities.ListeningCatDialog;
import com.welvotor.listen.english.story.entities.ListeningDatabaseHelper;
import com.welvotor.listen.english.story.entities.ListeningDialog;
import com.welvotor.listen.english.story.listening.ListListeningDialogsActivity;
import com.welvotor.listen.english.story.listening.ListeningActivity;
import com.welvotor.listen.english.story.service.DownloadListeningService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoriesScreenTest {
    @Rule
    public Device.Server server = new Device.Server();

    /**
     * Reads from a laid-out child; getChildAt returns null for a row not on screen, and the
     * chained call then throws.
     */
    static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Every adapter item must be a ListeningDialog, or the cast throws.
     */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((ListeningDialog) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void categoryShowsItsSyncedStoriesInOrderAndStartsTheService() throws Exception {
        ListListeningDialogsActivity activity = Device.openStories(1, 3);
        ListView list = activity.findViewById(R.id.listLessons);
        assertEquals(List.of("Morning Coffee", "The Lost Key", "A Rainy Day"), titles(list));
        // The duration comes from the six-second media info set up in Device: 6000 ms shows as
        // 00:06.
        assertEquals("00:06 | 46.9 KB", rowText(list, 0, R.id.tvFileInfo));
        // The trailing space is part of the shown text, so it is compared exactly.
        assertEquals("4 ", rowText(list, 0, R.id.tvNumbLike));
        // Opening the list starts the download service; the assertion pops that start.
        assertEquals(DownloadListeningService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // a forced sync stores each story and its link once
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar menu is filled after setup, so the sync item is polled before use.
        Device.waitFor(() -> toolbar.getMenu().findItem(R.id.sync) != null);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.sync));
        // The dialog the sync opens; the wait ends when it is dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        Device.waitFor(() -> !progress.isShowing());
        DaoSession session = ((App) activity.getApplication()).getDaoSession();
        // Three stories and three links after the sync that ran on open plus the forced one, so a
        // story synced twice is not stored twice.
        assertEquals(3, session.getListeningDialogDao().count());
        assertEquals(3, session.getListeningCatDialogDao().count());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, session.getListeningCatDao().load(1L).getLessonCount());

        // the relation gives the newest first, the helper by ordering
        session.clear();
        List<String> newest = new ArrayList<>();
        for (ListeningDialog dialog : session.getListeningCatDao().load(1L).getDialogs()) {
            newest.add(dialog.getTitle());
        }
        assertEquals(List.of("The Lost Key", "A Rainy Day", "Morning Coffee"), newest);
        // Category 2 was never stored or synced, so its helper finds no stories.
        assertEquals(3, new ListeningDatabaseHelper(session, 1L).getOrderingDialogs().size());
        assertEquals(0, new ListeningDatabaseHelper(session, 2L).getOrderingDialogs().size());

        // Position 1 is The Lost Key, whose id 2 goes to the story screen as dialog_id.
        list.performItemClick(null, 1, 0);
        Intent story = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListeningActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(2L, story.getLongExtra("dialog_id", 0));
    }

    @Test
    public void categoryWhoseFirstStoryHasNoDateStillSyncs() throws Exception {
        DaoSession session = ((App) RuntimeEnvironment.getApplication()).getDaoSession();
        // Story 9 is stored and linked to category 1 before opening; openStories then waits for
        // four rows, and the undated story comes first.
        session.getListeningDialogDao().insert(new ListeningDialog(9L, "Undated", "", "", 0, 1, 0, "", 0L, 0, null, false));
        session.getListeningCatDialogDao().insert(new ListeningCatDialog(null, 1L, 9L));
        ListView list = Device.openStories(1, 4).findViewById(R.id.listLessons);
        assertEquals(List.of("Undated", "Morning Coffee", "The Lost Key", "A Rainy Day"), titles(list));
    }

    @Test
    public void heartVotesAndTheStoryShowsUnderFavorites() throws Exception {
        ListListeningDialogsActivity activity = Device.openStories(1, 3);
        ListView list = activity.findViewById(R.id.listLessons);
        // Tapping the first row's heart; its count goes from 4 to 5 once the server answers.
        list.getChildAt(0).findViewById(R.id.imgGrmLike).performClick();
        Device.waitFor(() -> rowText(list, 0, R.id.tvNumbLike).equals("5"));
        assertEquals("You and 4 others like this this lesson!", ShadowToast.getTextOfLatestToast());

        // cat_id 0 opens the favorites list, which now holds the story just voted for.
        ListListeningDialogsActivity favorites = Robolectric.buildActivity(ListListeningDialogsActivity.class,
                new Intent().putExtra("cat_id", 0L)).setup().get();
        assertEquals(List.of("Morning Coffee"), titles(favorites.findViewById(R.id.listLessons)));
        assertEquals(View.GONE, favorites.findViewById(R.id.noData).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network the next heart tap is refused at once with a toast, so no wait is
        // needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        list.getChildAt(0).findViewById(R.id.imgGrmLike).performClick();
        assertEquals("Please connect to internet to vote this lesson!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFindsTitlesInTheCategoryThenElsewhereAndAnEmptyQueryRestores() throws Exception {
        // Opening category 3 first stores its one story, which the search in category 1 can then
        // find.
        Device.openStories(3, 1);
        ListListeningDialogsActivity activity = Device.openStories(1, 3);
        ListView list = activity.findViewById(R.id.listLessons);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Device.waitFor(() -> toolbar.getMenu().findItem(R.id.search) != null);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();

        search.setQuery("the key", false);
        assertEquals(List.of("The Lost Key"), titles(list));
        search.setQuery("the", false);
        // Matches from the open category come first: The Lost Key from category 1, then The Fox
        // and the Crow from category 3.
        assertEquals(List.of("The Lost Key", "The Fox and the Crow"), titles(list));
        search.setQuery("nothing like this", false);
        // With no match the list view itself is hidden.
        assertEquals(View.GONE, list.getVisibility());
        search.setQuery("", false);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(List.of("Morning Coffee", "The Lost Key", "A Rainy Day"), titles(list));

        // The share item starts a chooser whose wrapped intent carries the message text.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("I learn English"));
    }
}

/*
 * Drives the single-story player screen: tapping a transcript word adds it to the word list,
 * subtitle rows follow playback, and downloading, the saved position, the player's life cycle, the
 * favorite item and the pro item are each checked. openStory first opens category 1 so stories 1
 * to 3 are stored, then builds the player for the given dialog_id. Playback comes from
 * ShadowMediaPlayer; its media info gives every source six seconds and a per-test preparation
 * delay. tap() sends only a down event, and player() reaches the activity's MediaPlayer by
 * reflection.
 */
package com.welvotor.listen.english.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvotor.dictionarylibrary.ListVocDicActivity;
import com.welvotor.listen.english.story.helper.TrungstormsixHelper;
import com.welvotor.listen.english.story.listening.ListListeningDialogsActivity;
import com.welvotor.listen.english.story.listening.ListeningActivity;
import com.welvotor.listen.english.story.view.PlayAudioView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StoryScreenTest {
    @Rule
    public Device.Server server = new Device.Server();

    private ListeningActivity openStory(long id) throws Exception {
        // Waits until the three stories of category 1 are stored, so the player can load any of
        // ids 1 to 3.
        Device.openStories(1, 3);
        return Robolectric.buildActivity(ListeningActivity.class, new Intent().putExtra("dialog_id", id)).setup().get();
    }

    private static int drawableRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends only ACTION_DOWN, so it reaches touch listeners that act on the down event; a plain
     * click listener would also need the up event. The event is created at time 0 at coordinates
     * (0, 0).
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void tappedWordOpensTheDictionaryAndASavedWordReachesTheWordList() throws Exception {
        ListListeningDialogsActivity stories = Device.openStories(1, 3);
        Toolbar toolbar = stories.findViewById(R.id.toolbar);
        Device.waitFor(() -> toolbar.getMenu().findItem(R.id.wordList) != null);
        // Before any word is saved, the word list item is hidden.
        assertFalse(toolbar.getMenu().findItem(R.id.wordList).isVisible());

        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class, new Intent().putExtra("dialog_id", 1L)).setup().get();
        TextView transcript = activity.findViewById(R.id.dialogText);
        Spanned text = (Spanned) transcript.getText();
        // Finds the first "coffee" in the transcript. Index [0] throws if no ClickableSpan covers
        // it.
        int at = text.toString().indexOf("coffee");
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(transcript);
        AlertDialog dictionary = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("coffee", shadowOf(dictionary).getTitle().toString());
        // The positive button saves the word, which the reopened list below shows by making the
        // word list item visible.
        dictionary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ListListeningDialogsActivity again = Device.openStories(1, 3);
        Toolbar toolbar2 = again.findViewById(R.id.toolbar);
        Device.waitFor(() -> toolbar2.getMenu().findItem(R.id.wordList) != null);
        MenuItem wordList = toolbar2.getMenu().findItem(R.id.wordList);
        assertTrue(wordList.isVisible());
        again.onOptionsItemSelected(wordList);
        Intent opened = shadowOf(again).getNextStartedActivity();
        assertEquals(ListVocDicActivity.class.getName(), opened.getComponent().getClassName());
        ListVocDicActivity words = Robolectric.buildActivity(ListVocDicActivity.class, opened).setup().get();
        // The dictionary screen's first content child is the ListView, and its items are plain
        // strings.
        ListView list = (ListView) ((ViewGroup) words.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("coffee", list.getAdapter().getItem(0));
    }

    @Test
    public void storyWithoutTranscriptShowsTheBackground() throws Exception {
        ListeningActivity activity = openStory(3);
        // Story 3 has no transcript, so the transcript area is hidden and the full background is
        // shown.
        assertEquals(View.GONE, activity.findViewById(R.id.dialogWrapper).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullBg).getVisibility());
        assertEquals("A Rainy Day - English Listening", activity.getTitle().toString());
    }

    @Test
    public void subtitleRowsFollowPlayback() throws Exception {
        ListeningActivity activity = openStory(1);
        LinearLayout subs = activity.findViewById(R.id.linear_subs);
        // Story 1 yields three subtitle rows once they have loaded, so the count is polled.
        Device.waitFor(() -> subs.getChildCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.subTitleWrapper).getVisibility());
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.mn_cc);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subTitleWrapper).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dialogText).getVisibility());

        View second = subs.getChildAt(1);
        // Playing from the second row selects it, shows white text and the pause icon, and leaves
        // the first row unselected.
        second.findViewById(R.id.subPlay).performClick();
        Device.waitFor(second::isSelected);
        assertEquals(Color.WHITE, ((TextView) second.findViewById(R.id.subText)).getCurrentTextColor());
        assertEquals(R.drawable.ic_pause_white, drawableRes(second.findViewById(R.id.subPlay)));
        assertFalse(subs.getChildAt(0).isSelected());

        // A tap on the main play button pauses: the row is deselected and its button shows the
        // white play icon.
        tap(activity.findViewById(R.id.btnPlay));
        assertFalse(second.isSelected());
        assertEquals(R.drawable.icon_play_white, drawableRes(second.findViewById(R.id.subPlay)));

        tap(activity.findViewById(R.id.btnPlay));
        // After the second tap the row settles on the grey play icon and black text; callbacks
        // bring it there, so it is polled.
        Device.waitFor(() -> drawableRes(second.findViewById(R.id.subPlay)) == R.drawable.icon_play_grey);
        assertEquals(Color.BLACK, ((TextView) second.findViewById(R.id.subText)).getCurrentTextColor());
    }

    @Test
    public void storyWithoutSubtitlesSaysSo() throws Exception {
        ListeningActivity activity = openStory(2);
        TextView noSub = activity.findViewById(R.id.noSub);
        // The subtitle notice arrives after loading, so the start of its text is polled.
        Device.waitFor(() -> noSub.getText().toString().startsWith("We are still wroking on this subtitle"));
    }

    @Test
    public void playerRemembersThePositionDownloadsAndAsksBeforeLeaving() throws Exception {
        Device.openStories(1, 3);
        ActivityController<ListeningActivity> controller = Robolectric.buildActivity(ListeningActivity.class,
                new Intent().putExtra("dialog_id", 1L)).setup();
        ListeningActivity activity = controller.get();
        TextView total = activity.findViewById(R.id.songTotalDurationLabel);
        // 00:06 appears once the six-second source is prepared.
        Device.waitFor(() -> total.getText().toString().equals("00:06"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speedWrapper).getVisibility());

        ImageView download = activity.findViewById(R.id.btnDownload);
        // Back press while the download runs opens a confirmation dialog and keeps the activity
        // open.
        tap(download);
        activity.onBackPressed();
        assertEquals("Audio is downloading!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(activity.isFinishing());
        Device.waitFor(() -> drawableRes(download) == R.drawable.ic_download_complete);
        // The finished file is stored under the app's file dir and must have the full expected
        // length of 48044 bytes.
        assertEquals(48044, new File(TrungstormsixHelper.getFileDir(activity), "morning-coffee.wav").length());
        tap(activity.findViewById(R.id.btnPlay));
        // Three seconds of looper time pass while playing. Pausing then stores the position under
        // current_pos_1, which must be at least 2000 ms.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        tap(activity.findViewById(R.id.btnPlay));
        long position = new TrungstormsixHelper(activity).getLongPref("current_pos_1");
        assertTrue(position >= 2000);
        // With the download finished, back press finishes without a dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Full teardown, so the reopened screen can only learn the position from the stored
        // preference.
        controller.pause().stop().destroy();

        ListeningActivity reopened = Robolectric.buildActivity(ListeningActivity.class, new Intent().putExtra("dialog_id", 1L)).setup().get();
        TextView current = reopened.findViewById(R.id.songCurrentDurationLabel);
        // Shows whole seconds: for example 2500 ms gives 2 and "00:02". The single zero works
        // because the source is only six seconds long.
        Device.waitFor(() -> current.getText().toString().equals("00:0" + position / 1000));
    }

    private static MediaPlayer player(ListeningActivity activity) {
        // Reads the private fields by name, so renaming playAudioView or mp breaks this helper.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "playAudioView"), "mp");
    }

    /** Media that takes preparationDelay ms to prepare; -1 never prepares. */
    private static void preparing(int preparationDelay) {
        // MediaInfo takes the duration, 6000 ms here, and the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, preparationDelay));
    }

    @Test
    public void playerIsReleasedUnpreparedAndPreparesAgainAfterAFailure() throws Exception {
        // Set before opening, so the first player never finishes preparing.
        preparing(-1);
        Device.openStories(1, 3);
        ActivityController<ListeningActivity> closed = Robolectric.buildActivity(ListeningActivity.class,
                new Intent().putExtra("dialog_id", 1L)).setup();
        MediaPlayer unprepared = player(closed.get());
        closed.pause().stop().destroy();
        // END state means the unprepared player was released when the activity was destroyed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(unprepared).getState());

        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class, new Intent().putExtra("dialog_id", 1L)).setup().get();
        // A simulated I/O error; the provider then switches to instant preparation, so the play
        // tap must prepare again and show the duration.
        shadowOf(player(activity)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        preparing(0);
        tap(activity.findViewById(R.id.btnPlay));
        TextView total = activity.findViewById(R.id.songTotalDurationLabel);
        Device.waitFor(() -> total.getText().toString().equals("00:06"));
    }

    @Test
    public void playWaitsWhileTheDownloadedFileIsPrepared() throws Exception {
        // Each prepare takes 1 s of looper time. After the download the tap lands while the
        // downloaded file is still preparing, so the player shows a toast and stays stopped.
        preparing(1000);
        ListeningActivity activity = openStory(1);
        TextView total = activity.findViewById(R.id.songTotalDurationLabel);
        Device.waitFor(() -> total.getText().toString().equals("00:06"));
        ImageView download = activity.findViewById(R.id.btnDownload);
        tap(download);
        Device.waitFor(() -> drawableRes(download) == R.drawable.ic_download_complete);
        tap(activity.findViewById(R.id.btnPlay));
        assertEquals("audio is preparing, please wait...", ShadowToast.getTextOfLatestToast());
        assertFalse(player(activity).isPlaying());
    }

    @Test
    public void playerFromALayoutPausesOnFocusLossUnderAPopup() throws Exception {
        ListeningActivity activity = openStory(1);
        App app = (App) activity.getApplication();
        // Built directly from an empty attribute set, outside the activity's layout; _init gives
        // it the helper and story 1.
        PlayAudioView view = new PlayAudioView(activity, Robolectric.buildAttributeSet().build());
        view._init(new TrungstormsixHelper(activity), app.getDaoSession().getListeningDialogDao().load(1L));
        TextView total = view.findViewById(R.id.songTotalDurationLabel);
        Device.waitFor(() -> total.getText().toString().equals("00:06"));
        tap(view.findViewById(R.id.btnPlay));
        // With the popup flag set, losing window focus must pause playback.
        app.isPopupShowing = true;
        view.onWindowFocusChanged(false);
        assertFalse(view.isPlaying());
    }

    @Test
    public void favoriteItemVotesAndGoProIsNotSupported() throws Exception {
        ListeningActivity activity = openStory(1);
        // A standalone MenuBuilder lets the test read the items and icons that onCreateOptionsMenu
        // sets.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem favorite = menu.findItem(R.id.favorite);
        assertEquals(R.drawable.ic_action_favorite_outline_white, shadowOf(favorite.getIcon()).getCreatedFromResId());
        activity.onOptionsItemSelected(favorite);
        // The toast text carries the server's count after the vote, so it is polled.
        Device.waitFor(() -> "You and 4 others like this this story!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.ic_action_favorite_white, shadowOf(favorite.getIcon()).getCreatedFromResId());
        App app = (App) activity.getApplication();
        // Cleared so the load reads the stored liked flag, not the cached entity.
        app.getDaoSession().clear();
        assertTrue(app.getDaoSession().getListeningDialogDao().load(1L).getLiked());

        MenuItem goPro = menu.findItem(R.id.goPro);
        activity.onOptionsItemSelected(goPro);
        // Without support for the purchase, the pro item shows this toast and then hides itself.
        assertEquals("Your device does not support!", ShadowToast.getTextOfLatestToast());
        assertFalse(goPro.isVisible());
    }
}

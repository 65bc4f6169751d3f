/*
 * Exercises the category list that the launcher opens, each test against its own copy of the
 * server data. launch() builds the activity from the launch intent and waits until the adapter
 * holds a given number of rows; two fixed rows come before the server's categories. rowTitles()
 * asks the adapter for new row views, so rows off screen are read too. The tests cover the first
 * fill and a forced sync after editing cats.json, search and menu targets, the promotion dialog on
 * back press, the premium row, and scroll restore offline.
 */
package com.welvotor.listen.english.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;


import com.welvotor.englishidiom.IdiomLibMainActivity;
import com.welvotor.listen.english.story.listening.ListListeningCatsActivity;
import com.welvotor.listen.english.story.listening.ListListeningDialogsActivity;
import com.welvotor.listen.english.story.helper.TrungstormsixHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoriesScreenTest {
    @Rule
    public Device.Server server = new Device.Server();

    /**
     * getView with a null convertView inflates a new row for each position, leaving the list's own
     * children alone. Every row must hold a catTitle TextView, or the cast or the lookup fails.
     */
    static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.catTitle)).getText().toString());
        }
        return titles;
    }

    private ListListeningCatsActivity launch(int rows) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ListListeningCatsActivity activity = Robolectric.buildActivity(ListListeningCatsActivity.class, launcher).setup().get();
        ListView list = activity.findViewById(R.id.listCats);
        // The count includes the two fixed rows, so three server categories give 5 and twenty give
        // 22.
        Device.waitFor(() -> list.getAdapter().getCount() == rows);
        return activity;
    }

    @Test
    public void firstStartFillsTheListFromTheServerAndSyncShowsItsChanges() throws Exception {
        ListListeningCatsActivity activity = launch(5);
        ListView list = activity.findViewById(R.id.listCats);
        assertEquals(List.of("Remove Ads ", "Your Favorite Stories", "Daily Life", "Travel", "Fables"), rowTitles(list));
        assertEquals(View.GONE, activity.findViewById(R.id.noData).getVisibility());
        // a thumbnail is downloaded for the next start
        File thumb = new File(TrungstormsixHelper.getFileDir(activity) + "/stories/cat/1.png");
        Device.waitFor(thumb::exists);

        File cats = new File(server.data(), "cats.json");
        // Edits the server's copy in place; the next sync fetches the renamed title.
        Files.writeString(cats.toPath(), Files.readString(cats.toPath()).replace("\"Travel\"", "\"Travel and Holidays\""));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Calls the handler directly with the toolbar's real menu item, the same path a tap on the
        // sync action takes.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.sync));
        Device.waitFor(() -> rowTitles(list).contains("Travel and Holidays"));
        // Still 5 rows, so the renamed category replaced its old row instead of being added beside
        // it.
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void searchMatchesWordsInOrderAndMenuOpensIdiomsAndBackShowsThePromotion() throws Exception {
        ListListeningCatsActivity activity = launch(5);
        ListView list = activity.findViewById(R.id.listCats);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // "da li" finds Daily Life, while the same words swapped in "li da" find nothing, so word
        // order counts.
        search.setQuery("da li", false);
        assertEquals(List.of("Daily Life"), rowTitles(list));
        search.setQuery("li da", false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noData).getVisibility());
        // An empty query brings back all five rows, fixed ones included.
        search.setQuery("", false);
        assertEquals(5, list.getAdapter().getCount());

        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.idiom));
        // getNextStartedActivity returns the most recently started intent and removes it, so each
        // check sees only the newest start.
        assertEquals(IdiomLibMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TrungstormsixHelper helper = new TrungstormsixHelper(activity);
        // Both preferences are set before back press; with them in place, back press shows the
        // promotion dialog below instead of finishing.
        helper.setIntPref("dontShowRate", 1);
        helper.setNextShowAd();
        activity.onBackPressed();
        AlertDialog promotion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You may also like", shadowOf(promotion).getTitle().toString());
        // Two entries in the promotion list; the activity stays open until the positive button is
        // pressed.
        assertEquals(2, promotion.getListView().getAdapter().getCount());
        assertFalse(activity.isFinishing());
        promotion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs the work posted by the button click, so the finish takes effect before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void premiumRowWithoutPlayBillingToastsAndLeavesTheUserUnpaid() throws Exception {
        ListListeningCatsActivity activity = launch(5);
        ListView list = activity.findViewById(R.id.listCats);
        // Position 0 is the Remove Ads row. A null view is passed, so the click handler must not
        // use it.
        list.performItemClick(null, 0, 0);
        assertEquals("Sorry, your device does not support!", ShadowToast.getTextOfLatestToast());
        assertFalse(new TrungstormsixHelper(activity).isProVersion());
        assertEquals("Remove Ads ", rowTitles(list).get(0));
        // null means no activity was started by the click.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappedRowIsShownOnReturnAndBackOfflineLeaves() throws Exception {
        // Builds a JSON array of 20 categories with ids 1 to 20; a comma goes before every entry
        // except the first.
        StringBuilder cats = new StringBuilder("[");
        for (int id = 1; id <= 20; id++) {
            cats.append(id > 1 ? "," : "").append("{\"id\":").append(id).append(",\"title\":\"Topic ").append(id)
                    .append("\",\"thumb\":\"\",\"description\":\"\"}");
        }
        Files.writeString(new File(server.data(), "cats.json").toPath(), cats + "]");
        ListListeningCatsActivity activity = launch(22);
        ListView list = activity.findViewById(R.id.listCats);
        // Positions 0 and 1 are the fixed rows, so position 12 is the eleventh category: 12 - 2 +
        // 1 = 11.
        list.performItemClick(null, 12, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListListeningDialogsActivity.class.getName(), opened.getComponent().getClassName());
        // -5 is only a default that tells a missing extra apart from a real id.
        assertEquals(11L, opened.getLongExtra("cat_id", -5));

        TrungstormsixHelper helper = new TrungstormsixHelper(activity);
        helper.setIntPref("dontShowRate", 1);
        helper.setNextShowAd();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No network, so the second activity has only stored data to rebuild from, and back press
        // cannot lead to anything online.
        shadowOf(cm).setActiveNetworkInfo(null);
        // a finger on the screen: the list is in touch mode, as on a phone
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Built without an intent, as a second start of the screen; it must still scroll back to
        // the tapped row.
        ActivityController<ListListeningCatsActivity> again = Robolectric.buildActivity(ListListeningCatsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // First visible position 12 is the row tapped above.
        assertEquals(12, ((ListView) again.get().findViewById(R.id.listCats)).getFirstVisiblePosition());
        again.get().onBackPressed();
        // Offline, back press finishes at once without showing the promotion.
        assertTrue(again.get().isFinishing());
    }
}

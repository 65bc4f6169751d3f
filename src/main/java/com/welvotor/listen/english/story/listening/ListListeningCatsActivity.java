/*
 * Shows the published listening categories from the local database in a list, topped by a
 * synthetic favorites row with id 0 and, for non-pro users, a premium row with id -1. onCreate
 * builds the list and wires clicks, ads and billing, while onResume, sync and search all clear and
 * refill the same cats list the adapter holds, then notify it. _syncCats downloads categories from
 * the server at most every 48 hours unless forced, upserts them and rebuilds the list. The search
 * view filters by title, and an empty query restores the full list.
 */
package com.welvotor.listen.english.story.listening;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.SkuDetails;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.dictionarylibrary.DicApp;
import com.welvotor.dictionarylibrary.ListVocDicActivity;
import com.welvotor.dictionarylibrary.PromoteApp;
import com.welvotor.englishidiom.IdiomLibMainActivity;
import com.welvotor.listen.english.story.App;
import com.welvotor.listen.english.story.AppConfig;
import com.welvotor.listen.english.story.R;
import com.welvotor.listen.english.story.adapter.ListeningCatListViewAdapter;
import com.welvotor.listen.english.story.billing.OcBilling;
import com.welvotor.listen.english.story.billing.PurchaseOkListener;
import com.welvotor.listen.english.story.entities.DaoSession;
import com.welvotor.listen.english.story.entities.ListeningCat;
import com.welvotor.listen.english.story.entities.ListeningCatDao;
import com.welvotor.listen.english.story.entities.ListeningDialogDao;
import com.welvotor.listen.english.story.helper.TrungstormsixHelper;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListListeningCatsActivity extends AppCompatActivity {

    /**
     * Backing list given to the adapter; refreshes clear and refill this same instance rather than
     * replacing it, so notifyDataSetChanged is enough for the adapter to see new rows.
     */
    private List<ListeningCat> cats;
    private TrungstormsixHelper helper;
    ListView lv;
    ListeningCatDao catDao;
    DaoSession daoSession;

    /**
     * Synthetic row with id 0 for liked dialogs; the same object is reinserted on every rebuild,
     * and its lesson count is refreshed there.
     */
    ListeningCat favotite;
    private ListeningCatListViewAdapter adapter = null;
    private TextView noData;
    App app;
    /**
     * Read from the launching intent with a default of 1; here it only keys the saved scroll
     * position and picks the favorites empty message.
     */
    Long cat_id;


    PromoteApp prm;
    private OcBilling ocBilling;
    /**
     * Premium row label; once billing setup reports a price it is appended, giving "Remove Ads "
     * followed by the price string.
     */
    String preminumText = "Remove Ads " ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listening_cat);
        app = (App) getApplication();

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        helper = new TrungstormsixHelper(this);
        cat_id = getIntent().getLongExtra("cat_id", 1);

        daoSession = app.getDaoSession();
        catDao = daoSession.getListeningCatDao();
        lv = (ListView) this.findViewById(R.id.listCats);
        noData = (TextView) findViewById(R.id.noData);


        // Only rows with Published equal to 1 are listed; the sync marks every downloaded category
        // published.
        cats = catDao.queryBuilder().where(ListeningCatDao.Properties.Published.eq(1)).list();
        setTitle("Learn English Listening");
        noData.setVisibility(View.GONE);
        // The hint is decided before the synthetic rows are added, so it reflects only real
        // categories; an empty query result shows it whether or not a connection exists.
        if ((cats == null || cats.size() <= 0) && !helper.isInternetConnected() || cats.size() == 0) {
            noData.setVisibility(View.VISIBLE);
            if (cat_id == 0) {
                noData.setText(R.string.no_favorite_lesson);
            }
        }


        favotite = new ListeningCat();
        favotite.setTitle("Your Favorite Stories");
        favotite.setId(0L);
        // Favorites goes in at index 0, then the premium row (if any) also goes in at index 0 and
        // pushes favorites to index 1, giving premium, favorites, then categories.
        cats.add(0, favotite);

        if (!this.helper.isProVersion()) {
            ListeningCat cat = new ListeningCat();
            cat.setTitle(preminumText);
            cat.setId(-1L);
            cats.add(0, cat);
        }

        adapter = new ListeningCatListViewAdapter(this, cats);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is stored per cat_id so setSelection can restore it the
                // next time the screen is created.
                helper.setIntPref("scrollPos" + cat_id, position);

                // Id -1 is the premium row: it starts the purchase check and returns before any
                // intent is built. ocBilling is assigned later in onCreate, which finishes before
                // a click can arrive.
                if (cats.get(position).getId() == -1) {
                    if(ocBilling.areSubscriptionsSupported()) {
                        ocBilling.queryPurchases();
                    } else {
                        helper.toast("Sorry, your device does not support!");
                    }

                    return;
                }

                // Every other row, favorites with id 0 included, opens the dialog list with that
                // id as cat_id.
                Intent intent = new Intent(ListListeningCatsActivity.this, ListListeningDialogsActivity.class);
                intent.putExtra("cat_id", cats.get(position).getId());
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

            }
        });

        lv.setSelection(helper.getIntPref("scrollPos" + cat_id));
        // Not forced, so the server is only contacted once the stored next-sync time has passed.
        _syncCats(false);

        if (helper.isShowAd()) app._loadBanner(this, helper);

        // nextInt(100) yields 0 to 99 and only 0 to 35 pass, so the popup appears on about 36 of
        // every 100 creations.
        if (helper.isShowPopup() && new Random().nextInt(100) < 36) app.loadFacePopup(helper, this, false);

        // Created after the list and adapter exist because its callbacks edit cats and call the
        // adapter.
        ocBilling = new OcBilling(helper, this);
        ocBilling.setOnPurchaseOkListener(new PurchaseOkListener() {
            @Override
            public void onSetupFinish(List<SkuDetails> skuDetailsList) {

            }

            @Override
            public void onPurchasesOk() {
                findViewById(R.id.adView).setVisibility(View.GONE);
                // Index 0 holds id -1 only while the premium row exists, so this removes it once
                // and leaves favorites first.
                if (cats.get(0).getId() == -1) {
                    cats.remove(0);
                    adapter.notifyDataSetChanged();
                }


            }

            @Override
            public void onPurchasesFalse() {
            }

            @Override
            public void onSetupFinishSetPrice(String subcriptionPrice) {
                // The price is appended even for pro users, but only non-pro users get the row; an
                // existing premium row is relabeled instead of a second one being added.
                preminumText = preminumText + subcriptionPrice;
                if (helper.isProVersion()) {
                    return;
                }
                if (cats.get(0).getId() == -1) {
                    cats.get(0).setTitle(preminumText);
                } else {
                    ListeningCat cat = new ListeningCat();
                    cat.setTitle(preminumText);
                    cat.setId(-1L);
                    cats.add(0, cat);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding on each resume recounts the Liked dialogs, so the favorites count matches the
        // database at that moment.
        _notifiListViewChange();
        // The promotion is prepared only with a connection and when AppConfig.IS_PRO is false;
        // otherwise prm may stay null and back presses skip the promotion branch.
        if (helper.isInternetConnected() && !AppConfig.IS_PRO) {
            prm = new PromoteApp(ListListeningCatsActivity.this);
            _getPromoteApp();
        }
        if (helper.isProVersion()) {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
            if (helper.isShowAd()) app._loadBanner(this, helper);
        }

    }

    /**
     * Rebuilds cats in the same order as onCreate: premium row for non-pro users, favorites, then
     * published categories. The favorites count is the number of dialogs whose Liked equals 1.
     */
    private void _notifiListViewChange() {
        cats.clear();
        cats.addAll(catDao.queryBuilder().where(ListeningCatDao.Properties.Published.eq(1)).list());
        cats.add(0, favotite);
        if (!this.helper.isProVersion()) {
            ListeningCat cat = new ListeningCat();
            cat.setTitle(preminumText);
            cat.setId(-1L);
            cats.add(0, cat);
        }
        favotite.setLessonCount(daoSession.getListeningDialogDao().queryBuilder().where(ListeningDialogDao.Properties.Liked.eq(1)).count());
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns at once when offline; otherwise runs when force is true or the current time is past
     * the stored nextSynListeningcCats value.
     */
    private void _syncCats(boolean force) {
        if (!helper.isInternetConnected()) return;
        if (System.currentTimeMillis() > helper.getLongPref("nextSynListeningcCats") || force) {
            final ProgressDialog progress = new ProgressDialog(this);

            if (cats.size() == 0) {
                progress.setMessage(getResources().getString(R.string.downloading_cat));
            } else {
                progress.setMessage(getResources().getString(R.string.updating_cat));
            }
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.show();

            // A null result or a non-200 code skips the import, and control falls through to the
            // spinner dismissal at the end of the callback.
            Ion.with(this).load(AppConfig.SERVER_LISTENING_LINK + "/cats" + "?lang=es")
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {

                            if (result != null && result.getHeaders().code() == 200) {

                                // The next sync is set 172800000 ms ahead, which is 48 hours, as
                                // soon as a 200 arrives, before the body is parsed.
                                helper.setLongPref("nextSynListeningcCats", System.currentTimeMillis() + 172800000L);
                                String results = result.getResult();

                                // A null body returns early, so the spinner is dismissed here
                                // because the common dismissal below would not be reached.
                                if (results == null) {
                                    try {
                                        if (!isFinishing()) progress.dismiss();
                                    } catch (Exception eeeee) {
                                    }
                                    return;
                                }

                                try {
                                    // Expects a JSON array of objects with id, title, thumb and
                                    // description; a missing key throws JSONException, which ends
                                    // the loop but keeps rows already written.
                                    JSONArray jsonArray = new JSONArray(results);
                                    int total = jsonArray.length();
                                    ListeningCat cat;
                                    for (int i = 0; i < total; i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        Long id = jsonObject.getLong("id");
                                        // Loading the existing row first means an update keeps any
                                        // columns that the JSON does not set.
                                        cat = catDao.loadByRowId(id);

                                        if (cat == null) cat = new ListeningCat();

                                        cat.setId(jsonObject.getLong("id"));
                                        cat.setTitle(jsonObject.getString("title"));
                                        cat.setThumbnail(jsonObject.getString("thumb"));
                                        cat.setDescription(jsonObject.getString("description"));
                                        cat.setPublished(1);
                                        // A second lookup by the same id decides between insert
                                        // and update.
                                        if (catDao.loadByRowId(cat.getId()) == null)
                                            catDao.insert(cat);
                                        else catDao.update(cat);
                                    }

                                } catch (JSONException eee) {
                                    eee.printStackTrace();
                                }


                                // Clearing the session drops its cached entities so the rebuild
                                // below reads the rows just written.
                                daoSession.clear();
                                _notifiListViewChange();
                                // cats always holds at least the favorites row after the rebuild,
                                // so this branch shows the list.
                                if (cats != null && cats.size() > 0) {
                                    noData.setVisibility(View.GONE);
                                    lv.setVisibility(View.VISIBLE);
                                } else noData.setVisibility(View.VISIBLE);
                            }

                            try {
                                // Dismissal is skipped while the activity is finishing, and any
                                // exception from dismiss is swallowed so the callback cannot crash
                                // the screen.
                                if (!isFinishing()) if (progress != null && progress.isShowing()) {
                                    progress.dismiss();
                                }
                            } catch (Exception eeeee) {
                            }
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        // Back has a 20% chance of a rating prompt unless it was declined. Otherwise there is a
        // 40% chance of the popup when popups are enabled, otherwise the promotion, and with no
        // promotion loaded the screen is left.
        if (new Random().nextInt(100) < 20 && helper.getIntPref("dontShowRate", 0) != 1) {
            helper.rateUsFinish(getPackageName());
        } else if (helper.isShowPopup() && new Random().nextInt(100) < 40) {
            app.loadFacePopup(helper, this, true);
        } else if (prm != null) {
            // If showing the promotion throws, the back press falls back to normal handling and
            // leaves the screen.
            try {
                prm.show();
            } catch (Exception e) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }


    }

    private void _getPromoteApp() {
        // Initialized with an empty string first, then again with the response body once a 200
        // arrives; any other response leaves the empty initialization in place.
        prm.init("");
        String url = "http://apps.example/promote/v1?package=" + getPackageName();
        Ion.with(this).load(url).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {

                if (result != null && result.getHeaders().code() == 200) {
                    prm.init(result.getResult());
                }

            }
        });
    }

    private void doSearch(String query) {
        if (query != null && !query.equals("")) {
            cats.clear();
            adapter.notifyDataSetChanged();
            // Spaces become % wildcards inside the LIKE pattern, so "old man" becomes %old%man%
            // and matches titles containing both words in that order.
            String key = query.replace(" ", "%");
            // Results come straight from the DAO, so the premium and favorites rows are absent
            // while a search is active.
            List<ListeningCat> cats2 = catDao.queryBuilder()
                    .where(ListeningCatDao.Properties.Published.eq(1))
                    .where(ListeningCatDao.Properties.Title.like("%" + key + "%")).list();
            if (cats2 != null && cats2.size() != 0) {

                lv.setVisibility(View.VISIBLE);
                noData.setVisibility(View.GONE);
                // A result of 60 rows becomes subList(0, 49), the first 49 rows.
                if (cats2.size() > 50) {
                    cats2 = cats2.subList(0, 49);
                }

                // cats is normally non-null here, so the usual path refills the adapter's existing
                // list.
                if (cats == null) cats = cats2;
                else {
                    cats.clear();
                    cats.addAll(cats2);
                }
                adapter.notifyDataSetChanged();
            } else {
                lv.setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
                noData.setText("Sorry, we can not find any story that you want to search at this time!");
            }
        } else {
            // An empty or null query shows the list again and restores every row, synthetic ones
            // included.
            lv.setVisibility(View.VISIBLE);
            noData.setVisibility(View.GONE);
            _notifiListViewChange();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_listening, menu);
        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();

        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default handling; filtering already happens
                // on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                doSearch(newText);
                return false;
            }
        });

        // total stays 0 when the dictionary holds no vocabulary or reading it throws, and in both
        // cases the word list item is hidden.
        int total = 0;

        try {
            DicApp dicApp = new DicApp(ListListeningCatsActivity.this);
            total = dicApp.getDaoSession().getVocabularyDao().loadAll().size();
        } catch (Exception ee) {
        }

        if (total <= 0) {
            menu.findItem(R.id.wordList).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        switch (id) {
            case R.id.sync:
                // A manual sync passes force, so it bypasses the 48-hour wait but still needs a
                // connection.
                _syncCats(true);
                return true;
            case R.id.wordList:
                startActivity(new Intent(this, ListVocDicActivity.class));
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                return true;
            case R.id.idiom:
                startActivity(new Intent(ListListeningCatsActivity.this, IdiomLibMainActivity.class));
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                return true;

        }

        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}

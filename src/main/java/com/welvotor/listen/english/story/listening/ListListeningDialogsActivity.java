/*
 * Lists the listening stories of one category, or the liked stories when cat_id is 0, in a
 * ListView backed by greenDAO entities from the App's DaoSession. onCreate loads the list through
 * ListeningDatabaseHelper and may start a server sync. _synclessons fetches a JSON array with Ion,
 * saves each story and its category link, then refills the shared dialogs list that the adapter
 * wraps. The sync callback, doSearch and onResume in favorites mode refill that same list in place
 * and call notifyDataSetChanged. setVote toggles a like on the server, and the toolbar search box
 * calls doSearch on every text change.
 */
package com.welvotor.listen.english.story.listening;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.dictionarylibrary.DicApp;
import com.welvotor.dictionarylibrary.ListVocDicActivity;
import com.welvotor.listen.english.story.App;
import com.welvotor.listen.english.story.AppConfig;
import com.welvotor.listen.english.story.R;
import com.welvotor.listen.english.story.adapter.ListeningDialogListViewAdapter;
import com.welvotor.listen.english.story.entities.DaoSession;
import com.welvotor.listen.english.story.entities.ListeningCat;
import com.welvotor.listen.english.story.entities.ListeningCatDao;
import com.welvotor.listen.english.story.entities.ListeningCatDialog;
import com.welvotor.listen.english.story.entities.ListeningCatDialogDao;
import com.welvotor.listen.english.story.entities.ListeningDatabaseHelper;
import com.welvotor.listen.english.story.entities.ListeningDialog;
import com.welvotor.listen.english.story.entities.ListeningDialogDao;
import com.welvotor.listen.english.story.entities.ListeningQuestionDao;
import com.welvotor.listen.english.story.helper.TrungstormsixHelper;
import com.welvotor.listen.english.story.service.DownloadListeningService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListListeningDialogsActivity extends AppCompatActivity {

    /**
     * The list handed to the adapter. It is cleared and refilled rather than replaced so the
     * adapter keeps showing the same object; only doSearch replaces it, and only when it is null.
     */
    private List<ListeningDialog> dialogs;
    private TextView noData;
    private TrungstormsixHelper helper;
    ListView lv;
    /**
     * Stays null in favorites mode (cat_id 0). Several branches use that null to choose the
     * liked-stories query instead of the category ordering.
     */
    ListeningCat cat ;
    /**
     * Read from the "cat_id" extra, defaulting to 1; 0 means favorites. It also forms the keys of
     * the scroll-position and next-sync preferences.
     */
    Long cat_id;
    DaoSession daoSession;
    /**
     * Bound to this activity's cat_id; getOrderingDialogs returns that category's stories in
     * display order.
     */
    ListeningDatabaseHelper databaseHelper;
    ListeningDialogDao dialogDao;
    ListeningCatDao catDao;
    App app;
    ListeningQuestionDao questionDao;
    private ListeningDialogListViewAdapter adapter = null;
    /**
     * Wires the DAOs, picks category or favorites mode, builds the adapter over dialogs, and
     * restores the saved scroll position. In category mode it also starts a sync that may refill
     * the list later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listening_dialogs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        helper = new TrungstormsixHelper(this);
        cat_id = getIntent().getLongExtra("cat_id",1L);
        app = (App) getApplication();
        daoSession = app.getDaoSession();
        dialogDao = daoSession.getListeningDialogDao();
        catDao = daoSession.getListeningCatDao();
        questionDao = daoSession.getListeningQuestionDao();
        databaseHelper = new ListeningDatabaseHelper(daoSession,cat_id);
        lv = (ListView)findViewById(R.id.listLessons);
        noData = (TextView)findViewById(R.id.noData);
        if(cat_id != 0){
            cat = catDao.load(cat_id);
            // A category id with no local row means categories were never synced; the return keeps
            // the rest of onCreate from using a null cat.
            if(cat == null){
                helper.toast("Please sync the categories by click on sync button on top!");
                super.onBackPressed();
                return;
            }
            // The list is loaded before the sync so _synclessons can read the first item's
            // updated_at as max_date.
            dialogs = databaseHelper.getOrderingDialogs();
            _synclessons(false);
            setTitle(cat.getTitle()+" - English Audio Story");
        }else{
            // Favorites mode lists every story whose Liked flag is true, whatever its category.
            dialogs = dialogDao.queryBuilder().where(ListeningDialogDao.Properties.Liked.eq(true)).list();
            setTitle("English Audio Story - Favorite Stories");
        }
        noData.setVisibility(View.GONE);
        // The adapter gets the same list reference that later code clears and refills.
        adapter = new ListeningDialogListViewAdapter(this,dialogs);
        // With an empty list the placeholder is shown; in favorites mode its text becomes the
        // no-favorites string.
        if((dialogs == null || dialogs.size() <= 0) && helper.isInternetConnected() == false || dialogs.size() == 0){
            noData.setVisibility(View.VISIBLE);
            if(cat_id == 0){
                noData.setText(R.string.no_favorite_lesson);
            }
        }
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                helper.setIntPref("scrollListeningDialogs"+cat_id,position);
                Intent i = new Intent(ListListeningDialogsActivity.this, ListeningActivity.class);
                // position indexes dialogs, the adapter's own list, so the id belongs to the
                // tapped row.
                i.putExtra("dialog_id", dialogs.get(position).getId());
                startActivity(i);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        lv.setSelection(helper.getIntPref("scrollListeningDialogs"+cat_id));
        if(helper.isShowAd()){
            app._loadBanner(this, helper);
        }

        // Records which category was opened last, 0 for favorites.
        helper.setLongPref("listeningLearningCatId", cat_id);

        // Failures starting the download service are swallowed so the list screen still opens.
        try {
            startService(new Intent(getBaseContext(), DownloadListeningService.class));
        } catch (Exception ignored) {}
    }
    /**
     * With a category, only the cached relation is reset here. In favorites mode the session cache
     * is cleared before re-querying, so likes changed on other screens show up when returning.
     */
    protected void onResume() {
        super.onResume();
        if(cat != null){
            cat.resetDialogs();
        }else{
            dialogs.clear();
            daoSession.clear();
            dialogs.addAll(dialogDao.queryBuilder().where(ListeningDialogDao.Properties.Liked.eq(true)).list());
        }
        adapter.notifyDataSetChanged();

        // The banner view is hidden for pro users and shown for everyone else on each resume.
        if(helper.isProVersion()){
            findViewById(R.id.adView).setVisibility(View.GONE);
        }else{
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Syncs only when online, and only when forced or when this category's stored next-sync time
     * has passed. The spinner stays up until the callback dismisses it.
     */
    private void _synclessons(final boolean forceSync){
        if(!helper.isInternetConnected()){
            return;
        }
        // A successful sync at time T sets the next one to T + 7 × 86,400,000 ms, so automatic
        // syncs run at most once a week per category.
        if( System.currentTimeMillis() > helper.getLongPref("nextSyncListeningDialogs_"+cat_id) || forceSync){
            final ProgressDialog progress = new ProgressDialog(this);
            String max_date = "";
            // The updated_at of the first listed dialog is sent as max_date. On an empty list, or
            // with no date on the first, max_date stays "", which asks for a full download.
            if(dialogs.size() == 0){
                progress.setMessage(getResources().getString(R.string.downloading_dialogs));
            }else{
                progress.setMessage(getResources().getString(R.string.updating_dialogs));
                // Same pattern that the server's "updated" strings are parsed with below, so the
                // date round-trips.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if(dialogs.get(0).getUpdated_at() != null) max_date = sdf.format(dialogs.get(0).getUpdated_at());
            }
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.show();
            // For cat_id 4 and an empty max_date this yields SERVER_LISTENING_LINK +
            // "/stories/4?max_date="; appendQueryParameter encodes the space and colons of a real
            // date.
            String url = Uri.parse(AppConfig.SERVER_LISTENING_LINK+"/stories/"+cat_id).buildUpon()
                    .appendQueryParameter("max_date",max_date).build().toString();

            Ion.with(this)
                    .load(url)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // Only a 200 response is processed. A null result (network error) or
                            // any other code just reaches the dismiss at the end.
                            if(result != null && result.getHeaders().code() == 200){
                                // The next-sync time is set on every 200, before parsing, so a bad
                                // body does not cause a retry until a week later unless forced.
                                helper.setLongPref("nextSyncListeningDialogs_"+cat_id,System.currentTimeMillis()+(7 * DateUtils.DAY_IN_MILLIS));
                                String response = result.getResult();
                                  // A null body ends the callback early. IllegalArgumentException
                                  // is caught because dismissing a dialog whose window is already
                                  // gone throws it.
                                  if(response == null){
                                      try {
                                          progress.dismiss();
                                      }catch (IllegalArgumentException ex){
                                      }
                                      return;
                                  }
                                ListeningCatDialogDao dialogCatDao = daoSession.getListeningCatDialogDao();
                                try {
                                    JSONArray json = new JSONArray(response);
                                    int length = json.length();
                                    for(int i=0; i<length; i++){
                                        JSONObject item = json.getJSONObject(i);
                                        // Loading the existing row first keeps fields absent from
                                        // the JSON, such as the local liked flag, when the row is
                                        // updated.
                                        ListeningDialog lesson = dialogDao.loadByRowId(item.getLong("id"));
                                        if(lesson == null){
                                            lesson = new ListeningDialog();
                                        }
                                        lesson.setId(item.getLong("id"));
                                        lesson.setTitle(item.getString("title"));
                                        lesson.setAudio(item.getString("audio"));
                                        String dialog = item.getString("dialog");
                                        lesson.setDialog(dialog.replace("/\"/g", "\\\""));
                                        lesson.setNumb_liked(item.getInt("liked"));
                                        lesson.setPublished(item.getInt("status"));
                                        lesson.setAudioLength(item.getInt("duration"));
                                        lesson.setImage(item.getString("image"));
                                        // Image strings shorter than 5 characters, including "",
                                        // are replaced with the category thumbnail.
                                        if(lesson.getImage() != null && lesson.getImage().length() < 5){
                                            lesson.setImage(cat.getThumbnail());
                                        }
                                        lesson.setAudioSize(item.getLong("size"));
                                        lesson.setOrdering(item.getInt("ordering"));

                                        // An unparseable date leaves updated_at unchanged and the
                                        // item is still saved.
                                        try {
                                            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(item.getString("updated"));//You will get date object relative to server/client timezone wherever it is parsed
                                            lesson.setUpdated_at(date);
                                        } catch (ParseException ex) {
                                            ex.printStackTrace();
                                        }

                                        // Insert or update is chosen by whether a row with this id
                                        // already exists.
                                        if(dialogDao.loadByRowId(item.getLong("id")) == null){
                                            dialogDao.insert(lesson);
                                        }else{
                                            dialogDao.update(lesson);
                                        }
                                        // A category link is inserted only when this
                                        // category/story pair has none yet, so repeated syncs do
                                        // not duplicate links.
                                        List<ListeningCatDialog> check = dialogCatDao.queryBuilder().where(ListeningCatDialogDao.Properties.CatId.eq(cat.getId()))
                                                .where(ListeningCatDialogDao.Properties.DialogId.eq(lesson.getId())).list();
                                        if(check.size() == 0){
                                            ListeningCatDialog dialogCat = new ListeningCatDialog();
                                            dialogCat.setCatId(cat.getId());
                                            dialogCat.setDialogId(lesson.getId());
                                            dialogCatDao.insert(dialogCat);
                                        }
                                    }

                                } catch (JSONException eb) {
                                    eb.printStackTrace();
                                }
                                // resetDialogs drops the cached relation so getOrderingDialogs
                                // sees the new links. Both branches refill the list the same way.
                                cat.resetDialogs();
                                if(dialogs.size() == 0){
                                    dialogs.clear();
                                    dialogs.addAll(databaseHelper.getOrderingDialogs());
                                }else{
                                    cat.resetDialogs();
                                    dialogs.clear();
                                    dialogs.addAll(databaseHelper.getOrderingDialogs());
                                }

                                adapter.notifyDataSetChanged();

                                if(dialogs != null && dialogs.size() > 0){
                                    // update lesson count!
                                    noData.setVisibility(View.GONE);
                                    lv.setVisibility(View.VISIBLE);
                                    // The category's stored lesson count becomes the size of the
                                    // refreshed list.
                                    cat.setLessonCount(dialogs.size());
                                    catDao.update(cat);
                                }else{
                                    noData.setVisibility(View.VISIBLE);
                                }
                            }
                            // The spinner is dismissed after every completed request, successful
                            // or not.
                            try {
                                progress.dismiss();
                            }catch (IllegalArgumentException ex){

                            }
                        }
                    });
        }
    }

    /**
     * Flips the story's liked flag first, then sends the new state; the server answers with the
     * new like count as its body. Returns false only when offline, otherwise true as soon as the
     * request is sent.
     */
    public boolean setVote(Long id, final ImageView imgLike, final TextView numbVote){
        if(!helper.isInternetConnected()){
            helper.toast("Please connect to internet to vote this lesson!");
            return false;
        }
        final ListeningDialog lesson = dialogDao.loadByRowId(id);
        // Toggling before the request makes the vote value match the new state: a story not yet
        // liked becomes liked and sends vote=1.
        lesson.setLiked(!lesson.getLiked());
        String vote = "";
        if(lesson.getLiked()){
            vote= "1";
        }else{
            vote = "0";
        }
        Log.v("link",AppConfig.SERVER_LISTENING_LINK+"/vote?id="+lesson.getId()+"&vote="+vote);
        Ion.with(this)
                .load(AppConfig.SERVER_LISTENING_LINK+"/vote?id="+lesson.getId()+"&vote="+vote)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(result != null && result.getHeaders().code() == 200){
                            if(lesson.getLiked()){
                                imgLike.setImageResource(R.drawable.ic_action_favorite);
                            }else{
                                imgLike.setImageResource(R.drawable.ic_action_favorite_outline);
                            }
                            numbVote.setText(result.getResult().toString());
                            // The body is parsed as an integer and stored as the story's like
                            // count before the entity is saved.
                            lesson.setNumb_liked(Integer.valueOf(result.getResult().toString()));
                            dialogDao.update(lesson);
                            if(lesson.getLiked()) {
                                if (lesson.getNumb_liked() > 1) {
                                    // With a count of 5 after liking, the toast reads "You and 4
                                    // others like this this lesson!"; a count of 1 gives the
                                    // first-one message.
                                    helper.toast("You and " + (lesson.getNumb_liked() - 1) + " others like this this lesson!");
                                } else {
                                    helper.toast("You are the first one like this lesson!");
                                }
                            }else{
                                helper.toast("This lesson is removed from your favorites!");
                            }
                        }else{
                            // A failed vote turns the cached entity's liked state back.
                            lesson.setLiked(!lesson.getLiked());
                        }
                    }
                });

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * An empty keyword restores the full list; any other keyword replaces the list contents with
     * search results or shows a not-found message.
     */
    private void doSearch(String kw){
        List<ListeningDialog> results = null;
        // Both inner branches refill from the same source: the category ordering when cat is set,
        // otherwise the liked stories.
        if(kw == null || kw.equals("")){
            lv.setVisibility(View.VISIBLE);
            noData.setVisibility(View.GONE);
            if(dialogs.size() == 0){
                dialogs.clear();
                if(cat != null){
                    dialogs.addAll(databaseHelper.getOrderingDialogs());
                }else{
                    dialogs.addAll(dialogDao.queryBuilder().where(ListeningDialogDao.Properties.Liked.eq(true)).list());
                }
            }else{
                dialogs.clear();
                if(cat != null){
                    cat.resetDialogs();
                    dialogs.addAll(databaseHelper.getOrderingDialogs());
                }else{
                    dialogs.addAll(dialogDao.queryBuilder().where(ListeningDialogDao.Properties.Liked.eq(true)).list());
                }
            }
            adapter.notifyDataSetChanged();
        }else{
            noData.setText("Searching...");
            // Spaces become wildcards, so "big red" gives the pattern "%big%red%", matching titles
            // that contain those words in that order.
            kw = kw.replace(" ", "%");
            QueryBuilder qb = dialogDao.queryBuilder();
            // Category mode matches titles of stories linked to this category through the join
            // table. Favorites mode matches title or story text among liked stories only.
            if(cat_id != null && cat_id > 0) {
                qb.where(ListeningDialogDao.Properties.Title.like("%" + kw + "%")).join(ListeningCatDialog.class, ListeningCatDialogDao.Properties.DialogId)
                        .where(ListeningCatDialogDao.Properties.CatId.eq(cat_id));
                // T is greenDAO's alias for the main table; results sort by title ascending, and
                // equal titles put the newest update first.
                qb.orderRaw("T.'TITLE' ASC,T.'UPDATED_AT' DESC");
                results = qb .build().list();
            }else{
                qb.whereOr(ListeningDialogDao.Properties.Title.like("%" + kw + "%"),ListeningDialogDao.Properties.Dialog.like("%" + kw + "%"))
                        .where(ListeningDialogDao.Properties.Liked.eq(true));
                qb.orderRaw("T.'TITLE' ASC,T.'UPDATED_AT' DESC");
                results = qb .build().list();
            }
            // Matches inside the scope are followed by up to 40 title matches from all stories;
            // removeAll drops entries equal to ones already in results.
            if(results != null && results.size() > 0) {
                List<ListeningDialog> newDialogs = dialogDao.queryBuilder().where(ListeningDialogDao.Properties.Title.like("%" + kw + "%")).limit(40).list();
                newDialogs.removeAll(results);
                results.addAll(newDialogs);
            }else{
                // With no match inside the scope, up to 40 title matches from all stories are
                // shown instead.
                results = dialogDao.queryBuilder().where(ListeningDialogDao.Properties.Title.like("%" + kw + "%")).limit(40).list();
            }

            if(results != null && results.size() != 0){
                lv.setVisibility(View.VISIBLE);
                noData.setVisibility(View.GONE);
                if(results.size() > 50){
                    results = results.subList(0,49);
                }
                // A null list means the adapter cannot be refilled, so a new adapter is built
                // around the results.
                if(dialogs == null){
                    dialogs = results;
                    adapter = new ListeningDialogListViewAdapter(this,dialogs);
                    lv.setAdapter(adapter);
                }else{
                    dialogs.clear();
                    dialogs.addAll(results);

                }
                adapter.notifyDataSetChanged();
            }else{
                // No results hides the list and shows the not-found text in the placeholder.
                lv.setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
                noData.setText("Sorry, we can not find any story that you want to search at this time!");
            }
        }
    }

    /**
     * Inflates the menu and routes every search text change to doSearch; returning false from
     * submit leaves default SearchView handling in place.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView =(SearchView ) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager .getSearchableInfo(getComponentName()));
        searchView.setQueryHint("Search a Story...");
        searchView.setSubmitButtonEnabled(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                doSearch(newText);
                return false;
            }
        });
        // Sync is hidden in favorites mode, where there is no single category to download.
        if(cat_id == 0)menu.findItem(R.id.sync).setVisible(false);
        int voc_size = 0;
        // Any exception while counting dictionary words leaves voc_size at 0, which hides the
        // word-list item.
        try{
            DicApp dicApp = new DicApp(this);
            voc_size = dicApp.getDaoSession().getVocabularyDao().loadAll().size();
        }catch (Exception ex){

        }
        if(voc_size <= 0)menu.findItem(R.id.wordList).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Menu sync passes true, so it runs without waiting for the weekly next-sync time.
        switch (id){
            case R.id.sync:
                _synclessons(true);
                return true;
            case R.id.wordList:
                startActivity(new Intent(ListListeningDialogsActivity.this, ListVocDicActivity.class));
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                return true;
            case R.id.share:
                helper.share(getString(R.string.share_app_title), getString(R.string.share_app_content));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

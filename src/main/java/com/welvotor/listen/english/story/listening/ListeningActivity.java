/*
 * Shows one listening story: its HTML transcript or a full background image, an audio player, and
 * a list of timed subtitle rows fetched over HTTP, where tapped words go to a dictionary dialog.
 * onCreate loads the story row by the id in the intent, builds the views, starts ads and billing,
 * then calls loadSubs, whose reply goes to _addSubs to build one row per subtitle entry. The
 * player's SubPlayerListener and each row's play button share _subsArray, _previousSub and
 * _pauingSub, and rely on child k of _subLayout matching entry k of the array. The bottom
 * navigation switches between transcript and subtitles, and the menu toggles the favorite vote and
 * starts the pro purchase.
 */
package com.welvotor.listen.english.story.listening;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.dictionarylibrary.CustomSpanWordUtils;
import com.welvotor.dictionarylibrary.DictionaryDialogGlobe;
import com.welvotor.dictionarylibrary.TranslateWordListenner;
import com.welvotor.listen.english.story.App;
import com.welvotor.listen.english.story.AppConfig;
import com.welvotor.listen.english.story.R;
import com.welvotor.listen.english.story.billing.OcBilling;
import com.welvotor.listen.english.story.billing.PurchaseOkListener;
import com.welvotor.listen.english.story.entities.DaoSession;
import com.welvotor.listen.english.story.entities.ListeningCatDao;
import com.welvotor.listen.english.story.entities.ListeningDialog;
import com.welvotor.listen.english.story.entities.ListeningDialogDao;
import com.welvotor.listen.english.story.entities.ListeningQuestionDao;
import com.welvotor.listen.english.story.helper.TrungstormsixHelper;
import com.welvotor.listen.english.story.view.PlayAudioView;
import com.welvotor.listen.english.story.view.SubPlayerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListeningActivity extends AppCompatActivity implements TranslateWordListenner {

    private LinearLayout _subLayout;

    private TrungstormsixHelper helper;
    Long dialog_id;
    ListeningDialog dialog;
    DaoSession daoSession;
    ListeningDialogDao dialogDao;
    ListeningCatDao catDao;
    ListeningQuestionDao questionDao;
    App app;
    private TextView tvDialog;
    ImageView imgFullBg;
    PlayAudioView playAudioView;
    MenuItem proItem;
    boolean isShowSub = false;
    boolean isSubLoaded = false;

    /**
     * Switches between the transcript text and the subtitle panel, and records the choice in
     * isShowSub so that _addSubs knows whether to leave the panel visible. Returning false refuses
     * the tab change.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.mn_cc:
                    // The subtitle tab is refused only when the device is offline and no subtitle
                    // reply has come back yet. Once isSubLoaded is set, the tab opens offline too.
                    if (!helper.isInternetConnected() && !isSubLoaded) {
                        helper.toast("Please connect to internet to load sub!");
                        return false;
                    }
                    tvDialog.setVisibility(View.GONE);
                    _subWrapper.setVisibility(View.VISIBLE);
                    isShowSub = true;
                    return true;
                case R.id.mn_transcript:
                    tvDialog.setVisibility(View.VISIBLE);
                    _subWrapper.setVisibility(View.GONE);
                    isShowSub = false;
                    return true;
            }
            return false;
        }
    };
    private TextView noData;
    private RelativeLayout _subWrapper;
    /**
     * Stays null until _addSubs parses a reply. While _sub_length is 0, the sync loop in
     * onDurationChang runs no iterations, so it never touches the null array.
     */
    private JSONArray _subsArray = null;
    private int _sub_length = 0;
    /**
     * Index of the subtitle row whose button paused playback, or -1 when none is paused.
     */
    private int _pauingSub = -1;
    /**
     * Pixel height of the visible subtitle area, used to decide when to scroll. It falls back to
     * 250 when a view lookup fails.
     */
    private int _subViewHeight = 0;
    /**
     * Index of the highlighted (currently playing) subtitle row, or -1 before any row has played.
     */
    private int _previousSub = -1;
    private OcBilling ocBilling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listening);
        helper = new TrungstormsixHelper(this);
        // With no "dialog_id" extra, row 1 is opened.
        dialog_id = getIntent().getLongExtra("dialog_id", 1);
        app = (App) getApplication();
        // Loads the interstitial ad here so that it can be shown later in this method.
        app.loadAdmobInterstitialAd();
        daoSession = app.getDaoSession();
        dialogDao = daoSession.getListeningDialogDao();
        catDao = daoSession.getListeningCatDao();
        questionDao = daoSession.getListeningQuestionDao();

        dialog = dialogDao.loadByRowId(dialog_id);
        _subWrapper = this.findViewById(R.id.subTitleWrapper);
        _subLayout = (LinearLayout) findViewById(R.id.linear_subs);
        tvDialog = (TextView) findViewById(R.id.dialogText);
        imgFullBg = (ImageView) findViewById(R.id.fullBg);
        // tvs holds only the transcript view. The loop below gives each non-empty view word spans
        // bound to this activity, which implements TranslateWordListenner.
        tvs.add(tvDialog);
        initOnClick();

        // A transcript that is missing or shorter than 10 characters counts as absent, so the text
        // area is hidden and the background image is shown instead.
        if (dialog.getDialog() == null || dialog.getDialog().length() < 10) {
            findViewById(R.id.dialogWrapper).setVisibility(View.GONE);
            imgFullBg.setVisibility(View.VISIBLE);
        } else {
            tvDialog.setText(Html.fromHtml(dialog.getDialog()));
            findViewById(R.id.dialogWrapper).setVisibility(View.VISIBLE);
            imgFullBg.setVisibility(View.GONE);
        }
        setTitle(dialog.getTitle() + " - English Listening");

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // The player is created only for an audio value longer than 4 characters. Otherwise
        // playAudioView stays null, and every later use checks for that.
        if (dialog.getAudio() != null && dialog.getAudio().length() > 4) {
            playAudioView = new PlayAudioView(this, app);
            playAudioView._init(helper, dialog);
            LinearLayout layout = (LinearLayout) findViewById(R.id.audioControlWrapper);
            layout.removeAllViews();
            layout.addView(playAudioView);
        }

        for (TextView tv : tvs) {

            if (tv != null && tv.getText().length() > 0) {
                CustomSpanWordUtils.init(tv, ListeningActivity.this);
            }
        }
        if (helper.isInternetConnected()) {
            app._loadBanner(this, helper);
        }

        app.showAdmobInterstitialAd(this, helper);
        // nextInt(100) gives 0 to 99, so the extra ad attempt happens for 40 of the 100 values,
        // and only when the helper allows popups.
        if (helper.isShowPopup() && new Random().nextInt(100) < 40) {
            app.showAdmobInterstitialAd(this, helper);
            helper.setNextShowAd();
        }

        ocBilling = new OcBilling(helper, this);

        // A successful purchase hides the banner and the pro menu item. proItem is non-null only
        // after the user has tapped that item once.
        ocBilling.setOnPurchaseOkListener(new PurchaseOkListener() {
            @Override
            public void onPurchasesOk() {
                findViewById(R.id.adView).setVisibility(View.GONE);
                if(proItem !=null){
                    proItem.setVisible(false);
                }
            }

            @Override
            public void onPurchasesFalse() {

            }

            @Override
            public void onSetupFinish(List<SkuDetails> skuDetailsList) {

            }

            @Override
            public void onSetupFinishSetPrice(String price) {

            }
        });
        loadSubs();
        // Subtitle syncing needs a player. Without audio the rows are still built by loadSubs, but
        // no listener follows playback.
        if (playAudioView == null) return;
        playAudioView.setOnSubPlayerListener(new SubPlayerListener() {
            @Override
            public void onDurationChang(int milisecond) {
                if (_subWrapper.getVisibility() != View.VISIBLE) {
                    return;
                }
                for (int i = 0; i < _sub_length; i++) {
                    try {
                        _subViewHeight = findViewById(R.id.wrapprer).getHeight()
                                - findViewById(R.id.dialogWrapper).getTop()
                                - findViewById(R.id.audioControlWrapper).getHeight()
                                - findViewById(R.id.adView).getHeight();
                    } catch (Exception e) {
                        _subViewHeight = 250;
                    }
                    try {
                        if (_subsArray.getJSONObject(i).getInt("from") < milisecond
                                && _subsArray.getJSONObject(i).getInt("to") > milisecond) {
                            // The look only changes when playback enters a new entry. The old row
                            // gets its grey play icon and black text back, and the new row gets a
                            // white pause icon and white text.
                            if (_previousSub != i) {
                                if (_previousSub != -1) {
                                    RelativeLayout v = (RelativeLayout) _subLayout.getChildAt(_previousSub);
                                    v.setSelected(false);
                                    ((ImageView) v.findViewById(R.id.subPlay)).setImageResource(R.drawable.icon_play_grey);
                                    ((TextView) v.findViewById(R.id.subText)).setTextColor(getResources().getColor(R.color.black));
                                }
                                ScrollView scrollView = (ScrollView) findViewById(R.id.dialogWrapper);

                                RelativeLayout v = (RelativeLayout) _subLayout.getChildAt(i);

                                v.setSelected(true);
                                Log.v("subHeight", _subViewHeight + " c:" + v.getTop());
                                // The last entry has no next row, so reaching it never scrolls the
                                // view.
                                if (i + 1 < _sub_length) {
                                    RelativeLayout vNext = (RelativeLayout) _subLayout.getChildAt(i + 1);

                                    Log.v("height", "height: " + v.getTop()
                                            + " scroll: " + scrollView.getScrollY()
                                            + " bottom: " + (scrollView.getScrollY() + _subViewHeight)
                                    );
                                    // Scroll to the current line when it or the next line is off screen
                                    if (v.getTop() < scrollView.getScrollY() || vNext.getTop() > scrollView.getScrollY() + _subViewHeight) {
                                        scrollView.scrollTo(0, v.getTop());
                                    }
                                }

                                ((ImageView) v.findViewById(R.id.subPlay)).setImageResource(R.drawable.ic_pause_white);
                                ((TextView) v.findViewById(R.id.subText)).setTextColor(Color.WHITE);
                                _previousSub = i;
                                v.setSelected(true);
                            } else {
                                // Inside the same entry, the highlighted row is repainted as
                                // playing, for example after a pause.
                                if (_previousSub != -1) {
                                    RelativeLayout v = (RelativeLayout) _subLayout.getChildAt(_previousSub);
                                    v.setSelected(false);
                                    ((ImageView) v.findViewById(R.id.subPlay)).setImageResource(R.drawable.ic_pause_white);
                                    ((TextView) v.findViewById(R.id.subText)).setTextColor(Color.WHITE);
                                    v.setSelected(true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onComplete() {
                if (_previousSub != -1) {
                    RelativeLayout v = (RelativeLayout) _subLayout.getChildAt(_previousSub);
                    v.setSelected(false);
                    ((ImageView) v.findViewById(R.id.subPlay)).setImageResource(R.drawable.icon_play_grey);
                    ((TextView) v.findViewById(R.id.subText)).setTextColor(getResources().getColor(R.color.black));
                }
            }

            @Override
            public void onPause() {
                if (_previousSub != -1) {
                    RelativeLayout v = (RelativeLayout) _subLayout.getChildAt(_previousSub);
                    v.setSelected(false);
                    ((ImageView) v.findViewById(R.id.subPlay)).setImageResource(R.drawable.icon_play_white);
                }
            }
        });
    }

    List<TextView> tvs = new ArrayList<TextView>();

    private void initOnClick() {

    }

    /**
     * Offline, the placeholder text becomes a retry button that calls this method again. Online,
     * that click is removed before the request starts, so taps cannot start a second request.
     */
    private void loadSubs() {
        final TextView noData = (TextView) findViewById(R.id.noSub);
        if (!helper.isInternetConnected()) {
            noData.setText("Please connect to internet to load Sub");
            noData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadSubs();
                }
            });
            return;
        }
        noData.setOnClickListener(null);
        String url = "http://stories.example/apiv1/api/story/sub?id=" + dialog.getId();
        noData.setText("Loading sub...");
        Ion.with(this)
                .load(url).asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(final Exception e, Response<String> result) {

                        // Set on every reply, success or failure, which lets the subtitle tab open
                        // later without a connection.
                        isSubLoaded = true;
                        // Subtitles are built only for a non-null response with HTTP 200 and a
                        // request string longer than 2 characters. Any other outcome leaves the
                        // waiting message in place.
                        if (result != null && result.getHeaders().code() == 200 && result.getRequest().toString().trim().length() > 2) {
                            _addSubs(result.getResult());
                        } else {
                            ((TextView) findViewById(R.id.noSub)).setText("We are still wroking on this subtitle, please buy pro to encourage us to do this faster. Thank you for your patience!");
                        }
                    }
                });
    }


    /**
     * Parses a JSON object whose "subs" array holds entries with "from", "to" and "text". It adds
     * one row per entry, in array order, which keeps child index and array index equal. A null
     * body does nothing.
     */
    private void _addSubs(String jsSub) {
        if (jsSub == null) {
            return;
        }
        findViewById(R.id.noSub).setVisibility(View.GONE);
        // If the subtitle list view is hidden, no rows are built and _sub_length stays 0.
        if (_subLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        try {
            _subViewHeight = findViewById(R.id.wrapprer).getHeight() - findViewById(R.id.dialogWrapper).getTop() - findViewById(R.id.audioControlWrapper).getHeight() - findViewById(R.id.adView).getHeight();
        } catch (Exception e) {
            _subViewHeight = 250;
        }
        try {
            JSONObject result = new JSONObject(jsSub);
            _subsArray = result.getJSONArray("subs");
            _sub_length = _subsArray.length();

            for (int k = 0; k < _sub_length; k++) {
                final JSONObject subObject = _subsArray.getJSONObject(k);
                // The seek point is one less than the entry's "from", clamped at zero. For
                // example, "from" 5 gives 4 and "from" 0 gives 0.
                final int startSec = Math.max(0,subObject.getInt("from") - 1);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.item_sub_text, _subLayout, false);
                final TextView tv = (TextView) rowView.findViewById(R.id.subText);
                tv.setText(Html.fromHtml(subObject.getString("text")));
                CustomSpanWordUtils.init(tv, ListeningActivity.this);
                final ImageView imgPlay = (ImageView) rowView.findViewById(R.id.subPlay);
                _subLayout.addView(rowView);
                final int finalK = k;
                // The row button seeks when its row is not selected. If audio is stopped, it plays
                // from the row and makes it the highlighted row. If audio is playing and this row
                // is selected, it pauses and remembers the row in _pauingSub.
                imgPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RelativeLayout parent = (RelativeLayout) view.getParent();
                        if(playAudioView == null){
                            return;
                        }
                        if (parent != null && !parent.isSelected() && playAudioView != null) {
                            playAudioView.seekTo(startSec);
                        }
                        if (!playAudioView.isPlaying()) {
                            // The row highlighted before goes back to its idle look first.
                            if (_previousSub != -1) {
                                RelativeLayout v = (RelativeLayout) _subLayout.getChildAt(_previousSub);
                                ((ImageView) v.findViewById(R.id.subPlay)).setImageResource(R.drawable.icon_play_grey);
                                ((TextView) v.findViewById(R.id.subText)).setTextColor(getResources().getColor(R.color.black));
                            }
                            _previousSub = finalK;
                            playAudioView.play(startSec);
                            // A row left selected by an earlier pause is deselected, so that only
                            // the row now playing stays selected.
                            if (_pauingSub != -1) {
                                RelativeLayout v = (RelativeLayout) _subLayout.getChildAt(_pauingSub);
                                v.setSelected(false);
                                _pauingSub = -1;
                            }
                            parent.setSelected(true);
                        } else {
                            if (parent.isSelected()) {
                                playAudioView.pauseMp3();
                                _pauingSub = _previousSub;
                            }
                        }
                    }
                });
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            TextView tv = (TextView) findViewById(R.id.noSub);
            tv.setVisibility(View.VISIBLE);
            tv.setText("We are still wroking on this subtitle, thank you for your patience!");
        } catch (NullPointerException e) {
            TextView tv = (TextView) findViewById(R.id.noSub);
            tv.setVisibility(View.VISIBLE);
            tv.setText("We are still wroking on this subtitle, thank you for your patience!");
        }
        // The panel stays hidden until the subtitle tab is chosen, even after the rows are built.
        if (!isShowSub) {
            _subWrapper.setVisibility(View.GONE);
        }
    }

    DictionaryDialogGlobe dicDialog;

    @Override
    public void translateWord(String word) {

        dicDialog = new DictionaryDialogGlobe(this);
        dicDialog.translate(word);
        if (playAudioView != null) playAudioView.pauseMp3();

        if (helper.isShowPopup() && new Random().nextInt(100) <= 22) {
            app.loadFacePopupDic(helper, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_listening_activity, menu);
        // Pro users never see the purchase item. The favorite icon shows the stored liked flag.
        if (helper.isProVersion()) {
            menu.removeItem(R.id.goPro);
        }
        if (dialog.getLiked()) {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_action_favorite_white);
        } else {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_action_favorite_outline_white);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.favorite:
                setVote(item);
                return true;
            case R.id.goPro:
                // The item is kept in proItem so that the purchase listener can hide it after
                // success. On devices without subscription support, it is hidden at once.
                if (ocBilling.areSubscriptionsSupported()) {
                    ocBilling.queryPurchases();
                } else {
                    helper.toast("Your device does not support!");
                    item.setVisible(false);
                }
                proItem = item;
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the opposite of the current liked state ("1" to like, "0" to unlike) and returns true
     * as soon as the request starts. Offline it returns false and sends nothing.
     */
    public boolean setVote(final MenuItem item) {
        if (!helper.isInternetConnected()) {
            helper.toast("Please connect to internet to vote this story!");
            return false;
        }
        String url = AppConfig.SERVER_LISTENING_LINK + "/vote?id=" + dialog.getId();
        String vote = "0";

        if (dialog.getLiked()) {
            vote = "0";
        } else {
            vote = "1";
        }
        url += "&vote=" + vote;
        Ion.with(ListeningActivity.this)
                .load(url).asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(final Exception e, Response<String> result) {

                        // Only an HTTP 200 reply changes anything. The liked flag flips, the icon
                        // follows it, and the reply body is read as an integer like count. The row
                        // is then saved through dialogDao.
                        if (result != null && result.getHeaders().code() == 200) {
                            dialog.setLiked(!dialog.getLiked());
                            if (dialog.getLiked()) {
                                item.setIcon(R.drawable.ic_action_favorite_white);
                            } else {
                                item.setIcon(R.drawable.ic_action_favorite_outline_white);
                            }
                            if (result.getResult() != null) {
                                dialog.setNumb_liked(Integer.valueOf(result.getResult().toString()));
                            }
                            dialogDao.update(dialog);
                            if (dialog.getLiked()) {
                                // The count includes this user. For example, a count of 5 shows
                                // "You and 4 others", and a count of 1 or less shows the "first
                                // one" message.
                                if (dialog.getNumb_liked() > 1) {
                                    helper.toast("You and " + (dialog.getNumb_liked() - 1) + " others like this this story!");
                                } else {
                                    helper.toast("You are the first one like this story!");
                                }
                            } else {
                                helper.toast("This story is removed from your favorites!");
                            }
                        }
                    }
                });
        return true;
    }

    @Override
    public void onBackPressed() {
        // While audio is still downloading, leaving needs confirmation. "Yes" runs the default
        // back handling, and "Cancel" keeps the screen open.
        if (playAudioView != null && playAudioView.isDownloading()) {
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle("Audio is downloading!")
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage("Audio is downloading, do you want to stop download and quit?")
                    .setPositiveButton("Yes, Stop!", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            ListeningActivity.super.onBackPressed();
                        }

                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

}

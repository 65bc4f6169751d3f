package com.welvotor.listen.english.story;

import android.app.Activity;
import android.app.Application;

import com.welvotor.listen.english.story.entities.DaoMaster;
import com.welvotor.listen.english.story.entities.DaoSession;
import com.welvotor.listen.english.story.helper.TrungstormsixHelper;

/**
 * The application: holds the one database session of the app.
 *
 * Stand-in: the ad networks (banner, popups, interstitials) are not part of this build. The ad
 * members below are their plain stand-in: no ad is served, the banner area stays empty,
 * isPopupShowing stays false, and a popup asked to finish its activity finishes it at once, as
 * the closed ad would.
 */
public class App extends Application {

    public boolean isPopupShowing = false;
    private DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        daoSession = new DaoMaster(new DaoMaster.DevOpenHelper(this, "listening-db").getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public void _loadBanner(Activity activity, TrungstormsixHelper helper) {
    }

    public void loadFacePopup(TrungstormsixHelper helper, Activity activity, boolean isFinish) {
        if (isFinish) {
            activity.finish();
        }
    }

    public void loadFacePopupDic(TrungstormsixHelper helper, Activity activity) {
    }

    public void loadAdmobInterstitialAd() {
    }

    public void showAdmobInterstitialAd(Activity activity, TrungstormsixHelper helper) {
    }
}

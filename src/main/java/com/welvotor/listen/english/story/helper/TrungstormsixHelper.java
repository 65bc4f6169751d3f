/*
 * Wraps one Context for small app chores: short toasts, a connectivity check, the app-private
 * files folder, int and long preferences, the pro and ad-timing checks, a share chooser and a
 * rating prompt. Pro state combines a build flag with an int preference, and isShowAd and
 * isShowPopup are both derived from it. The popup check and setNextShowAd share the "nextShowAd"
 * long preference, and each call to setNextShowAd pushes the next popup five minutes out.
 * rateUsFinish requires the Context to be an Activity.
 */
package com.welvotor.listen.english.story.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.welvotor.listen.english.story.AppConfig;
import com.welvotor.listen.english.story.billing.OcBilling;

/**
 * Toasts, network state, download folder, preferences, pro state and the share and rate prompts.
 * Preferences live in the private file named after the package, the one that
 * DownloadListeningService reads too.
 */
public class TrungstormsixHelper {
    /**
     * Every instance method works through this context; rateUsFinish casts it to Activity.
     */
    private final Context mContext;

    public TrungstormsixHelper(Context context) {
        mContext = context;
    }

    public void toast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    public void toast(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }

    public boolean isInternetConnected() {
        return isInternetConnected(mContext);
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, hence the null check
        // before isConnected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The folder that audio files and images are downloaded to.
     */
    public static String getFileDir(Context context) {
        // Internal app storage; nothing here creates subfolders inside it.
        return context.getFilesDir().getAbsolutePath();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public void setIntPref(String key, int value) {
        // commit writes synchronously, so the value is on disk when this returns.
        prefs().edit().putInt(key, value).commit();
    }

    public int getIntPref(String key) {
        // A missing key reads as 0.
        return getIntPref(key, 0);
    }

    public int getIntPref(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public void setLongPref(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public long getLongPref(String key) {
        // A missing key reads as 0, which makes the first isShowPopup check pass for a user who is
        // not pro.
        return prefs().getLong(key, 0);
    }

    /**
     * Pro when built as pro, or when OcBilling recorded a purchase that the billing library
     * confirmed.
     */
    public boolean isProVersion() {
        // Either condition alone is enough; the preference must equal exactly 1, so any other
        // stored value counts as not pro.
        return AppConfig.IS_PRO || getIntPref(OcBilling.PRO_PURCHASED, 0) == 1;
    }

    public boolean isShowAd() {
        return !isProVersion();
    }

    /**
     * Popups show to users who are not pro, once the time set by setNextShowAd has passed.
     */
    public boolean isShowPopup() {
        // nextShowAd defaults to 0, so on first run the popup is due at once; after setNextShowAd,
        // it waits until the stored time.
        return !isProVersion() && System.currentTimeMillis() > getLongPref("nextShowAd");
    }

    public void setNextShowAd() {
        // 5 * 60 * 1000L = 300000 ms, five minutes from now; the L keeps the arithmetic in long.
        setLongPref("nextShowAd", System.currentTimeMillis() + 5 * 60 * 1000L);
    }

    public void share(String title, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // createChooser makes the system show an app picker titled with title, even when a default
        // app for plain text exists.
        mContext.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Asks for a rating; every answer leaves the screen.
     */
    public void rateUsFinish(final String packageName) {
        // Throws ClassCastException if the helper was built with a Context that is not an
        // Activity.
        final Activity activity = (Activity) mContext;
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy the stories, please rate the app. Thank you!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        activity.finish();
                    }
                })
                .setNeutralButton("Don't ask again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved as 1 under "dontShowRate"; this class never reads that key itself.
                        setIntPref("dontShowRate", 1);
                        activity.finish();
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Later only closes the screen; nothing is saved.
                        activity.finish();
                    }
                })
                .show();
    }
}

/*
 * Runs a repeating background sync that fetches one listening category's dialogs from the server
 * and stores them in the local database. onStartCommand owns a Timer whose task calls syncLessons.
 * syncLessons picks the category from a saved preference or else the first stored category, builds
 * the request URL from the first cached dialog's update time, and sends an asynchronous Ion
 * request. The callback inserts or updates each returned dialog, links it to the category through
 * a join row, and refreshes the shared dialogs list. The cat, dialogs and DAO fields are shared
 * between syncLessons and that callback, so the callback works on whatever they hold when it runs.
 */
package com.welvotor.listen.english.story.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.listen.english.story.App;
import com.welvotor.listen.english.story.AppConfig;
import com.welvotor.listen.english.story.entities.DaoSession;
import com.welvotor.listen.english.story.entities.ListeningCat;
import com.welvotor.listen.english.story.entities.ListeningCatDao;
import com.welvotor.listen.english.story.entities.ListeningCatDialog;
import com.welvotor.listen.english.story.entities.ListeningCatDialogDao;
import com.welvotor.listen.english.story.entities.ListeningDialog;
import com.welvotor.listen.english.story.entities.ListeningDialogDao;
import com.welvotor.listen.english.story.entities.ListeningQuestionDao;
import com.welvotor.listen.english.story.helper.TrungstormsixHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadListeningService extends Service {
  /**
   * Category being synced; set by each syncLessons run and read again by the network callback.
   */
  ListeningCat cat;
  NotificationManager mNotificationManager;
  /**
   * Cached dialog list of cat, read when building max_date and refilled after a successful
   * response.
   */
  private List<ListeningDialog> dialogs;

  ListeningDialogDao lessonDao;
  ListeningCatDao catDao;
  ListeningQuestionDao questionDao;

  DaoSession daoSession;
  Long cat_id;
  boolean isNoted = false;
  /**
   * Schedule owner; replaced on each start command and cancelled on destroy.
   */
  Timer timer;

  /**
   * Returns null, so clients can only start this service, not bind to it.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A new start replaces the running timer, so only one sync schedule runs.
    if (timer != null)
      timer.cancel();
    timer = new Timer();
    // The first sync runs 20 s after this start, then every 20 minutes (20 * 60 * 1000 = 1,200,000
    // ms), on the Timer's own background thread.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        syncLessons();
      }
    }, 20 * 1000L, 20 * 60 * 1000L);
    // START_STICKY asks the system to recreate the service after it is killed; the intent is not
    // read here, so a null intent on restart changes nothing.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops further scheduled syncs; a request already sent is not cancelled here.
    if (timer != null)
      timer.cancel();
    // Notification id 1 is cleared only if a manager was set.
    if (mNotificationManager != null)
      mNotificationManager.cancel(1);
  }

  private void syncLessons() {
    try {
      // DAOs are fetched on every run; any exception here, such as the application not being an
      // App, ends this run quietly and the timer tries again later.
      daoSession = ((App) getApplication()).getDaoSession();
      lessonDao = daoSession.getListeningDialogDao();
      catDao = daoSession.getListeningCatDao();
      questionDao = daoSession.getListeningQuestionDao();
    } catch (Exception e) {
      return;
    }
    // Without a connection this tick does nothing.
    if (TrungstormsixHelper.isInternetConnected(this)) {
      // An unset preference reads back as 0, and load returns null when no category has that id,
      // which leads to the fallback below.
      cat_id = getLongPref("listeningLearningCatId");
      if (cat_id != null) {
        cat = catDao.load(cat_id);
      }
      // Falls back to the first stored category; a null list ends the run.
      if (cat == null) {
        List<ListeningCat> cats = catDao.loadAll();
        if (cats == null) {
          return;
        }
        // get(0) on an empty list throws, so having no stored categories also ends the run.
        try {
          cat = cats.get(0);
        } catch (Exception e) {
          return;
        }

      }
      // Kept in the shared field so the callback can refill this same list object later.
      dialogs = cat.getDialogs();
      // The first dialog's updated_at is sent as max_date in "yyyy-MM-dd HH:mm:ss" form. With no
      // dialogs, or no date on the first, an empty max_date is sent.
      String maxDate = "";
      if (dialogs.size() > 0 && dialogs.get(0).getUpdated_at() != null) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        maxDate = format.format(dialogs.get(0).getUpdated_at());
      }
      // For category id 7 and a dated first dialog this builds SERVER_LISTENING_LINK +
      // "/dialogs/7?max_date=" plus the date, with its space and colons percent-encoded by
      // appendQueryParameter.
      String url = Uri.parse(AppConfig.SERVER_LISTENING_LINK + "/dialogs/" + cat.getId())
          .buildUpon()
          .appendQueryParameter("max_date", maxDate)
          .build().toString();
      // The request is asynchronous: syncLessons returns at once and the callback runs later with
      // the response.
      Ion.with(this)
          .load(url)
          .asString()
          .withResponse()
          .setCallback(new FutureCallback<Response<String>>() {

            @Override
            public void onCompleted(Exception e, Response<String> result) {
              // A null result means the request failed, with the cause in e; responses other than
              // HTTP 200, or with no body, are ignored.
              if (result == null) {
                return;
              }
              if (result.getHeaders().code() == 200) {
                String rs = result.getResult();
                if (rs == null) {
                  return;
                }
                ListeningCatDialogDao catDialogDao = daoSession.getListeningCatDialogDao();
                try {
                  // The body must be a JSON array of objects carrying id, title, audio, dialog,
                  // liked, status and updated; a missing key or bad JSON throws JSONException,
                  // which stops the loop but keeps the dialogs already saved.
                  JSONArray array = new JSONArray(rs);
                  int l = array.length();
                  for (int i = 0; i < l; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Starting from the stored row keeps any fields this loop does not set when
                    // the dialog is updated.
                    ListeningDialog dialog = lessonDao.loadByRowId(obj.getLong("id"));
                    if (dialog == null) {
                      dialog = new ListeningDialog();
                    }
                    dialog.setId(obj.getLong("id"));
                    dialog.setTitle(obj.getString("title"));
                    dialog.setAudio(obj.getString("audio"));
                    dialog.setDialog(obj.getString("dialog").replace("/\"/g", "\\\""));
                    dialog.setNumb_liked(obj.getInt("liked"));
                    dialog.setPublished(obj.getInt("status"));
                    // An unparsable date is logged and leaves updated_at at its previous value, or
                    // unset for a new dialog.
                    try {
                      dialog.setUpdated_at(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(obj.getString("updated")));
                    } catch (ParseException e1) {
                      e1.printStackTrace();
                    }

                    // A second lookup by row id chooses between insert and update.
                    if (lessonDao.loadByRowId(obj.getLong("id")) == null) {
                      lessonDao.insert(dialog);
                    } else {
                      lessonDao.update(dialog);
                    }
                    //add lesson to Cat
                    List<ListeningCatDialog> catDialogs = catDialogDao.queryBuilder().where(ListeningCatDialogDao.Properties.CatId.eq(cat.getId()))
                        .where(ListeningCatDialogDao.Properties.DialogId.eq(dialog.getId())).list();
                    // A link row is added only when none exists for this category and dialog, so
                    // dialogs sent again are not linked twice.
                    if (catDialogs.size() == 0) {
                      ListeningCatDialog catDialog = new ListeningCatDialog();
                      catDialog.setCatId(cat.getId());
                      catDialog.setDialogId(dialog.getId());
                      catDialogDao.insert(catDialog);
                    }
                  }
                } catch (JSONException e1) {
                  e1.printStackTrace();
                }

                // Clears the category's cached dialog list so getDialogs queries the database
                // again, then copies the fresh rows into the shared dialogs list.
                cat.resetDialogs();
                if (dialogs.size() == 0) {
                  dialogs.clear();
                  dialogs.addAll(cat.getDialogs());
                } else {
                  cat.resetDialogs();
                  dialogs.clear();
                  dialogs.addAll(cat.getDialogs());
                }

              }
            }
          });
    }
  }

  /**
   * commit writes the value to the package-named preferences file synchronously.
   */
  public void setLongPref(String key, Long value) {
    SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
    editor.putLong(key, value);
    editor.commit();
  }

  /**
   * Returns the stored long, or 0 when the key is absent; the result is boxed from a primitive, so
   * it is never null.
   */
  public Long getLongPref(String key) {
    SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    return prefs.getLong(key, 0);
  }
}

package com.welvotor.dictionarylibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for the maker's dictionary library (not available): on leaving, shows the apps that
 * the server promotes (a JSON array of {"title", "package"}); with none, the screen closes.
 */
public class PromoteApp {
    private final Activity activity;
    private String body = "";

    public PromoteApp(Activity activity) {
        this.activity = activity;
    }

    public void init(String body) {
        this.body = body == null ? "" : body;
    }

    public void show() throws JSONException {
        JSONArray apps = new JSONArray(body.isEmpty() ? "[]" : body);
        if (apps.length() == 0) {
            activity.finish();
            return;
        }
        String[] titles = new String[apps.length()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = apps.getJSONObject(i).getString("title");
        }
        new AlertDialog.Builder(activity)
                .setTitle("You may also like")
                .setItems(titles, null)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}

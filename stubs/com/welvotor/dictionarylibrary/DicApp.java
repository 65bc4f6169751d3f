package com.welvotor.dictionarylibrary;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maker's dictionary library (not available): the word list that the user
 * saves from the dictionary dialog, kept on the device.
 */
public class DicApp {
    private final Context context;

    public DicApp(Context context) {
        this.context = context;
    }

    /** The library's session and its vocabulary DAO are this one object here. */
    public DicApp getDaoSession() {
        return this;
    }

    public DicApp getVocabularyDao() {
        return this;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("dictionary", Context.MODE_PRIVATE);
    }

    /** The saved words, oldest first. */
    public List<String> loadAll() {
        String words = prefs().getString("words", "");
        return words.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(words.split("\n")));
    }

    /** Saves the word once. */
    public void insert(String word) {
        List<String> words = loadAll();
        if (!words.contains(word)) {
            words.add(word);
            prefs().edit().putString("words", String.join("\n", words)).commit();
        }
    }
}

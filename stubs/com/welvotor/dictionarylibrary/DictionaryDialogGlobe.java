package com.welvotor.dictionarylibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the maker's dictionary library (not available): a dialog that shows the tapped
 * word and can add it to the word list.
 */
public class DictionaryDialogGlobe {
    private final Context context;

    public DictionaryDialogGlobe(Context context) {
        this.context = context;
    }

    public void translate(final String word) {
        new AlertDialog.Builder(context)
                .setTitle(word)
                .setMessage("Add \"" + word + "\" to your word list?")
                .setPositiveButton("Add to word list", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new DicApp(context).insert(word);
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }
}

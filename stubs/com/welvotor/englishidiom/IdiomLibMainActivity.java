package com.welvotor.englishidiom;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the maker's idiom library (not available): a plain screen titled as that library.
 */
public class IdiomLibMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("English Idioms");
        TextView text = new TextView(this);
        text.setText("English Idioms");
        setContentView(text);
    }
}

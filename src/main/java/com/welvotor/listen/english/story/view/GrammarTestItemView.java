/*
 * Shows one grammar test as a list row whose badge reflects the test's score. setTest fills the
 * title and either shows the score as a colored percentage badge or, when there is no score, shows
 * the test image instead.
 */
package com.welvotor.listen.english.story.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvotor.listen.english.story.R;

public class GrammarTestItemView extends RelativeLayout {
    Context mContext;

    public GrammarTestItemView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.item_list_grammar_test, this, true);
    }

    public GrammarTestItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.item_list_grammar_test, this, true);
    }

    /**
     * score is a percentage; 0 or less counts as not taken.
     */
    public void setTest(int score, String title) {

        TextView titleView = findViewById(R.id.testTitle);
        titleView.setText(title);
        ImageView imageView = findViewById(R.id.testImg);
        // Bands are 1–49 bad, 50–64 passed, 65–84 good, and 85 and up wonderful; for example 70
        // shows "70%" on the good circle.
        if (score > 0) {
            TextView progressResult = (TextView) findViewById(R.id.testResult);
            progressResult.setVisibility(VISIBLE);
            if (score < 50) {
                progressResult.setBackgroundResource(R.drawable.circle_bad);
            } else if (score < 65) {
                progressResult.setBackgroundResource(R.drawable.circle_passed);
            } else if (score < 85) {
                progressResult.setBackgroundResource(R.drawable.circle_good);
            } else {
                progressResult.setBackgroundResource(R.drawable.circle_wonderful);
            }
            progressResult.setText(score + "%");
            // The badge replaces the test image, so only one of the two is visible.
            imageView.setVisibility(GONE);
        } else {
            findViewById(R.id.testResult).setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
        }
    }
}

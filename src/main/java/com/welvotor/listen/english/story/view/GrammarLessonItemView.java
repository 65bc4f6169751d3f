/*
 * Renders one grammar lesson as a list row with title, progress bar and like control. setLesson
 * shows the lesson's liked state and like count and sends taps on the like icon to the hosting
 * ListGrammarLessonsActivity, passing it the icon and count views to update. The numbered
 * setLesson sets only the title and the bar.
 */
package com.welvotor.listen.english.story.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvotor.listen.english.story.ListGrammarLessonsActivity;
import com.welvotor.listen.english.story.R;
import com.welvotor.listen.english.story.entities.GrammarLesson;

public class GrammarLessonItemView extends RelativeLayout {
    Context mContext;
    public GrammarLessonItemView(Context context) {
        super(context);
        mContext =context;
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.item_list_grammar_lessons,this,true);
    }

    public GrammarLessonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext =context;
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.item_list_grammar_lessons,this,true);
    }

    public void setLesson(final GrammarLesson lesson){
        TextView title = (TextView) findViewById(R.id.lessonTitle);
        title.setText(Html.fromHtml(lesson.getTitle()));
        ProgressBar firstBa = (ProgressBar) findViewById(R.id.firstBar);
        firstBa.setVisibility(VISIBLE);
        firstBa.setMax(0);
        firstBa.setProgress(1);

        final ImageView like = (ImageView)findViewById(R.id.imgGrmLike);

        // Liked lessons show the filled heart, others the outline.
        setLike(like,lesson.getLiked());
        final TextView numbLike = (TextView) findViewById(R.id.tvNumbLike);
        // Appending a space makes a String; setText with a bare int would be read as a resource
        // id.
        numbLike.setText(lesson.getNumb_liked()+" ");
        // The listener casts mContext, so this view must be created with a
        // ListGrammarLessonsActivity as its context or a tap throws ClassCastException.
        like.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListGrammarLessonsActivity)mContext).setVote(lesson.getId(),like,numbLike);
            }
        });
    }
    private void setLike(ImageView imageView,boolean liked){
        if (liked){
            imageView.setImageResource(R.drawable.ic_action_favorite);
        } else {
            imageView.setImageResource(R.drawable.ic_action_favorite_outline);
        }
    }
    public void setLesson(GrammarLesson lesson, int number){
        TextView title = (TextView) findViewById(R.id.lessonTitle);
        // Concatenation drops the HTML styling, so number 2 with "<i>Verbs</i>" shows "2. Verbs";
        // this variant sets no like icon or listener.
        title.setText(number+". "+Html.fromHtml(lesson.getTitle()));
        ProgressBar firstBa = (ProgressBar) findViewById(R.id.firstBar);
        firstBa.setVisibility(VISIBLE);
        firstBa.setMax(0);
        firstBa.setProgress(1);
    }
}

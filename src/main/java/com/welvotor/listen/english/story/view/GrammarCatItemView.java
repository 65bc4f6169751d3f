/*
 * Renders one grammar category as a list row: each constructor inflates item_list_grammar_cat into
 * the view itself, and setCat fills in the title, progress bar and icon.
 */
package com.welvotor.listen.english.story.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvotor.listen.english.story.R;
import com.welvotor.listen.english.story.entities.GrammarCat;

public class GrammarCatItemView extends RelativeLayout {
    Context mContext;
    public GrammarCatItemView(final Context context) {
        super(context);
        mContext = context;
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this view and
        // findViewById on it finds them.
        li.inflate(R.layout.item_list_grammar_cat,this,true);
    }

    public GrammarCatItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.item_list_grammar_cat,this,true);
    }

    public void setCat(GrammarCat cat){
        TextView title = (TextView) findViewById(R.id.catTitle);
        // Titles are rendered as HTML through Html.fromHtml.
        title.setText(Html.fromHtml(cat.getTitle()));
        ProgressBar firstBa = (ProgressBar) findViewById(R.id.firstBar);
        firstBa.setVisibility(VISIBLE);
        firstBa.setMax(0);
        firstBa.setProgress(1);
        ImageView im = (ImageView) findViewById(R.id.catImg);
        // Category id 0 gets the favorite icon; every other id gets the grammar category icon.
        if (cat.getId() == 0){
            im.setImageResource(R.drawable.ic_action_favorite);
        }  else {
            im.setImageResource(R.drawable.ic_grammar_cat);
        }
    }
    public void setCat(GrammarCat cat,int number){
        TextView title = (TextView) findViewById(R.id.catTitle);
        // String concatenation turns the Spanned title into plain text, so number 3 with title
        // "<b>Tenses</b>" shows "3. Tenses" without bold; this variant leaves the icon as it was.
        title.setText(number+". "+Html.fromHtml(cat.getTitle()));
        ProgressBar firstBa = (ProgressBar) findViewById(R.id.firstBar);
        firstBa.setVisibility(VISIBLE);
        firstBa.setMax(0);
        firstBa.setProgress(1);
    }
}

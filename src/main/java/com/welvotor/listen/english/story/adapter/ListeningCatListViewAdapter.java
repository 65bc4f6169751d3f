/*
 * Supplies one ListeningCatItemView per category from the list passed in, filling each row with
 * setCat. Because the adapter keeps the caller's list reference, additions and removals made by
 * the caller appear once it calls notifyDataSetChanged.
 */
package com.welvotor.listen.english.story.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvotor.listen.english.story.entities.ListeningCat;
import com.welvotor.listen.english.story.view.ListeningCatItemView;

import java.util.List;

/**
 * Rows of the categories screen, over the very list that the screen holds and changes in place.
 */
public class ListeningCatListViewAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<ListeningCat> cats;

    public ListeningCatListViewAdapter(Context context, List<ListeningCat> cats) {
        mContext = context;
        this.cats = cats;
    }

    @Override
    public int getCount() {
        return cats.size();
    }

    @Override
    public Object getItem(int position) {
        return cats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the category's database id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is already a ListeningCatItemView; anything else,
        // including null, gets a new one.
        ListeningCatItemView view = convertView instanceof ListeningCatItemView
                ? (ListeningCatItemView) convertView : new ListeningCatItemView(mContext);
        view.setCat(cats.get(position));
        return view;
    }
}

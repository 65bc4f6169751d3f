/*
 * Supplies one ListeningDialogItemView per story from the list passed in, filling each row with
 * setLesson. Because the adapter keeps the caller's list reference, additions and removals made by
 * the caller appear once it calls notifyDataSetChanged.
 */
package com.welvotor.listen.english.story.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvotor.listen.english.story.entities.ListeningDialog;
import com.welvotor.listen.english.story.view.ListeningDialogItemView;

import java.util.List;

/**
 * Rows of a category's story list, over the very list that the screen holds and changes in place.
 */
public class ListeningDialogListViewAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<ListeningDialog> dialogs;

    public ListeningDialogListViewAdapter(Context context, List<ListeningDialog> dialogs) {
        mContext = context;
        this.dialogs = dialogs;
    }

    @Override
    public int getCount() {
        return dialogs.size();
    }

    @Override
    public Object getItem(int position) {
        return dialogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the story's database id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is already a ListeningDialogItemView; anything
        // else, including null, gets a new one.
        ListeningDialogItemView view = convertView instanceof ListeningDialogItemView
                ? (ListeningDialogItemView) convertView : new ListeningDialogItemView(mContext);
        view.setLesson(dialogs.get(position));
        return view;
    }
}

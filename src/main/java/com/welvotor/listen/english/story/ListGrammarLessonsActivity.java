/*
 * Loads, once in onCreate, every stored grammar lesson whose catId equals the intent's cat_id and
 * lists them with one GrammarLessonItemView per row; the list is not reloaded afterwards. setVote
 * takes a lesson id plus the row's heart and count views, flips the lesson's liked flag, sends the
 * vote to the grammar server, and on a 200 reply updates both views and writes the lesson back
 * through the DAO. The helper and lessonDao fields are assigned in onCreate, so setVote depends on
 * onCreate having run first.
 */
package com.welvotor.listen.english.story;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.welvotor.listen.english.story.entities.GrammarLesson;
import com.welvotor.listen.english.story.entities.GrammarLessonDao;
import com.welvotor.listen.english.story.helper.TrungstormsixHelper;
import com.welvotor.listen.english.story.view.GrammarLessonItemView;

import java.util.List;

/**
 * Shows the stored lessons of one grammar category, with a like toggle on each row.
 */
public class ListGrammarLessonsActivity extends AppCompatActivity {

    private TrungstormsixHelper helper;
    private List<GrammarLesson> lessons;
    GrammarLessonDao lessonDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listening_dialogs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        helper = new TrungstormsixHelper(this);
        // A missing cat_id extra falls back to category 1; the primitive result is boxed into a
        // Long for the query below.
        Long cat_id = getIntent().getLongExtra("cat_id", 1L);
        lessonDao = ((App) getApplication()).getDaoSession().getGrammarLessonDao();
        // This list is what the adapter reads, so its size decides both the empty-state view and
        // the number of rows.
        lessons = lessonDao.queryBuilder().where(GrammarLessonDao.Properties.CatId.eq(cat_id)).list();
        setTitle("English Grammar Lessons");
        findViewById(R.id.noData).setVisibility(lessons.size() == 0 ? View.VISIBLE : View.GONE);
        ((ListView) findViewById(R.id.listLessons)).setAdapter(new BaseAdapter() {
            public int getCount() {
                return lessons.size();
            }

            public Object getItem(int position) {
                return lessons.get(position);
            }

            public long getItemId(int position) {
                // The id is the row position, not the lesson's database id.
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused only when it is already a GrammarLessonItemView;
                // anything else, including null, gets a new one.
                GrammarLessonItemView view = convertView instanceof GrammarLessonItemView
                        ? (GrammarLessonItemView) convertView : new GrammarLessonItemView(ListGrammarLessonsActivity.this);
                view.setLesson(lessons.get(position));
                return view;
            }
        });
    }

    /**
     * Flips the lesson's liked state and sends it; on a 200 reply the heart, the count from the
     * body and the stored lesson follow, and on a failure the state is flipped back.
     */
    public boolean setVote(Long id, final ImageView imgLike, final TextView numbVote) {
        // Without a connection nothing is sent and the liked flag stays as it was; false tells the
        // caller the vote did not start.
        if (!helper.isInternetConnected()) {
            helper.toast("Please connect to internet to vote this lesson!");
            return false;
        }
        final GrammarLesson lesson = lessonDao.load(id);
        // The flag is flipped before sending so the vote value reflects the new state: becoming
        // liked sends "1", becoming unliked sends "0".
        lesson.setLiked(!lesson.getLiked());
        String vote = lesson.getLiked() ? "1" : "0";
        Ion.with(this)
                .load(AppConfig.SERVER_GRAMMAR_LINK + "/vote?id=" + lesson.getId() + "&vote=" + vote)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Only a non-null response with status 200 counts as success; a missing
                        // response or any other status takes the else branch.
                        if (result != null && result.getHeaders().code() == 200) {
                            imgLike.setImageResource(lesson.getLiked() ? R.drawable.ic_action_favorite : R.drawable.ic_action_favorite_outline);
                            // The reply body is used as the new like total: shown as is, then
                            // parsed with Integer.valueOf into numb_liked.
                            numbVote.setText(result.getResult());
                            lesson.setNumb_liked(Integer.valueOf(result.getResult()));
                            // This is the only write to the database, so the flipped flag is
                            // stored only after the server accepted the vote.
                            lessonDao.update(lesson);
                            helper.toast(lesson.getLiked() ? "You like this lesson!" : "This lesson is removed from your favorites!");
                        } else {
                            // Undoes the flip in memory only; the stored row was never changed and
                            // the heart and count views were not touched.
                            lesson.setLiked(!lesson.getLiked());
                        }
                    }
                });
        // true means the request was sent, not that it succeeded; the outcome arrives later in the
        // callback.
        return true;
    }
}

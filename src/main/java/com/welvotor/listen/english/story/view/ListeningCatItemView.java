/*
 * Renders one listening category as a list row and loads its thumbnail. setCat picks the icon by
 * id, shows the story count and description only when they have content, and for ordinary
 * categories calls getImg. getImg shows a local thumbnail file when one exists. Otherwise, when
 * online, it downloads the file through Ion for later binds while Picasso loads the same URL for
 * display now; offline it shows the default icon.
 */
package com.welvotor.listen.english.story.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.welvotor.listen.english.story.AppConfig;
import com.welvotor.listen.english.story.R;
import com.welvotor.listen.english.story.entities.ListeningCat;
import com.welvotor.listen.english.story.helper.TrungstormsixHelper;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ListeningCatItemView extends RelativeLayout {
    Context mContext;
    public ListeningCatItemView(final Context context) {
        super(context);
        mContext = context;
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.listning_item_list_cat,this,true);
    }

    public ListeningCatItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.listning_item_list_cat,this,true);
    }

    public void setCat(ListeningCat cat){
        TextView title = (TextView) findViewById(R.id.catTitle);
        title.setText(Html.fromHtml(cat.getTitle()));
        ImageView im = (ImageView) findViewById(R.id.catImg);
        ImageView fv = (ImageView)findViewById(R.id.fvImg);
        TextView tvLessonCount= (TextView)findViewById(R.id.lessonCount);
        View divider = findViewById(R.id.divider);
        // Id 0 shows the favorite icon and id -1 the premium icon in the fv slot; any other id
        // shows its thumbnail in the image slot, with the other slot hidden.
        if (cat.getId() == 0){
            im.setVisibility(GONE);
            fv.setVisibility(VISIBLE);
            fv.setImageResource(R.drawable.ic_action_favorite);
        } else if (cat.getId() == -1) {
            im.setVisibility(GONE);
            fv.setVisibility(VISIBLE);
            fv.setImageResource(R.drawable.ic_premium);
        } else {
            fv.setVisibility(GONE);
            im.setVisibility(VISIBLE);
            getImg(cat);
        }
        // The count is cast to int; a zero or negative count hides both the count and its divider,
        // while 12 shows "12 Stories".
        int lessonCount  = (int)cat.getLessonCount();
        if (lessonCount > 0){
            tvLessonCount.setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);
            tvLessonCount.setText(lessonCount+ " Stories");
        }else {
            tvLessonCount.setVisibility(GONE);
            divider.setVisibility(GONE);
        }
        final TextView tvDescription  = (TextView)findViewById(R.id.catDescription);
        // Descriptions of 20 characters or fewer are hidden; longer ones are shown without HTML
        // tags, since toString drops the styling.
        if(cat.getDescription()!=null&&cat.getDescription().length()>20) {
            tvDescription.setVisibility(VISIBLE);
            tvDescription.setText(Html.fromHtml(cat.getDescription()).toString());
        }else{
            tvDescription.setVisibility(GONE);
        }
    }
    public void getImg(ListeningCat cat){
        ImageView im = (ImageView) findViewById(R.id.catImg);
        // Null thumbnails, or names shorter than 4 characters, fall back to the launcher icon.
        if (cat.getThumbnail()== null|| cat.getThumbnail().length()<4){
            im.setImageResource(R.mipmap.ic_launcher);
            return;
        }
        // Makes sure the stories/cat folder under the app file dir exists.
        String tempFolder = TrungstormsixHelper.getFileDir(mContext)+"/stories/cat/";
        File temp = new File(tempFolder);
        if (!temp.exists()) {
            temp.mkdirs();
        }
        String filename=cat.getThumbnail();

        // The local copy sits at the file dir plus "/" plus the thumbnail name, and its existence
        // decides below whether to read from disk or download.
        String tempPath = TrungstormsixHelper.getFileDir(mContext)+"/"+filename;

        File image = new File(tempPath);
        // A default icon is shown at once, before any asynchronous load replaces it.
        im.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_grammar_cat));

        try {
            if (image.exists()) {
                Picasso.get()
                        .load(image)
                        .placeholder(R.drawable.ic_loading)
                        .error(R.drawable.ic_grammar_cat)
                        .fit().centerInside()
                        .into(im);
            } else {
                if (TrungstormsixHelper.isInternetConnected(mContext)) {
                    // The Ion download and the Picasso load are separate requests for the same
                    // URL: the download fills the local file for later binds, while Picasso shows
                    // the image now.
                    Ion.with(mContext)
                            .load(AppConfig.SERVER_IMG_LINK + cat.getThumbnail())
                            .write(image)
                            .setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, File file) {
                                    // A failed download deletes the partial file so its existence
                                    // is not taken as a finished download; the callback's file is
                                    // null then.
                                    if (e != null) {
                                        if (image.exists()) {
                                            image.delete();
                                        }
                                    }
                                }
                            });
                    // centerCrop here, unlike centerInside for the local file, fills the view and
                    // may crop the edges.
                    Picasso.get()
                            .load(AppConfig.SERVER_IMG_LINK + cat.getThumbnail())
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_grammar_cat)
                            .fit().centerCrop()
                            .into(im);
                } else {
                    // Offline and with no local copy, the default category icon is shown.
                    Picasso.get()
                            .load(R.drawable.ic_grammar_cat)
                            .into(im);
                }
            }
        }catch (Exception ex){

        }
    }
}

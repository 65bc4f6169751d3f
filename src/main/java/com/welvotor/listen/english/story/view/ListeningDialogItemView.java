/*
 * Renders one listening dialog as a list row: title, thumbnail, audio length and size, a
 * downloaded marker and a like control. setLesson reads everything from the ListeningDialog and
 * calls getImg for the thumbnail. getImg reads a local copy if present; otherwise it downloads the
 * image with Ion while Picasso shows it from the server, or it shows a default icon offline. Taps
 * on the like icon go to the hosting ListListeningDialogsActivity along with the icon and count
 * views to update.
 */
package com.welvotor.listen.english.story.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.welvotor.listen.english.story.AppConfig;
import com.welvotor.listen.english.story.R;
import com.welvotor.listen.english.story.entities.ListeningDialog;
import com.welvotor.listen.english.story.helper.TrungstormsixHelper;
import com.welvotor.listen.english.story.helper.Utilities;
import com.welvotor.listen.english.story.listening.ListListeningDialogsActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ListeningDialogItemView extends RelativeLayout {
    Context mContext;
    /**
     * Formatting helper, created anew on each setLesson.
     */
    private Utilities utils;

    public ListeningDialogItemView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.listening_item_list_dialogs,this,true);
    }

    public ListeningDialogItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.listening_item_list_dialogs,this,true);
    }

    public void setLesson(final ListeningDialog lesson){
        utils = new Utilities();
        TextView title = (TextView) findViewById(R.id.lessonTitle);
        title.setText(Html.fromHtml(lesson.getTitle()));
        String filename = lesson.getAudio();
        // Audio is looked up at the file dir plus "/" plus its name; this path only drives the
        // downloaded marker below.
        String tempPath = TrungstormsixHelper.getFileDir(mContext)+"/"+filename;

        getImg(lesson);
        // Duration and file size are joined with " | " using the Utilities formatters.
        String finalTime = utils.SecondsToTimer(lesson.getAudioLength())+" | "+utils.fileSizeFormat(lesson.getAudioSize());

        TextView tvFileInfo = (TextView)findViewById(R.id.tvFileInfo);
        tvFileInfo.setText(finalTime);
        ImageView imgIsDownloaded  =(ImageView) findViewById(R.id.imgIsDownloaded);
        File check = new File(tempPath);
        // A file existing at that path is what counts as downloaded.
        if (check.exists()){
            imgIsDownloaded.setImageResource(R.drawable.ic_check);
        }else {
            imgIsDownloaded.setImageResource(R.drawable.ic_download);
        }
        final ImageView like = (ImageView)findViewById(R.id.imgGrmLike);

        // Liked dialogs show the filled heart, others the outline.
        setLike(like,lesson.getLiked());
        final TextView numbLike = (TextView) findViewById(R.id.tvNumbLike);
        // The trailing space makes a String, so setText does not treat the count as a resource id.
        numbLike.setText(lesson.getNumb_liked()+" ");
        // mContext must be a ListListeningDialogsActivity, or the cast in this listener throws
        // ClassCastException on tap.
        like.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListListeningDialogsActivity)mContext).setVote(lesson.getId(),like,numbLike);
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

    public void getImg(ListeningDialog lesson){
        ImageView im = (ImageView) findViewById(R.id.lessonImg);
        // Null image names, or ones shorter than 5 characters, show the launcher icon.
        if (lesson.getImage()== null|| lesson.getImage().length()<5){
            im.setImageResource(R.mipmap.ic_launcher);
            return;
        }
        String tempFolder = TrungstormsixHelper.getFileDir(mContext);
        File temp = new File(tempFolder);
        if (!temp.exists()) {
            temp.mkdirs();
        }
        // The image name is appended to the file dir with no separator added, unlike the audio
        // path above.
        String tempPath = TrungstormsixHelper.getFileDir(mContext)+lesson.getImage();
        File image = new File(tempPath);
        // A spinning progress drawable with a 5 px stroke and a 30 px radius serves as the
        // placeholder while the image loads.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();
        try {
            if (image.exists()) {
                Picasso.get().load(image)
                        .placeholder(circularProgressDrawable)
                        .error(R.drawable.ic_listening)
                        .fit().centerInside()
                        .into(im, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
            } else {
                if (TrungstormsixHelper.isInternetConnected(mContext)) {
                    // The Ion download fills the local file for later binds, and Picasso loads the
                    // same URL separately to show it now, falling back to the launcher icon on
                    // error.
                    Ion.with(mContext)
                            .load(AppConfig.SERVER_IMG_LINK + lesson.getImage())
                            .write(image)
                            .setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, File file) {
                                    // A failed download deletes the partial file so a later bind
                                    // downloads it again; the callback's file is null then.
                                    if (e != null) {
                                        if (image.exists()) {
                                            image.delete();
                                        }
                                    }
                                }
                            });
                    Picasso.get().load(AppConfig.SERVER_IMG_LINK + lesson.getImage())
                            .placeholder(circularProgressDrawable)
                            .error(R.mipmap.ic_launcher)
                            .fit().centerInside()
                            .into(im);
                } else {
                    // Offline with no local copy, the listening icon is shown.
                    Picasso.get()
                            .load(R.drawable.ic_listening)
                            .into(im);
                }
            }
        }catch (Exception ex){
            // Any exception from the loads is logged at verbose level instead of thrown.
            Log.v("err",ex.getMessage());
        }
    }
}

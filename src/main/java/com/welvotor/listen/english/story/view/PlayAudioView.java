/*
 * Shows playback controls for one story's audio and drives a MediaPlayer for it, playing a stored
 * copy when there is one and streaming from the web otherwise. After construction, _init must be
 * called: it stores the helper and story, binds the controls and starts an asynchronous
 * preparation. That preparation's state lives in isPrepaired: 0 is idle or failed, 1 is preparing,
 * 2 is ready. While audio is active, a Handler task ticks every few milliseconds to refresh the
 * labels and seek bar and to save the position, which the next preparation restores. Downloads go
 * through Ion into the file directory and reload the player when it is idle, and a
 * SubPlayerListener hears pauses, completion and position ticks.
 */
package com.welvotor.listen.english.story.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.welvotor.listen.english.story.App;
import com.welvotor.listen.english.story.R;
import com.welvotor.listen.english.story.entities.ListeningDialog;
import com.welvotor.listen.english.story.helper.TrungstormsixHelper;
import com.welvotor.listen.english.story.helper.Utilities;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own completion listener for the player and its own seek-bar listener, so the
 * callbacks below are wired to itself in _initAudio.
 */
public class PlayAudioView extends LinearLayout implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    ImageView btnPlay;
    ImageView btnDownload;
    ListeningDialog article;
    Context mContext;
    App app;


    MediaPlayer mp;
    /**
     * Set to 1 in _setAudioDatasource right after prepareAsync and to 2 in its prepared callback;
     * only the error listener sets it back to 0.
     */
    private int isPrepaired = 0;
    private int isLoading = 0;
    private String audioFile = null;

    private String audioFileName = null;

    /**
     * Length of the audio in milliseconds; it is the denominator for the seek bar and the value
     * remembered when the stored file is deleted.
     */
    int totalDucation = 0;
    /**
     * Guards against a second download while Ion is still writing; it is cleared at the end of the
     * completion callback whatever the outcome.
     */
    boolean isDownloading = false;
    private Handler mHandler = new Handler();


    /**
     * Seek bar range: positions map linearly onto 0..1000 rather than onto milliseconds.
     */
    protected int maxProgress = 1000;
    /**
     * Delay in milliseconds between progress ticks.
     */
    protected int delayHandler = 10;

    private Utilities utils;
    TrungstormsixHelper helper;
    SeekBar songProgressBar;
    TextView songCurrentDurationLabel;
    TextView songTotalDurationLabel;
    protected ProgressBar downloadProgressBar;
    /**
     * Full local path of the stored copy, rebuilt on each preparation from the file directory and
     * the audio name.
     */
    private String filename;
    SubPlayerListener subPlayerListener;

    /**
     * Programmatic constructor, where the App is handed in explicitly.
     */
    public PlayAudioView(Context context, App app) {
        super(context);
        this.mContext = context;

        LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.play_audio, this, true);

        this.app = app;
    }

    /**
     * Layout-inflation constructor; the App is taken from the application context, so that context
     * must be the App subclass.
     */
    public PlayAudioView(android.content.Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.play_audio, this, true);
        this.app = (App) context.getApplicationContext();
    }

    /**
     * Must run before any playback method, since helper and article are read on nearly every path.
     */
    public void _init(TrungstormsixHelper helper, ListeningDialog art) {
        this.helper = helper;
        this.article = art;
        _initAudio();
    }
    private void _initAudio() {

        LinearLayout audioLayout = (LinearLayout) findViewById(R.id.audioControl);
        // Audio names of four characters or fewer count as no audio, and the whole control strip
        // is hidden.
        if(this.article.getAudio() != null && this.article.getAudio().length() > 4) {
            audioLayout.setVisibility(View.VISIBLE);

            btnPlay = (ImageView) findViewById(R.id.btnPlay);
            btnDownload = (ImageView)findViewById(R.id.btnDownload);
            songProgressBar = (SeekBar)findViewById(R.id.songProgressBar);

            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
            downloadProgressBar.setVisibility(View.GONE);


            songCurrentDurationLabel = (TextView)findViewById(R.id.songCurrentDurationLabel);
            songTotalDurationLabel = (TextView)findViewById(R.id.songTotalDurationLabel);

            // The labels stay hidden until a preparation starts or the first tick shows them.
            songCurrentDurationLabel.setVisibility(View.GONE);
            songTotalDurationLabel.setVisibility(View.GONE);

            audioFileName = this.article.getAudio();
            filename = TrungstormsixHelper.getFileDir(mContext) + "/"+ audioFileName;



            utils = new Utilities();
            mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            songProgressBar.setOnSeekBarChangeListener(this);
            mp.setOnCompletionListener(this);
            // A failed preparation or playback clears the prepared flag, so the next tap prepares
            // again.
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    isPrepaired = 0;
                    return false;
                }
            });


            // Prepares right away without playing, so a first tap can start at once if preparation
            // has already finished.
            _setAudioDatasource(false);

            btnPlay.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent me) {
                    _playAudio();
                    return false;
                }
            });

            // The icon shows whether a stored copy already exists.
            if(new File (filename).exists()) {
                btnDownload.setImageResource(R.drawable.ic_download_complete);
            }
            btnDownload.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent me) {
                    // Taps during a running download are ignored.
                    if(isDownloading) return false;

                    if(new File(filename).exists()) {
                        new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle("File exist, delete and re-download?")
                                .setIcon(R.drawable.ic_launcher)
                                .setMessage("Do you really want to delete the old file " +
                                        "and download the file again? Click Re-download, this may " +
                                        "take about 1 minute. Or click Delete to only delete the file.")
                                .setPositiveButton("Re-download", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        _downloadAudio();
                                    }
                                })
                                .setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(new File(filename).exists()) {
                                            // Before deleting, the known duration is saved under
                                            // the file path, so a later preparation still has a
                                            // length, because it takes the larger of this value
                                            // and the player's own duration.
                                            helper.setIntPref(filename, totalDucation);
                                            new File(filename).delete();
                                            btnDownload.setImageResource(R.drawable.ic_download);
                                        }

                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();

                    } else {
                        _downloadAudio();
                    }

                    return false;
                }
            });

        } else {
            audioLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Prepares the player with the local file, or the remote stream when no file is stored
     */
    private void _setAudioDatasource(final boolean isPlay) {
        try {

            // Reset returns the player to its idle state, which setDataSource requires when the
            // player is reused after an earlier preparation.
            mp.reset();
            filename = TrungstormsixHelper.getFileDir(mContext) + "/"+ audioFileName;
            final File file = new File(filename);
            // A stored copy is used in preference to the network.
            if(file.exists()) {


                mp.setDataSource(filename);
            } else {
                // Without a connection nothing is prepared, and isPrepaired keeps its old value.
                if(!TrungstormsixHelper.isInternetConnected(this.getContext())) {
                    helper.toast(getResources().getString(R.string.connect_internet));
                    btnPlay.setImageResource(R.drawable.ic_play);
                    return;
                }
                mp.setDataSource("http://audio-host.example/audios/estory/"+this.article.getAudio());
            }

            songCurrentDurationLabel.setVisibility(View.VISIBLE);
            songCurrentDurationLabel.setText(R.string.preparing_audio);
            // Speed choices are hidden until the new source is ready.
            findViewById(R.id.speedWrapper).setVisibility(View.GONE);
            songTotalDurationLabel.setVisibility(View.VISIBLE);


            mp.prepareAsync();
            // From here on, _playAudio only shows a wait message until the prepared callback runs.
            isPrepaired = 1;
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    isPrepaired = 2;
                    songProgressBar.setProgress(0);
                    songProgressBar.setMax(maxProgress);
                    // Example: a stored value of 0 and a player duration of 183000 give 183000 ms;
                    // if both are 0, an article length of 95 seconds gives 95000.
                    totalDucation = Math.max(helper.getIntPref(filename, 0), mp.getDuration());

                    if(totalDucation == 0) {
                        totalDucation = article.getAudioLength() * 1000;
                    }

                    Log.v("duration", "file: " + totalDucation + " db: "+ article.getAudioLength());
                    // A download starts here only when no copy is stored and no length is known
                    // from any source.
                    if(!file.exists() && totalDucation <= 0) {
                        _downloadAudio();
                    }

                    updateProgressBar();
                    if(isPlay) _playAudio();
                    // PlaybackParams needs API 23, so the speed picker is shown only there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        setSpeedOptions();
                        findViewById(R.id.speedWrapper).setVisibility(View.VISIBLE);
                    }
                    try {
                        // Resumes from the position the ticker last saved for this story; a
                        // ClassCastException from reading it is swallowed, and then no seek
                        // happens.
                        long pos = helper.getLongPref("current_pos_"+article.getId());
                        if(pos > 0) {
                            mp.seekTo((int) pos);
                        }
                    } catch (ClassCastException e) {

                    }
                }
            });

        } catch (IllegalArgumentException e) {
            // Any failure to set the source or prepare deletes the stored copy, so the next
            // attempt streams or downloads anew.
            e.printStackTrace();

            songCurrentDurationLabel.setText("Error while preparing audio!");
            File file = new File( filename );
            if( file.exists() ) file.delete();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            songCurrentDurationLabel.setText("Error while preparing audio!");
            File file = new File( filename );
            if( file.exists() ) file.delete();
        } catch (IOException e) {
            e.printStackTrace();

            songCurrentDurationLabel.setText("Error while preparing audio!");
            File file = new File( filename );
            if( file.exists() ) file.delete();
        }
    }

    private void _downloadAudio() {
        // Does nothing while a download is running; when offline it only shows a toast.
        if(isDownloading) return;
        if(!helper.isInternetConnected()) {
            helper.toast(R.string.connect_internet);
            return;
        }
        isDownloading = true;

        // The target is the same path the player reads, so a finished download is picked up by the
        // next preparation.
        final File file = new File( filename );
        btnDownload.setImageResource(R.drawable.ic_downloading);
        downloadProgressBar.setVisibility(View.VISIBLE);
        downloadProgressBar.setMax(100);

        Ion.with(mContext)
                .load("http://audio-host.example/audios/estory/"+this.article.getAudio())
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // fall back to the stored size when the server sends no length
                        if(article.getAudioSize() != null && article.getAudioSize() > 0 && total == -1) {
                            total = article.getAudioSize();
                        }
                        // Example: 512000 of 2048000 bytes gives 25 on the 0..100 bar.
                        downloadProgressBar.setProgress((int)(downloaded * 100 / total));
                    }
                })
                .write(file)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        try {
                            // Success is judged by the file existing, not by the exception
                            // argument.
                            if( file != null && file.exists() ) {
                                downloadProgressBar.setVisibility(View.GONE);
                                btnDownload.setImageResource(R.drawable.ic_download_complete);

                                // The new file is loaded only when nothing is playing, so a
                                // running stream is not cut off; play waits for its preparation.
                                if(mp != null && !mp.isPlaying()) {
                                    _setAudioDatasource(false);
                                }

                            } else {
                                // A failed download leaves no partial file behind, and the button
                                // ready for another try.
                                new File(filename).delete();
                                downloadProgressBar.setVisibility(View.GONE);
                                btnDownload.setImageResource(R.drawable.ic_download);
                            }
                        } catch (Exception ex) {
                            // Any exception in the UI update hides the bar but still reaches the
                            // flag reset below.
                            downloadProgressBar.setVisibility(View.GONE);
                            Log.e("error", "download audio"+ex.toString());
                        }

                        // Reset last, so every outcome allows a new download.
                        isDownloading = false;
                    }
                });
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Posts one tick; the task then keeps rescheduling itself until a removeCallbacks call stops
     * it.
     */
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, delayHandler);
    }

    /**
     * Updates the time labels and the seek bar, then schedules itself again
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long totalDuration = totalDucation;
            long currentDuration = mp.getCurrentPosition();

            songTotalDurationLabel.setText(""+ utils.milliSecondsToTimer(totalDuration));
            songCurrentDurationLabel.setText(""+ utils.milliSecondsToTimer(currentDuration));

            // Updating progress bar
            int progress = (int)(((double)currentDuration/totalDuration)*maxProgress);
            // Example: 30000 ms into a 120000 ms track gives 0.25 * 1000 = 250.
            songProgressBar.setProgress(progress);

            // Rescheduled before the rest runs, so the loop continues even if the listener call
            // below throws.
            mHandler.postDelayed(this, delayHandler);
            songCurrentDurationLabel.setVisibility(View.VISIBLE);
            songTotalDurationLabel.setVisibility(View.VISIBLE);


            // The listener hears the position only while playing, though the labels and bar
            // refresh in any state.
            if (mp.isPlaying() && subPlayerListener != null) {
                subPlayerListener.onDurationChang(mp.getCurrentPosition());
            }

            try {
                // Saved on every tick so that a new preparation can seek back here.
                helper.setLongPref("current_pos_"+article.getId(), currentDuration);
            } catch (Exception ex) {}

        }
    };
    private void _playAudio() {
        // While preparing, taps only show a wait message.
        if(isPrepaired == 1) {
            helper.toast("audio is preparing, please wait...");
            return;
        }

        // check for already playing
        if(mp != null && mp.isPlaying()) {

            btnPlay.setImageResource(R.drawable.ic_play);
            mp.pause();
            if (subPlayerListener != null) {
                subPlayerListener.onPause();
            }
        } else {

            // Resume song
            btnPlay.setImageResource(R.drawable.ic_pause);
              // When prepared, this starts playback, keeps the screen on and restarts the ticker;
              // the context must be an Activity for the window flag.
              if(mp != null && isPrepaired == 2) {
                mp.start();
                ((Activity)mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                updateProgressBar();
            } else if(isPrepaired == 0) {
                // When not prepared, this prepares and then plays once ready, with the pause icon
                // already showing meanwhile.
                _setAudioDatasource(true);
            }
        }

    }

    /**
     * On Song Playing completed
     * */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        // The bar is pinned to its end and the ticker stopped, so the final position is no longer
        // overwritten or saved.
        btnPlay.setImageResource(R.drawable.ic_play);
        songProgressBar.setProgress(maxProgress);
        mHandler.removeCallbacks(mUpdateTimeTask);

        if (subPlayerListener != null) {
            subPlayerListener.onComplete();
        }

    }

    /**
     * When user starts moving the progress handler
     * */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the ticker while dragging, so it does not move the thumb back under the finger.
        if(isPrepaired == 2) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
    }

    /**
     * When user stops moving the progress handler
     * */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Example: a thumb at 250 of 1000 on a 120000 ms track gives 120000 * 250 / 1000 = 30000
        // ms; the long cast keeps the product from overflowing int on long tracks.
        int progress = (int) ((long) totalDucation * seekBar.getProgress() / maxProgress);
        // The drag is applied and the ticker restarted only once prepared.
        if(isPrepaired == 2) {
            mp.seekTo(progress);
            updateProgressBar();
        }
    }

    /**
     * Marks a pause made by focus loss or by pauseMp3, so the next window focus gain resumes
     * playback.
     */
    boolean isFocusLoosePause = false;

    /**
     * When the progress value has changed
     * */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus loss pauses playback only while the app reports a popup as showing.
        if(hasWindowFocus == false) {

            if(mp != null && mp.isPlaying() && app.isPopupShowing) {
                mp.pause();

                isFocusLoosePause = true;
                if (subPlayerListener != null) {
                    subPlayerListener.onPause();
                }
            }
        } else {
            if(isFocusLoosePause) {
                mp.start();
                isFocusLoosePause = false;
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The ticker is stopped before release, since it queries the player on every run.
        mHandler.removeCallbacks(mUpdateTimeTask);
        try {


            if (mp != null) {
                if(mp.isPlaying()) {
                    mp.stop();
                }

                // The player is released in any state, prepared or not.
                mp.release();
            }
        } catch (Exception e) {}

        try {

            if(mContext != null) {
                // Cancels all pending requests of the default Ion instance, including a running
                // download.
                Ion.getDefault(mContext).cancelAll();
            }
        }catch (NullPointerException e) {}

    }


    private void setSpeedOptions() {
        final Spinner speedOptions = (Spinner) findViewById(R.id.speedOptions);
        final String[] strOpts = getSpeedStrings();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, strOpts);
        speedOptions.setAdapter(adapter);
        // Index 3 is "1.0", the normal speed.
        speedOptions.setSelection(3);

        speedOptions .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mp != null) {
                    String strSpeed = speedOptions.getItemAtPosition(position).toString();
                    // The items are fixed numeric strings, so parsing succeeds for the list in
                    // getSpeedStrings.
                    float input = Float.parseFloat(strSpeed);
                    changeplayerSpeed(input);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> p1) {
            }
        });
    }


    private void changeplayerSpeed(float input) {
        try {
            // Speed changes apply only on API 23 and up and only once prepared; other requests are
            // dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isPrepaired == 2 ) {
                PlaybackParams myPlayBackParams = mp.getPlaybackParams();
                if (myPlayBackParams != null){
                    myPlayBackParams.setSpeed(input);
                    if(mp.isPlaying() == true) {
                        mp.setPlaybackParams(myPlayBackParams);
                    } else {
                        // setting params on a paused player starts it, so pause it again
                        mp.setPlaybackParams(myPlayBackParams);
                        if(mp.isPlaying() == true) {
                            mp.pause();
                            if (subPlayerListener != null) {
                                subPlayerListener.onPause();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}

    }

    /**
     * Does nothing unless playing; the listener hears the pause.
     */
    public void pauseMp3() {
        if(mp != null && mp.isPlaying()) {
            mp.pause();
            isFocusLoosePause = true;

            if (subPlayerListener != null) {
                subPlayerListener.onPause();
            }
        }
    }

    public void setOnSubPlayerListener(SubPlayerListener listener) {
        this.subPlayerListener = listener;
    }

    /**
     * Ignored until prepared; when prepared and paused, it also starts playback.
     */
    public void seekTo(int position) {
        if(isPrepaired == 2 ) {
            mp.seekTo(position);
            updateProgressBar();

            if (!mp.isPlaying()) {
                _playAudio();
            }
        }
    }

    /**
     * If not yet prepared, _playAudio starts preparation with playback and seekTo is ignored. If
     * prepared and paused, playback starts and then jumps. If already playing, _playAudio pauses,
     * and seekTo then resumes at the new position.
     */
    public void play(int position) {
        _playAudio();
        seekTo(position);
    }

    public boolean isPlaying() {
        return mp != null && mp.isPlaying();
    }

    /**
     * The order matters, because index 3 is the default chosen in setSpeedOptions.
     */
    private String[] getSpeedStrings() {
        return new String[] {
                "0.4",
                "0.6",
                "0.8",
                "1.0",
                "1.2",
                "1.4",
                "1.6",
                "1.8",
                "2.0"
        };
    }
}

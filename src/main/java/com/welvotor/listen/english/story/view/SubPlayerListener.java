/*
 * Callbacks from the audio view for pause, completion and playing position.
 */
package com.welvotor.listen.english.story.view;

public interface SubPlayerListener {
    void onComplete();
    void onPause();
    void onDurationChang(int duration);
}

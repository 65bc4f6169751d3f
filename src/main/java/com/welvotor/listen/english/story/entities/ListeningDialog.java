/*
 * Holds one story row for LISTENING_DIALOG. ListeningDialogDao builds instances through the
 * twelve-argument constructor in column order and refills them through the setters. Primitive
 * fields map to NOT NULL columns, so they are always written, while object fields may be stored
 * and read back as null.
 */
package com.welvotor.listen.english.story.entities;

import java.util.Date;

/**
 * Entity mapped to table "LISTENING_DIALOG": one story with its transcript and audio.
 */
public class ListeningDialog {

    /**
     * Null until inserted; the DAO then sets it to the SQLite row id.
     */
    private Long id;
    private String title;
    private String audio;
    private String dialog;
    /**
     * Primitive, so a new object holds 0 and the DAO always binds a value.
     */
    private int numb_liked;
    private int published;
    private int audioLength;
    private String image;
    /**
     * Boxed, unlike audioLength, so an unknown size stays NULL in the database;
     * Utilities.fileSizeFormat shows null as "0 B".
     */
    private Long audioSize;
    /**
     * Sort key for ListeningDatabaseHelper.getOrderingDialogs; the DAO's category query ignores it
     * and sorts by updated_at instead, newest first.
     */
    private int ordering;
    /**
     * Saved as milliseconds since the epoch; a null date is kept as SQL NULL.
     */
    private Date updated_at;
    /**
     * Saved as 1 or 0 in an INTEGER column; on reading, any nonzero value counts as true.
     */
    private boolean liked;

    public ListeningDialog() {
    }

    public ListeningDialog(Long id, String title, String audio, String dialog, int numb_liked, int published, int audioLength,
            String image, Long audioSize, int ordering, Date updated_at, boolean liked) {
        this.id = id;
        this.title = title;
        this.audio = audio;
        this.dialog = dialog;
        this.numb_liked = numb_liked;
        this.published = published;
        this.audioLength = audioLength;
        this.image = image;
        this.audioSize = audioSize;
        this.ordering = ordering;
        this.updated_at = updated_at;
        this.liked = liked;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getDialog() {
        return dialog;
    }

    public void setDialog(String dialog) {
        this.dialog = dialog;
    }

    public int getNumb_liked() {
        return numb_liked;
    }

    public void setNumb_liked(int numb_liked) {
        this.numb_liked = numb_liked;
    }

    public int getPublished() {
        return published;
    }

    public void setPublished(int published) {
        this.published = published;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Long getAudioSize() {
        return audioSize;
    }

    public void setAudioSize(Long audioSize) {
        this.audioSize = audioSize;
    }

    public int getOrdering() {
        return ordering;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * Named getLiked rather than isLiked; the DAO calls the getter by this name.
     */
    public boolean getLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

}

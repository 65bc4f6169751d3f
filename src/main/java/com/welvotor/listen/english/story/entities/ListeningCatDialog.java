/*
 * Holds one row that links a category id to a story id. ListeningCatDialogDao writes and reads it
 * column by column, and a null id marks a row that has not been inserted yet.
 */
package com.welvotor.listen.english.story.entities;

/**
 * Entity mapped to table "LISTENING_CAT_DIALOG": a story's link to a category.
 */
public class ListeningCatDialog {

    /**
     * Stays null until an insert, when the DAO stores the new SQLite row id here.
     */
    private Long id;
    private Long catId;
    private Long dialogId;

    public ListeningCatDialog() {
    }

    public ListeningCatDialog(Long id, Long catId, Long dialogId) {
        this.id = id;
        this.catId = catId;
        this.dialogId = dialogId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCatId() {
        return catId;
    }

    public void setCatId(Long catId) {
        this.catId = catId;
    }

    public Long getDialogId() {
        return dialogId;
    }

    public void setDialogId(Long dialogId) {
        this.dialogId = dialogId;
    }

}

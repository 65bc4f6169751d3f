/*
 * Holds one question row tied to a story through dialogId. ListeningQuestionDao stores it in two
 * columns, and id stays null until an insert sets it.
 */
package com.welvotor.listen.english.story.entities;

/**
 * Entity mapped to table "LISTENING_QUESTION": a question about a story.
 */
public class ListeningQuestion {

    private Long id;
    private Long dialogId;

    public ListeningQuestion() {
    }

    public ListeningQuestion(Long id, Long dialogId) {
        this.id = id;
        this.dialogId = dialogId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDialogId() {
        return dialogId;
    }

    public void setDialogId(Long dialogId) {
        this.dialogId = dialogId;
    }

}

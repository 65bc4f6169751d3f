/*
 * Plain data holder for one grammar lesson row, filled by GrammarLessonDao and read by the lesson
 * list and the voting code.
 */
package com.welvotor.listen.english.story.entities;

/**
 * Entity mapped to table "GRAMMAR_LESSON": one grammar lesson of a grammar category.
 */
public class GrammarLesson {

    private Long id;
    /**
     * Category key; ListGrammarLessonsActivity selects lessons by it.
     */
    private Long catId;
    private String title;
    /**
     * Stored as 0 or 1 in a NOT NULL column; setVote flips it.
     */
    private boolean liked;
    /**
     * Like total; setVote replaces it with the server's reply body.
     */
    private int numb_liked;

    public GrammarLesson() {
    }

    /**
     * The argument order matches the column order, which GrammarLessonDao.readEntity relies on.
     */
    public GrammarLesson(Long id, Long catId, String title, boolean liked, int numb_liked) {
        this.id = id;
        this.catId = catId;
        this.title = title;
        this.liked = liked;
        this.numb_liked = numb_liked;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getNumb_liked() {
        return numb_liked;
    }

    public void setNumb_liked(int numb_liked) {
        this.numb_liked = numb_liked;
    }

}

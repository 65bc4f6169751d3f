package com.welvotor.listen.english.story.entities;

/**
 * A grammar category, as its list row shows it.
 */
public class GrammarCat {

    private Long id;
    private String title;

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

}

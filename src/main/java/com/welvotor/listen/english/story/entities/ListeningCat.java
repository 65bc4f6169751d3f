package com.welvotor.listen.english.story.entities;

import org.greenrobot.greendao.DaoException;

import java.util.List;

/**
 * Entity mapped to table "LISTENING_CAT": one story category, with its stories through
 * ListeningCatDialog.
 */
public class ListeningCat {

    private Long id;
    private String title;
    private String thumbnail;
    private String description;
    private int published;
    private long lessonCount;

    private List<ListeningDialog> dialogs;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    public ListeningCat() {
    }

    public ListeningCat(Long id, String title, String thumbnail, String description, int published, long lessonCount) {
        this.id = id;
        this.title = title;
        this.thumbnail = thumbnail;
        this.description = description;
        this.published = published;
        this.lessonCount = lessonCount;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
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

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPublished() {
        return published;
    }

    public void setPublished(int published) {
        this.published = published;
    }

    public long getLessonCount() {
        return lessonCount;
    }

    public void setLessonCount(long lessonCount) {
        this.lessonCount = lessonCount;
    }

    /**
     * To-many relationship, resolved on first access (and after reset), newest updated_at first.
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<ListeningDialog> getDialogs() {
        if (dialogs == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ListeningDialogDao targetDao = daoSession.getListeningDialogDao();
            List<ListeningDialog> dialogsNew = targetDao._queryListeningCat_Dialogs(id);
            synchronized (this) {
                if (dialogs == null) {
                    dialogs = dialogsNew;
                }
            }
        }
        return dialogs;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDialogs() {
        dialogs = null;
    }

}

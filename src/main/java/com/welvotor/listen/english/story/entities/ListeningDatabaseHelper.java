package com.welvotor.listen.english.story.entities;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/**
 * Queries on the stories of one category.
 */
public class ListeningDatabaseHelper {
    private final DaoSession daoSession;
    private final Long catId;

    public ListeningDatabaseHelper(DaoSession daoSession, Long catId) {
        this.daoSession = daoSession;
        this.catId = catId;
    }

    /**
     * The stories linked to the category, by their ordering, lowest first.
     */
    public List<ListeningDialog> getOrderingDialogs() {
        QueryBuilder<ListeningDialog> qb = daoSession.getListeningDialogDao().queryBuilder()
                .orderAsc(ListeningDialogDao.Properties.Ordering);
        qb.join(ListeningCatDialog.class, ListeningCatDialogDao.Properties.DialogId)
                .where(ListeningCatDialogDao.Properties.CatId.eq(catId));
        return qb.list();
    }
}

/*
 * Holds one DAO per entity for a single database, each built on its own copy of the master's
 * config. The constructor clones each config, gives the copy an identity scope of the requested
 * type, creates the DAO with this session, and registers it under its entity class so the
 * session's generic entity methods can find it. clear empties every identity scope, after which
 * entities are read fresh from the database instead of being returned from the cache. The getters
 * return the same DAO instances for the life of the session.
 */
package com.welvotor.listen.english.story.entities;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig listeningCatDaoConfig;
    private final DaoConfig listeningDialogDaoConfig;
    private final DaoConfig listeningCatDialogDaoConfig;
    private final DaoConfig listeningQuestionDaoConfig;
    private final DaoConfig grammarLessonDaoConfig;

    private final ListeningCatDao listeningCatDao;
    private final ListeningDialogDao listeningDialogDao;
    private final ListeningCatDialogDao listeningCatDialogDao;
    private final ListeningQuestionDao listeningQuestionDao;
    private final GrammarLessonDao grammarLessonDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from other sessions made from the same
        // DaoMaster, whose constructor registers all five DAO classes used here.
        listeningCatDaoConfig = daoConfigMap.get(ListeningCatDao.class).clone();
        listeningCatDaoConfig.initIdentityScope(type);

        listeningDialogDaoConfig = daoConfigMap.get(ListeningDialogDao.class).clone();
        listeningDialogDaoConfig.initIdentityScope(type);

        listeningCatDialogDaoConfig = daoConfigMap.get(ListeningCatDialogDao.class).clone();
        listeningCatDialogDaoConfig.initIdentityScope(type);

        listeningQuestionDaoConfig = daoConfigMap.get(ListeningQuestionDao.class).clone();
        listeningQuestionDaoConfig.initIdentityScope(type);

        grammarLessonDaoConfig = daoConfigMap.get(GrammarLessonDao.class).clone();
        grammarLessonDaoConfig.initIdentityScope(type);

        // Passing this session lets DAOs such as ListeningCatDao attach it to the entities they
        // load.
        listeningCatDao = new ListeningCatDao(listeningCatDaoConfig, this);
        listeningDialogDao = new ListeningDialogDao(listeningDialogDaoConfig, this);
        listeningCatDialogDao = new ListeningCatDialogDao(listeningCatDialogDaoConfig, this);
        listeningQuestionDao = new ListeningQuestionDao(listeningQuestionDaoConfig, this);
        grammarLessonDao = new GrammarLessonDao(grammarLessonDaoConfig, this);

        // Maps each entity class to its DAO so session calls like insert(entity) reach the right
        // table.
        registerDao(ListeningCat.class, listeningCatDao);
        registerDao(ListeningDialog.class, listeningDialogDao);
        registerDao(ListeningCatDialog.class, listeningCatDialogDao);
        registerDao(ListeningQuestion.class, listeningQuestionDao);
        registerDao(GrammarLesson.class, grammarLessonDao);
    }

    public void clear() {
        // Only the caches are emptied; database rows and the DAO objects stay.
        listeningCatDaoConfig.clearIdentityScope();
        listeningDialogDaoConfig.clearIdentityScope();
        listeningCatDialogDaoConfig.clearIdentityScope();
        listeningQuestionDaoConfig.clearIdentityScope();
        grammarLessonDaoConfig.clearIdentityScope();
    }

    public ListeningCatDao getListeningCatDao() {
        return listeningCatDao;
    }

    public ListeningDialogDao getListeningDialogDao() {
        return listeningDialogDao;
    }

    public ListeningCatDialogDao getListeningCatDialogDao() {
        return listeningCatDialogDao;
    }

    public ListeningQuestionDao getListeningQuestionDao() {
        return listeningQuestionDao;
    }

    public GrammarLessonDao getGrammarLessonDao() {
        return grammarLessonDao;
    }

}

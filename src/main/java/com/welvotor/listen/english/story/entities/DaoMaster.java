/*
 * Builds the greenDAO schema for the five entity tables: static helpers create or drop every
 * table, the constructor registers each DAO class so its config is ready for sessions, and
 * newSession hands those configs to a DaoSession. DevOpenHelper opens the SQLite file at
 * SCHEMA_VERSION; a new install creates the tables, and a version change drops and recreates them,
 * discarding stored rows.
 */
package com.welvotor.listen.english.story.entities;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Raising this number makes DevOpenHelper.onUpgrade wipe and rebuild every table on existing
     * installs.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        ListeningCatDao.createTable(db, ifNotExists);
        ListeningDialogDao.createTable(db, ifNotExists);
        ListeningCatDialogDao.createTable(db, ifNotExists);
        ListeningQuestionDao.createTable(db, ifNotExists);
        GrammarLessonDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        ListeningCatDao.dropTable(db, ifExists);
        ListeningDialogDao.dropTable(db, ifExists);
        ListeningCatDialogDao.dropTable(db, ifExists);
        ListeningQuestionDao.dropTable(db, ifExists);
        GrammarLessonDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ListeningCatDao.class);
        registerDaoClass(ListeningDialogDao.class);
        registerDaoClass(ListeningCatDialogDao.class);
        registerDaoClass(ListeningQuestionDao.class);
        registerDaoClass(GrammarLessonDao.class);
    }

    public DaoSession newSession() {
        // The default session uses IdentityScopeType.Session, so within one session an entity
        // loaded by key is cached and the same object is handed back.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false because the file is new, so the plain CREATE TABLE form is used.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // IF EXISTS keeps the drop from failing on a table that the older schema did not have.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}

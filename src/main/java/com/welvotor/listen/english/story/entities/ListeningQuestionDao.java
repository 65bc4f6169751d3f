/*
 * Maps ListeningQuestion objects to and from the two-column LISTENING_QUESTION table for
 * greenDAO's AbstractDao. On write, bindValues fills slots 1 and 2. On read, readKey and the two
 * readEntity forms take the columns at offset and offset+1, matching the indexes in Properties and
 * the order in createTable. After an insert, updateKeyAfterInsert copies the new row id onto the
 * object.
 */
package com.welvotor.listen.english.story.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "LISTENING_QUESTION".
 */
public class ListeningQuestionDao extends AbstractDao<ListeningQuestion, Long> {

    public static final String TABLENAME = "LISTENING_QUESTION";

    /**
     * Properties of entity ListeningQuestion.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Index 1 matches the offset+1 cursor reads below and slot 2 in bindValues.
         */
        public final static Property DialogId = new Property(1, Long.class, "dialogId", false, "DIALOG_ID");
    }

    public ListeningQuestionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // INTEGER PRIMARY KEY on "_id" lets SQLite assign the id when none is bound; DIALOG_ID
        // allows NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"LISTENING_QUESTION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DIALOG_ID\" INTEGER);"); // 1: dialogId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LISTENING_QUESTION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ListeningQuestion entity) {
        // Needed because a null field is skipped, not bound; a reused statement would otherwise
        // carry over the previous question's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long dialogId = entity.getDialogId();
        if (dialogId != null) {
            stmt.bindLong(2, dialogId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ListeningQuestion entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read where this table's columns start partway into a joined
        // row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ListeningQuestion readEntity(Cursor cursor, int offset) {
        ListeningQuestion entity = new ListeningQuestion( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1) // dialogId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ListeningQuestion entity, int offset) {
        // Refills an existing object from the same two columns, with the same null handling as the
        // constructing overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDialogId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
    }

    @Override
    protected final Long updateKeyAfterInsert(ListeningQuestion entity, long rowId) {
        // Stores SQLite's new row id, so hasKey is true afterwards and later updates target this
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ListeningQuestion entity) {
        // A null entity gives null here, whereas hasKey would throw on one.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ListeningQuestion entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}

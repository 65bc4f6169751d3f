/*
 * Maps GrammarLesson objects to the GRAMMAR_LESSON table for greenDAO. Properties gives each
 * column an ordinal that is also its cursor offset and its bind index minus one, and createTable,
 * bindValues and both readEntity methods keep that same order. greenDAO calls bindValues for
 * inserts and updates, readEntity to build or refresh objects from query rows, and
 * updateKeyAfterInsert to copy the new row id into the object.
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
 * DAO for table "GRAMMAR_LESSON".
 */
public class GrammarLessonDao extends AbstractDao<GrammarLesson, Long> {

    public static final String TABLENAME = "GRAMMAR_LESSON";

    /**
     * Properties of entity GrammarLesson.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and primary key; query builders such as the CatId filter in
         * ListGrammarLessonsActivity refer to columns through these constants.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CatId = new Property(1, Long.class, "catId", false, "CAT_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Liked = new Property(3, boolean.class, "liked", false, "LIKED");
        public final static Property Numb_liked = new Property(4, int.class, "numb_liked", false, "NUMB_LIKED");
    }

    public GrammarLessonDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The two primitive fields get NOT NULL columns, while id, catId and title may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"GRAMMAR_LESSON\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CAT_ID\" INTEGER," + // 1: catId
                "\"TITLE\" TEXT," + // 2: title
                "\"LIKED\" INTEGER NOT NULL ," + // 3: liked
                "\"NUMB_LIKED\" INTEGER NOT NULL );"); // 4: numb_liked
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GRAMMAR_LESSON\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GrammarLesson entity) {
        // Clearing first matters because the statement is reused: a null field is simply not
        // bound, so it must fall back to NULL rather than to a previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are one-based: ordinal 0 binds at 1, so title, ordinal 2, binds at 3.
            stmt.bindLong(1, id);
        }

        Long catId = entity.getCatId();
        if (catId != null) {
            stmt.bindLong(2, catId);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
        // The boolean is stored as 1 or 0.
        stmt.bindLong(4, entity.getLiked() ? 1L : 0L);
        stmt.bindLong(5, entity.getNumb_liked());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GrammarLesson entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor; with offset 0 the key is
        // column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GrammarLesson readEntity(Cursor cursor, int offset) {
        // Any nonzero LIKED value reads back as true, so a stored 1 gives true and 0 gives false.
        GrammarLesson entity = new GrammarLesson( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // catId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
                cursor.getShort(offset + 3) != 0, // liked
                cursor.getInt(offset + 4) // numb_liked
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GrammarLesson entity, int offset) {
        // Refreshes an existing object in place, overwriting every field with the row's values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCatId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLiked(cursor.getShort(offset + 3) != 0);
        entity.setNumb_liked(cursor.getInt(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(GrammarLesson entity, long rowId) {
        // In SQLite an INTEGER PRIMARY KEY column is the rowid, so the insert's rowId becomes the
        // entity's id; a lesson stored as row 5 gets id 5.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GrammarLesson entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GrammarLesson entity) {
        // A null id means the lesson has no key yet, so it has never been stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true allows update() calls, which setVote uses after a successful vote.
        return true;
    }

}

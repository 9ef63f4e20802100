/*
 * Maps VocabularyEntry to the VOCABULARY_ENTRY table for greenDAO. createTable defines the
 * columns, bindValues writes an entity into a statement, readEntity builds one from a cursor, and
 * the key methods link the entity's id to the row id. The property ordinals, the CREATE TABLE
 * column order, the bind indexes and the cursor offsets all follow one order with id first. A
 * column that is added or moved must change in all four places.
 */
package com.privivik.learnenglishwithstory.dict.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "VOCABULARY_ENTRY", in greenDAO's generated-code shape.
 */
public class VocabularyDao extends AbstractDao<VocabularyEntry, Long> {

    public static final String TABLENAME = "VOCABULARY_ENTRY";

    /**
     * Properties of entity VocabularyEntry; their column order is the cursor's.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Word = new Property(1, String.class, "word", false, "WORD");
        public final static Property Mean = new Property(2, String.class, "mean", false, "MEAN");
        public final static Property Examples = new Property(3, String.class, "examples", false, "EXAMPLES");
        public final static Property Pronunciation = new Property(4, String.class, "pronunciation", false, "PRONUNCIATION");
        public final static Property Translation = new Property(5, String.class, "translation", false, "TRANSLATION");
        public final static Property Phonetic = new Property(6, String.class, "phonetic", false, "PHONETIC");
        public final static Property ExampleText = new Property(7, String.class, "exampleText", false, "EXAMPLE_TEXT");
    }

    public VocabularyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With false, creating a table that already exists fails. DaoSessionProvider calls this
        // only in the helper's onCreate.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"VOCABULARY_ENTRY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"WORD\" TEXT," +
                "\"MEAN\" TEXT," +
                "\"EXAMPLES\" TEXT," +
                "\"PRONUNCIATION\" TEXT," +
                "\"TRANSLATION\" TEXT," +
                "\"PHONETIC\" TEXT," +
                "\"EXAMPLE_TEXT\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, VocabularyEntry entity) {
        // Without clearing, a null field would keep the value bound for the previous entity on a
        // reused statement. A field left unbound goes in as SQL NULL.
        stmt.clearBindings();
        if (entity.getId() != null) {
            // A null id stays unbound, so an insert lets SQLite choose the row id.
            stmt.bindLong(1, entity.getId());
        }
        String[] values = {entity.getWord(), entity.getMean(), entity.getExamples(), entity.getPronunciation(),
                entity.getTranslation(), entity.getPhonetic(), entity.getExampleText()};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                // Binding indexes start at 1 and the id takes 1, so field i goes to i + 2: word
                // goes to 2 and exampleText to 8.
                stmt.bindString(i + 2, values[i]);
            }
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, VocabularyEntry entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected VocabularyEntry readEntity(Cursor cursor, int offset) {
        VocabularyEntry entity = new VocabularyEntry();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, VocabularyEntry entity, int offset) {
        // offset is where this entity's columns start in the cursor, so rows from a wider query
        // can be read. Word sits at offset + 1, as in Properties.
        entity.setId(readKey(cursor, offset));
        entity.setWord(cursor.getString(offset + 1));
        entity.setMean(cursor.getString(offset + 2));
        entity.setExamples(cursor.getString(offset + 3));
        entity.setPronunciation(cursor.getString(offset + 4));
        entity.setTranslation(cursor.getString(offset + 5));
        entity.setPhonetic(cursor.getString(offset + 6));
        entity.setExampleText(cursor.getString(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(VocabularyEntry entity, long rowId) {
        // Writes the row id back so the same object can later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(VocabularyEntry entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean hasKey(VocabularyEntry entity) {
        // A null id marks an entity that has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}

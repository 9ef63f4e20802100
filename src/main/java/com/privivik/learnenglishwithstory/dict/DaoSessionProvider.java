/*
 * Opens or creates the vocabulary SQLite file at construction and wraps the writable connection in
 * a greenDAO session that caches entities by key. Each provider opens its own connection and
 * session, so their caches are separate.
 */
package com.privivik.learnenglishwithstory.dict;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privivik.learnenglishwithstory.dict.entities.DaoSession;
import com.privivik.learnenglishwithstory.dict.entities.VocabularyDao;

import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Opens the app's vocabulary database, creating its table on first use, and a greenDAO session on it.
 */
public class DaoSessionProvider {
    private static final String DATABASE_NAME = "vocabulary-db";
    private static final int SCHEMA_VERSION = 1;

    private final DaoSession daoSession;

    public DaoSessionProvider(Context context) {
        // The application context keeps the helper from holding an activity. onCreate runs only
        // when the file does not exist yet, and it creates the table without IF NOT EXISTS.
        SQLiteDatabase db = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, SCHEMA_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                VocabularyDao.createTable(new StandardDatabase(db), false);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        daoSession = new DaoSession(new StandardDatabase(db), IdentityScopeType.Session);
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}

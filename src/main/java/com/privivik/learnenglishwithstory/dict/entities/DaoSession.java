/*
 * Builds one DAO config on the database with the given identity scope, then the vocabulary DAO. It
 * registers that DAO so the session's generic entity methods route VocabularyEntry to it.
 */
package com.privivik.learnenglishwithstory.dict.entities;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The session over the vocabulary database, in greenDAO's generated-code shape.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig vocabularyDaoConfig;
    private final VocabularyDao vocabularyDao;

    public DaoSession(Database db, IdentityScopeType type) {
        super(db);
        vocabularyDaoConfig = new DaoConfig(db, VocabularyDao.class);
        // With IdentityScopeType.Session, loading the same key twice returns the same object until
        // clear is called.
        vocabularyDaoConfig.initIdentityScope(type);
        vocabularyDao = new VocabularyDao(vocabularyDaoConfig, this);
        registerDao(VocabularyEntry.class, vocabularyDao);
    }

    /**
     * Drops the cached entities, so that later queries read rows from the table.
     */
    public void clear() {
        vocabularyDaoConfig.clearIdentityScope();
    }

    public VocabularyDao getVocabularyDao() {
        return vocabularyDao;
    }
}

/*
 * Plain bean whose fields map one to one to the VOCABULARY_ENTRY columns through VocabularyDao.
 * The DAO fills it through setters when reading rows and reads it through getters when binding
 * them.
 */
package com.privivik.learnenglishwithstory.dict.entities;

/**
 * A saved word with the lookup result it was saved with (meanings and examples as JSON text).
 */
public class VocabularyEntry {
    /**
     * Null until the row is inserted, after which VocabularyDao sets it to the row id. greenDAO
     * treats an entity with a null id as new.
     */
    private Long id;
    private String word;
    /**
     * Any field may be null. VocabularyDao leaves a null unbound, so it is stored as SQL NULL and
     * read back as null.
     */
    private String mean;
    private String examples;
    private String pronunciation;
    private String translation;
    private String phonetic;
    private String exampleText;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getMean() {
        return mean;
    }

    public void setMean(String mean) {
        this.mean = mean;
    }

    public String getExamples() {
        return examples;
    }

    public void setExamples(String examples) {
        this.examples = examples;
    }

    public String getPronunciation() {
        return pronunciation;
    }

    public void setPronunciation(String pronunciation) {
        this.pronunciation = pronunciation;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public String getPhonetic() {
        return phonetic;
    }

    public void setPhonetic(String phonetic) {
        this.phonetic = phonetic;
    }

    public String getExampleText() {
        return exampleText;
    }

    public void setExampleText(String exampleText) {
        this.exampleText = exampleText;
    }
}

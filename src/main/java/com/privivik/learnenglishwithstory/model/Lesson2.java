/*
 * A value object with no setters that goes whole into an intent extra. The list fragment builds it
 * from the lesson JSON.
 */
package com.privivik.learnenglishwithstory.model;

import java.io.Serializable;

/**
 * One lesson: its title, the audio file's name, the timed text ("[mm:ss.xx]text...") and an
 * optional audio URL of its own.
 */
public class Lesson2 implements Serializable {
    private String title;
    private String fileName;
    private String content;
    /**
     * Null when the lesson JSON has no audioUrl.
     */
    private String audioUrl;

    /**
     * Every getter returns null for an object built this way.
     */
    public Lesson2() {
    }

    public Lesson2(String title, String fileName, String content, String audioUrl) {
        this.title = title;
        this.fileName = fileName;
        this.content = content;
        this.audioUrl = audioUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContent() {
        return content;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}

/*
 * Receives the matched word as written in the text, with its case kept.
 */
package com.privivik.learnenglishwithstory.dict;

/**
 * Told which word was tapped in a text that ExampleLinker made tappable.
 */
public interface WordTapListener {
    void onLookupReady(String word);
}

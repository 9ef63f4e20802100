/*
 * Callback told each time the word lookup dialog is dismissed.
 */
package com.privivik.learnenglishwithstory.dict;

public interface WordLookupListener {
    void onDismissed();
}

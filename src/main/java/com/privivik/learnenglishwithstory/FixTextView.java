/*
 * Shows the lesson text and marks the spoken segment by moving the text selection over it.
 */
package com.privivik.learnenglishwithstory;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The lesson text. setSelection selects a range of its text, the segment being spoken.
 */
public class FixTextView extends TextView {

    public FixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelection(int start, int end) {
        // Only spannable text can carry a selection, so for plain non-spannable text the call does
        // nothing.
        if (getText() instanceof Spannable) {
            Selection.setSelection((Spannable) getText(), start, end);
        }
    }
}

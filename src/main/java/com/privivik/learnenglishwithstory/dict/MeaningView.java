/*
 * Builds a vertical stack of text views from a phrase object and an array of meaning objects, each
 * holding HTML under "text". Every view goes through ExampleLinker, so its words are tappable.
 */
package com.privivik.learnenglishwithstory.dict;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One dictionary entry: the phrase in bold, then each of its meanings; their words are tappable.
 */
public class MeaningView extends LinearLayout {

    public MeaningView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * Either phrase or meanings may be null.
     */
    public void bind(JSONObject phrase, JSONArray meanings, WordTapListener listener) {
        // bind only adds views, so calling it twice on one view shows both entries.
        if (phrase != null) {
            addText(phrase.optString("text"), listener).setTypeface(null, Typeface.BOLD);
        }
        if (meanings != null) {
            for (int i = 0; i < meanings.length(); i++) {
                addText(meanings.optJSONObject(i).optString("text"), listener);
            }
        }
    }

    private TextView addText(String text, WordTapListener listener) {
        TextView textView = new TextView(getContext());
        // HTML tags become spans here, and linkWords keeps them when it adds the word spans.
        textView.setText(Html.fromHtml(text));
        ExampleLinker.linkWords(textView, listener);
        addView(textView);
        return textView;
    }
}

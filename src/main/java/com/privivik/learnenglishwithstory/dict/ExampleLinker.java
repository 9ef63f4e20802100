/*
 * Scans the text with a regular expression and puts a click span over each word. The span's click
 * passes the matched word to the listener, and the link movement method delivers taps to those
 * spans.
 */
package com.privivik.learnenglishwithstory.dict;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes each word of a TextView's text tappable: a tap hands the word to the listener. Spans
 * already on the text stay.
 */
public class ExampleLinker {
    /**
     * Matches letters with at most one apostrophe part. "don't" is one word, "rock'n'roll" gives
     * "rock'n" and "roll", and "well-known" gives "well" and "known". Digits are never matched.
     */
    private static final Pattern WORD = Pattern.compile("[A-Za-z]+(?:'[A-Za-z]+)?");

    /**
     * For the lesson text.
     */
    public static void link(TextView textView, WordTapListener listener) {
        linkWords(textView, listener);
    }

    /**
     * For example lines and meanings.
     */
    public static void linkWords(TextView textView, final WordTapListener listener) {
        SpannableString text = new SpannableString(textView.getText());
        Matcher matcher = WORD.matcher(text);
        while (matcher.find()) {
            final String word = matcher.group();
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onLookupReady(word);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    // Words look like the rest of the text, so a highlight on them still shows.
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without a link movement method, the text view ignores taps on click spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(text);
    }
}

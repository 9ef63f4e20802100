/*
 * Stand-in for the ad SDK, which is not served here: it lets the app's code run and never serves an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A banner that stays empty.
 */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * The listener is ignored, so no callback ever fires.
     */
    public void setAdListener(AdListener adListener) {
    }

    public void destroy() {
    }
}

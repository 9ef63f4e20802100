/*
 * Stand-in for the ad SDK, which is not served here: it lets the app's code run and never serves an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * An interstitial that never loads, so isLoaded is always false and show is never reached.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

/*
 * Stand-in for the ad consent SDK, which is not served here: no consent has ever been given.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();

    /**
     * The context is ignored here; the SDK keeps it to read saved consent.
     */
    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.UNKNOWN;
    }
}

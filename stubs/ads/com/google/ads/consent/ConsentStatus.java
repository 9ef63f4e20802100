/*
 * Stand-in for the ad consent SDK, which is not served here: no consent has ever been given.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}

/*
 * Stand-in for the ad SDK, which is not served here: it lets the app's code run and never serves an ad.
 */
package com.google.ads.mediation.admob;

/**
 * Empty, unlike the SDK's adapter class, which does AdMob mediation.
 */
public class AdMobAdapter {
}

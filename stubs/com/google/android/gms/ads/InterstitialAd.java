/*
 * Stand-in for the ad service, which is not here: it serves no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad. None ever loads, so isLoaded() stays false and show() shows nothing. loadAd
 * reports nothing back to the listener.
 */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

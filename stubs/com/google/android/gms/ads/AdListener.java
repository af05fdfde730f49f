/*
 * Stand-in for the ad service, which is not here: it serves no ad.
 */
package com.google.android.gms.ads;

/**
 * Told of an ad's events. The stand-in never reports one.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

/*
 * Stand-in for the ad service, which is not here: it serves no ad.
 */
package com.google.android.gms.ads;

/**
 * A request for an ad. It carries nothing, since no ad is served.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest: an ad request that carries nothing, since
 * this stand-in never fetches an ad.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

/*
 * Stand-in for the ad service's listener (an ad service is not rebuilt here): empty methods to
 * override. No ad ever loads, so nothing calls them.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }
}

package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's listener, which no registry here serves, with its members as the app
 * calls them. No ad is served, so nothing calls them. b() and d() keep their shrunk names, as no
 * use shows which callbacks they are.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void b() {
    }

    public void onAdClosed() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

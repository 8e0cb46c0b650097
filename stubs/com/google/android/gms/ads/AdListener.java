package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's listener, which no registry here serves, with its members as the app
 * calls them. No ad is served, so nothing calls them.
 */
public abstract class AdListener {

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

/*
 * Declares onDone, a single no-argument callback with no result.
 */
package com.jallavik.whistle;

@SuppressWarnings({"all"})
public interface DoneListener {

    public void onDone();
}

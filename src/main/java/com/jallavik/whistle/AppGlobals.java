package com.jallavik.whistle;

import android.app.Application;

/**
 * Application class holding a global enabled flag.
 */
public class AppGlobals extends Application {
    /**
     * Process-wide flag shared by all components; false until setEnabled is called.
     */
    static Boolean enabled = false;
    public static Boolean getEnabled(){
        return enabled;
    }
    public static void setEnabled(Boolean en) {
        enabled = en;
    }
}

/*
 * Shows the static help screen layout; it holds no state and reads no preferences.
 */
package com.jallavik.whistle;

import android.app.Activity;
import android.os.Bundle;

import com.jallavik.whistle.flashalert.R;

public class HelpActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helpscreen);
    }
}

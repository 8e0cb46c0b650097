/*
 * Sets up the action bar for the activities that extend this class. It hides the default title,
 * makes the icon transparent, gives the bar a white background and shows a centred, single-line,
 * black 18sp TextView as a custom view. Subclasses put their title in titleView after calling
 * super.onCreate.
 */
package com.jallavik.whistle.installedapps;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A base activity that shows a centred custom title view in the action bar.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Null until onCreate has run.
     */
    public TextView titleView;
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	 super.onCreate(savedInstanceState);
    	 ActionBar.LayoutParams param=new  ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,   ActionBar.LayoutParams.WRAP_CONTENT);
    	 param.gravity=Gravity.CENTER;
    	 titleView=new TextView(this);
    		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    		ColorDrawable transparentIcon = new ColorDrawable(Color.TRANSPARENT); 
    		getActionBar().setIcon(transparentIcon);
    		getActionBar().setDisplayShowTitleEnabled(false);
    		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
    		getActionBar().setDisplayShowCustomEnabled(true);


    		
    	 titleView.setTextColor(Color.BLACK); 
    	 titleView.setSingleLine(true);
    	 titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
   	
    	getActionBar().setCustomView(titleView,param);
    	 // Limits the title to half the screen width, for example 540 px on a screen 1080 px wide.
    	 titleView.setMaxWidth(getResources().getDisplayMetrics().widthPixels/2);
    }
  
}

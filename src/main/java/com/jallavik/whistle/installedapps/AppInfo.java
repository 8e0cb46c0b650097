package com.jallavik.whistle.installedapps;

import android.graphics.drawable.Drawable;

//Model class to store details of application
public class AppInfo
{
	/**
	 * Fields default to empty strings and 0 until filled.
	 */
	public String label = "";
	public String packageName = "";
	public String versionName = "";
	public int versionCode = 0;
	/**
	 * Gson skips transient fields, so the icon is never saved and loaded entries have a null icon.
	 */
	public transient Drawable icon;

}

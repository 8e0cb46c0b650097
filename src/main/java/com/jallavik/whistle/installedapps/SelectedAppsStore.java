package com.jallavik.whistle.installedapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to store List for selected applications, its working is like a
 * database, it modifies details of selected applications by adding new one or
 * removing existing ones
 */
public class SelectedAppsStore {

    /**
     * Static and shared by all instances; the flag methods use it, while the app-list methods open
     * the same "LOCKSCREEN" file through their context.
     */
    private static SharedPreferences prefs = null;

    public static void initPrefs(Context con) {

        prefs = con.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
    }

    /**
     * Does nothing when the key is null or initPrefs has not run yet.
     */
    public static void putFlag(String key, boolean flag) {

        if (key == null || prefs == null)
            return;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(key, flag);
        ed.commit();
    }

    /**
     * A missing key is written as false before the read, so later reads find it. Before initPrefs
     * has run, false is returned.
     */
    public static boolean getFlag(String key) {
        if (prefs != null && !prefs.contains(key)) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean(key, false);
            ed.commit();
        }

        return prefs != null && prefs.getBoolean(key, false);
    }

    /**
     * Appends without a duplicate check; when nothing is stored yet, a new list is started.
     */
    public void addApp(Context context, AppInfo app) {
        

        List<AppInfo> apps = loadApps(context);
        if (apps == null)
        {
            apps = new ArrayList<>();
        }

        apps.add(app);

        saveApps(context, apps);
    }

    /**
     * Method to save data
     */
    public void saveApps(Context context, List<AppInfo> packages)
    {
        Log.d("**********", "store packages size is: " + packages.size());
        SharedPreferences mSharedPreference = context.getSharedPreferences("LOCKSCREEN",
                context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreference.edit();
        Gson gson = new Gson();
        // The whole list is stored as one JSON string under "selected".
        String json = gson.toJson(packages);
        editor.putString("selected", json);
        editor.commit();
    }

    /**
     * Get all saved applications
     */
    public List<AppInfo> loadApps(Context context)
    {
        ArrayList<AppInfo> newList = null;

        SharedPreferences mSharedPreference = context.getSharedPreferences("LOCKSCREEN",
                context.MODE_PRIVATE);

        // Returns null, not an empty list, when nothing has been saved; callers check for null.
        if (mSharedPreference.contains("selected")) {

            String json = mSharedPreference.getString("selected", null);
            Gson gson = new Gson();

            AppInfo[] jsonData = gson.fromJson(json, AppInfo[].class);

            List<AppInfo> list = Arrays.asList(jsonData);
            // Copied because Arrays.asList is fixed-size, and addApp and removeApp need to change
            // the list.
            newList = new ArrayList<>(list);
        }

        return newList;
    }

    /**
     * Remove app from store
     */
    public void removeApp(Context context, AppInfo app)
    {

        ArrayList<AppInfo> listApps = (ArrayList<AppInfo>) loadApps(context);
        if (listApps == null)
            return;
        int remPosition = -1;
        int position = 0;
        // When several entries match, the last one is removed; only one entry goes per call. When
        // none matches, nothing is removed.
        for (AppInfo local : listApps)
        {
            if (local.packageName.equals(app.packageName))
            {
                remPosition = position;
            }
            position++;
        }
        if (remPosition >= 0) {
            listApps.remove(remPosition);

            saveApps(context, listApps);
        }

    }
}

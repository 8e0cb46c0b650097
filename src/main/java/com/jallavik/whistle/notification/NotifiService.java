/*
 * Listens for posted notifications and, while the saved list of selected apps is non-empty, sends
 * each notification's package, ticker, title, text and PNG-compressed large icon to in-app
 * receivers as a local "Msg" broadcast. For notifications from a selected package it also sets the
 * "Ringing" preference and starts a torch loop, unless the device has no camera. The loop's state
 * is held in static fields: the handler, the runnable, the camera and a cycle counter. prefs is
 * assigned in onNotificationPosted before the runnable is first posted, and the runnable reads it.
 */
package com.jallavik.whistle.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jallavik.whistle.installedapps.AppInfo;
import com.jallavik.whistle.installedapps.SelectedAppsStore;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class NotifiService extends NotificationListenerService {
	Context context;
	
	private static Handler		handler	= new Handler();
	/**
	 * Counts loop runs since the last reset and is shared by every posting of the runnable.
	 */
	public static int flashCycles=0;
    private static Camera cameraDevice;
    private static Camera.Parameters cameraParams;
    
    private static SharedPreferences prefs;
    
    // Toggles the torch repeatedly until "Ringing" is cleared after three cycles.
    private static Runnable flashRunnable = new Runnable(){
		public void run(){
			try{
		        if (cameraDevice!=null){
		        	cameraDevice.release();
		        }
		        flashCycles++;
		        // With "Ringing" set true by a notification, runs one and two reopen the torch,
		        // and run three clears the flag, resets the counter and calls stopFlash.
		        if (flashCycles == 3){
		        	prefs.edit()
					.putBoolean("Ringing", false)
					.commit();
		        	flashCycles=0;
		        }
		        // A missing "Ringing" key reads as true.
		        if (prefs.getBoolean("Ringing", true)){startFlash();}
		        else stopFlash();
		        // Posts itself again with a 10 ms delay, so each run releases the camera and
		        // reopens it.
		        handler.postDelayed(this, 10);
			} catch (Exception e){}
			}};
		
	SelectedAppsStore appLoader;
		
	
	ArrayList<String> watchedPackages;
	
	/**
	 * Reloaded on every notification, so a change in the selected apps applies to the next one,
	 * including an empty list. A null result, when nothing was ever saved, leaves it unchanged.
	 */
	private void loadWatchedPackages(){
		SelectedAppsStore.initPrefs(this.context);
		appLoader = new SelectedAppsStore();
		try{
			// loadApps is cast to a raw ArrayList, so its element type is not checked here.
			ArrayList<AppInfo> list = (ArrayList) appLoader.loadApps(this.context);
			if (list != null) {
				watchedPackages = new ArrayList<String>();
				for(AppInfo info : list){
					watchedPackages.add(info.packageName);
    			}
    		}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
    public static void stopFlash(){
    	handler.removeCallbacks(flashRunnable);
		if (cameraDevice!=null){
			 cameraDevice.stopPreview();
			 cameraDevice.release();
    	}        
    }
    
     
	private static void startFlash(){
		try{
			// Camera.open() opens the first back-facing camera; any exception here is caught and
			// the torch simply stays off.
			cameraDevice = Camera.open();
	
            cameraParams = cameraDevice.getParameters();
		    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		    cameraDevice.setParameters(cameraParams);
		    cameraDevice.startPreview();            
		} catch (Exception e){
		}
	}
	
	public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // The application context is used for the preferences, the package manager and the local
        // broadcasts.
        this.context = getApplicationContext();
        loadWatchedPackages();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    	loadWatchedPackages();
        String packageName = sbn.getPackageName();
        String ticker ="";
        // The ticker stays an empty string when the notification has none, while a missing text
        // becomes null.
        if (sbn.getNotification().tickerText !=null){
         ticker = sbn.getNotification().tickerText.toString();}
        Bundle extras = sbn.getNotification().extras;
        String title = extras.getString("android.title");
        CharSequence textValue = extras.getCharSequence("android.text");
        String text = textValue != null ? textValue.toString() : null;
        Bitmap largeIcon = sbn.getNotification().largeIcon;
        prefs = context.getSharedPreferences("com.example.flashalertoncallsms", Context.MODE_PRIVATE);
        // The broadcast below is inside this check but outside the package match, so it is sent
        // for notifications from any app.
        if (watchedPackages != null && !watchedPackages.isEmpty()){
        if ( watchedPackages.contains( packageName ) ) {
            prefs.edit()
			.putBoolean("Ringing", true)
			.commit();
        	
	        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
	        		Log.e("err", "Device has no camera!");
	        		// Returning here also skips the broadcast for a matched notification on a
	        		// device without a camera.
	        		return ;
	        }
	        handler.post(flashRunnable);
        }
	        Intent messageIntent = new Intent("Msg");
	        messageIntent.putExtra("package", packageName);
	        messageIntent.putExtra("ticker", ticker);
	        messageIntent.putExtra("title", title);
	        messageIntent.putExtra("text", text);
	        if (largeIcon != null)
	        {
	            ByteArrayOutputStream stream = new ByteArrayOutputStream();
	            largeIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
	            byte[] byteArray = stream.toByteArray();
	            messageIntent.putExtra("icon", byteArray);
	        }
	        // Delivered only to receivers registered with LocalBroadcastManager in this app's
	        // process.
	        LocalBroadcastManager.getInstance(this.context).sendBroadcast(messageIntent);

        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("Msg","Notification Removed");

    }

}

/*
 * Builds the widget's views on each update and wires its image to a broadcast that
 * FlashlightWidgetReceiver handles.
 */
package com.jallavik.whistle.flashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jallavik.whistle.flashalert.R;

/**
 * The home-screen widget. A tap on its image is handed to FlashlightWidgetReceiver, which toggles
 * the torch.
 */
public class FlashlightWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, FlashlightWidgetReceiver.class);
        // Every widget shares this single PendingIntent, with request code 0 and no flags. It
        // carries no widget id, so the receiver cannot tell which widget was tapped.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        for (int appWidgetId : appWidgetIds) {
            // A new RemoteViews replaces the widget's whole layout, so the click target has to be
            // set again on every update.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setOnClickPendingIntent(R.id.flashlight_widget_imageview, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}

/*
 * Draws each home-screen widget instance from its saved message. onUpdate passes every id to
 * actualizarWidget, which reads the text stored under msg_<id> in WidgetPrefs, adds the current
 * time and pushes the views to the AppWidgetManager. Other code can also call the static method
 * directly for a single id.
 */
package com.solvefen.clipboardmanager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.solvefen.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Widget de escritorio: amosa a mensaxe que WidgetConfig gardou para el e a hora da última
 * actualización.
 */
public class ClipBoardWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			actualizarWidget(context, appWidgetManager, appWidgetIds[i]);
		}
	}

	public static void actualizarWidget(Context context, AppWidgetManager appWidgetManager,
			int widgetId) {
		// a mensaxe que WidgetConfig gardou para este widget
		SharedPreferences prefs = context.getSharedPreferences("WidgetPrefs",
				Context.MODE_PRIVATE);
		// A widget with no saved message shows an empty label instead of failing.
		String mensaje = prefs.getString("msg_" + widgetId, "");

		RemoteViews controles = new RemoteViews(context.getPackageName(),
				R.layout.miwidget);
		controles.setTextViewText(R.id.LblMensaje, mensaje);
		// The time uses the 24-hour clock in the device's default locale and time zone.
		controles.setTextViewText(R.id.LblHora,
				new SimpleDateFormat("HH:mm:ss").format(new Date()));

		appWidgetManager.updateAppWidget(widgetId, controles);
	}
}

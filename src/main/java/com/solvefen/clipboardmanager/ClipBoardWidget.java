package com.solvefen.clipboardmanager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

// SKELETON: to be written (clipboard issue).
public class ClipBoardWidget extends AppWidgetProvider {

	public static void actualizarWidget(Context context, AppWidgetManager appWidgetManager,
			int widgetId) {
	}
}

/*
 * Configuration screen shown when a widget is placed; it reads the widget id from the launching
 * intent. Its accept button stores the typed message in the WidgetPrefs file under "msg_" plus
 * that id, redraws the widget through ClipBoardWidget.actualizarWidget and reports success with
 * the id; cancel only finishes.
 */
package com.solvefen.clipboardmanager;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solvefen.R;

public class WidgetConfig extends Activity {
	
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_config);
		Button btnAceptar = (Button) findViewById(R.id.BtnAceptar);
		Button btnCancelar = (Button) findViewById(R.id.BtnCancelar);
		final EditText txtMensaje = (EditText) findViewById(R.id.TxtMensaje);
		Intent intentOrigen = getIntent();
		widgetId = intentOrigen.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// Set before any button is pressed, so leaving by cancel or back reports RESULT_CANCELED
		// and the host does not add the widget.
		setResult(RESULT_CANCELED);
		
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v){
				finish();
			}
		});
		
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0){
				//Recuperar las preferencias
				SharedPreferences prefs = getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
				//Modificar las preferncias
				SharedPreferences.Editor editor = prefs.edit();
				// Widget 42 stores its text under "msg_42", giving each widget its own message.
				editor.putString("msg_" + widgetId, txtMensaje.getText().toString());
				editor.commit();
				
				//Forzar una actualización 
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetConfig.this);
				ClipBoardWidget.actualizarWidget(WidgetConfig.this, appWidgetManager, widgetId);
				
				//Crear el Intent RESULT_OK
				Intent resultado = new Intent();
				resultado.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				setResult(RESULT_OK, resultado);
				
				finish();
			}
		});
	}
	
}

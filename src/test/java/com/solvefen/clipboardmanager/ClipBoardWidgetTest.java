/*
 * Exercises the widget through Robolectric's AppWidgetManager shadow. The shadow creates widget
 * instances, and the test opens WidgetConfig with the configure intent as a launcher would, then
 * reads the widget's views back from the shadow. One test accepts and checks the result, the shown
 * message and a later update; the other cancels and checks that nothing is shown.
 */
package com.solvefen.clipboardmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvefen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen (Robolectric's AppWidgetManager) places the widget and opens its configuration. */
@RunWith(RobolectricTestRunner.class)
public class ClipBoardWidgetTest {

	/**
	 * The shadow of the app's AppWidgetManager; it hands out widget ids and keeps the inflated
	 * view of each.
	 */
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager
			.getInstance(RuntimeEnvironment.getApplication()));

	/** Opens WidgetConfig for widget id as the host does and types message. */
	private WidgetConfig configurar(int id, String message) {
		// Only the widget id is passed, as in the configure intent a launcher sends.
		Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WidgetConfig config = Robolectric.buildActivity(WidgetConfig.class, i).setup().get();
		((EditText) config.findViewById(R.id.TxtMensaje)).setText(message);
		return config;
	}

	private static String texto(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void colocarEConfigurarOWidget() {
		int id = host.createWidget(ClipBoardWidget.class, R.layout.miwidget);
		// A second widget, left unconfigured, shows that the message goes only to the configured
		// id.
		int outro = host.createWidget(ClipBoardWidget.class, R.layout.miwidget);
		WidgetConfig config = configurar(id, "Escribir a escena 3");
		config.findViewById(R.id.BtnAceptar).performClick();

		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		// The result intent must carry back the same widget id; -1 would mean the extra is
		// missing.
		assertEquals(id, shadowOf(config).getResultIntent()
				.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		View widget = host.getViewFor(id);
		assertEquals("Escribir a escena 3", texto(widget, R.id.LblMensaje));
		// The time label holds a two-digit hour, minute and second, such as 09:05:30.
		assertTrue(texto(widget, R.id.LblHora).matches("\\d\\d:\\d\\d:\\d\\d"));
		// each widget keeps its own message
		assertEquals("", texto(host.getViewFor(outro), R.id.LblMensaje));

		// a later update from the host shows the stored message again
		new ClipBoardWidget().onUpdate(RuntimeEnvironment.getApplication(),
				AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()), new int[] { id });
		assertEquals("Escribir a escena 3", texto(host.getViewFor(id), R.id.LblMensaje));
	}

	@Test
	public void cancelarNonConfiguraOWidget() {
		int id = host.createWidget(ClipBoardWidget.class, R.layout.miwidget);
		WidgetConfig config = configurar(id, "Non");
		config.findViewById(R.id.BtnCancelar).performClick();

		assertTrue(config.isFinishing());
		// Cancel finishes with RESULT_CANCELED and leaves the widget's message label empty.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
		assertEquals("", texto(host.getViewFor(id), R.id.LblMensaje));
	}
}

/*
 * Fills the bundled action bar used on older Android versions: it sets the title and adds an
 * action that opens AcercaDe. The view passed in must be that ActionBar widget, since it is cast
 * directly.
 */
package com.solvefen.filemanager;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.solvefen.R;
import com.markupartist.android.widget.ActionBar;

/**
 * Barra de accion para versiones de Android sin ActionBar nativa.
 */
public class barradeAccion {
	public static void barraDeAccion(Context actividad, View view) {

		ActionBar actionBar = (ActionBar) view;
		actionBar.setTitle(R.string.some_title);
		Intent intentAcercaDe = new Intent(actividad, AcercaDe.class);
		ActionBar.Action accionAcercaDe = new ActionBar.IntentAction(actividad, intentAcercaDe,
				R.drawable.hitchcock);
		actionBar.addAction(accionAcercaDe);
	}
}

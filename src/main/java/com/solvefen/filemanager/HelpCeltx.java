/*
 * Help screen that fills the about view with the newceltx HTML string, formatted with the folla
 * and formulario strings, and makes its links tappable. On API 10 and below it uses the custom bar
 * from the layout; above that, the platform ActionBar.
 */
package com.solvefen.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.solvefen.R;

/**
 *         Activity útil como help.
 */
public class HelpCeltx extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.helpscaleta);

		// ActionBar
		int verand = Build.VERSION.SDK_INT;
		// API 11 to 13 get the platform bar with no home button, since setHomeButtonEnabled is
		// only called from API 14.
		if (verand <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			barradeAccion.barraDeAccion(this, findViewById(R.id.actionbar));
		} else {
			ActionBar actionBar = getActionBar();
			if (verand >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setHomeButtonEnabled(true);
			}
		}

		TextView aboutText = (TextView) findViewById(R.id.about);

		CharSequence styledText = Html.fromHtml(getString(R.string.newceltx, getString(R.string.folla), getString(R.string.formulario)));
		aboutText.setText(styledText);
		aboutText.setMovementMethod(LinkMovementMethod.getInstance());

	}
}

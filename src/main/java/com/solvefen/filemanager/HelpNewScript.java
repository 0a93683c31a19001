/*
 * Help screen for a new script: the newscript HTML string, filled with the folla and formulario
 * strings, is shown with tappable links. On API 10 and below it uses the layout's custom bar;
 * later versions use the platform ActionBar.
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
 * Activity útil como help.
 */
public class HelpNewScript extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.helpscaleta);

		// ActionBar
		int verand = Build.VERSION.SDK_INT;
		// From API 11 the platform bar is used; its home button is enabled only from API 14.
		if (verand <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			barradeAccion.barraDeAccion(this, findViewById(R.id.actionbar));
		} else {
			ActionBar actionBar = getActionBar();
			if (verand >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setHomeButtonEnabled(true);
			}
		}

		TextView aboutText = (TextView) findViewById(R.id.about);

		CharSequence styledText = Html.fromHtml(getString(R.string.newscript, getString(R.string.folla), getString(R.string.formulario)));
		aboutText.setText(styledText);
		aboutText.setMovementMethod(LinkMovementMethod.getInstance());
	}
}

/*
 * Shows the about screen: the website string resource is rendered as HTML into a text view whose
 * links can be tapped, and the one button closes the activity.
 */
package com.solvefen.filemanager;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvefen.R;

/**
 * 
 *         Activity "a gosto", sobre o programa.
 */
public class AcercaDe extends Activity {

	private static String LOGTAG;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
		getIntent().getData();

		TextView aboutText = (TextView) findViewById(R.id.website);
		// Html.fromHtml turns the markup in the string resource into styled text; the
		// LinkMovementMethod set below is what lets its anchors respond to taps.
		CharSequence styledText = Html.fromHtml(getString(R.string.website));
		aboutText.setText(styledText);
		aboutText.setMovementMethod(LinkMovementMethod.getInstance());

		// Boton cancelar
		Button boton = (Button) findViewById(R.id.button1);
		boton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cerramos a activity
				AcercaDe.this.finish(); 

			}
		});

	}
}

/*
 * Help screen for merging a script. It reads the title saved by HelpTreatment, reads the script's
 * root id from its file and stores that id back into the titulo preferences. It then picks one of
 * two texts depending on whether a nubeguion row with that id exists.
 */
package com.solvefen.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;

import java.io.FileNotFoundException;

import org.xmlpull.v1.XmlPullParserException;

/**
 *         Activity útil como help.
 */
public class HelpMerge extends Activity {

	private String tituloGuion;
	private String _id;
	private BbddHelper helper;
	private SQLiteDatabase.CursorFactory factory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.helpscaleta);

		// Defaults to oquesexa when no title was saved, so obterID then looks for a file by that
		// name.
		SharedPreferences sp = getSharedPreferences("titulo", 0);
		tituloGuion = sp.getString("titulo", "oquesexa");
		try {
			// If the file is missing or not parseable, the exception is only printed and _id stays
			// null.
			_id = HelpTreatment.obterID(tituloGuion);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		SharedPreferences spID = getSharedPreferences("titulo", 0);
		SharedPreferences.Editor editor = spID.edit();
		// The id goes into the titulo preferences file under the _id key, next to the title.
		editor.putString("_id", _id);
		editor.commit();

		Bundle extras = getIntent().getExtras();

		extras.getString(MyScreenplaysActivity.tituloPulsado);

		// ActionBar
		int verand = Build.VERSION.SDK_INT;
		if (verand <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			barradeAccion.barraDeAccion(this, findViewById(R.id.actionbar));
		} else {
			ActionBar actionBar = getActionBar();
			if (verand >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setHomeButtonEnabled(true);
			}
		}

		TextView aboutText = (TextView) findViewById(R.id.about);
		// The same mergescript template gets the mergeexbbdd or mergenoexbbdd text as its
		// argument.
		if (existeNaBbDd()) {
			CharSequence styledText = Html.fromHtml(getString(R.string.mergescript, getString(R.string.mergeexbbdd)));
			aboutText.setText(styledText);
		} else {
			CharSequence styledText = Html.fromHtml(getString(R.string.mergescript, getString(R.string.mergenoexbbdd)));
			aboutText.setText(styledText);
		}

		aboutText.setMovementMethod(LinkMovementMethod.getInstance());

	}

	/**
	 * Returns true only when the query finds a row; a missing row makes stringForQuery throw, and
	 * any exception gives false. The database is closed on both paths.
	 */
	private boolean existeNaBbDd() {
		boolean existe = true;

		helper = new BbddHelper(this, "escaleta.db", factory, 1);
		SQLiteDatabase db = helper.getReadableDatabase();

		try {
			// Se non hai fila lánzase unha excepción
			DatabaseUtils.stringForQuery(db, "select idguion from nubeguion where idguion=?", new String[] { _id });
			db.close();
		} catch (Exception err) {
			db.close();
			existe = false;
		}
		return existe;

	}

}

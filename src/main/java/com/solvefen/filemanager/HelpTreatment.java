/*
 * Help screen shown when a script is opened for a treatment. It reads the script's root id from
 * its XML file, saves the id and the title in preferences for the merge and replace screens, and
 * checks the escaleta table for a row with that title. If one exists it says so; otherwise it
 * shows instructions and tries in the background to merge a matching sheet from the cloud. It
 * switches to HelpHasTreatment when that succeeds.
 */
package com.solvefen.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.escaletamanager.MisturandoEscaletaGuion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 *         Activity útil como help.
 */
public class HelpTreatment extends Activity {

	private SQLiteDatabase.CursorFactory factory;
	private BbddHelper helper;
	/**
	 * Static, so a call that finds no root id returns the id found by the previous call.
	 */
	private static String id;
	private String _id;
	private static String LOGTAG;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpscaleta);
		helper = new BbddHelper(this, "escaleta.db", factory, 1);
		final Bundle extras = getIntent().getExtras();
		final String nombramosGuion = extras.getString(MyScreenplaysActivity.tituloPulsado);
		try {
			// If the file cannot be read, the exception is only printed and a null _id is saved.
			_id = obterID(nombramosGuion);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// The id is saved under the _id key of the _id preferences file.
		SharedPreferences spID = getSharedPreferences("_id", 0);
		SharedPreferences.Editor editorID = spID.edit();
		editorID.putString("_id", _id);
		editorID.commit();
		// Gardamos nas Preferencias o titulo
		SharedPreferences spT = getSharedPreferences("titulo", 0);
		// HelpMerge and HelpReplace read this title back instead of taking it from their own
		// intent.
		SharedPreferences.Editor editorT = spT.edit();
		editorT.putString("titulo", nombramosGuion);
		editorT.commit();
		Log.i(LOGTAG, "tratamiento   " + _id + " " + nombramosGuion);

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

		// A row with a non-empty URL counts as an existing treatment.
		if (existeNaBBDD(helper, nombramosGuion)) {
			CharSequence styledText = Html.fromHtml(getString(R.string.hastreatmentscript, nombramosGuion, getString(R.string.formulario)));
			aboutText.setText(styledText);
		} else {
			CharSequence styledText = Html.fromHtml(getString(R.string.about_content2, getString(R.string.folla), getString(R.string.formulario), nombramosGuion.replace("_", " ")));
			aboutText.setText(styledText);
			// Se na nube xa hai unha folla co título do guion, mestúrase como a súa escaleta
			new AsyncTask<Void, Void, Boolean>() {
				// The merge runs off the main thread; the outcome goes to onPostExecute on the
				// main thread.
				@Override
				protected Boolean doInBackground(Void... params) {
					return MisturandoEscaletaGuion.mesturarDendeNube(HelpTreatment.this, nombramosGuion, _id);
				}

				@Override
				protected void onPostExecute(Boolean mesturada) {
					// Only a successful merge replaces this screen; on false the instructions stay
					// visible.
					if (mesturada) {
						Intent tenEscaleta = new Intent(HelpTreatment.this, HelpHasTreatment.class);
						tenEscaleta.putExtra(MyScreenplaysActivity.tituloPulsado, nombramosGuion);
						startActivity(tenEscaleta);
						finish();
					}
				}
			}.execute();
		}

		aboutText.setMovementMethod(LinkMovementMethod.getInstance());

	}// onCreate

	/**
	 * Reads the attribute at index 1 of the first element, when that element is named guion, and
	 * returns it. Throws if the file is missing or the parser cannot be created.
	 */
	public static String obterID(String nombramosGuion) throws XmlPullParserException, FileNotFoundException {

		File destinationFile = new File(Environment.getExternalStorageDirectory() + "/myScreenplays/scripts/" + nombramosGuion);

		// es único ID do guión onde estan as matrices
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		// Pasamos ó parseador un fileHandler e facemos o parse dese fecho

		FileReader lector = new FileReader(destinationFile);
		xpp.setInput(lector);
		int eventType = xpp.getEventType();

		boolean done = false;
		// done becomes true at the first start tag whatever its name, so no deeper element is
		// examined; a parse error also ends the loop.
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			try {
				switch (eventType) {

				case XmlPullParser.START_TAG:
					// So se le a primeira etiqueta
					if (xpp.getName().equals("guion")) {
						// The attribute is taken by position, so it depends on the order of the
						// root's attributes in the file.
						id = xpp.getAttributeValue(1);
					}
					done = true;
				default:
					break;
				}
				eventType = xpp.next();
			} catch (Exception e) {

				break;
			}
		}
		try {
			// The reader is closed after the loop, including when the loop ended through an
			// exception.
			lector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Looks up the URL for the title and returns true only if it is non-empty. A missing row makes
	 * stringForQuery throw, which is caught and gives false. The database is closed on every path.
	 */
	public static boolean existeNaBBDD(BbddHelper helper, String nombramosGuion) {

		boolean existe = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			String url = DatabaseUtils.stringForQuery(db, "select URL from escaleta" + " where titulo=?", new String[] { nombramosGuion });
			// An empty URL counts as no treatment, the same as a missing row.
			if (url.length() == 0) {
				db.close();
			} else {
				db.close();
				existe = true;
			}

		} catch (Exception e) {
			db.close();
		}
		return existe;
	}
}

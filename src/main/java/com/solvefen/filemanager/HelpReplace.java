/*
 * Help screen for replacing a script. Like the merge screen, it reads the saved title, looks up
 * the script's root id from its file and stores it in the titulo preferences. It chooses the
 * replacescript argument by whether a nubeguion row has that id, and also records network
 * availability. It exposes its latest instance as a static Context.
 */
package com.solvefen.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
public class HelpReplace extends Activity {

	private String _id;
	private BbddHelper helper;
	private SQLiteDatabase.CursorFactory factory;
	private boolean checkcon;
	private String tituloGuion;
	/**
	 * Points to the most recently created instance, set in onCreate and returned by getContext.
	 */
	private static Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.helpscaleta);

		SharedPreferences sp = getSharedPreferences("titulo", 0);
		// With no saved title the default oquesexa is used as the file name, and obterID then
		// fails.
		tituloGuion = sp.getString("titulo", "oquesexa");

		mContext = this;

		try {
			// On failure the exception is only printed and _id stays null.
			_id = HelpTreatment.obterID(tituloGuion);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		SharedPreferences spID = getSharedPreferences("titulo", 0);
		SharedPreferences.Editor editor = spID.edit();
		// Stored under the _id key in the titulo preferences file, alongside the title.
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

		// Checked once, when the screen is created.
		checkcon = chequearConexion(this);

		TextView aboutText = (TextView) findViewById(R.id.about);
		if (existeNaBbDd()) {
			CharSequence styledText = Html.fromHtml(getString(R.string.replacescript, getString(R.string.replaceexbbdd)));
			aboutText.setText(styledText);
		} else {
			CharSequence styledText = Html.fromHtml(getString(R.string.replacescript, getString(R.string.replacenoexbbdd)));
			aboutText.setText(styledText);
		}

		aboutText.setMovementMethod(LinkMovementMethod.getInstance());

	}// onCreate

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Any exception, including the one stringForQuery throws when no row matches, yields false.
	 * The database is closed either way.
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

	/**
	 * Returns true if either Wi-Fi or mobile is available, for example a device with no Wi-Fi
	 * radio but available mobile data. isAvailable reports whether a connection is possible, not
	 * whether one is open.
	 */
	public static boolean chequearConexion(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A device without one of the radios reports null for that network type
		if ((wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable())) {
			return true;
		} else {
			return false;
		}
	}

}

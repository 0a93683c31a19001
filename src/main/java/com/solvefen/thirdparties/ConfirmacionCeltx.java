/*
 * Screen that asks the user to confirm, then in the background reads a script through GuionSps
 * from the keyword URL, writes it locally through PorfinSerializarWorksheet and records it in the
 * nubeguion table of escaleta.db. onCreate fills the fields from the "titulo" and MyPrefs
 * preferences, and from either the intent extras or the stored row. The OK button shows a progress
 * dialog and runs InitTask. InitTask first calls renombramosGuion, which sets novotitulo, then
 * mergeGuion, which needs that title, writes the file, sets gardado and calls cargarBBDD. An HTTP
 * 401 goes to handleException, which refreshes the token and reruns both steps.
 */
package com.solvefen.thirdparties;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solvefen.R;
import com.solvefen.cloudengine.GuionSps;
import com.solvefen.cloudengine.PorfinSerializarWorksheet;
import com.solvefen.cloudengine.TokenExpired;
import com.solvefen.cloudengine.XSLT;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.filemanager.HelpTreatment;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ConfirmacionCeltx extends Activity {
	private String novotitulo;
	private boolean replace;
	private String titulo;
	private String tituloGuion;
	private String keyword;
	private String keydocs;
	private String token;
	XSLT xslt = new XSLT();
	PorfinSerializarWorksheet serxml = new PorfinSerializarWorksheet();
	GuionSps magicscrip = new GuionSps();
	private BbddHelper helper;
	private SQLiteDatabase.CursorFactory factory;
	private String _id;
	private String account;
	private static String LOGTAG;
	private static final String PREF = "MyPrefs";
	private boolean checkcon;
	/**
	 * Set to true only after aoCrear returns normally; onPostExecute uses it to choose the done or
	 * notdone message.
	 */
	private boolean gardado;
	protected ProgressDialog dialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirmescaleta);
		// tituloGuion is the underscored local file name, and _id is the id matched against the
		// idguion column; the defaults apply when the preferences are empty.
		SharedPreferences settings = getSharedPreferences("titulo", MODE_PRIVATE);
		tituloGuion = settings.getString("titulo", "oquesexa");
		_id = settings.getString("_id", "_id");
		final SharedPreferences prefs = getSharedPreferences(PREF, MODE_PRIVATE);
		checkcon = chequearConexion(this);
		// finish() only asks for the activity to close, so onCreate keeps running past this point
		// and still builds the screen.
		if (!checkcon) {
			Toast.makeText(this, getText(R.string.nointernet), Toast.LENGTH_SHORT).show();
			this.finish();

		}
		account = prefs.getString("accountName", "contacorreo");
		// This stored token is passed to getNewToken when a 401 triggers a refresh.
		token = prefs.getString("token", "contacorreo");

		Uri data = getIntent().getData();
		// Without a data URI, the caller must supply the titulo, urlnova and keygdocs extras, and
		// a missing one throws on toString(). With a URI, both URLs come from the nubeguion row of
		// _id and the upload always replaces; without that row the screen closes.
		if (data == null) {
			titulo = getIntent().getExtras().get("titulo").toString();
			keyword = getIntent().getExtras().get("urlnova").toString();
			keydocs = getIntent().getExtras().get("keygdocs").toString();
			replace = getIntent().getBooleanExtra("replace", false);
		} else {

			// The stored name turns underscores back into spaces, for example "My_Script" becomes
			// "My Script".
			titulo = tituloGuion.replace("_", " ");
			keyword = recobrarDaBbDd("urlWS");
			keydocs = recobrarDaBbDd("urlDL");
			replace = true;
			// The open script has no cloud copy to replace it from.
			if (keyword == null) {
				Toast.makeText(this, getText(R.string.notdone), Toast.LENGTH_SHORT).show();
				this.finish();
				return;
			}
		}

		setTitle(titulo.toUpperCase());
		Button button = (Button) findViewById(R.id.ok);
		// When replacing, the prompt names the existing local script, not the title of the
		// incoming one.
		if (replace) {
			TextView texto = (TextView) findViewById(R.id.texto);
			texto.setText(getString(R.string.doyouwanareplace, tituloGuion.replace("_", " ").toUpperCase()));
		}

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The dialog is kept in a field so that onPostExecute can dismiss it when the
				// background work ends.
				dialog = new ProgressDialog(ConfirmacionCeltx.this);
				dialog.setMessage(getString(R.string.uploading));
				dialog.show();
				InitTask initTask = new InitTask();
				// execute runs doInBackground off the UI thread, then onPostExecute back on the UI
				// thread.
				initTask.execute(ConfirmacionCeltx.this);

			}
		});
	}

	/**
	 * Returns true when either the wifi or the mobile network is available. isAvailable means a
	 * connection is possible, not that one is up. The null checks cover devices that lack that
	 * network type.
	 */
	public static boolean chequearConexion(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable());
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Context... arg0) {
			// The order matters: renombramosGuion sets novotitulo, and mergeGuion returns at once
			// while it is null.
			renombramosGuion();
			mergeGuion();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// gardado can also become true during a retry started from handleException inside
			// mergeGuion.
			Toast.makeText(ConfirmacionCeltx.this,
					getText(gardado ? R.string.done : R.string.notdone),
					Toast.LENGTH_SHORT).show();
			dialog.dismiss();
			ConfirmacionCeltx.this.finish();
			super.onPostExecute(result);
		}
	}

	/**
	 * Reads the script with flag true, takes the title that xslt.obterTitulo extracts from it, and
	 * moves the local file in myScreenplays/scripts from tituloGuion to that title with
	 * underscores.
	 */
	protected void renombrarGuion() throws XmlPullParserException, IOException {
		this.novotitulo = xslt.obterTitulo(magicscrip.spsGuionCompleto(keyword,
				true));
		File destinationFile = new File(Environment
				.getExternalStorageDirectory()
				+ "/myScreenplays/scripts/");
		File from = new File(destinationFile, tituloGuion);
		// For example, the title "Act One" gives the file name "Act_One".
		File to = new File(destinationFile, novotitulo.replace(" ", "_"));
		// The boolean that renameTo returns is not checked, so if there is no source file nothing
		// moves and novotitulo stays set.
		from.renameTo(to);
	}

	private boolean idsCoinciden() throws FileNotFoundException,
			XmlPullParserException {
		Log.i(LOGTAG, "idlocal " + _id);
		Log.i(LOGTAG, "idremoto  "
				+ HelpTreatment.obterID(titulo.replace(" ", "_")));
		// For example, titulo "My Script" is compared as the id that HelpTreatment.obterID gives
		// for "My_Script".
		if (_id.equals(HelpTreatment.obterID(titulo.replace(" ", "_")))) {
			return true;
		} else {

			return false;
		}
	}

	/**
	 * When the id derived from the new title equals _id, the existing nubeguion and escaleta rows
	 * are retitled. Otherwise, when replacing, the rows of the old _id are deleted. A failed insert
	 * is skipped and the rest still runs.
	 */
	public void cargarBBDD() throws FileNotFoundException,
			XmlPullParserException {
		helper = new BbddHelper(this, "escaleta.db", factory, 1);
		SQLiteDatabase bbdd = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// The id comes from the new title, so a renamed script can get an id other than _id; the
		// branch below depends on that.
		String idguion = HelpTreatment.obterID(novotitulo.replace(" ", "_"));

		cv.put("titulo", novotitulo.replace(" ", "_"));
		cv.put("idguion", idguion);
		cv.put("urlDL", keydocs);
		cv.put("urlWS", keyword);
		cv.put("email", account);
		try {
			// insertOrThrow raises SQLException when the row is rejected, for example by a table
			// constraint; that case is caught here.
			bbdd.insertOrThrow("nubeguion", null, cv);
		} catch (SQLException e) {
			bbdd.close();
		}
		cv.clear();
		bbdd.close();
		// For example, with tituloGuion "Old_Name" and novotitulo "New Name", both tables have
		// titulo changed from "Old_Name" to "New_Name".
		if (_id.equals(idguion)) {

			cv.put("titulo", novotitulo.replace(" ", "_"));
			String[] whereArgs = { tituloGuion };
			helper.getWritableDatabase().update("nubeguion", cv, "titulo = ?",
					whereArgs);
			helper.getWritableDatabase().update("escaleta", cv, "titulo = ?",
					whereArgs);
			helper.close();
			helper.close();
		} else if (replace) {
			// The rows of the old id are removed, which leaves the row just inserted for the new
			// id.
			String[] id = { _id };
			helper.getWritableDatabase().delete("escaleta", "_id = ?", id);
			helper.getWritableDatabase().delete("nubeguion", "idguion = ?", id);
			helper.close();
			helper.close();
		}

	}

	/**
	 * When replacing, the title is read from the cloud and the file is renamed. An IOException is
	 * passed to handleException, which can retry on a 401. Any other exception leaves novotitulo
	 * unset, so mergeGuion does nothing.
	 */
	public void renombramosGuion() {
		if (replace) {
			try {
				renombrarGuion();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				handleException(e);
				e.printStackTrace();

			}
		} else {
			// Without replace, the title from the intent is used as is, and nothing is read from
			// the network here.
			novotitulo = titulo;

		}
	}

	public void mergeGuion() {
		// No title was read (the fetch failed), so there is no file to write.
		if (novotitulo == null)
			return;
		getAssets();

		try {
			// With flag false the whole script is read; aoCrear receives that text and the
			// underscored title as its name.
			String guionxml = magicscrip.spsGuionCompleto(keyword, false);
			serxml.aoCrear(guionxml, novotitulo.replace(" ", "_"));
			gardado = true;

		} catch (IOException e1) {
			// On a 401, handleException can rerun renombramosGuion and mergeGuion, which then sets
			// gardado itself.
			handleException(e1);
		}

		try {

			// The database is updated whether or not the write succeeded, so the row is recorded
			// even when gardado stays false.
			this.cargarBBDD();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any exception that is not an HttpResponseException is only logged. For HTTP errors the
	 * response body is released and the status is checked: 401 leads to a token refresh and retry,
	 * and other statuses are logged.
	 */
	void handleException(Exception e) {
		e.printStackTrace();

		if (e instanceof HttpResponseException) {
			HttpResponse response = ((HttpResponseException) e).getResponse();
			int statusCode = response.getStatusCode();
			try {
				// ignore() closes the response content so the connection is released.
				response.ignore();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// Other status codes fall through to the logging below.
			if (statusCode == 401) {

				// Expired token: refresh it once and read the script again
				boolean exceptionpassed = false;
				// It asks for a new token, stores it under "token" in MyPrefs and retries
				// the fetch.

				TokenExpired tokexp = new TokenExpired();

				// With no nubeguion row yet, the signed-in account is the one to refresh.
				String email = recobrarDaBbDd("email");
				// Asks for a token for the spreadsheet scope named in the call, passing the
				// current token.
				String novotoken = tokexp.getNewToken(email != null ? email : account,
						"oauth2:https://spreadsheets.google.com/feeds", this, token);
				SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("token", novotoken);
				editor.commit();
				Log.i(LOGTAG, "algo token refreshed");

				try {
					// The title is read again with the new token; a non-null title counts as
					// success.
					if (xslt.obterTitulo(magicscrip
							.spsGuionCompleto(keyword, true)) != null) {

						exceptionpassed = true;

					} else {

						exceptionpassed = false;
					}

				} catch (XmlPullParserException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// Both steps run again only when the fresh read worked, and the return skips the
				// final log line.
				if (exceptionpassed) {
					renombramosGuion();
					mergeGuion();
				}
				return;

			}
			try {
				Log.i(LOGTAG, "algo " + response.parseAsString());
			} catch (IOException parseException) {
				parseException.printStackTrace();
			}

		}
		// Reached for non-HTTP exceptions and for HTTP statuses other than 401.
		Log.i(LOGTAG, "algo " + e.getMessage(), e);

	}
	
	/**
	 * The argument is a column name placed into the SQL text, while _id is bound. When no row
	 * matches, the result is null.
	 */
	String recobrarDaBbDd(String columna){
		// Each call builds a new BbddHelper for escaleta.db version 1 and stores it in helper,
		// replacing the previous one.
		helper = new BbddHelper(this, "escaleta.db", factory, 1);
		SQLiteDatabase bbdd = helper.getReadableDatabase();
		
		String valor = null;
		try {
			// stringForQuery returns the first column of the first row and throws
			// SQLiteDoneException when no row matches.
			valor = DatabaseUtils.stringForQuery(bbdd,
			                                    "select "+columna+" from nubeguion where idguion=?",
			                                    new String[] { _id });
		} catch (SQLiteDoneException e) {
			// no row for _id: null
		}
		bbdd.close();
		return valor;
	}

}

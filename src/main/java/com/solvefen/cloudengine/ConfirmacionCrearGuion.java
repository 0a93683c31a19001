/*
 * Asks the user to confirm, then downloads a cloud screenplay into a local script file and records
 * it in the escaleta.db SQLite database. onCreate reads the chosen script's stored title and _id
 * and the account and token. It takes the title and feed keys either from intent extras or, when
 * the intent carries a data URI, from the script's nubeguion row, with replace forced on. The OK
 * button shows a progress dialog and starts InitTask, which runs renombramosGuion and then
 * mergeGuion in the background. novotitulo carries the title from the first step to the second,
 * and gardado carries success to the closing toast.
 */
package com.solvefen.cloudengine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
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
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.filemanager.HelpTreatment;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ConfirmacionCrearGuion extends Activity {
	private static String LOGTAG;
	private static final String PREF = "MyPrefs";

	private String tituloGuion;
	private String _id;
	private String keyword;
	private String titulo;
	/**
	 * Title the script is saved under. renombramosGuion sets it and mergeGuion and cargarBBDD read
	 * it, so the rename step must run first.
	 */
	private String novotitulo;
	private String keydocs;
	private boolean checkcon;
	private String account;
	private String token;
	private boolean replace;
	/**
	 * Becomes true only after the script file has been built; onPostExecute picks the done or
	 * notdone message from it.
	 */
	private boolean gardado;

	private BbddHelper helper;
	/**
	 * Never assigned, so BbddHelper is always given a null cursor factory.
	 */
	private SQLiteDatabase.CursorFactory factory;
	XSLT xslt = new XSLT();

	GuionSps magicscrip = new GuionSps();
	protected ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirmescaleta);

		SharedPreferences settings = getSharedPreferences("titulo", MODE_PRIVATE);
		tituloGuion = settings.getString("titulo", "oquesexa");
		// This preferences file holds the title and _id of the script picked earlier; the fallback
		// strings apply only when a key is absent.
		_id = settings.getString("_id", "_id");

		SharedPreferences prefs = getSharedPreferences(PREF, MODE_PRIVATE);
		checkcon = chequearConexion(this);
		// finish() does not return from onCreate, so the rest of the setup still runs when there
		// is no network.
		if (checkcon == false) {
			Toast.makeText(this, getText(R.string.nointernet),
					Toast.LENGTH_SHORT).show();
			this.finish();
		}
		account = prefs.getString("accountName", "contacorreo");
		token = prefs.getString("token", "contacorreo");

		Uri uri = getIntent().getData();

		// Without a data URI the extras must hold titulo, urlnova and keygdocs, or toString on a
		// missing one throws. With a URI, both keys come from the nubeguion row whose idguion is
		// the stored _id, and the action always replaces.
		if (uri == null) {
			titulo = getIntent().getExtras().get("titulo").toString();
			keyword = getIntent().getExtras().get("urlnova").toString();
			keydocs = getIntent().getExtras().get("keygdocs").toString();
			replace = getIntent().getBooleanExtra("replace", false);

		} else {
			// Stored names use underscores and shown names use spaces: "My_Script" is shown as "My
			// Script".
			titulo = tituloGuion.replace("_", " ");
			keyword = recobrarDaBbDd("urlWS");
			keydocs = recobrarDaBbDd("urlDL");
			replace = true;

		}
		setTitle(titulo.toUpperCase());

		Button button = (Button) findViewById(R.id.ok);

		if (replace == true) {
			TextView texto = (TextView) findViewById(R.id.texto);
			texto.setText(getString(R.string.doyouwanareplace, tituloGuion
					.replace("_", " ").toUpperCase()));
		}

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Kept in a field so InitTask.onPostExecute can dismiss it.
				dialog = new ProgressDialog(ConfirmacionCrearGuion.this);
				dialog.setMessage(getString(R.string.downloading));
				dialog.show();

				new InitTask().execute(ConfirmacionCrearGuion.this);

			}

		});

	}

	/**
	 * True when Wi-Fi or mobile data is available, which the platform reports as able to connect,
	 * not necessarily connected.
	 */
	public static boolean chequearConexion(Context context) {

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfoWifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo networkInfoConexion = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// a device may lack one of the network types
		return (networkInfoWifi != null && networkInfoWifi.isAvailable())
				|| (networkInfoConexion != null && networkInfoConexion.isAvailable());

	}

	/**
	 * Fetches the spreadsheet entry feed, reads its title and renames the local file from
	 * tituloGuion to that title with spaces turned into underscores, so a remote "Night Shift"
	 * becomes the file "Night_Shift". If the fetch or the parse throws, or either name resolves
	 * outside the scripts folder, novotitulo keeps the local title.
	 */
	protected void renombrarGuion() throws XmlPullParserException, IOException {

		// Until the remote title is read and accepted, the download goes to the local file.
		novotitulo = tituloGuion;
		String remoto = xslt.obterTitulo(magicscrip.spsGuionCompleto(keyword,
				true));
		File scripts = new File(Environment
				.getExternalStorageDirectory()
				+ "/myScreenplays/scripts/");
		File viejo = new File(scripts, tituloGuion);
		File nuevo = new File(scripts,
				remoto.replace(" ", "_"));
		if (!estaDentro(scripts, viejo)
				|| !estaDentro(scripts, nuevo)) {
			throw new IOException("Invalid script name: " + remoto);
		}
		viejo.renameTo(nuevo);
		novotitulo = remoto;

	}

	/**
	 * Canonical paths resolve ".", ".." and links before the check. Appending the separator
	 * rejects the folder itself and any sibling sharing its prefix: with base /x/scripts,
	 * "../scripts2" resolves to /x/scripts2, which lacks "/x/scripts/". An empty name resolves to
	 * the folder and fails too.
	 */
	static boolean estaDentro(File base, File ficheiro)
			throws IOException {
		String basePath = base.getCanonicalPath();
		String path = ficheiro.getCanonicalPath();
		return path.startsWith(basePath + File.separator);
	}

	/**
	 * Compares the stored _id with the id that HelpTreatment.obterID gives for the title in its
	 * underscore form, and logs both values.
	 */
	private boolean idsCoinciden() throws FileNotFoundException,
			XmlPullParserException {
		Log.i(LOGTAG, "idlocal " + _id);
		Log.i(LOGTAG, "idremoto  "
				+ HelpTreatment.obterID(titulo.replace(" ", "_")));

		if (_id.equals(HelpTreatment.obterID(titulo.replace(" ", "_"))) == true) {
			return true;
		} else {
			return false;
		}
	}

	/** Metodo para cargar la bbdd */
	public void cargarBBDD() throws FileNotFoundException,
			XmlPullParserException {

		helper = new BbddHelper(this, "escaleta.db", factory, 1);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();

		// The id is derived from the saved file name before anything is written, so an exception
		// from obterID leaves both tables untouched.
		String idguion = HelpTreatment.obterID(novotitulo.replace(" ", "_"));
		cv.put("titulo", novotitulo.replace(" ", "_"));
		cv.put("idguion", idguion);
		cv.put("urlDL", keydocs);
		cv.put("urlWS", keyword);
		cv.put("email", account);

		try {
			// Any SQLException from the insert is swallowed after the handle is closed, and the
			// update or delete below still runs.
			db.insertOrThrow("nubeguion", null, cv);
		} catch (SQLException e) {
			db.close();
		}
		cv.clear();
		db.close();

		// If the id derived from the new title equals the stored _id, it is the same script and
		// both tables take the new title. Otherwise, when replacing, the rows of the old _id are deleted.
		if (_id.equals(idguion) == true) {
			cv.put("titulo", novotitulo.replace(" ", "_"));
			// The old local title selects the rows to retitle in both nubeguion and escaleta.
			String[] whereArgs = { tituloGuion };

			// Each getWritableDatabase call reopens the database through the helper after the
			// close above.
			helper.getWritableDatabase().update("nubeguion", cv, "titulo = ?",
					whereArgs);
			helper.getWritableDatabase().update("escaleta", cv, "titulo = ?",
					whereArgs);

			helper.close();
			helper.close();
		} else if (replace) {
			String[] id = { _id };
			// The tables key a script differently, escaleta by _id and nubeguion by idguion; both
			// are matched against the stored _id.
			helper.getWritableDatabase().delete("escaleta", "_id = ?", id);
			helper.getWritableDatabase().delete("nubeguion", "idguion = ?", id);

			helper.close();
			helper.close();
		}
	}

	public void renombramosGuion() {
		// When replacing, the title comes from the remote feed; otherwise it is the one passed in
		// the extras. Missing-file and parse errors are only printed, while other IOExceptions,
		// which include HTTP errors, also go to handleException.
		if (replace == true) {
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
			novotitulo = titulo;
		}

	}

	public void mergeGuion() {

		AssetManager am = getAssets();
		try {
			// The list feed (title false) holds the rows that XSLT turns into the script, using
			// the app's assets.
			String guionxml = magicscrip.spsGuionCompleto(keyword, false);
			// A title from the list is rejected like a rename when it resolves outside the folder.
			File scripts = new File(Environment.getExternalStorageDirectory() + "/myScreenplays/scripts/");
			if (!estaDentro(scripts, new File(scripts, novotitulo.replace(" ", "_")))) {
				throw new IOException("Invalid script name: " + novotitulo);
			}
			xslt.crearGuion(guionxml, novotitulo, am);
			gardado = true;
		} catch (IOException e) {
			handleException(e);
		}

		try {
			// Runs whether or not the download succeeded; only gardado records whether the file
			// was built.
			cargarBBDD();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

	}

	// metodo para coger o expected exception (token expirado)hacer a llamada de
	// novo e volver a executar o metodo de xeración de guions
	void handleException(Exception e) {
		e.printStackTrace();
		// Only HTTP errors get special handling. A 401 leads to a token refresh and a retry and
		// returns early; any other status has its body logged, and non-HTTP exceptions fall
		// straight through to the final log.
		if (e instanceof HttpResponseException) {
			HttpResponse response = ((HttpResponseException) e).getResponse();
			int statusCode = response.getStatusCode();
			try {
				response.ignore();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (statusCode == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) { // token has expired

				boolean exceptionpassed = false;
				// One refresh and one retry. If they fail, this returns and the task runs to its end.
				TokenExpired tokexp = new TokenExpired();
				// The token field read in onCreate is passed. Only the stored
				// preference is updated.
				// With no nubeguion row yet, the signed-in account is the one to refresh.
				String email = recobrarDaBbDd("email");
				String novotoken = tokexp.getNewToken(email != null ? email : account,
						"oauth2:https://spreadsheets.google.com/feeds",
						this, token);
				SharedPreferences settings = getSharedPreferences(
						PREF, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// GuionSps reads the token from this same MyPrefs entry on each request, so
				// storing it here is what makes the retry use it.
				editor.putString("token", novotoken);
				editor.commit();
				Log.i(LOGTAG, "algo " + token);
				try {
					// The entry feed serves as a probe: a non-null title means the new token is
					// accepted.
					if (xslt.obterTitulo(magicscrip.spsGuionCompleto(keyword,
							true)) != null) {
						exceptionpassed = true;
					} else
						exceptionpassed = false;
				} catch (XmlPullParserException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				if (exceptionpassed == true) {
					// If these steps hit another 401, this method is entered again from inside
					// them.
					renombramosGuion();
					mergeGuion();
				}
				return;
			} else {
				try {
					Log.i(LOGTAG, "algo " + response.parseAsString());
				} catch (IOException parseException) {
					parseException.printStackTrace();
				}
			}
		}
		Log.i(LOGTAG, "algo " + e.getMessage(), e);

	}

	/**
	 * columna is joined into the SQL, so callers must pass a nubeguion column name. When no row has
	 * this idguion, the result is null.
	 */
	String recobrarDaBbDd(String columna) {

		helper = new BbddHelper(this, "escaleta.db", factory, 1);
		String result = "";
		SQLiteDatabase db;
		db = helper.getReadableDatabase();

		final String MY_QUERY = "select " + columna + " from nubeguion where idguion=?";
		try {
			// stringForQuery returns the first column of the first row and throws
			// SQLiteDoneException when there is no row, which becomes null here.
			result = DatabaseUtils.stringForQuery(db, MY_QUERY, new String[] { _id });
		} catch (SQLiteDoneException e) {
			result = null;
		}
		db.close();
		return result;
	}

	/**
	 * Runs the rename and the download off the UI thread; onPostExecute, back on the UI thread,
	 * shows the outcome and closes the dialog.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/** Definimos una tarea en segundo plano */
		@Override
		protected String doInBackground(Context... params) {
			renombramosGuion();
			mergeGuion();

			// The activity finishes as soon as the work ends, and onPostExecute still runs
			// afterwards for the toast.
			ConfirmacionCrearGuion.this.finish();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(ConfirmacionCrearGuion.this, getText(gardado ? R.string.done : R.string.notdone),
					Toast.LENGTH_SHORT).show();
			dialog.dismiss();
			super.onPostExecute(result);
		}

	}
}

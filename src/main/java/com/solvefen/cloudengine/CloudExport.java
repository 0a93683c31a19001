/*
 * Runs the first upload of a screenplay as a cloud spreadsheet. onCreate reads the file name and
 * id from preferences. Pressing OK shows a progress dialog and starts InitTask off the main
 * thread. The task authenticates, calls subir to post the CSV and record the nubeguion row, then
 * grants writer access to each typed address. onPostExecute reports the outcome and closes the
 * screen. CloudExportUpdate overrides only subir and reuses everything else.
 */
package com.solvefen.cloudengine;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;
import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.net.URL;

/**
 * First upload of a screenplay to the cloud: GenerarCsv's CSV becomes a spreadsheet, the
 * nubeguion row keeps its key, its worksheet feed and the account, and the addresses typed in the
 * share field get writer access.
 */
public class CloudExport extends Activity {
	/**
	 * This OAuth2 scope is passed to blockingGetAuthToken, and the token it returns goes into
	 * every request's Bearer header.
	 */
	private static final String AUTH_TOKEN_TYPE = "oauth2:https://spreadsheets.google.com/feeds";
	private static final String PREF = "MyPrefs";

	/**
	 * onCreate fills tituloGuion and _id, and autenticar fills account and token before subir
	 * runs; subclasses read these fields directly.
	 */
	protected String tituloGuion;
	protected String _id;
	protected String account;
	protected String token;
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud);

		// ExportarEnviar leaves the file name and its id in the "titulo" preferences
		SharedPreferences settings = getSharedPreferences("titulo", MODE_PRIVATE);
		tituloGuion = settings.getString("titulo", "oquesexa");
		_id = settings.getString("_id", "_id");
		setTitle(tituloGuion.replace("_", " ").toUpperCase());

		if (!ListaFollasNube.chequearConexion(this)) {
			Toast.makeText(this, getText(R.string.nointernet), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		final EditText share = (EditText) findViewById(R.id.editshare);
		Button button = (Button) findViewById(R.id.ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = new ProgressDialog(CloudExport.this);
				dialog.setMessage(getString(R.string.uploading));
				dialog.show();
				new InitTask().execute(share.getText().toString());
			}
		});
	}

	/** The stored account, or the first Google one, and its token, both kept in MyPrefs. */
	private void autenticar() throws Exception {
		GoogleAccountManager accountManager = new GoogleAccountManager(this);
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		// When no account matches the stored name, the first account on the device is used.
		Account conta = accountManager.getAccountByName(settings.getString("accountName", null));
		if (conta == null) {
			conta = accountManager.getAccounts()[0];
		}
		account = conta.name;
		// This call blocks until a token is issued, so it may only run off the main thread, as it
		// does in doInBackground. The true argument asks the system to notify the user when access
		// must be approved.
		token = accountManager.manager.blockingGetAuthToken(conta, AUTH_TOKEN_TYPE, true);
		settings.edit().putString("accountName", account).putString("token", token).commit();
	}

	/** Requests with GData version 3 and the token, as the other feed classes send them. */
	protected HttpRequestFactory factoria() {
		// Each call builds a fresh factory. Its initializer runs once per request, so it reads
		// token at that moment and adds GData version 3, the bearer header and gzip.
		return AndroidHttp.newCompatibleTransport().createRequestFactory(new HttpRequestInitializer() {
			@Override
			public void initialize(HttpRequest req) throws IOException {
				GoogleHeaders headers = new GoogleHeaders();
				headers.gdataVersion = "3";
				headers.setApplicationName("dosgoogledocs");
				headers.setAuthorization("Bearer " + token);
				req.setEnableGZipContent(true);
				req.setHeaders(headers);
			}
		});
	}

	/** Uploads the CSV as a new spreadsheet, records it in nubeguion and returns its key. */
	protected String subir() throws Exception {
		String titulo = tituloGuion.replace("_", " ");
		HttpRequest request = factoria().buildPostRequest(
				new GenericUrl(OrixeNube.url("https://docs.google.com/feeds/default/private/full")),
				ByteArrayContent.fromString("text/csv", new GenerarCsv().Xml2Csv(tituloGuion)));
		((GoogleHeaders) request.getHeaders()).setSlugFromFileName(titulo);
		request.execute().ignore();

		// The spreadsheets feed gives the worksheet feed and the alternate link, whose query is key=<key>
		BbDdNube bbddNube = new BbDdNube();
		String[] urls = bbddNube.xestorFollas(bbddNube, titulo, token, true);
		// getQuery yields key=<key>, and substring(4) drops the four characters of key=, e.g.
		// key=abc gives abc.
		String urlDL = new URL(urls[1]).getQuery().substring(4);

		// The database is opened per call and closed after the insert. The row ties idguion to
		// both feed addresses and the account, so CloudExportUpdate can find them later.
		SQLiteDatabase db = new BbddHelper(this, "escaleta.db", null, 1).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("titulo", tituloGuion);
		cv.put("idguion", _id);
		cv.put("urlDL", urlDL);
		cv.put("urlWS", urls[0]);
		cv.put("email", account);
		db.insert("nubeguion", null, cv);
		db.close();
		return urlDL;
	}

	protected class InitTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... share) {
			try {
				autenticar();
				String urlDL = subir();
				// Each typed address becomes a writer of the spreadsheet
				XestorPermisos permisos = new XestorPermisos();
				// e.g. "x, ,y" splits into three parts; the blank middle part is skipped, and x
				// and y are trimmed before each grant.
				for (String enderezo : share[0].split(",")) {
					if (enderezo.trim().length() > 0) {
						permisos.concederEscritura(permisos, token, urlDL, enderezo.trim());
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Toast.makeText(CloudExport.this, getText(result ? R.string.done : R.string.notdone),
					Toast.LENGTH_SHORT).show();
			// This runs on the main thread, so it can dismiss the dialog created in onClick; the
			// screen finishes whatever the result.
			dialog.dismiss();
			finish();
		}
	}
}

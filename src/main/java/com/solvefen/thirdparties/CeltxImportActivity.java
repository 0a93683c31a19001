/*
 * Downloads a zipped Celtx project from the URL passed in the launching intent, copies one HTML
 * entry from it to e.html on external storage, and converts that HTML into a screenplay XML file
 * under myScreenplays/scripts named after the title. Along the way it records the title, locations
 * and characters in the database. A button click posts an ongoing notification, starts InitTask
 * and finishes the activity; the task runs baixarCeltx, which calls parsearCeltx, which may call
 * replaceTransicions. Activity fields carry state across these steps: the database opened in
 * onCreate, the notification with id 42 that a Handler runnable refreshes, and the speaker and
 * parenthetical kept between parsed paragraphs.
 */
package com.solvefen.thirdparties;

import android.accounts.Account;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.filemanager.HelpCeltx;
import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class CeltxImportActivity extends Activity {

	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	/**
	 * personaje, acotacion and dialogo hold parser state between paragraphs. The last character
	 * name is reused by every following dialogue until another character paragraph, and a
	 * parenthetical goes into the next dialogue only, after which it is set to null.
	 */
	private String personaje = "";
	private String acotacion = "";
	private String dialogo = "";
	/**
	 * Set once any transition paragraph is seen, even one that yields no number; it makes
	 * parsearCeltx run replaceTransicions at the end.
	 */
	private boolean transicion = false;

	private Toast tostaFeito;
	private Toast tostaSenInternet;
	private Toast tostaEspera;
	private Button startBtn;
	private ProgressBar mProgress;
	/**
	 * Last progress value pushed to the notification, 0 to 97 while downloading.
	 */
	private int progress = 0;
	private ProgressDialog mProgressDialog;

	private String URL;
	private String titulo;
	private Account account;
	private StringBuilder sbacc;
	private static String LOGTAG;
	String token;
	private String chunda;

	private Button button1;

	private Runnable runable;
	/**
	 * Created when the activity is constructed, so its reposted runs of the progress runnable
	 * execute on the main thread, even though the first run happens on the task's thread.
	 */
	final Handler mHandler = new Handler();
	protected Notification notification;
	protected NotificationManager notificationManager;

	/**
	 * Opened for writing in onCreate and closed either after a finished conversion or in
	 * InitTask's failure branch; nothing in this class reopens it.
	 */
	private BbddHelper helper;
	private SQLiteDatabase bbdd;

	private static final String tag = "dosgoogledocsactivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.confirmescaleta);
		// Without extras, or without a titulo value, onCreate throws NullPointerException.
		URL = this.getIntent().getExtras().getString("urlnova");

		// The title serves as both database key and script file name: "My Film.celtx" becomes
		// "My_Film", and the window title below shows it as "MY FILM".
		titulo = (this.getIntent().getExtras().getString("titulo"))
				.replace(".celtx", "").replace(" ", "_");

		tostaFeito = Toast.makeText(CeltxImportActivity.this, getText(R.string.done),
				Toast.LENGTH_SHORT);
		tostaSenInternet = Toast.makeText(CeltxImportActivity.this,
				getText(R.string.nointernet), Toast.LENGTH_SHORT);
		tostaEspera = Toast.makeText(CeltxImportActivity.this,
				getText(R.string.pleasewait), Toast.LENGTH_SHORT);

		button1 = (Button) findViewById(R.id.ok);
		helper = new BbddHelper(CeltxImportActivity.this, null, null, 0);
		// Held open for the whole import; the background task writes through it after this
		// activity has finished.
		bbdd = helper.getWritableDatabase();


		setTitle(titulo.toUpperCase().replace("_", " "));

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				colleSpreadSheets();
			}
		});

	}

	/**
	 * Shows an ongoing notification whose custom layout holds the progress bar and whose tap opens
	 * HelpCeltx, then starts the background task and finishes the activity at once. The task keeps
	 * using this instance's fields after that.
	 */
	protected void colleSpreadSheets() {

		Intent intent = new Intent(this, HelpCeltx.class);
		PendingIntent pendingIntent = PendingIntent
				.getActivity(this.getApplicationContext(), 0, intent, 0);
		tostaEspera.show();
		notification = new Notification(android.R.drawable.stat_sys_download,
				getString(R.string.downloadfile), System.currentTimeMillis());
		// The ongoing flag keeps the notification in place until id 42 is cancelled at the end of
		// the conversion or on failure.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentView = new RemoteViews(this.getApplicationContext()
				.getPackageName(), R.layout.download_progress);
		notification.contentIntent = pendingIntent;
		notification.contentView.setImageViewResource(R.id.status_icon,
				R.drawable.ic_menu_save);
		notification.contentView.setTextViewText(R.id.status_text,
				getString(R.string.downloadfile));

		notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(42, notification);

		InitTask task = new InitTask();
		// The activity is passed as the task's parameter, but doInBackground does not read it.
		task.execute(this);
		finish();

	}

	/**
	 * Runs the download and conversion off the UI thread and always returns null; there is no
	 * onPostExecute, so all completion feedback comes from the notification and toasts.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {
			try {
				 baixarCeltx();
			} catch (IOException e) {
				mHandler.removeCallbacks(runable);
				notificationManager.cancel(42);
				tostaSenInternet.show();
				bbdd.close();
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Performs an authenticated GET, streams the body through a byte counter and a zip reader,
	 * writes the matching entry to e.html, stops the progress loop and then converts the file with
	 * parsearCeltx.
	 */
	public void baixarCeltx() throws IOException {

		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		HttpRequestFactory wiseRequestFactory = transport
				.createRequestFactory(new HttpRequestInitializer() {
					@Override
					public void initialize(HttpRequest req) throws IOException {

						// The initializer runs for every request built, so the bearer token is
						// read from MyPrefs at request time rather than once.
						GoogleHeaders headers = new GoogleHeaders();
						headers.gdataVersion = "3";
						headers.setApplicationName("dosgoogledocs");
						String tokenp = getSharedPreferences("MyPrefs",
								MODE_PRIVATE).getString("token", null);
						headers.setAuthorization("Bearer " + tokenp);
						req.setEnableGZipContent(true);
						req.setHeaders(headers);
					}
				});
		// No query fields of WiseUrl are set, so the request goes to the URL exactly as received.
		WiseUrl u = new WiseUrl(URL);

		HttpResponse response = wiseRequestFactory.buildGetRequest(u).execute();
		// The size comes from the response header. The counter below sits under the
		// ZipInputStream, so progress is measured in compressed bytes, matching this figure. A
		// reply without the header (chunked, for example) gives 0, and the bar stays at 0.
		String lonxitude = response.getHeaders().getContentLength();
		final long tamano = lonxitude == null ? 0 : Integer.parseInt(lonxitude);
		Log.i(LOGTAG, "contentH " + tamano);
		final CountingInputStream contador = new CountingInputStream(response.getContent());
		ZipInputStream zin = new ZipInputStream(contador);

		// Refreshes the download progress in the notification every 2 seconds
		runable = new Runnable() {
			@Override
			public void run() {

				Log.i(LOGTAG, "runnable " + contador.getTotalBytesRead());

				// The runnable reposts itself before doing its work, so one call starts a loop
				// every 2 seconds that only removeCallbacks stops.
				mHandler.postDelayed(this, 2000);
				// The factor 97 caps the bar below full during the download; for example 1000 of
				// 2000 bytes gives 1000*97/2000 = 48. The 100 mark is set only when the conversion
				// ends.
				progress = tamano > 0 ? (int) ((contador.getTotalBytesRead() * 97) / tamano) : 0;
				notification.contentView.setProgressBar(R.id.status_progress,
						100, progress, false);
				notificationManager.notify(42, notification);
			}

		};
		// This first run happens directly on the task's thread.
		runable.run();

		ZipEntry ze = null;
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Opened before the entries are read, so e.html is created or emptied even when no entry
		// matches. A missing myScreenplays directory throws FileNotFoundException, an IOException
		// that reaches InitTask's failure branch.
		FileOutputStream fout = new FileOutputStream(
				Environment.getExternalStorageDirectory() + "/myScreenplays/e.html");

		// Entries that do not match are not read; getNextEntry skips past their remaining data.
		while ((ze = zin.getNextEntry()) != null) {

			Log.i(LOGTAG, "estosi " + ze.getName());
			Log.i(LOGTAG, "contentHO " + contador.getTotalBytesRead());

			byte[] buffer = new byte[1024];
			long totalBytesRead = 0;
			int bytesRead;
			// Only an entry whose name is exactly 15 characters long and ends in .html is copied,
			// and its name is also appended to sb.
			if (ze.getName().length() == 15 && ze.getName().endsWith(".html")) {

				sb.append(ze.getName() + "\n");
				Log.i(LOGTAG, "tamano " + ze.getSize());

				// Copies the current entry in chunks of up to 1024 bytes; read returns -1 at the
				// end of the entry, not of the whole archive. Each chunk passes through baos,
				// which is reset after every write so it holds one chunk at most.
				while ((bytesRead = zin.read(buffer)) != -1) {

					totalBytesRead += bytesRead;
					baos.write(buffer, 0, bytesRead);

					byte[] bytesd = baos.toByteArray(); // convert to byte[]

					Log.i(LOGTAG, "contentH1 " + contador.getTotalBytesRead());

					fout.write(bytesd);
					baos.reset();

				}
				fout.close();
			}
		}
		zin.close();
		// Stops the progress loop before conversion so it no longer overwrites the notification.
		mHandler.removeCallbacks(runable);

		// An XmlPullParserException thrown before parsearCeltx's serializer block is only printed
		// here, so InitTask's failure branch does not run for it.
		try {
			notification.contentView.setTextViewText(R.id.status_text,
					getString(R.string.transformation));
			notificationManager.notify(42, notification);
			parsearCeltx();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads e.html with a relaxed pull parser and walks every p element, choosing output by its
	 * class attribute: action-like text becomes acc, dialogue becomes dia, and each scene heading
	 * opens a sec. The XML goes to the script file, the title, locations and characters go to the
	 * database, and the notification is finished at the end.
	 */
	private void parsearCeltx() throws XmlPullParserException, IOException {

		String XML_ELEMENT_TAG = "p";
		File newxmlfile = scriptFile();

		// Re-importing a title first deletes its rows from escaleta, nubeguion and objetivo, so
		// the new import does not add duplicates.
		if (newxmlfile.exists()) {

			String[] otitulo = { titulo };
			bbdd.delete("escaleta", "titulo = ?", otitulo);
			bbdd.delete("nubeguion", "titulo = ?", otitulo);
			bbdd.delete("objetivo", "titulo = ?", otitulo);
		}
		try {
			// A failure here is ignored; the FileOutputStream below creates or truncates the file
			// anyway and reports its own error.
			newxmlfile.createNewFile();
		} catch (IOException e) {
		}
		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(newxmlfile);
		} catch (FileNotFoundException e) {
			throw e;
		}

		XmlSerializer serializer = Xml.newSerializer();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

		// Relaxed mode lets the parser accept HTML that is not well-formed XML.
		factory.setValidating(false);
		factory.setFeature(Xml.FEATURE_RELAXED, true);
		factory.setNamespaceAware(true);

		XmlPullParser xpp = factory.newPullParser();
		// The whole file is loaded into memory and HTML entities, all but &lt;, are decoded before
		// the relaxed parser sees it.
		xpp.setInput(new StringReader(readFileAsString(Environment
				.getExternalStorageDirectory() + "/myScreenplays/e.html")));

		int eventType = xpp.getEventType();

		String textoAccion = null;
		String header = null;
		String accion = null;
		String lugar = null;
		String intext = null;
		String dn = null;
		// Holds a transition number that arrived after an element had already closed, until the
		// next scene heading takes it.
		String transpendente = null;
		// elementos numbers acc and dia elements inside the current sec from 0 and is reset to -1
		// at every scene heading; entries counts scene headings and is -1 until the first, so the
		// first sec gets numero 1.
		int elementos = -1;
		int entries = -1;
		String _id;
		String _idsec;
		String numerosecuencia;

		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, Boolean.valueOf(true));
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			serializer.startTag(null, "guion");
			serializer.attribute(null, "v", "1");

			// One new id ties the root element, the title rows, the locations and the characters
			// together. The title rows are inserted before parsing, so they remain if the
			// conversion fails later.
			_id = BbddHelper.getID();
			serializer.attribute(null, "id", _id);
			insTitBbdd(_id);

			// Characters are kept without duplicates after stripping "(V.O.)", trimming and
			// uppercasing, so "Ana (V.O.)" and "ANA" both give "ANA".
			HashSet<String> person = new HashSet<String>();

			// The first pass sees START_DOCUMENT, whose name is null. Each loader leaves the
			// parser on the closing p, so the next call moves past the paragraph it consumed.
			do {
				String name = xpp.getName();

				if (name != null) {

					if (name.equals(XML_ELEMENT_TAG)) {
						// Paragraphs with no attributes are skipped.
						if (xpp.getAttributeCount() > 0) {

							String nome = xpp.getAttributeValue(null, "class");
							String attName = xpp.getAttributeName(0);

							// Action, text and class-less paragraphs all become acc; a paragraph
							// whose text is exactly one space is dropped, while an empty one is
							// kept.
							if (nome.equals("action") || nome.equals("")
									|| nome.equals("text")) {

								textoAccion = loadAction(xpp);
								if (!textoAccion.equals(" ")) {
									Log.i(LOGTAG, "caiaqui " + textoAccion);

									elementos++;
									serializer.startTag(null, "acc");
									serializer.attribute(null, "accion", textoAccion);
									serializer.attribute(null, "n",
											String.valueOf(elementos));
									serializer.endTag(null, "acc");
								}

							} else if (nome.equals("shot")) {

								elementos++;
								accion = loadAction(xpp);

								serializer.startTag(null, "acc");
								serializer.attribute(null, "accion",
										accion.toUpperCase());
								serializer.attribute(null, "n",
										String.valueOf(elementos));
								serializer.endTag(null, "acc");

							} else if (nome.equals("character")) {

								// Only stored here; loadChar appends a newline, which stays in the
								// personaje attribute but is trimmed off for the character set.
								personaje = loadChar(xpp);

							} else if (nome.equals("parenthetical")) {
								// The parenthetical waits for the next dialogue and keeps the
								// trailing newline that loadPar adds.
								acotacion = loadPar(xpp);

							} else if (nome.equals("dialog")) {
								elementos++;
								// Written under the open sec, or under the root element when no
								// scene heading has come yet.
								dialogo = loadDia(xpp);

								serializer.startTag(null, "dia");
								serializer.attribute(null, "personaje",
										personaje);
								person.add(personaje.replace("(V.O.)", "")
										.trim().toUpperCase());
								if (acotacion != null) {
									serializer.attribute(null,
											"acotacion", acotacion);
								} else {
									serializer.attribute(null,
											"acotacion", "");
								}

								serializer
										.attribute(null, "dialogo", dialogo);
								serializer.attribute(null, "n",
										String.valueOf(elementos));
								serializer.endTag(null, "dia");
								// Cleared so the parenthetical applies to one dialogue only.
								acotacion = null;

							} else if (nome.equals("sceneheading")) {

								entries++;

								header = loadHeader(xpp).trim();

								// intext is "i" when the uppercased heading starts with the
								// imp_tag_i string, else "e"; dianoche is "n" when it ends with
								// imp_tag_n, else "d".
								if (header.startsWith(getString(R.string.imp_tag_i)))
									intext = "i";
								else
									intext = "e";

								if (header.endsWith(getString(R.string.imp_tag_n)))
									dn = "n";
								else
									dn = "d";

								lugar = elaboraLugar(header);

								// The location is stored with value "1" against the script id for
								// every heading, repeated places included.
								helper.insertarLocalizacions(lugar, "1", _id);

								elementos = -1;

								// The first heading only opens a sec; each later heading closes
								// the previous one first.
								if (entries > 0)
									serializer.endTag(null, "sec");

								_idsec = BbddHelper.getID();
								serializer.startTag(null, "sec");
								numerosecuencia = String.valueOf(entries + 1);

								serializer.attribute(null, "numero",
										numerosecuencia);
								serializer.attribute(null, "intext", intext);
								serializer.attribute(null, "lugar", lugar);
								serializer.attribute(null, "dianoche", dn);
								serializer.attribute(null, "id", _idsec);
								serializer.attribute(null, "t", "0");
								// A transition that arrived after the previous sec's elements is
								// attached here and then cleared.
								if (transpendente != null)
									serializer.attribute(null, "transp", transpendente);
								transpendente = null;

							} else if (nome.equals("transition")) {

								transicion = true;
								header = loadHeader(xpp);
								String transp = elaborarTransicion(header);
								// The number is written as an attribute of the element still open;
								// after an action or dialogue its tag is closed, so the number
								// goes to the next scene heading. replaceTransicions later folds
								// t="0" transp="N" into t="N". A word with no number is dropped.
								if (elementos < 0 && transp != null)
									serializer.attribute(null, "transp", transp);
								else
									transpendente = transp;
							}
						}
					}
				}
				eventType = xpp.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);

			// Closes the last sec only when at least one heading was seen.
			if (entries >= 0)
				serializer.endTag(null, "sec");
			serializer.endTag(null, "guion");
			serializer.endDocument();
			serializer.flush();
			fileos.close();

			// Characters are stored in one call after the whole pass, in the set's unspecified
			// order.
			String[] arrayperson = new String[person.size()];

			person.toArray(arrayperson);
			helper.insertarPersoeiros(arrayperson, null, _id);
		} catch (Exception e) {
			// The task's failure branch removes the notification and tells the user.
			fileos.close();
			throw new IOException(e);
		}

		if (transicion)
			replaceTransicions();

		// The done text and a full bar are pushed and then the notification is cancelled right
		// away, so the completed state is not left on screen.
		notification.contentView.setTextViewText(R.id.status_text,
				getString(R.string.done));
		notification.contentView.setProgressBar(R.id.status_progress, 100,
				100, false);
		notificationManager.notify(42, notification);
		notificationManager.cancel(42);
		// After this close, this instance can no longer write to the database.
		bbdd.close();
		tostaFeito.show();

	}

	/**
	 * Inserts the escaleta row with id, title and an empty URL, and the objetivo row with the
	 * fixed values 120 and 23, keyed by both title and script id.
	 */
	private void insTitBbdd(String _id) {

		ContentValues cvs = new ContentValues();

		cvs.put("_id", _id);
		cvs.put("titulo", titulo);
		cvs.put("URL", "");
		
		bbdd.insert("escaleta", null, cvs);
		// Clearing stops the second insert from carrying the _id and URL columns.
		cvs.clear();

		// ESTABLEZCO O OBXETIVO/TEMPO POR DEFECTO NOVO GUION

		cvs.put("titulo", titulo);
		cvs.put("idguion", _id);
		cvs.put("objetivo", 120);
		cvs.put("defecto", 23);
		bbdd.insert("objetivo", null, cvs);
		cvs.clear();
	}

	/**
	 * The buffer is sized to the file length and filled by a single read call. The result is
	 * HTML-unescaped, but &lt; stays an entity for the parser, so a "<" in the text is no tag.
	 */
	private static String readFileAsString(String filePath)
			throws IOException {
		byte[] buffer = new byte[(int) new File(filePath).length()];
		BufferedInputStream f = null;
		try {
			f = new BufferedInputStream(new FileInputStream(filePath));
			f.read(buffer);
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (IOException ignored) {
				}
			}
		}
		// For example "a &lt; b &amp; c" becomes "a &amp;lt; b &amp; c" and unescapes to "a &lt; b
		// & c". The bytes are decoded with the platform default charset.
		return StringEscapeUtils.unescapeHtml4(new String(buffer).replace("&lt;", "&amp;lt;"));
	}


	static class WiseUrl extends GenericUrl {

		@Key
		String fields;

		@Key
		Boolean reverse;

		@Key
		String orderby;

		@Key
		String sq;

		@Key("title-exact")
		Boolean title_exact;

		@Key
		String title;

		WiseUrl(String encodedUrl) {
			super(encodedUrl);
		}
	}

	/**
	 * Resolves the title inside myScreenplays/scripts and rejects any title whose canonical path
	 * leaves that folder: "../x" resolves to myScreenplays/x and throws IOException. parsearCeltx
	 * and replaceTransicions both call it, so they use the same file.
	 */
	private File scriptFile() throws IOException {
		File base = new File(Environment.getExternalStorageDirectory()
				+ "/myScreenplays/scripts/");
		File file = new File(base, titulo);
		String basePath = base.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid title: " + titulo);
		}
		return file;
	}

	/**
	 * Reads the whole script back, joining lines with "\r\n", merges each t="0" transp="N" pair
	 * for N from 1 to 6 into t="N", and overwrites the file. The pairs are adjacent because t is
	 * the last attribute a sec gets before transp. Errors are only printed, and the completion
	 * notice still follows.
	 */
	private void replaceTransicions() {
		BufferedReader br = null;
		String s;

		try {
			File file = scriptFile();
			br = new BufferedReader(new FileReader(file));
			String oldtext = "";

			while ((s = br.readLine()) != null) {
				oldtext += s + "\r\n";
			}

			br.close();

			String newtext = oldtext
					.replaceAll("t=\"0\" transp=\"5\"", "t=\"5\"")
					.replaceAll("t=\"0\" transp=\"4\"", "t=\"4\"")
					.replaceAll("t=\"0\" transp=\"3\"", "t=\"3\"")
					.replaceAll("t=\"0\" transp=\"2\"", "t=\"2\"")
					.replaceAll("t=\"0\" transp=\"1\"", "t=\"1\"")
					.replaceAll("t=\"0\" transp=\"6\"", "t=\"6\"");

			FileWriter writer = new FileWriter(file);
			writer.write(newtext);
			writer.close();
			return;

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Uppercases the heading, drops colons, trims it, then tests the prefixes imp_trans1 to
	 * imp_trans5 in order, and the first match wins. A heading starting with imp_trans5 gives 5
	 * when it also ends with imp_trans6, else 6; no match gives null.
	 */
	private String elaborarTransicion(String header) {

		String trans;
		String num = null;

		trans = header.toUpperCase().replace(":", "").trim();

		if (trans.startsWith(getString(R.string.imp_trans1)))
			num = "1";
		else if (trans.startsWith(getString(R.string.imp_trans2)))
			num = "2";
		else if (trans.startsWith(getString(R.string.imp_trans3)))
			num = "3";
		else if (trans.startsWith(getString(R.string.imp_trans4)))
			num = "4";
		else if (trans.startsWith(getString(R.string.imp_trans5))) {
			if (trans.endsWith(getString(R.string.imp_trans6))) {
				num = "5";
			} else {
				num = "6";
			}
		}

		return num;

	}

	/**
	 * Turns dots and hyphens into spaces and drops the first and last words: "INT. KITCHEN - DAY"
	 * becomes "INT  KITCHEN   DAY", the text from index 3 up to index 14 is "  KITCHEN  ", and
	 * trimming gives "KITCHEN". A one-word heading, or two words such as "EXT NIGHT", gives the
	 * fallback text.
	 */
	private String elaboraLugar(String header) {
		String lugar = header;
		lugar = lugar.replace(".", " ").replace("-", " ").trim();
		int quitoie, quitodn;

		if (lugar.contains(" ")) {
			quitoie = lugar.indexOf(" ");
			quitodn = lugar.lastIndexOf(" ");
			lugar = lugar.substring(quitoie, quitodn);
		} else {
			lugar = "check header format";
		}
		lugar = lugar.trim();
		if (lugar.length() == 0) {
			lugar = "check header format";
		}
		return lugar;
	}

	/**
	 * Collects every text event up to the closing p, including text inside nested tags, turning
	 * newlines into spaces and double quotes into single quotes. Returns "" when the parser is not
	 * on a p start tag, and otherwise leaves it on the closing p.
	 */
	private String loadAction(XmlPullParser xpp)
			throws XmlPullParserException, IOException {

		StringBuilder sb = new StringBuilder();
		if (xpp.getEventType() == XmlPullParser.START_TAG) {
			String XML_ELEMENT_TAG = "p";
			if (XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0) {
				int eventType = xpp.next();
				while (eventType != XmlPullParser.END_TAG
						|| XML_ELEMENT_TAG.compareTo(xpp.getName()) != 0) {
					if (eventType == XmlPullParser.TEXT) {
						sb.append(xpp.getText().replace("\n", " ")
								.replace("\"", "'"));
					}
					eventType = xpp.next();
				}
				Log.i(LOGTAG, "acc " + sb);
			}
		}
		return sb.toString();

	}

	/**
	 * Same walk as loadAction, but newlines are removed, quotes are kept, and a newline is always
	 * appended, even to an empty name.
	 */
	private String loadChar(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		StringBuilder sb = new StringBuilder();
		if (xpp.getEventType() == XmlPullParser.START_TAG) {
			String XML_ELEMENT_TAG = "p";
			if (XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0) {
				int eventType = xpp.next();
				while (eventType != XmlPullParser.END_TAG
						|| XML_ELEMENT_TAG.compareTo(xpp.getName()) != 0) {
					if (eventType == XmlPullParser.TEXT) {
						sb.append(xpp.getText().replace("\n", ""));
					}
					eventType = xpp.next();
				}
				Log.i(LOGTAG, "char " + sb);
			}
		}
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Same text handling as loadAction, with no newline appended.
	 */
	private String loadDia(XmlPullParser xpp) throws XmlPullParserException,
			IOException {
		StringBuilder sb = new StringBuilder();
		if (xpp.getEventType() == XmlPullParser.START_TAG) {
			String XML_ELEMENT_TAG = "p";
			if (XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0) {
				int eventType = xpp.next();
				while (eventType != XmlPullParser.END_TAG
						|| XML_ELEMENT_TAG.compareTo(xpp.getName()) != 0) {
					if (eventType == XmlPullParser.TEXT) {
						sb.append(xpp.getText().replace("\n", " ")
								.replace("\"", "'"));
					}
					eventType = xpp.next();
				}
				Log.i(LOGTAG, "dia " + sb);
			}
		}
		return sb.toString();
	}

	/**
	 * Same as loadChar: newlines are removed and one newline is appended.
	 */
	private String loadPar(XmlPullParser xpp) throws XmlPullParserException,
			IOException {
		StringBuilder sb = new StringBuilder();
		if (xpp.getEventType() == XmlPullParser.START_TAG) {
			String XML_ELEMENT_TAG = "p";
			if (XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0) {
				int eventType = xpp.next();
				while (eventType != XmlPullParser.END_TAG
						|| XML_ELEMENT_TAG.compareTo(xpp.getName()) != 0) {
					if (eventType == XmlPullParser.TEXT) {
						sb.append(xpp.getText().replace("\n", ""));
					}
					eventType = xpp.next();
				}
				Log.i(LOGTAG, "par " + sb);
			}
		}
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Removes newlines and uppercases the result, so heading and transition prefixes are matched
	 * in uppercase.
	 */
	private String loadHeader(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		StringBuilder sb = new StringBuilder();
		if (xpp.getEventType() == XmlPullParser.START_TAG) {
			String XML_ELEMENT_TAG = "p";
			if (XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0) {
				int eventType = xpp.next();
				while (eventType != XmlPullParser.END_TAG
						|| XML_ELEMENT_TAG.compareTo(xpp.getName()) != 0) {
					if (eventType == XmlPullParser.TEXT) {
						sb.append(xpp.getText().replace("\n", ""));
					}
					eventType = xpp.next();
				}
				Log.i(LOGTAG, "header " + sb);
			}
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Adds the bytes returned by each read overload to a running total and ignores end-of-stream;
	 * the progress runnable reads that total from another thread.
	 */
	public class CountingInputStream extends FilterInputStream {
		private long totalBytes;

		protected CountingInputStream(InputStream in) {
			super(in);
			this.totalBytes = 0;
		}

		public long getTotalBytesRead() {
			return this.totalBytes;
		}

		@Override
		public int read() throws IOException {
			int n = super.read();
			if (n != -1)
				this.totalBytes += 1;
			return n;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			int n = super.read(buffer);
			if (n != -1)
				this.totalBytes += n;
			return n;
		}

		@Override
		public int read(byte[] buffer, int off, int len) throws IOException {
			int n = super.read(buffer, off, len);
			if (n != -1)
				this.totalBytes += n;
			return n;
		}
	}

}

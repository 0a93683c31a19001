/*
 * Runs each cloud job end to end against ServidorNube, a local server on loopback that holds
 * spreadsheets (Folla) made of rows (Fila) and a set of accepted tokens. setUp starts the server,
 * points the app's cloud_origin preference at it, gives the account a token and starts the
 * launcher list. Each test drives export, replace, merge or new screenplay through the real
 * screens, then checks the server's sheets, the screenplay XML and the nubeguion table. Token
 * tests change which tokens the server accepts to force renewal. The helpers wait on background
 * threads by idling the main looper in a bounded loop.
 */
package com.solvefen.cloudengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvefen.AppTestSupport;
import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.filemanager.HelpMerge;
import com.solvefen.filemanager.HelpNewScript;
import com.solvefen.filemanager.HelpReplace;
import com.solvefen.filemanager.HelpTreatment;
import com.solvefen.filemanager.MyScreenplaysActivity;
import com.solvefen.filemanager.PropiedadesDeGuion;
import com.solvefen.helpers.ExportarEnviar;
import com.solvefen.sequencemanager.Secuencias;

import cloudserver.ServidorNube;
import cloudserver.ServidorNube.Fila;
import cloudserver.ServidorNube.Folla;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The cloud jobs, each from the app's start, against the replacement feeds on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CloudEngineTest {

	/**
	 * The token type the account stores its token under; AccountManager returns a stored token
	 * only for the same type string.
	 */
	static final String SCOPE = "oauth2:https://spreadsheets.google.com/feeds";
	final Application ctx = RuntimeEnvironment.getApplication();
	final Account conta = new Account("ana@example.com", "com.google");
	ServidorNube servidor;
	ActivityController<MyScreenplaysActivity> app;

	@Before
	public void setUp() throws Exception {
		// The server and the preferences are set up first, so the launcher screen starts with the
		// cloud origin and the signed-in account already in place.
		servidor = iniciarNube(ctx, conta);
		app = AppTestSupport.startApp();
	}

	/**
	 * Starts the replacement feeds on loopback, points the app at them and signs conta in with
	 * token-1, which the server accepts.
	 */
	public static ServidorNube iniciarNube(Application ctx, Account conta) throws Exception {
		ServidorNube servidor = new ServidorNube(0);
		servidor.start();
		servidor.darToken("token-1");
		// The app reaches the server through this origin, built from the port the server reports.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("cloud_origin", "http://127.0.0.1:" + servidor.porto()).commit();
		// The sign-in service: one Google account holding a token for the spreadsheets scope
		shadowOf(AccountManager.get(ctx)).addAccount(conta);
		AccountManager.get(ctx).setAuthToken(conta, SCOPE, "token-1");
		// The account picked at an earlier sign-in (the platform's account picker has no stand-in)
		ctx.getSharedPreferences("MyPrefs", 0).edit().putString("accountName", conta.name).commit();
		return servidor;
	}

	@After
	public void tearDown() {
		// Stopped after every test, so each test uses its own server instance.
		servidor.stop();
	}

	/** Runs the main looper until cond holds: the tasks and the server work on other threads. */
	static void esperar(BooleanSupplier cond) throws InterruptedException {
		esperar(cond, true);
	}

	static void esperar(BooleanSupplier cond, boolean idle) throws InterruptedException {
		// At most 1500 rounds of 10 ms, about 15 seconds plus idle time, before the final
		// assertion reports a timeout.
		for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
			// With idle false the main looper is left alone, so only background threads can make
			// cond true.
			if (idle) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(10);
		}
		assertTrue("timed out", cond.getAsBoolean());
	}

	static String ler(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Export screen, cloud button, then the cloud screen it opens with share typed: returns that screen. */
	Activity exportar(String nome, String share) throws Exception {
		// The export item of the row's context menu starts ExportarEnviar; choosing the cloud
		// option and then OK starts the cloud screen.
		Intent intent = AppTestSupport.contextMenu(app, nome, R.id.guion_exportar);
		Activity exportar = Robolectric.buildActivity(ExportarEnviar.class, intent).setup().get();
		((RadioButton) exportar.findViewById(R.id.cloud)).setChecked(true);
		exportar.findViewById(R.id.ok).performClick();
		intent = shadowOf(exportar).getNextStartedActivity();
		// The cloud screen class is taken from the intent, so the same helper serves both the
		// first export and the update screen that a second export opens.
		@SuppressWarnings("unchecked")
		final Activity nube = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
		((EditText) nube.findViewById(R.id.editshare)).setText(share);
		nube.findViewById(R.id.ok).performClick();
		// The cloud screen finishing marks the end of the upload, whether it worked or, as with no
		// network, did not.
		esperar(nube::isFinishing);
		return nube;
	}

	/** Follows the only link of a help screen to the spreadsheet list and waits for its titles, or its progress to close. */
	static ListaFollasNube lista(Activity help, String authority) throws Exception {
		TextView texto = (TextView) help.findViewById(R.id.about);
		URLSpan[] links = ((Spanned) texto.getText()).getSpans(0, texto.getText().length(), URLSpan.class);
		links[0].onClick(texto);
		Intent ver = shadowOf(help).getNextStartedActivity();
		// Authorities used in these tests: 0 from the merge help, 1 from the replace help, 2 from
		// the new-script help.
		assertEquals("com.solvefen://" + authority, ver.getDataString());
		assertEquals(ListaFollasNube.class.getName(), help.getPackageManager().resolveActivity(ver, 0).activityInfo.name);
		final ListaFollasNube lista = Robolectric.buildActivity(ListaFollasNube.class, ver).setup().get();
		// Done once the list has rows, or once the progress dialog has closed, as when the server
		// is down and no adapter is ever set.
		esperar(() -> lista.getListAdapter() != null || !ShadowDialog.getLatestDialog().isShowing());
		return lista;
	}

	static List<String> titulos(ListaFollasNube lista) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < lista.getListAdapter().getCount(); i++) {
			t.add((String) lista.getListAdapter().getItem(i));
		}
		return t;
	}

	/** Taps title in the list, then OK on the confirmation it opens, and waits for its done toast. */
	static Activity escoller(ListaFollasNube lista, String title, Class<? extends Activity> confirmacion) throws Exception {
		return escoller(lista, title, confirmacion, () -> true, R.string.done);
	}

	/** As above, with the toast aviso; the main looper stays still until antes holds, so UI-thread callbacks can't run sooner. */
	static Activity escoller(ListaFollasNube lista, String title, Class<? extends Activity> confirmacion, BooleanSupplier antes, int aviso)
			throws Exception {
		ListView lv = lista.getListView();
		// indexOf gives -1 when title is not listed.
		int pos = titulos(lista).indexOf(title);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Intent intent = shadowOf(lista).getNextStartedActivity();
		assertEquals(confirmacion.getName(), intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(confirmacion, intent).setup().get();
		// Counted before OK, so only a toast shown after the tap ends the wait.
		final int toasts = ShadowToast.shownToastCount();
		a.findViewById(R.id.ok).performClick();
		// First waits for antes without idling, then idles until the new toast appears. The toast
		// text must be aviso, which is done by default.
		esperar(antes, false);
		esperar(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(a.getString(aviso), ShadowToast.getTextOfLatestToast());
		return a;
	}

	/** The new screenplay screen's choice of a script from the cloud: returns the help screen it opens. */
	Activity axudaNovoGuion() {
		// The options menu's new-screenplay item opens PropiedadesDeGuion. Its button1 menu offers
		// the cloud script choice, whose started intent opens HelpNewScript.
		shadowOf(app.get()).clickMenuItem(R.id.novoguion);
		Activity props = Robolectric.buildActivity(PropiedadesDeGuion.class, shadowOf(app.get()).getNextStartedActivity())
				.setup().get();
		props.findViewById(R.id.button1).performClick();
		AppTestSupport.pickMenuItem((AlertDialog) ShadowDialog.getLatestDialog(), R.id.script);
		return Robolectric.buildActivity(HelpNewScript.class, shadowOf(props).getNextStartedActivity()).setup().get();
	}

	Activity help(String nome, int item, Class<? extends Activity> clase) {
		Intent intent = AppTestSupport.contextMenu(app, nome, item);
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	/** The nubeguion row of titulo: urlDL, urlWS, email. */
	String[] nubeguion(String titulo) {
		// Opens the app's escaleta.db at version 1 directly to read the row the cloud jobs wrote.
		SQLiteDatabase db = new BbddHelper(ctx, "escaleta.db", null, 1).getReadableDatabase();
		Cursor c = db.rawQuery("select urlDL, urlWS, email from nubeguion where titulo=?", new String[] { titulo });
		// null when the title has no row.
		String[] r = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2) } : null;
		c.close();
		db.close();
		return r;
	}

	/** item and the filled cells of each row, e.g. "h|LOCATION|i|d|0|...". */
	static List<String> filas(Folla f) {
		List<String> l = new ArrayList<String>();
		for (Fila fila : f.filas) {
			StringBuilder s = new StringBuilder();
			for (String v : fila.values()) {
				// Empty cells are left out and the rest are joined by |, in the row's own value
				// order. For example, item h, loc LOCATION and ie i give "h|LOCATION|i|...".
				if (v.length() > 0) {
					s.append(s.length() > 0 ? "|" : "").append(v);
				}
			}
			l.add(s.toString());
		}
		return l;
	}

	@Test
	public void exportToTheCloudMakesTheSpreadsheetRecordsItAndSharesIt() throws Exception {
		String nome = AppTestSupport.newScreenplay(app, "Rain Check");
		File guion = AppTestSupport.scriptFile(nome);
		// The stored XML holds the quote as &quot;, but the exported cell must hold a plain quote
		// mark.
		Files.write(guion.toPath(), ler(guion).replace("New action", "He said &quot;never&quot;.").getBytes("UTF-8"));
		exportar(nome, "bea@example.com, carl@example.com");

		Folla f = servidor.folla("Rain Check");
		List<String> filas = filas(f);
		// One g row, then the scene's h row, then its action a and its dialogue d.
		assertEquals(4, filas.size());
		assertTrue(filas.get(0), filas.get(0).matches("g\\|\\d+"));
		assertTrue(filas.get(1), filas.get(1).matches("h\\|LOCATION\\|i\\|d\\|0\\|\\d+\\|1"));
		assertEquals("a|He said \"never\".|0", filas.get(2));
		// Each dialogue cell keeps the newline that ends its value in the screenplay.
		assertEquals("d|CHARACTER\n|(parenthetical)\n|Dialogue|1", filas.get(3));
		assertEquals("writer", f.permisos.get("bea@example.com"));
		assertEquals("writer", f.permisos.get("carl@example.com"));
		// The export also records in nubeguion the sheet's key, its worksheets feed and the
		// signed-in account's email.
		String[] row = nubeguion(nome);
		assertEquals(f.clave, row[0]);
		assertTrue(row[1], row[1].endsWith("/feeds/worksheets/" + f.clave + "/private/full"));
		assertEquals("ana@example.com", row[2]);
	}

	@Test
	public void exportAgainUpdatesTheRowsOfTheSameSpreadsheet() throws Exception {
		String nome = AppTestSupport.newScreenplay(app, "Rain Check");
		exportar(nome, "");
		Folla f = servidor.folla("Rain Check");
		File guion = AppTestSupport.scriptFile(nome);
		String xml = ler(guion).replace("New action", "Thunder, then rain.");
		Files.write(guion.toPath(), xml.getBytes("UTF-8"));

		// A second export of the same screenplay opens CloudExportUpdate and writes into the
		// existing sheet.
		Activity update = exportar(nome, "");
		assertTrue(update instanceof CloudExportUpdate);
		// The very same Folla instance, so no second sheet was made under this title.
		assertEquals(f, servidor.folla("Rain Check"));
		List<String> filas = filas(f);
		assertEquals(4, filas.size());
		assertEquals("a|Thunder, then rain.|0", filas.get(2));
		assertEquals("d|CHARACTER\n|(parenthetical)\n|Dialogue|1", filas.get(3));
	}

	@Test
	public void theReplaceAndMergeHelpLinksListTheOnlineSpreadsheets() throws Exception {
		String nome = AppTestSupport.newScreenplay(app, "Rain Check");
		servidor.crearFolla("Night Train", "item,loc\ng,\n");
		servidor.crearFolla("Harbour", "item,loc\ng,\n");
		ListaFollasNube lista = lista(help(nome, R.id.replace, HelpReplace.class), "1");
		// Both lists show the sheets' titles in alphabetical order, although the sheets were made
		// in the other order.
		assertEquals(List.of("Harbour", "Night Train"), titulos(lista));
		lista = lista(help(nome, R.id.merge, HelpMerge.class), "0");
		assertEquals(List.of("Harbour", "Night Train"), titulos(lista));
	}

	@Test
	public void replaceTakesTheOnlineRowsIntoTheScreenplay() throws Exception {
		String nome = AppTestSupport.newScreenplay(app, "Rain Check");
		exportar(nome, "");
		// Edited online: the scene moves and the action changes
		Folla f = servidor.folla("Rain Check");
		// Row 1 is the scene and row 2 its action, as the export laid them out.
		f.filas.get(1).put("loc", "HARBOUR");
		f.filas.get(2).put("act", "Gulls over the water.");

		ListaFollasNube lista = lista(help(nome, R.id.replace, HelpReplace.class), "1");
		escoller(lista, "Rain Check", ConfirmacionCrearGuion.class);
		String xml = ler(AppTestSupport.scriptFile(nome));
		assertTrue(xml, xml.contains("lugar=\"HARBOUR\""));
		assertTrue(xml, xml.contains("<acc accion=\"Gulls over the water.\" n=\"0\"/>"));
		// Newlines in attributes are written as &#10;, and the untouched dialogue comes back
		// unchanged.
		assertTrue(xml, xml.contains("<dia personaje=\"CHARACTER&#10;\" acotacion=\"(parenthetical)&#10;\" dialogo=\"Dialogue\" n=\"1\"/>"));
		// Replace keeps the screenplay linked to the same sheet key.
		assertEquals(f.clave, nubeguion(nome)[0]);
	}

	/**
	 * A header of 11 columns, a g row holding the id 777, then two scenes: the first with an
	 * action and a dialogue, the second with an action only. Quoted cells keep their commas.
	 */
	static final String NIGHT_TRAIN = "item,loc,act,ch,par,dia,ie,dn,t,id,n\n" + "g,,,,,,,,,777\n"
			+ "h,\"PLATFORM 9\",,,,,e,n,0,7771,1\n" + "a,,\"Fog, then a whistle.\",,,,,,,,0\n"
			+ "d,,,ANA,,\"Is anyone there?\",,,,,1\n" + "h,\"WAITING ROOM\",,,,,i,n,1,7772,2\n"
			+ "a,,\"A clock ticks.\",,,,,,,,0\n";

	@Test
	public void aNewScreenplayComesFromAnOnlineSpreadsheet() throws Exception {
		// The screenplay exported last keeps its cloud link
		String outro = AppTestSupport.newScreenplay(app, "Rain Check");
		exportar(outro, "");
		Folla f = servidor.crearFolla("Night Train", NIGHT_TRAIN);
		// Authority 2 is the new-script help. The new file is named from the sheet title, with
		// spaces as underscores.
		escoller(lista(axudaNovoGuion(), "2"), "Night Train", ConfirmacionCrearGuion.class);

		// Rows nest under the scene before them; elements sit at child 2k+1, as DomEngine reads them
		Element guion = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(AppTestSupport.scriptFile("Night_Train")).getDocumentElement();
		assertEquals("777", guion.getAttribute("id"));
		// Two sec elements with whitespace text nodes around them give 5 child nodes.
		assertEquals(5, guion.getChildNodes().getLength());
		String xml = ler(AppTestSupport.scriptFile("Night_Train"));
		assertTrue(xml, xml.contains("<sec numero=\"1\" intext=\"e\" lugar=\"PLATFORM 9\" dianoche=\"n\" id=\"7771\" t=\"0\">"));
		Element sec = (Element) guion.getChildNodes().item(1);
		assertEquals("Fog, then a whistle.", ((Element) sec.getChildNodes().item(1)).getAttribute("accion"));
		assertTrue(xml, xml.contains("<dia personaje=\"ANA\" acotacion=\"\" dialogo=\"Is anyone there?\" n=\"1\"/>"));
		sec = (Element) guion.getChildNodes().item(3);
		assertEquals("WAITING ROOM", sec.getAttribute("lugar"));
		assertEquals("A clock ticks.", ((Element) sec.getChildNodes().item(1)).getAttribute("accion"));
		// The second scene holds only its action, so its children are text, acc, text.
		assertEquals(3, sec.getChildNodes().getLength());
		assertEquals(f.clave, nubeguion("Night_Train")[0]);
		// The screenplay exported first keeps its own key.
		assertEquals(servidor.folla("Rain Check").clave, nubeguion(outro)[0]);
		// The list shows it and its scenes screen lists both scenes
		app.pause().resume();
		Activity escenas = Robolectric.buildActivity(Secuencias.class, AppTestSupport.openScreenplay(app, "Night_Train"))
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) escenas.findViewById(android.R.id.list);
		String filas = "";
		for (int i = 0; i < lv.getCount(); i++) {
			filas += lv.getAdapter().getItem(i) + ";";
		}
		assertTrue(filas, filas.contains("PLATFORM 9") && filas.contains("WAITING ROOM"));
	}

	@Test
	public void mergeTakesTheOnlineRowsAndKeepsTheLocalOnesBeyondThem() throws Exception {
		String nome = AppTestSupport.newScreenplay(app, "Rain Check");
		exportar(nome, "");
		Folla f = servidor.folla("Rain Check");
		f.filas.get(2).put("act", "Thunder.");
		// Removing row 3 drops the dialogue online; the merge must still keep the local dialogue.
		f.filas.remove(3);

		escoller(lista(help(nome, R.id.merge, HelpMerge.class), "0"), "Rain Check", ConfirmacionMergeGuion.class);
		String xml = ler(AppTestSupport.scriptFile(nome));
		// The merge output writes a space before />, unlike the replace output, and the assertions
		// match each form as written.
		assertTrue(xml, xml.contains("<acc accion=\"Thunder.\" n=\"0\" />"));
		assertTrue(xml, xml.contains("<dia personaje=\"CHARACTER&#10;\" acotacion=\"(parenthetical)&#10;\" dialogo=\"Dialogue\" n=\"1\" />"));
	}

	@Test
	public void theTreatmentHelpDoesNotMergeTheScreenplaysOwnCloudCopy() throws Exception {
		String nome = AppTestSupport.newScreenplay(app, "Rain Check");
		exportar(nome, "");
		// AsyncTasks now run inline on the calling thread, so a help screen's task has ended by
		// the time its setup returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		help(nome, R.id.treatment, HelpTreatment.class);
		// The text is read from a second help screen, opened after the first.
		TextView texto = (TextView) help(nome, R.id.treatment, HelpTreatment.class).findViewById(R.id.about);
		assertTrue(texto.getText().toString(), texto.getText().toString().contains("has no treatment yet"));
	}

	@Test
	public void anExpiredTokenIsRenewedAndTheDownloadGoesOn() throws Exception {
		String nome = AppTestSupport.newScreenplay(app, "Rain Check");
		exportar(nome, "");
		servidor.folla("Rain Check").filas.get(1).put("loc", "HARBOUR");
		ListaFollasNube lista = lista(help(nome, R.id.replace, HelpReplace.class), "1");
		ListaFollasNube misturar = lista(help(nome, R.id.merge, HelpMerge.class), "0");
		// The stored token expires; the sign-in service holds a new one
		servidor.retirarToken("token-1");
		servidor.darToken("token-2");
		AccountManager.get(ctx).setAuthToken(conta, SCOPE, "token-2");

		// The download runs off the UI thread and renews the token there, with no UI-thread callback
		final SharedPreferences prefs = ctx.getSharedPreferences("MyPrefs", 0);
		// The main looper is kept still until token-2 is saved in MyPrefs, which shows the renewal
		// ran off the UI thread.
		escoller(lista, "Rain Check", ConfirmacionCrearGuion.class, () -> "token-2".equals(prefs.getString("token", null)), R.string.done);
		assertEquals("token-2", ctx.getSharedPreferences("MyPrefs", 0).getString("token", null));
		String xml = ler(AppTestSupport.scriptFile(nome));
		assertTrue(xml, xml.contains("lugar=\"HARBOUR\""));
		// It expires again before a merge, which then takes the rows once
		servidor.retirarToken("token-2");
		servidor.darToken("token-3");
		AccountManager.get(ctx).setAuthToken(conta, SCOPE, "token-3");
		escoller(misturar, "Rain Check", ConfirmacionMergeGuion.class);
		// Splitting on "<sec " gives 2 pieces for exactly one scene, so the merge did not add the
		// rows twice.
		assertEquals(2, ler(AppTestSupport.scriptFile(nome)).split("<sec ").length);
	}

	@Test
	public void aNewScreenplayFromASheetRenewsAnExpiredTokenWithNoCloudCopyYet() throws Exception {
		servidor.crearFolla("Night Train", NIGHT_TRAIN);
		// The list loads with token-1; only the download afterwards needs a renewed token.
		ListaFollasNube lista = lista(axudaNovoGuion(), "2");
		servidor.retirarToken("token-1");
		servidor.darToken("token-2");
		AccountManager.get(ctx).setAuthToken(conta, SCOPE, "token-2");
		escoller(lista, "Night Train", ConfirmacionCrearGuion.class);
		assertTrue(ler(AppTestSupport.scriptFile("Night_Train")).contains("PLATFORM 9"));
	}

	@Test
	public void aRefusedTokenRenewalEndsTheDownloadsAndLeavesTheScreenplay() throws Exception {
		String nome = AppTestSupport.newScreenplay(app, "Rain Check");
		exportar(nome, "");
		String xml = ler(AppTestSupport.scriptFile(nome));
		ListaFollasNube substituir = lista(help(nome, R.id.replace, HelpReplace.class), "1");
		ListaFollasNube misturar = lista(help(nome, R.id.merge, HelpMerge.class), "0");
		// The stored token expires and the sign-in service's new one is refused too
		servidor.retirarToken("token-1");
		// The account hands out token-2, but the server was never given it, so the renewal is
		// refused as well.
		AccountManager.get(ctx).setAuthToken(conta, SCOPE, "token-2");
		escoller(substituir, "Rain Check", ConfirmacionCrearGuion.class, () -> true, R.string.notdone);
		escoller(misturar, "Rain Check", ConfirmacionMergeGuion.class, () -> true, R.string.notdone);
		// Both failures leave the screenplay file exactly as it was.
		assertEquals(xml, ler(AppTestSupport.scriptFile(nome)));
	}

	@Test
	public void aSheetTitledOutsideTheScriptsFolderWritesNothingThere() throws Exception {
		String nome = AppTestSupport.newScreenplay(app, "Rain Check");
		// A title holding ../ would name a path above the scripts folder.
		Folla f = servidor.crearFolla("../Night Train", NIGHT_TRAIN);
		// Merge and replace keep the screenplay's own name; a new screenplay is not written
		escoller(lista(help(nome, R.id.merge, HelpMerge.class), "0"), "../Night Train", ConfirmacionMergeGuion.class);
		assertTrue(ler(AppTestSupport.scriptFile(nome)).contains("PLATFORM 9"));
		f.filas.get(1).put("loc", "PLATFORM 10");
		escoller(lista(help(nome, R.id.replace, HelpReplace.class), "1"), "../Night Train", ConfirmacionCrearGuion.class);
		assertTrue(ler(AppTestSupport.scriptFile(nome)).contains("PLATFORM 10"));
		escoller(lista(axudaNovoGuion(), "2"), "../Night Train", ConfirmacionCrearGuion.class, () -> true, R.string.notdone);
		// No file appears one level above the scripts folder.
		assertFalse(AppTestSupport.scriptFile("../Night_Train").exists());
	}

	@Test
	public void mergeTakesEmptyCellsAndASheetWithNoSceneLeavesTheScreenplay() throws Exception {
		String nome = AppTestSupport.newScreenplay(app, "Rain Check");
		exportar(nome, "");
		// Edited online: the action is cleared and the dialogue row loses its kind
		Folla f = servidor.folla("Rain Check");
		f.filas.get(2).put("act", "");
		// The dialogue row's item cell is emptied.
		f.filas.get(3).put("item", "");
		escoller(lista(help(nome, R.id.merge, HelpMerge.class), "0"), "Rain Check", ConfirmacionMergeGuion.class);
		String xml = ler(AppTestSupport.scriptFile(nome));
		// The emptied action cell reaches the screenplay as an empty attribute.
		assertTrue(xml, xml.contains("<acc accion=\"\" n=\"0\" />"));
		// A sheet with no scene row leaves the screenplay as it was, under the sheet's title
		servidor.crearFolla("Harbour", "item,loc\ng,\n");
		escoller(lista(help(nome, R.id.merge, HelpMerge.class), "0"), "Harbour", ConfirmacionMergeGuion.class);
		// The sheet with only a g row yields a file named after the sheet, identical to the
		// screenplay.
		assertEquals(xml, ler(AppTestSupport.scriptFile("Harbour")));
	}

	@Test
	public void theSheetListShowsAfterTheAccountPromptAndClosesItsProgressWhenTheNetworkFails() throws Exception {
		String nome = AppTestSupport.newScreenplay(app, "Rain Check");
		ListaFollasNube lista = lista(help(nome, R.id.replace, HelpReplace.class), "1");
		servidor.crearFolla("Harbour", "item,loc\ng,\n");
		// Switch Account: the sign-in service asks the user, who allows it
		AccountManager am = AccountManager.get(ctx);
		// Invalidating token-1 and adding an authenticator makes the sign-in ask the user again.
		am.invalidateAuthToken(conta.type, "token-1");
		shadowOf(am).addAuthenticator(conta.type);
		// Menu item 0 is Switch Account; picking the first account in the dialog starts the
		// prompt.
		shadowOf(lista).clickMenuItem(0);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The token is restored before the prompt's result is delivered as RESULT_OK, after which
		// the list loads again.
		am.setAuthToken(conta, SCOPE, "token-1");
		shadowOf(lista).receiveResult(shadowOf(lista).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		esperar(() -> titulos(lista).contains("Harbour"));
		// The list stays open after the prompt.
		assertFalse(lista.isFinishing());

		servidor.stop();
		// With the server stopped, the list's progress closes and no adapter is set.
		assertEquals(null, lista(help(nome, R.id.replace, HelpReplace.class), "1").getListAdapter());
	}

	@Test
	public void withNoNetworkTheListAndTheExportSayNoInternet() throws Exception {
		String nome = AppTestSupport.newScreenplay(app, "Rain Check");
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Application.CONNECTIVITY_SERVICE);
		// Each call replaces the active network, so it ends as a disconnected Wi-Fi network.
		for (int tipo : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, tipo, 0,
					false, NetworkInfo.State.DISCONNECTED));
		}

		Activity help = help(nome, R.id.replace, HelpReplace.class);
		TextView texto = (TextView) help.findViewById(R.id.about);
		((Spanned) texto.getText()).getSpans(0, texto.length(), URLSpan.class)[0].onClick(texto);
		Activity lista = Robolectric.buildActivity(ListaFollasNube.class, shadowOf(help).getNextStartedActivity()).setup().get();
		// With no connection the list finishes at once and shows the nointernet toast.
		assertTrue(lista.isFinishing());
		assertEquals(ctx.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());

		// Toasts are cleared so the next check sees only the export's toast.
		ShadowToast.reset();
		exportar(nome, "bea@example.com");
		assertEquals(ctx.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
		// No sheet was made on the server.
		assertEquals(null, servidor.folla("Rain Check"));
	}
}

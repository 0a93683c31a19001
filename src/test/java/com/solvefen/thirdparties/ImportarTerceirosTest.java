package com.solvefen.thirdparties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvefen.AppTestSupport;
import com.solvefen.R;
import com.solvefen.cloudengine.CloudEngineTest;
import com.solvefen.cloudengine.ListaFollasNube;
import com.solvefen.dialogmanager.DialogosActivity;
import com.solvefen.dialogmanager.nuevoDialogo;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.filemanager.HelpCeltx;
import com.solvefen.filemanager.HelpFinalDraft;
import com.solvefen.filemanager.MyScreenplaysActivity;
import com.solvefen.filemanager.PropiedadesDeGuion;
import com.solvefen.sequencemanager.Secuencias;
import com.solvefen.sequencemanager.nuevaSecuencia;

import cloudserver.ServidorNube;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Import of a Celtx or Final Draft file kept online, from the app's start, against the replacement feeds. */
@RunWith(RobolectricTestRunner.class)
public class ImportarTerceirosTest {

	final Application ctx = RuntimeEnvironment.getApplication();
	final Account conta = new Account("ana@example.com", "com.google");
	ServidorNube servidor;
	boolean parado;
	ActivityController<MyScreenplaysActivity> app;

	@Before
	public void setUp() throws Exception {
		servidor = CloudEngineTest.iniciarNube(ctx, conta);
		app = AppTestSupport.startApp();
	}

	@After
	public void tearDown() {
		if (!parado) {
			servidor.stop();
		}
	}

	static final String KITCHEN = "<html><head><title>Script</title></head><body>\n"
			+ "<p class=\"sceneheading\">INT. KITCHEN - NIGHT</p>\n"
			+ "<p class=\"action\">Ana pours \"coffee\".</p>\n"
			+ "<p class=\"character\">Ana</p>\n"
			+ "<p class=\"parenthetical\">(softly)</p>\n"
			+ "<p class=\"dialog\">Morning.</p>\n"
			+ "<p class=\"transition\">CUT TO:</p>\n"
			+ "<p class=\"sceneheading\">EXT. GARDEN - DAY</p>\n"
			+ "<p class=\"character\">Bob (V.O.)</p>\n"
			+ "<p class=\"dialog\">Who is there?</p>\n"
			+ "<p class=\"sceneheading\">INT. HALL - NIGHT</p>\n"
			+ "<p class=\"transition\">FADE OUT:</p>\n"
			+ "<p class=\"shot\">close on the door</p>\n"
			+ "</body></html>\n";

	static final String PIER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n"
			+ "<FinalDraft DocumentType=\"Script\" Template=\"No\" Version=\"1\">\n<Content>\n"
			+ "<Paragraph Type=\"Scene Heading\"><SceneProperties Length=\"1\" Title=\"x\"><Text>NOTE</Text></SceneProperties>"
			+ "<Text>EXT. PIER - NIGHT</Text></Paragraph>\n"
			+ "<Paragraph Type=\"Action\"><Text>Waves  hit the </Text><Text>posts .</Text></Paragraph>\n"
			+ "<Paragraph Type=\"Character\"><Text>Ana</Text></Paragraph>\n"
			+ "<Paragraph Type=\"Parenthetical\"><Text>( cold )</Text></Paragraph>\n"
			+ "<Paragraph Type=\"Dialogue\"><Text>Hold the rope.</Text>"
			+ "<ScriptNote><Paragraph><Text>a note</Text></Paragraph></ScriptNote></Paragraph>\n"
			+ "<Paragraph Type=\"Transition\"><Text>cut to:</Text></Paragraph>\n"
			+ "<Paragraph Type=\"Scene Heading\"><Text>INT. CABIN - DAY</Text></Paragraph>\n"
			+ "<Paragraph Type=\"Action\"><Text>A</Text></Paragraph>\n"
			+ "<Paragraph Type=\"Shot\"><Text>on the lamp</Text></Paragraph>\n"
			+ "<Paragraph Type=\"Character\"><Text>Bob</Text></Paragraph>\n"
			+ "<Paragraph Type=\"Dialogue\"><Text>Come in.</Text></Paragraph>\n"
			+ "</Content>\n</FinalDraft>\n";

	/** A Celtx project: a zip whose script is the entry with a 15-character name, beside others. */
	static byte[] celtx(String script, String... outras) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		z.putNextEntry(new ZipEntry("project.rdf"));
		z.write("<rdf/>".getBytes("UTF-8"));
		for (int i = 0; i < outras.length; i += 2) {
			z.putNextEntry(new ZipEntry(outras[i]));
			z.write(outras[i + 1].getBytes("UTF-8"));
		}
		z.putNextEntry(new ZipEntry("script-NJR.html"));
		z.write(script.getBytes("UTF-8"));
		z.close();
		return b.toByteArray();
	}

	static void esperar(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", cond.getAsBoolean());
	}

	/** New-screenplay screen, its menu item, the help page's link: the list of online files it opens. */
	ListaFollasNube lista(int item, Class<? extends Activity> help, String authority) throws Exception {
		shadowOf(app.get()).clickMenuItem(R.id.novoguion);
		Activity props = Robolectric.buildActivity(PropiedadesDeGuion.class, shadowOf(app.get()).getNextStartedActivity())
				.setup().get();
		props.findViewById(R.id.button1).performClick();
		AppTestSupport.pickMenuItem((AlertDialog) ShadowDialog.getLatestDialog(), item);
		Activity h = Robolectric.buildActivity(help, shadowOf(props).getNextStartedActivity()).setup().get();
		TextView texto = (TextView) h.findViewById(R.id.about);
		((Spanned) texto.getText()).getSpans(0, texto.length(), URLSpan.class)[0].onClick(texto);
		Intent ver = shadowOf(h).getNextStartedActivity();
		assertEquals("com.solvefen://" + authority, ver.getDataString());
		assertEquals(ListaFollasNube.class.getName(), h.getPackageManager().resolveActivity(ver, 0).activityInfo.name);
		final ListaFollasNube lista = Robolectric.buildActivity(ListaFollasNube.class, ver).setup().get();
		esperar(() -> lista.getListAdapter() != null);
		assertEquals(ctx.getString(R.string.listaceltx), lista.getTitle().toString());
		return lista;
	}

	static List<String> items(ListAdapter a, int menos) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.getCount() - menos; i++) {
			l.add(String.valueOf(a.getItem(i)));
		}
		return l;
	}

	/** Taps title in the list, then OK on the import screen; returns the toast shown at the end. */
	String importar(ListaFollasNube lista, String title, Class<? extends Activity> clase) throws Exception {
		ListView lv = lista.getListView();
		int pos = items(lista.getListAdapter(), 0).indexOf(title);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Intent intent = shadowOf(lista).getNextStartedActivity();
		assertEquals(clase.getName(), intent.getComponent().getClassName());
		return confirmar(clase, intent);
	}

	/** OK on the import screen the intent opens; returns the toast shown at the end. */
	static String confirmar(Class<? extends Activity> clase, Intent intent) throws Exception {
		Activity a = Robolectric.buildActivity(clase, intent).setup().get();
		final int toasts = ShadowToast.shownToastCount();
		a.findViewById(R.id.ok).performClick();
		assertTrue(a.isFinishing());
		// "please wait" at once, then the end of the import
		esperar(() -> ShadowToast.shownToastCount() > toasts + 1);
		return ShadowToast.getTextOfLatestToast();
	}

	String celtxImportado(String titulo, byte[] datos) throws Exception {
		servidor.engadirDocumento(titulo, "application/zip", datos);
		assertEquals(ctx.getString(R.string.done),
				importar(lista(R.id.celtx, HelpCeltx.class, "3"), titulo, CeltxImportActivity.class));
		return ler(titulo.replace(".celtx", "").replace(" ", "_"));
	}

	String fdxImportado(String titulo, String fdx) throws Exception {
		servidor.engadirDocumento(titulo, "application/xml", fdx.getBytes("UTF-8"));
		assertEquals(ctx.getString(R.string.done),
				importar(lista(R.id.finaldraft, HelpFinalDraft.class, "4"), titulo, FinalDraftImportActivity.class));
		return ler(titulo.replace(".fdx", "").replace(" ", "_"));
	}

	static String ler(String nome) throws Exception {
		return new String(Files.readAllBytes(AppTestSupport.scriptFile(nome).toPath()), "UTF-8");
	}

	/** Each sec as "numero:intext:lugar:dianoche:t" followed by its elements' attributes. */
	static List<String> escenas(String nome) throws Exception {
		Element guion = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(AppTestSupport.scriptFile(nome))
				.getDocumentElement();
		List<String> l = new ArrayList<String>();
		NodeList secs = guion.getElementsByTagName("sec");
		for (int i = 0; i < secs.getLength(); i++) {
			Element s = (Element) secs.item(i);
			// elements sit at child 2k+1, as DomEngine reads them
			assertEquals(s, guion.getChildNodes().item(2 * i + 1));
			String e = s.getAttribute("numero") + ":" + s.getAttribute("intext") + ":" + s.getAttribute("lugar") + ":"
					+ s.getAttribute("dianoche") + ":" + s.getAttribute("t");
			for (int k = 1; k < s.getChildNodes().getLength(); k += 2) {
				Element el = (Element) s.getChildNodes().item(k);
				e += el.getTagName().equals("acc") ? "|acc:" + el.getAttribute("accion") + ":" + el.getAttribute("n")
						: "|dia:" + el.getAttribute("personaje") + ":" + el.getAttribute("acotacion") + ":"
								+ el.getAttribute("dialogo") + ":" + el.getAttribute("n");
			}
			l.add(e);
		}
		return l;
	}

	List<String> consulta(String sql, String... args) {
		SQLiteDatabase db = new BbddHelper(ctx, "escaleta.db", null, 1).getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		List<String> l = new ArrayList<String>();
		while (c.moveToNext()) {
			l.add(c.getString(0));
		}
		c.close();
		db.close();
		return l;
	}

	/**
	 * Opens the screenplay from the app's list: checks the scenes its scenes screen lists, the elements
	 * the scene editor lists for scene 1, and the places and characters the new scene and new dialogue
	 * screens offer.
	 */
	void abrir(String nome, List<String> lugares, List<String> elementos, List<String> personaxes) throws Exception {
		app.pause().resume();
		ActivityController<Secuencias> sec = Robolectric.buildActivity(Secuencias.class, AppTestSupport.openScreenplay(app, nome))
				.setup();
		AppTestSupport.runStartedServices();
		ListView lv = (ListView) sec.get().findViewById(android.R.id.list);
		List<String> filas = items(lv.getAdapter(), 1);
		for (int i = 0; i < filas.size(); i++) {
			assertEquals("Sc." + (i + 1) + " " + lugares.get(i), filas.get(i));
		}
		assertEquals(lugares.size(), filas.size());
		assertTrue(shadowOf(sec.get()).clickMenuItem(R.id.novasecuencia));
		Activity nova = Robolectric.buildActivity(nuevaSecuencia.class, shadowOf(ctx).getNextStartedActivity()).setup().get();
		assertTrue(items(((AutoCompleteTextView) nova.findViewById(R.id.header_location)).getAdapter(), 0).containsAll(lugares));

		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent i = shadowOf(ctx).getNextStartedActivity();
		assertEquals(DialogosActivity.class.getName(), i.getComponent().getClassName());
		ActivityController<DialogosActivity> escena = Robolectric.buildActivity(DialogosActivity.class, i).setup();
		AppTestSupport.runStartedServices();
		lv = (ListView) escena.get().findViewById(android.R.id.list);
		assertEquals(elementos, items(lv.getAdapter(), 2));
		shadowOf(escena.get()).clickMenuItem(R.id.novodialogo);
		Activity d = Robolectric.buildActivity(nuevoDialogo.class, shadowOf(ctx).getNextStartedActivity()).setup().get();
		List<String> ofrecidos = items(((AutoCompleteTextView) d.findViewById(R.id.editPer)).getAdapter(), 0);
		ofrecidos.sort(null);
		assertEquals(personaxes, ofrecidos);
	}

	@Test
	public void aCeltxFileBecomesAScreenplay() throws Exception {
		servidor.engadirDocumento("Pier.fdx", "application/xml", PIER.getBytes("UTF-8"));
		servidor.engadirDocumento("Kitchen.celtx", "application/zip", celtx(KITCHEN));
		ListaFollasNube lista = lista(R.id.celtx, HelpCeltx.class, "3");
		// only the Celtx files are listed
		assertEquals(Arrays.asList("Kitchen.celtx"), items(lista.getListAdapter(), 0));
		assertEquals(ctx.getString(R.string.done), importar(lista, "Kitchen.celtx", CeltxImportActivity.class));

		// The CUT TO: that ends the kitchen scene goes to the next heading; FADE OUT: right after one stays with it
		assertEquals(Arrays.asList("1:i:KITCHEN:n:0|acc:Ana pours 'coffee'.:0|dia:Ana\n:(softly)\n:Morning.:1",
				"2:e:GARDEN:d:1|dia:Bob (V.O.)\n::Who is there?:0", "3:i:HALL:n:6|acc:CLOSE ON THE DOOR:0"), escenas("Kitchen"));
		String xml = ler("Kitchen");
		assertTrue(xml, xml.trim().endsWith("</guion>") && !xml.contains("transp"));
		assertNull(shadowOf((NotificationManager) ctx.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(42));
		abrir("Kitchen", Arrays.asList("KITCHEN", "GARDEN", "HALL"), Arrays.asList("Ana pours 'coffee'.", "Ana\n(softly)\nMorning."),
				Arrays.asList("ANA", "BOB"));
	}

	@Test
	public void aFinalDraftFileBecomesAScreenplay() throws Exception {
		servidor.engadirDocumento("Kitchen.celtx", "application/zip", celtx(KITCHEN));
		servidor.engadirDocumento("Pier.fdx", "application/xml", PIER.getBytes("UTF-8"));
		ListaFollasNube lista = lista(R.id.finaldraft, HelpFinalDraft.class, "4");
		assertEquals(Arrays.asList("Pier.fdx"), items(lista.getListAdapter(), 0));
		assertEquals(ctx.getString(R.string.done), importar(lista, "Pier.fdx", FinalDraftImportActivity.class));

		assertEquals(Arrays.asList("1:e:PIER:n:0|acc:Waves hit the posts.:0|dia:Ana\n:(cold)\n:Hold the rope.:1|acc:CUT TO::2",
				"2:i:CABIN:d:0|acc:ON THE LAMP:0|dia:Bob\n::Come in.:1"), escenas("Pier"));
		abrir("Pier", Arrays.asList("PIER", "CABIN"), Arrays.asList("Waves hit the posts.", "Ana\n(cold)\nHold the rope.", "CUT TO:"),
				Arrays.asList("ANA", "BOB"));
	}

	@Test
	public void importingOntoAnExistingTitleDropsItsOldRowsFirst() throws Exception {
		String nome = AppTestSupport.newScreenplay(app, "Night Train");
		String vello = consulta("select _id from escaleta where titulo=?", nome).get(0);
		celtxImportado("Night Train.celtx", celtx(KITCHEN));

		String novo = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(AppTestSupport.scriptFile(nome))
				.getDocumentElement().getAttribute("id");
		assertFalse(novo.equals(vello));
		assertEquals(Arrays.asList(novo), consulta("select _id from escaleta where titulo=?", nome));
		assertEquals(Arrays.asList(novo), consulta("select idguion from objetivo where titulo=?", nome));
		assertEquals("1:i:KITCHEN:n:0", escenas(nome).get(0).split("\\|")[0]);
	}

	@Test
	public void withNoNetworkTheImportSaysSoAndLeavesNothing() throws Exception {
		servidor.engadirDocumento("Lost.celtx", "application/zip", celtx(KITCHEN));
		ListaFollasNube lista = lista(R.id.celtx, HelpCeltx.class, "3");
		servidor.stop();
		parado = true;
		assertEquals(ctx.getString(R.string.nointernet), importar(lista, "Lost.celtx", CeltxImportActivity.class));
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Application.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		assertFalse(AppTestSupport.scriptFile("Lost").exists());
		assertTrue(consulta("select _id from escaleta where titulo=?", "Lost").isEmpty());
	}

	@Test
	public void celtxRulesTheScriptEntryEntitiesEmptyParagraphsAndHeadings() throws Exception {
		String script = "<html><body>\n<p class=\"sceneheading\">ext. roof - night</p>\n"
				+ "<p class=\"action\"> </p>\n<p class=\"\">Caf&eacute; lights.</p>\n<p class=\"text\">Wind. I &lt;3 NY.</p>\n"
				+ "<p class=\"character\">Ana</p>\n<p class=\"parenthetical\">(low)</p>\n<p class=\"dialog\">One.</p>\n"
				+ "<p class=\"dialog\">Two.</p>\n<p class=\"character\">Ana (V.O.)</p>\n<p class=\"dialog\">Three.</p>\n"
				+ "<p class=\"sceneheading\">INT. HALL</p>\n<p class=\"transition\">BACK TO:</p>\n<p class=\"action\">Dark.</p>\n</body></html>\n";
		// Only the entry with a 15-character .html name is the script
		celtxImportado("Roof.celtx", celtx(script, "index.html", "<p class=\"action\">Not this.</p>", "script-NJRX.html",
				"<p class=\"action\">Nor this.</p>"));

		// a lone space makes no action; a parenthetical goes with the next dialogue only; a character stays;
		// &lt; stays text; a transition with no number is dropped
		assertEquals(Arrays.asList("1:e:ROOF:n:0|acc:Café lights.:0|acc:Wind. I <3 NY.:1|dia:Ana\n:(low)\n:One.:2|dia:Ana\n::Two.:3"
				+ "|dia:Ana (V.O.)\n::Three.:4", "2:i:check header format:d:0|acc:Dark.:0"), escenas("Roof"));
		String id = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(AppTestSupport.scriptFile("Roof"))
				.getDocumentElement().getAttribute("id");
		// the voice-over counts as the same character
		assertEquals(Arrays.asList("ANA"), consulta("select personaje from personajes, apariciones where id=idpersonaje and idguion=?", id));
	}

	@Test
	public void aScriptWithNoSceneHeadingKeepsItsElementsAndCast() throws Exception {
		celtxImportado("Memo.celtx", celtx(KITCHEN.replace("sceneheading", "action")));
		fdxImportado("Note.fdx", PIER.replace("Scene Heading", "Action"));
		for (String nome : new String[] { "Memo", "Note" }) {
			assertTrue(ler(nome), ler(nome).trim().endsWith("</guion>"));
			assertEquals(Arrays.asList("ANA", "BOB"), consulta("select personaje from personajes, apariciones, escaleta"
					+ " where id=idpersonaje and apariciones.idguion=escaleta._id and titulo=? order by 1", nome));
		}
	}

	@Test
	public void aScriptThatCannotBeConvertedOrWrittenIsNotAnnouncedAsDone() throws Exception {
		String falla = ctx.getString(R.string.nointernet);
		// a character XML cannot hold (a word processor's line break), a file cut short, a script file that cannot be opened
		servidor.engadirDocumento("Tab.celtx", "application/zip", celtx(KITCHEN.replace("Morning.", "Morn\u000bing.")));
		assertEquals(falla, importar(lista(R.id.celtx, HelpCeltx.class, "3"), "Tab.celtx", CeltxImportActivity.class));
		servidor.engadirDocumento("Cut.fdx", "application/xml", PIER.substring(0, 600).getBytes("UTF-8"));
		assertEquals(falla, importar(lista(R.id.finaldraft, HelpFinalDraft.class, "4"), "Cut.fdx", FinalDraftImportActivity.class));
		assertTrue(AppTestSupport.scriptFile("Shut").mkdirs());
		servidor.engadirDocumento("Shut.celtx", "application/zip", celtx(KITCHEN));
		assertEquals(falla, importar(lista(R.id.celtx, HelpCeltx.class, "3"), "Shut.celtx", CeltxImportActivity.class));
		assertTrue(AppTestSupport.scriptFile("Shut2").mkdirs());
		servidor.engadirDocumento("Shut2.fdx", "application/xml", PIER.getBytes("UTF-8"));
		assertEquals(falla, importar(lista(R.id.finaldraft, HelpFinalDraft.class, "4"), "Shut2.fdx", FinalDraftImportActivity.class));
	}

	@Test
	public void aDownloadWithNoContentLengthIsImported() throws Exception {
		byte[] zip = celtx(KITCHEN);
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/", ex -> {
			// length 0: a chunked reply, with no Content-Length
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(ex.getRequestURI().getPath().endsWith(".fdx") ? PIER.getBytes("UTF-8") : zip);
			ex.close();
		});
		s.start();
		String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/d.";
		assertEquals(ctx.getString(R.string.done), confirmar(CeltxImportActivity.class, new Intent(ctx, CeltxImportActivity.class)
				.putExtra("urlnova", url + "celtx").putExtra("titulo", "Chunked.celtx")));
		assertEquals(ctx.getString(R.string.done), confirmar(FinalDraftImportActivity.class,
				new Intent(ctx, FinalDraftImportActivity.class).putExtra("urlnova", url + "fdx").putExtra("titulo", "Pier.fdx")));
		s.stop(0);
		assertEquals(3, escenas("Chunked").size());
		assertEquals(2, escenas("Pier").size());
	}
}

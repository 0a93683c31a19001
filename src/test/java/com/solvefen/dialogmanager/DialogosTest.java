package com.solvefen.dialogmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvefen.AppTestSupport;
import com.solvefen.R;
import com.solvefen.clipboardmanager.ClipBoardStorage;
import com.solvefen.cloudengine.ClaseGuionNube;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.filemanager.MyScreenplaysActivity;
import com.solvefen.helpers.DomEngine;
import com.solvefen.helpers.servGenerarPrevParcial;
import com.solvefen.sequencemanager.Secuencias;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The scene editor's jobs, each from the app's start on a screenplay made from the template. */
@RunWith(RobolectricTestRunner.class)
public class DialogosTest {

	/**
	 * The test application: its shadow queues the activities started through the app context, and
	 * the tests cast it to ClipBoardStorage to read and set the clipboard.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MyScreenplaysActivity> inicio;
	private ActivityController<DialogosActivity> escena;
	private ListView lv;
	/**
	 * Screenplay file name and 1-based scene number; elementos uses them to find the open scene's
	 * sec element in the file.
	 */
	private String guion;
	private int noSec;

	/** Makes the screenplay "Proba" from the template (one scene: an action and a dialogue) and opens its scene 1. */
	private void abrirEscena() throws Exception {
		inicio = AppTestSupport.startApp();
		// Scene 1, since the template screenplay has exactly one scene.
		abrirEscena(AppTestSupport.newScreenplay(inicio, "Proba"), 1);
	}

	/** Opens screenplay file f from the app's list, then taps its scene sec in the scenes list. */
	private void abrirEscena(String f, int sec) throws Exception {
		guion = f;
		noSec = sec;
		Intent i = AppTestSupport.openScreenplay(inicio, f);
		// The screen below is paused before the next one is built, as Android does when a new
		// screen comes to the front.
		inicio.pause();
		ActivityController<Secuencias> secuencias = Robolectric.buildActivity(Secuencias.class, i).setup();
		// Runs the services the scenes list started during setup, so their work is done before its
		// list is read and tapped.
		AppTestSupport.runStartedServices();
		ListView l = (ListView) secuencias.get().findViewById(android.R.id.list);
		// List positions are 0-based while scene numbers start at 1, so scene sec is at position
		// sec - 1.
		l.performItemClick(l.getAdapter().getView(sec - 1, null, l), sec - 1, sec - 1);
		// Takes the intent the tap queued on the scenes list, which must name DialogosActivity;
		// the scene screen is then built from that intent.
		i = shadowOf(secuencias.get()).getNextStartedActivity();
		assertEquals(DialogosActivity.class.getName(), i.getComponent().getClassName());
		secuencias.pause();
		escena = Robolectric.buildActivity(DialogosActivity.class, i).setup();
		AppTestSupport.runStartedServices();
		lv = (ListView) escena.get().findViewById(android.R.id.list);
	}

	/** Starts the screen that intent i names over the scene list. */
	private <T extends Activity> ActivityController<T> abrir(Class<T> c, Intent i) {
		// Fails the test if the tap or menu item led to a different screen than the one expected.
		assertEquals(c.getName(), i.getComponent().getClassName());
		escena.pause();
		return Robolectric.buildActivity(c, i).setup();
	}

	/** Back to the scene list once the screen on top has finished. */
	private void volver(ActivityController<? extends Activity> pantalla) throws Exception {
		// The top screen must have finished by itself, for example after ok or del, before the
		// scene list comes back.
		assertTrue(pantalla.get().isFinishing());
		// The scene list is resumed before the top screen is torn down, which is the order Android
		// uses when returning.
		escena.resume();
		pantalla.pause().stop().destroy();
		// Runs services started on resume, such as the preview rebuild, so the file and preview
		// show the edit before the asserts.
		AppTestSupport.runStartedServices();
	}

	/**
	 * Taps row pos and returns the next intent queued on the application. This is null if the tap
	 * started nothing. With n elements, rows 0..n-1 are elements, row n is new dialogue and row
	 * n+1 is new action.
	 */
	private Intent tocar(int pos) throws Exception {
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		AppTestSupport.runStartedServices();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Idling the main looper lets the list lay out its children. getChildAt counts from the first
	 * visible row, so pos is shifted by getFirstVisiblePosition. The context menu shows as an
	 * AlertDialog, and its item is chosen by id.
	 */
	private void menuContexto(int pos, int itemId) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		lv.showContextMenuForChild(lv.getChildAt(pos - lv.getFirstVisiblePosition()));
		AppTestSupport.pickMenuItem((AlertDialog) ShadowDialog.getLatestDialog(), itemId);
		AppTestSupport.runStartedServices();
	}

	private List<String> filas() {
		List<String> l = new ArrayList<String>();
		// The last two rows are the create-new-dialogue and create-new-action rows. With 4 rows,
		// only rows 0 and 1 are read.
		for (int i = 0; i < lv.getCount() - 2; i++) {
			l.add((String) lv.getAdapter().getItem(i));
		}
		return l;
	}

	/** The elements of the open scene, read back from the file. */
	private List<Element> elementos() throws Exception {
		Node sec = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(AppTestSupport.scriptFile(guion))
				.getElementsByTagName("sec").item(noSec - 1);
		List<Element> l = new ArrayList<Element>();
		for (Node n = sec.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Whitespace text nodes between elements are skipped, so indexes match element
			// positions.
			if (n instanceof Element) {
				l.add((Element) n);
			}
		}
		return l;
	}

	/** name:attributes of each element of the scene, e.g. "acc:New action:0". */
	private List<String> contido() throws Exception {
		List<String> l = new ArrayList<String>();
		for (Element e : elementos()) {
			// Any element that is not acc is formatted as a dialogue. The saved personaje and
			// acotacion keep the newline and parentheses the app writes, as in
			// "dia:MARY\n:(whispering)\n:...".
			l.add(e.getTagName().equals("acc") ? "acc:" + e.getAttribute("accion") + ":" + e.getAttribute("n")
					: "dia:" + e.getAttribute("personaje") + ":" + e.getAttribute("acotacion") + ":"
							+ e.getAttribute("dialogo") + ":" + e.getAttribute("n"));
		}
		return l;
	}

	private static void escribir(Activity a, int id, String texto) {
		((EditText) a.findViewById(id)).setText(texto);
	}

	private static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Registers a made-up activity for ACTION_RECOGNIZE_SPEECH in the shadow package manager, so
	 * that intent resolves. Tests that dictate call this before opening the editor.
	 */
	private static void recoñecedor() {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "voz";
		ri.activityInfo.name = "voz.Recoñecedor";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
	}

	/** Taps listen and answers the RecognizerIntent with what the recogniser heard. */
	private static void ditar(Activity a, String... oido) {
		a.findViewById(R.id.listen).performClick();
		// The listen button starts the recogniser for a result. receiveResult then hands back
		// RESULT_OK with the given phrases as EXTRA_RESULTS, in order.
		Intent voz = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voz.getAction());
		shadowOf(a).receiveResult(voz, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(oido))));
	}

	private WebView vistaPrevia() {
		// The preview WebView sits somewhere inside the pager's view tree, not at a fixed child
		// index.
		return buscarWebView((ViewGroup) escena.get().findViewById(R.id.pager));
	}

	/**
	 * Depth-first search that returns the first WebView found, or null if the tree has none. A
	 * matching subgroup is searched twice: once to test it and once to return its result.
	 */
	private static WebView buscarWebView(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof WebView) {
				return (WebView) v;
			}
			if (v instanceof ViewGroup && buscarWebView((ViewGroup) v) != null) {
				return buscarWebView((ViewGroup) v);
			}
		}
		return null;
	}

	private static long contar(String sql, String... args) {
		// Opens escaleta.db through BbddHelper at version 1 for each count. longForQuery returns
		// the first column of the first row, and the database is closed again each time.
		SQLiteDatabase db = new BbddHelper(RuntimeEnvironment.getApplication(), "escaleta.db", null, 1).getReadableDatabase();
		long n = DatabaseUtils.longForQuery(db, sql, args);
		db.close();
		return n;
	}

	@Test
	public void abrirUnhaEscenaListaAccionsEDialogosEnOrde() throws Exception {
		abrirEscena();
		assertEquals(Arrays.asList("New action", "CHARACTER\n(parenthetical)\nDialogue"), filas());
		// Two elements plus the two trailing create rows make 4. Row 2 creates a dialogue and row
		// 3 creates an action.
		assertEquals(4, lv.getCount());
		assertEquals(app.getString(R.string.createnewdia), ((TextView) lv.getAdapter().getView(2, null, lv)).getText());
		assertEquals(app.getString(R.string.createnewact), ((TextView) lv.getAdapter().getView(3, null, lv)).getText());
	}

	@Test
	public void engadirUnhaAccionConVoz() throws Exception {
		abrirEscena();
		shadowOf(escena.get()).clickMenuItem(R.id.novaaccion);
		// Reading the intent the menu item queued also removes it, so tocar(3) below returns the
		// tap's intent and not this one.
		assertEquals(nuevaAccion.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		recoñecedor();
		ActivityController<nuevaAccion> a = abrir(nuevaAccion.class, tocar(3));
		escribir(a.get(), R.id.editAcc, "She opens");
		// Of the two candidates, only the first is used: it is appended after a space, so "She
		// opens" becomes "She opens the door".
		ditar(a.get(), "the door", "the floor");
		assertEquals("She opens the door", texto(a.get(), R.id.editAcc));
		a.get().findViewById(R.id.ok).performClick();
		volver(a);
		// The new action is added after the two template elements, at index 2 with n=2.
		assertEquals("acc:She opens the door:2", contido().get(2));
		assertEquals("She opens the door", filas().get(2));
	}

	@Test
	public void unhaAccionQueNonSeGardaAvisaEQuedaAberta() throws Exception {
		abrirEscena();
		ActivityController<nuevaAccion> a = abrir(nuevaAccion.class, tocar(3));
		escribir(a.get(), R.id.editAcc, "She opens the door");
		// With the file deleted, saving fails. The editor must then stay open and show the notdone
		// toast.
		AppTestSupport.scriptFile(guion).delete();
		a.get().findViewById(R.id.ok).performClick();
		assertFalse(a.get().isFinishing());
		assertEquals(app.getString(R.string.notdone), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void engadirUnDialogoRexistraPersonaxeEAcotacion() throws Exception {
		abrirEscena();
		shadowOf(escena.get()).clickMenuItem(R.id.novodialogo);
		assertEquals(nuevoDialogo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		recoñecedor();
		ActivityController<nuevoDialogo> d = abrir(nuevoDialogo.class, tocar(2));
		escribir(d.get(), R.id.editPer, "Mary");
		escribir(d.get(), R.id.editAco, "whispering");
		escribir(d.get(), R.id.editDia, "Hello,");
		ditar(d.get(), "who is there");
		d.get().findViewById(R.id.ok).performClick();
		volver(d);
		// "Mary" is saved as "MARY", "whispering" is wrapped as "(whispering)", and the dictated
		// phrase is appended after a space to "Hello,".
		assertEquals("dia:MARY\n:(whispering)\n:Hello, who is there:2", contido().get(2));
		assertEquals("MARY\n(whispering)\nHello, who is there", filas().get(2));
		assertEquals(1, contar("select count(*) from personajes where personaje=?", "MARY"));
		// The parenthetical is stored without the parentheses that the file adds.
		assertEquals(1, contar("select count(*) from acotaciones where acotaciones=?", "whispering"));

		// The next new dialogue suggests them; without a parenthetical none is written or stored.
		d = abrir(nuevoDialogo.class, tocar(3));
		// The stored character and parenthetical are the first suggestions in the autocomplete
		// fields.
		assertEquals("MARY", ((android.widget.AutoCompleteTextView) d.get().findViewById(R.id.editPer)).getAdapter().getItem(0));
		assertEquals("whispering", ((android.widget.AutoCompleteTextView) d.get().findViewById(R.id.editAco)).getAdapter().getItem(0));
		escribir(d.get(), R.id.editPer, "joe");
		escribir(d.get(), R.id.editDia, "Me.");
		d.get().findViewById(R.id.ok).performClick();
		volver(d);
		// "joe" becomes "JOE\n" and the empty parenthetical leaves the acotacion attribute empty.
		// The element lands at index 3 with n=3.
		assertEquals("dia:JOE\n::Me.:3", contido().get(3));
		// Still one row: an empty parenthetical adds nothing to acotaciones.
		assertEquals(1, contar("select count(*) from acotaciones"));
	}

	@Test
	public void editarEEliminarUnhaAccion() throws Exception {
		abrirEscena();
		Intent i = tocar(0);
		// Tapping an action row passes its text as the DomEngine.acc extra, which the editor then
		// shows.
		assertEquals("New action", i.getStringExtra(DomEngine.acc));
		ActivityController<EditorDeDescripcion> e = abrir(EditorDeDescripcion.class, i);
		assertEquals("New action", texto(e.get(), R.id.editAcc));
		escribir(e.get(), R.id.editAcc, "Night falls.");
		e.get().findViewById(R.id.ok).performClick();
		volver(e);
		// Editing the text keeps the element's n at 0.
		assertEquals("acc:Night falls.:0", contido().get(0));
		assertEquals("Night falls.", filas().get(0));

		e = abrir(EditorDeDescripcion.class, tocar(0));
		e.get().findViewById(R.id.del).performClick();
		volver(e);
		// After row 0 is deleted, the remaining dialogue is renumbered from n=1 to n=0.
		assertEquals(Arrays.asList("dia:CHARACTER\n:(parenthetical)\n:Dialogue:0"), contido());
		assertEquals(Arrays.asList("CHARACTER\n(parenthetical)\nDialogue"), filas());
	}

	@Test
	public void editarEEliminarUnDialogo() throws Exception {
		abrirEscena();
		ActivityController<EditorDeDialogo> e = abrir(EditorDeDialogo.class, tocar(1));
		assertEquals("CHARACTER", texto(e.get(), R.id.editPer));
		assertEquals("parenthetical", texto(e.get(), R.id.editAco));
		assertEquals("Dialogue", texto(e.get(), R.id.editDia));
		escribir(e.get(), R.id.editPer, "John");
		escribir(e.get(), R.id.editAco, "softly");
		escribir(e.get(), R.id.editDia, "Bye.");
		e.get().findViewById(R.id.ok).performClick();
		volver(e);
		assertEquals("dia:JOHN\n:(softly)\n:Bye.:1", contido().get(1));
		// The new name counts among the screenplay's characters
		assertEquals(1, contar("select count(*) from personajes, apariciones where id=idpersonaje and personaje=?", "JOHN"));

		e = abrir(EditorDeDialogo.class, tocar(1));
		assertEquals("softly", texto(e.get(), R.id.editAco));
		e.get().findViewById(R.id.del).performClick();
		volver(e);
		// After the dialogue is deleted, the action keeps n=0.
		assertEquals(Arrays.asList("acc:New action:0"), contido());
		assertEquals(Arrays.asList("New action"), filas());
	}

	@Test
	public void copiarCortarEliminarEPegarElementos() throws Exception {
		abrirEscena();
		ClipBoardStorage clip = (ClipBoardStorage) app;
		menuContexto(0, R.id.elemento_copiar);
		// A copied action is held on the clipboard with item type "a".
		assertEquals("a", clip.getClipBoard().get(0).getItem());
		shadowOf(escena.get()).clickMenuItem(R.id.paste);
		// Paste appends at the end of the scene: index 2 with n=2.
		assertEquals("acc:New action:2", contido().get(2));

		menuContexto(1, R.id.elemento_cortar);
		// Cutting row 1, the dialogue, leaves two actions renumbered 0 and 1. The clipboard holds
		// the dialogue's fields without the newline or parentheses.
		assertEquals(Arrays.asList("acc:New action:0", "acc:New action:1"), contido());
		assertEquals("CHARACTER|parenthetical|Dialogue",
				clip.getClipBoard().get(0).getCh() + "|" + clip.getClipBoard().get(0).getPar() + "|" + clip.getClipBoard().get(0).getDia());
		shadowOf(escena.get()).clickMenuItem(R.id.paste);
		assertEquals("dia:CHARACTER\n:(parenthetical)\n:Dialogue:2", contido().get(2));
		// Pasting the dialogue leaves exactly one row for its parenthetical, not a second copy.
		assertEquals(1, contar("select count(*) from acotaciones where acotaciones=?", "parenthetical"));

		menuContexto(0, R.id.elemento_eliminar);
		// Deleting row 0, the first action, leaves the copied action and the pasted dialogue,
		// renumbered 0 and 1.
		assertEquals(Arrays.asList("acc:New action:0", "dia:CHARACTER\n:(parenthetical)\n:Dialogue:1"), contido());
		assertEquals(Arrays.asList("New action", "CHARACTER\n(parenthetical)\nDialogue"), filas());

		// A whole scene can't be pasted inside one; an empty clipboard pastes nothing.
		clip.limpiarClipBoard();
		clip.engadirAoClipBoard(new ClaseGuionNube("h", "LOCATION", null, null, null, null, "i", "d", "0", "7", "1"));
		shadowOf(escena.get()).clickMenuItem(R.id.paste);
		assertEquals(app.getString(R.string.nopaste), ShadowToast.getTextOfLatestToast());
		clip.limpiarClipBoard();
		shadowOf(escena.get()).clickMenuItem(R.id.paste);
		assertEquals(app.getString(R.string.cliptoastempty), ShadowToast.getTextOfLatestToast());
		// Neither refused paste changed the scene: it still has two elements.
		assertEquals(2, contido().size());
	}

	@Test
	public void reordenarArrastrando() throws Exception {
		abrirEscena();
		View dia = lv.getChildAt(1), acc = lv.getChildAt(0);
		// Both touches are near the left edge, a tenth of the list's width.
		int x = lv.getWidth() / 10;
		long t = SystemClock.uptimeMillis();
		// A sideways drag removes nothing
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, dia.getTop() + dia.getHeight() / 2, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, lv.getWidth() - 1, dia.getTop() + dia.getHeight() / 2, 0));
		// A drag that ends at the right edge on the same row leaves all 4 rows in place.
		assertEquals(4, lv.getCount());
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, dia.getTop() + dia.getHeight() / 2, 0));
		// Dropping the dialogue on the action row's centre moves it above the action, so the
		// dialogue becomes element 0.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, acc.getTop() + acc.getHeight() / 2, 0));
		AppTestSupport.runStartedServices();
		assertEquals(Arrays.asList("dia:CHARACTER\n:(parenthetical)\n:Dialogue:0", "acc:New action:1"), contido());
		assertEquals(Arrays.asList("CHARACTER\n(parenthetical)\nDialogue", "New action"), filas());
		// A reorder keeps the row count, with no element lost or duplicated.
		assertEquals(4, lv.getCount());
		// One place down: Android's DOM puts a node moved down after the row it is dropped on
		dia = lv.getChildAt(0);
		acc = lv.getChildAt(1);
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, dia.getTop() + dia.getHeight() / 2, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, acc.getTop() + acc.getHeight() / 2, 0));
		AppTestSupport.runStartedServices();
		assertEquals(Arrays.asList("acc:New action:0", "dia:CHARACTER\n:(parenthetical)\n:Dialogue:1"), contido());
	}

	@Test
	public void vistaPreviaDaEscenaAbreOsEditores() throws Exception {
		inicio = AppTestSupport.startApp();
		// Uses the app's bundled "Sample_Screenplay" instead of the template, opened at scene 1.
		abrirEscena("Sample_Screenplay", 1);
		// The partial preview is written two directories above the screenplay file, and the
		// WebView loads it as a file URL.
		File previa = new File(AppTestSupport.scriptFile(guion).getParentFile().getParentFile(), "partial_preview.xhtml");
		WebView web = vistaPrevia();
		assertEquals("file://" + previa.getPath(), shadowOf(web).getLastLoadedUrl());
		String html = new String(Files.readAllBytes(previa.toPath()), "UTF-8");
		assertTrue(html, html.contains("RAILWAY STATION") && html.contains("No, no, no. Wait!"));
		// Text from another part of the sample is absent, so the preview covers only the open
		// scene.
		assertFalse(html.contains("TICKET OFFICE"));

		// Tapping the dialogue's link opens its editor.
		NodeList a = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(previa).getElementsByTagName("a");
		// The third anchor in the preview is the dialogue's link, with the custom scheme checked
		// below.
		String ligazon = ((Element) a.item(2)).getAttribute("href");
		assertTrue(ligazon, ligazon.startsWith("com.editordialogo://1/1/"));
		// Calls the WebView client's handler directly, as a tap on the link would, and it queues
		// an intent.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ligazon);
		Intent i = shadowOf(app).getNextStartedActivity();
		// Clearing the component makes the package manager resolve the intent by its filters,
		// which shows that the manifest routes the link to the dialogue editor.
		i.setComponent(null);
		ActivityInfo editor = app.getPackageManager().resolveActivity(i, 0).activityInfo;
		i.setClassName(app, editor.name);
		ActivityController<EditorDeDialogo> e = abrir(EditorDeDialogo.class, i);
		assertEquals("ANA|out of breath|No, no, no. Wait!",
				texto(e.get(), R.id.editPer) + "|" + texto(e.get(), R.id.editAco) + "|" + texto(e.get(), R.id.editDia));
		escribir(e.get(), R.id.editDia, "Stop the train!");
		// The reload count is taken before saving, so the later check shows that a reload came
		// from this edit.
		int recargas = shadowOf(web).getReloadInvocations();
		e.get().findViewById(R.id.ok).performClick();
		volver(e);
		assertEquals("dia:ANA\n:(out of breath)\n:Stop the train!:1", contido().get(1));
		assertTrue(shadowOf(web).getReloadInvocations() > recargas);
		html = new String(Files.readAllBytes(previa.toPath()), "UTF-8");
		assertTrue(html, html.contains("Stop the train!"));

		// An action's link opens the action editor on it.
		ligazon = ((Element) a.item(1)).getAttribute("href");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ligazon);
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(EditorDeDescripcion.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
	}

	@Test
	public void aVistaPreviaDaEscenaRecargaOQueEscribeOServizo() throws Exception {
		abrirEscena();
		// Opening the scene alone already reloads the preview after the service has written it.
		assertTrue(shadowOf(vistaPrevia()).getReloadInvocations() > 0);
	}

	@Test
	public void editorDeDialogoSoPegaUnDialogo() throws Exception {
		abrirEscena();
		ClipBoardStorage clip = (ClipBoardStorage) app;
		menuContexto(0, R.id.elemento_copiar);
		ActivityController<EditorDeDialogo> e = abrir(EditorDeDialogo.class, tocar(1));
		shadowOf(e.get()).clickMenuItem(R.id.paste);
		// A copied action pasted in the dialogue editor is refused with the cliptoastnotan
		// message, filled in with the action and dialogue words. The fields are left unchanged.
		assertEquals(app.getString(R.string.cliptoastnotan, app.getText(R.string.cliptnotacc), app.getText(R.string.cliptnotdia)),
				ShadowToast.getTextOfLatestToast());
		assertEquals("Dialogue", texto(e.get(), R.id.editDia));
		clip.limpiarClipBoard();
		// A clipboard dialogue with an empty parenthetical. Pasting it replaces all three fields,
		// and the parenthetical field is cleared.
		clip.engadirAoClipBoard(new ClaseGuionNube("d", null, null, "ANA", "", "Hi.", null, null, null, null, null));
		shadowOf(e.get()).clickMenuItem(R.id.paste);
		assertEquals("ANA||Hi.", texto(e.get(), R.id.editPer) + "|" + texto(e.get(), R.id.editAco) + "|" + texto(e.get(), R.id.editDia));
		e.get().findViewById(R.id.ok).performClick();
		volver(e);
		// The empty parenthetical is saved as an empty attribute, with no parentheses.
		assertEquals("dia:ANA\n::Hi.:1", contido().get(1));
	}

	/**
	 * A dialogue with "/", "%" and "#" reaches its editor whole from the scene preview; with the
	 * script gone the service stops and leaves no preview.
	 */
	@Test
	public void aVistaPreviaDaEscenaLevaOTextoEnteiro() throws Exception {
		abrirEscena();
		ActivityController<EditorDeDialogo> e = abrir(EditorDeDialogo.class, tocar(1));
		escribir(e.get(), R.id.editDia, "Either/or, 100% #1");
		e.get().findViewById(R.id.ok).performClick();
		volver(e);
		File previa = new File(AppTestSupport.scriptFile(guion).getParentFile().getParentFile(), "partial_preview.xhtml");
		NodeList a = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(previa).getElementsByTagName("a");
		// An ACTION_VIEW intent is built from the dialogue link's href and sent straight to
		// EditorDeDialogo, so the test checks how the text travels in the URI.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(((Element) a.item(2)).getAttribute("href"))).setClass(app, EditorDeDialogo.class);
		assertEquals("Either/or, 100% #1", texto(abrir(EditorDeDialogo.class, i).get(), R.id.editDia));
		assertTrue(AppTestSupport.scriptFile(guion).delete());
		// Runs the preview service once (flags 0, start id 1) after the script is gone. It must
		// stop itself.
		assertTrue(shadowOf(Robolectric.buildService(servGenerarPrevParcial.class).create().startCommand(0, 1).get()).isStoppedBySelf());
		assertFalse(previa.exists());
	}
}

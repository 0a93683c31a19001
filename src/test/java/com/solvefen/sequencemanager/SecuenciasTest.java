/*
 * Exercises the scenes screen, Secuencias, on everything it does to a screenplay: adding, editing,
 * copying, cutting, pasting, deleting and dragging scenes, plus the preview and the statistics.
 * Each test starts the app, opens a screenplay from its list and moves between screens as the
 * system would. pantalla pauses the scenes screen and builds the next one from the Intent it
 * started, and volver checks that screen finished, then resumes the scenes screen. AsyncTasks run
 * inline and runStartedServices runs started services after every step, so the script file, the
 * scene database and the list are current whenever a test reads them. Results are checked three
 * ways: filas reads the shown rows, escenas and elementos parse the script file, and orden and
 * defecto query the database.
 */
package com.solvefen.sequencemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvefen.AppTestSupport;
import com.solvefen.R;
import com.solvefen.clipboardmanager.ClipBoardStorage;
import com.solvefen.cloudengine.ClaseGuionNube;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.filemanager.MyScreenplaysActivity;
import com.solvefen.helpers.ExportarEnviar;
import com.solvefen.helpers.servGenerarPrevTot;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The scenes screen's jobs, each from the app's start on a screenplay made in the app. */
@RunWith(RobolectricTestRunner.class)
public class SecuenciasTest {

	/**
	 * The application also serves as the clipboard store, and seguinte reads activity starts from
	 * its shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** AsyncTasks run as soon as they are started. */
	@Before
	public void tarefas() {
		// Set before every test, so service and list work finishes in the step that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}
	/**
	 * The list screen the test started from; abrir opens screenplays through it.
	 */
	private ActivityController<MyScreenplaysActivity> inicio;
	/**
	 * The open scenes screen, replaced by each call to abrir.
	 */
	private ActivityController<Secuencias> secuencias;
	private ListView lv;
	/**
	 * The name of the open screenplay, used to find its script file and its objetivo row.
	 */
	private String guion;

	/** Opens the screenplay titulo from the list of screenplays. */
	private void abrir(String titulo) throws Exception {
		Intent i = AppTestSupport.openScreenplay(inicio, titulo);
		assertEquals(Secuencias.class.getName(), i.getComponent().getClassName());
		// The list is paused before the scenes screen is built, as when the system brings up a new
		// activity.
		inicio.pause();
		secuencias = Robolectric.buildActivity(Secuencias.class, i).setup();
		// Runs the services the scenes screen started on create, so its list and preview exist
		// before the test looks at them.
		AppTestSupport.runStartedServices();
		lv = (ListView) secuencias.get().findViewById(android.R.id.list);
		guion = titulo;
	}

	/** Makes the screenplay "Proba" (LOCATION from the template), opens it and adds GARDEN and STREET. */
	private void tresEscenas() throws Exception {
		inicio = AppTestSupport.startApp();
		abrir(AppTestSupport.newScreenplay(inicio, "Proba"));
		// Spinner positions become the file's codes: int_ext 1 and dia_noche 1 give e and n, so
		// garden is stored as 2:e:GARDEN:n:2, in capitals.
		engadirEscena(1, "garden", 1, 2);
		engadirEscena(0, "Street", 0, 0);
	}

	/** Opens the sample screenplay that the app's first run copies (3 scenes, the 2nd with 3 elements). */
	private void mostra() throws Exception {
		inicio = AppTestSupport.startApp();
		abrir("Sample_Screenplay");
	}

	/** Starts the screen that intent i names over the scenes screen. */
	private <T extends Activity> ActivityController<T> pantalla(Class<T> c, Intent i) throws Exception {
		assertEquals(c.getName(), i.getComponent().getClassName());
		// The scenes screen is paused first, so volver can resume it later as the system would.
		secuencias.pause();
		ActivityController<T> p = Robolectric.buildActivity(c, i).setup();
		AppTestSupport.runStartedServices();
		return p;
	}

	/** Back to the scenes screen once the screen on top has finished. */
	private void volver(ActivityController<? extends Activity> p) throws Exception {
		// The top screen must have finished itself, after OK, Cancel or Delete.
		assertTrue(p.get().isFinishing());
		secuencias.resume();
		// The finished screen is torn down only after the scenes screen has resumed, and then the
		// services it started are run.
		p.pause().stop().destroy();
		AppTestSupport.runStartedServices();
	}

	private Intent seguinte() {
		// Takes the next Intent that any screen of the app started, or null.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Fills the heading form of nuevaSecuencia or EditorDeEncabezamento and taps OK. */
	private static void cabeceira(Activity a, int intext, String lugar, int dianoche, int t) {
		((Spinner) a.findViewById(R.id.int_ext)).setSelection(intext);
		((AutoCompleteTextView) a.findViewById(R.id.header_location)).setText(lugar);
		((Spinner) a.findViewById(R.id.dia_noche)).setSelection(dianoche);
		((Spinner) a.findViewById(R.id.transicionespiner)).setSelection(t);
		// OK saves the heading; the caller then goes back with volver.
		a.findViewById(R.id.ok).performClick();
	}

	/** Adds a scene through the list's footer row and nuevaSecuencia. */
	private void engadirEscena(int intext, String lugar, int dianoche, int t) throws Exception {
		// The footer row is always last, after every scene row.
		int footer = lv.getCount() - 1;
		lv.performItemClick(lv.getAdapter().getView(footer, null, lv), footer, footer);
		ActivityController<nuevaSecuencia> nova = pantalla(nuevaSecuencia.class, seguinte());
		cabeceira(nova.get(), intext, lugar, dianoche, t);
		volver(nova);
	}

	private void menuContexto(int pos, int itemId) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts only the views on screen, so the adapter position is offset by the
		// first visible one; idling first makes sure the rows are laid out.
		lv.showContextMenuForChild(lv.getChildAt(pos - lv.getFirstVisiblePosition()));
		// The context menu shows up as the latest dialog, and the item is picked from it.
		AppTestSupport.pickMenuItem((AlertDialog) ShadowDialog.getLatestDialog(), itemId);
		AppTestSupport.runStartedServices();
	}

	private void menu(int itemId) throws Exception {
		// clickMenuItem returns true only when the screen handled the item.
		assertTrue(shadowOf(secuencias.get()).clickMenuItem(itemId));
		AppTestSupport.runStartedServices();
	}

	/** The rows the list shows; "+" for the footer row that adds a scene. */
	private List<String> filas() {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			// Scene rows keep their text in a label view, while the footer row is itself a
			// TextView.
			TextView t = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(R.id.label);
			// The footer is recognised by its create-scene text, so a list of three scenes reads
			// Sc.1 ..., Sc.2 ..., Sc.3 ..., +.
			l.add(t.getText().equals(app.getString(R.string.createnewscn)) ? "+" : t.getText().toString());
		}
		return l;
	}

	private List<Element> secs() throws Exception {
		// The file is parsed anew on every call, so the result reflects what is on disk at that
		// moment.
		NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(AppTestSupport.scriptFile(guion)).getElementsByTagName("sec");
		List<Element> r = new ArrayList<Element>();
		for (int i = 0; i < l.getLength(); i++) {
			r.add((Element) l.item(i));
		}
		return r;
	}

	/** numero:intext:lugar:dianoche:t of each scene, read back from the file. */
	private List<String> escenas() throws Exception {
		List<String> r = new ArrayList<String>();
		for (Element e : secs()) {
			r.add(e.getAttribute("numero") + ":" + e.getAttribute("intext") + ":" + e.getAttribute("lugar") + ":"
					+ e.getAttribute("dianoche") + ":" + e.getAttribute("t"));
		}
		return r;
	}

	/** The elements of scene n (1-based), as tag:first attribute. */
	private List<String> elementos(int n) throws Exception {
		List<String> r = new ArrayList<String>();
		for (Node c = secs().get(n - 1).getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				// Only element children count, so the whitespace text between them is skipped; the
				// value of the first attribute is trimmed.
				r.add(c.getNodeName() + ":" + ((Element) c).getAttributes().item(0).getNodeValue().trim());
			}
		}
		return r;
	}

	/** The provider's orden of the scene with id, or null when it has no row. */
	private String orden(String id) {
		// A new helper on the same database file reads whatever the app has written so far.
		Cursor c = new BbddHelper(app, "escaleta.db", null, 1).getReadableDatabase()
				.rawQuery("select orden from secuencias where id=?", new String[] { id });
		// moveToFirst is false when no row matches, which gives null.
		String o = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return o;
	}

	/** Marks the screenplays as not yet indexed: no "3" in their objetivo's defecto. */
	private void desindexar() {
		// Resets defecto to 1 on every objetivo row.
		new BbddHelper(app, "escaleta.db", null, 1).getWritableDatabase().execSQL("update objetivo set defecto=1");
	}

	/** The defecto of the objetivo row titled as the open screenplay, or null when it has none. */
	private String defecto() {
		// The row is matched by the screenplay name exactly as abrir was given it.
		Cursor c = new BbddHelper(app, "escaleta.db", null, 1).getReadableDatabase()
				.rawQuery("select defecto from objetivo where titulo=?", new String[] { guion });
		String d = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return d;
	}

	/**
	 * Depth-first search for the first view of class c under g, returning null when none is found.
	 */
	private static <T extends View> T buscar(ViewGroup g, Class<T> c) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (c.isInstance(v)) {
				return c.cast(v);
			}
			if (v instanceof ViewGroup && buscar((ViewGroup) v, c) != null) {
				return buscar((ViewGroup) v, c);
			}
		}
		return null;
	}

	private String texto(int id) {
		return ((TextView) secuencias.get().findViewById(id)).getText().toString();
	}

	@Test
	public void abrirUnGuionListaAsEscenasEnOrde() throws Exception {
		tresEscenas();
		// Three scene rows and the footer: the template's LOCATION and the two added scenes,
		// numbered in order.
		assertEquals(Arrays.asList("Sc.1 LOCATION", "Sc.2 GARDEN", "Sc.3 STREET", "+"), filas());
		// and so again when it is opened anew from the list of screenplays
		secuencias.pause().stop().destroy();
		inicio.resume();
		abrir(guion);
		assertEquals(Arrays.asList("Sc.1 LOCATION", "Sc.2 GARDEN", "Sc.3 STREET", "+"), filas());
		// The export menu item must still work on the reopened screen.
		menu(R.id.exportarguion);
		assertEquals(ExportarEnviar.class.getName(), seguinte().getComponent().getClassName());
	}

	@Test
	public void unGuionDanadoAbreSenEstatisticas() throws Exception {
		inicio = AppTestSupport.startApp();
		String g = AppTestSupport.newScreenplay(inicio, "Proba");
		// A truncated script that cannot be parsed must not stop the screen from opening and
		// showing the title.
		Files.write(AppTestSupport.scriptFile(g).toPath(), "<guion><sec".getBytes("UTF-8"));
		abrir(g);
		assertEquals("Proba", texto(R.id.titulodoguion));
	}

	@Test
	public void engadirUnhaEscenaDesdeOMenuRexistraOLugar() throws Exception {
		tresEscenas();
		// LOCATION comes from the template with i, d and 0; the added scenes carry the codes of
		// their spinner positions.
		assertEquals(Arrays.asList("1:i:LOCATION:d:0", "2:e:GARDEN:n:2", "3:i:STREET:d:0"), escenas());
		// a new scene starts with an action and a dialogue to write
		assertEquals(Arrays.asList("acc:" + app.getString(R.string.nova_accion),
				"dia:" + app.getString(R.string.novo_personaxe)), elementos(2));
		menu(R.id.novasecuencia);
		ActivityController<nuevaSecuencia> nova = pantalla(nuevaSecuencia.class, seguinte());
		// the places already used are offered as the user types
		AutoCompleteTextView lugar = (AutoCompleteTextView) nova.get().findViewById(R.id.header_location);
		// Collects every suggestion the place field's adapter holds, not only those a typed prefix
		// would match.
		List<String> ofrecidos = new ArrayList<String>();
		for (int i = 0; i < lugar.getAdapter().getCount(); i++) {
			ofrecidos.add((String) lugar.getAdapter().getItem(i));
		}
		assertTrue(ofrecidos.toString(), ofrecidos.containsAll(Arrays.asList("GARDEN", "STREET")));
		// Transition position 5 is stored as t=5, giving 4:e:ROOF:d:5.
		cabeceira(nova.get(), 1, "roof", 0, 5);
		volver(nova);
		assertEquals("4:e:ROOF:d:5", escenas().get(3));
		assertEquals(Arrays.asList("Sc.1 LOCATION", "Sc.2 GARDEN", "Sc.3 STREET", "Sc.4 ROOF", "+"), filas());
	}

	@Test
	public void editarUnhaCabeceira() throws Exception {
		tresEscenas();
		// Row 1 is GARDEN, and its properties item opens the heading editor.
		menuContexto(1, R.id.secuencia_propiedades);
		ActivityController<EditorDeEncabezamento> editor = pantalla(EditorDeEncabezamento.class, seguinte());
		Activity e = editor.get();
		assertEquals("GARDEN", ((TextView) e.findViewById(R.id.header_location)).getText().toString());
		// The editor reads back the spinner positions GARDEN was created with: 1, 1 and 2.
		assertEquals(1, ((Spinner) e.findViewById(R.id.int_ext)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) e.findViewById(R.id.dia_noche)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) e.findViewById(R.id.transicionespiner)).getSelectedItemPosition());
		// Saving rewrites only scene 2; the other scenes keep their numbers and headings.
		cabeceira(e, 0, "Kitchen", 0, 6);
		volver(editor);
		assertEquals(Arrays.asList("1:i:LOCATION:d:0", "2:i:KITCHEN:d:6", "3:i:STREET:d:0"), escenas());
		assertEquals(Arrays.asList("Sc.1 LOCATION", "Sc.2 KITCHEN", "Sc.3 STREET", "+"), filas());
	}

	@Test
	public void oEditorDeCabeceiraIndexaUnGuionSenIndexar() throws Exception {
		tresEscenas();
		// After desindexar no objetivo row holds the indexed mark, so opening the editor has to
		// index the screenplay again.
		desindexar();
		menuContexto(1, R.id.secuencia_propiedades);
		Intent i = seguinte();
		ActivityController<EditorDeEncabezamento> editor = pantalla(EditorDeEncabezamento.class, i);
		// indexed under the screenplay's own title
		assertEquals("13", defecto());
		// OK with nothing changed simply closes the editor.
		editor.get().findViewById(R.id.ok).performClick();
		volver(editor);
		// with the file gone, the editor still opens
		desindexar();
		// The same Intent is reused after the script is deleted; pantalla fails the test if setup
		// throws.
		AppTestSupport.scriptFile(guion).delete();
		pantalla(EditorDeEncabezamento.class, i);
	}

	@Test
	public void eliminarUnhaEscenaRenumeraAsDemais() throws Exception {
		tresEscenas();
		// STREET pasted as a 4th scene has a row in the provider
		menuContexto(2, R.id.secuencia_copiar);
		menu(R.id.paste);
		// The pasted scene is the 4th sec, and it is tracked by its id.
		String pegada = secs().get(3).getAttribute("id");
		// Its orden in the database starts as 4.
		assertEquals("4", orden(pegada));
		String borrada = secs().get(0).getAttribute("id");
		// Deleting the first scene moves the others up one place.
		menuContexto(0, R.id.secuencia_eliminar);
		assertEquals(Arrays.asList("1:e:GARDEN:n:2", "2:i:STREET:d:0", "3:i:STREET:d:0"), escenas());
		assertEquals(Arrays.asList("Sc.1 GARDEN", "Sc.2 STREET", "Sc.3 STREET", "+"), filas());
		// The database follows the file, so the pasted scene's orden drops from 4 to 3.
		assertEquals("3", orden(pegada));
		// The deleted scene's id is not reused by the scene that is now third.
		assertFalse(borrada.equals(secs().get(2).getAttribute("id")));
	}

	/** Drags row from (by its left edge) and drops it on row to, as a finger would. */
	private void arrastrar(int from, int to) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View orixe = lv.getChildAt(from), destino = lv.getChildAt(to);
		// Each touch goes through the vertical middle of its row.
		float y0 = orixe.getTop() + orixe.getHeight() / 2f, y1 = destino.getTop() + destino.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// All three events share x=2, at the list's left edge, and form one gesture started at t:
		// down, then move and up 100 ms apart.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y0, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 2, y1, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 2, y1, 0));
		// Runs the services the drop started, so the file and database are rewritten before the
		// test reads them.
		AppTestSupport.runStartedServices();
	}

	@Test
	public void reordenarArrastrando() throws Exception {
		tresEscenas();
		// Copying LOCATION and pasting it gives a 4th LOCATION scene with orden 4.
		menuContexto(0, R.id.secuencia_copiar);
		menu(R.id.paste);
		String pegada = secs().get(3).getAttribute("id");
		assertEquals("4", orden(pegada));
		// the pasted 4th scene goes first
		arrastrar(3, 0);
		assertEquals(Arrays.asList("1:i:LOCATION:d:0", "2:i:LOCATION:d:0", "3:e:GARDEN:n:2", "4:i:STREET:d:0"),
				escenas());
		// The moved scene is now first in the file, found by its id, and its orden is 1.
		assertEquals(pegada, secs().get(0).getAttribute("id"));
		assertEquals("1", orden(pegada));
		assertEquals(Arrays.asList("Sc.1 LOCATION", "Sc.2 LOCATION", "Sc.3 GARDEN", "Sc.4 STREET", "+"), filas());
		// dropped on the footer row, the first goes down to the end
		arrastrar(0, 4);
		assertEquals(Arrays.asList("1:i:LOCATION:d:0", "2:e:GARDEN:n:2", "3:i:STREET:d:0", "4:i:LOCATION:d:0"),
				escenas());
		// Its id is last again, and its orden is back to 4.
		assertEquals(pegada, secs().get(3).getAttribute("id"));
		assertEquals("4", orden(pegada));
		assertEquals(Arrays.asList("Sc.1 LOCATION", "Sc.2 GARDEN", "Sc.3 STREET", "Sc.4 LOCATION", "+"), filas());
	}

	@Test
	public void copiarCortarEPegarEscenas() throws Exception {
		tresEscenas();
		// The application is the clipboard store, so items can be added to it and read from it
		// directly.
		ClipBoardStorage clip = (ClipBoardStorage) app;
		// empty clipboard
		menu(R.id.paste);
		// Pasting from an empty clipboard only shows the empty-clipboard toast.
		assertEquals(app.getString(R.string.cliptoastempty), ShadowToast.getTextOfLatestToast());
		// an action on it
		clip.engadirAoClipBoard(new ClaseGuionNube("a", null, "Rain.", null, null, null, null, null, null, null, null));
		menu(R.id.paste);
		assertEquals(app.getString(R.string.cliptoastnotan, app.getText(R.string.cliptnotacc),
				app.getText(R.string.cliptnotsec)), ShadowToast.getTextOfLatestToast());
		// The refused paste leaves the file with three scenes.
		assertEquals(3, secs().size());
		// copy GARDEN: its heading, then its action and dialogue
		menuContexto(1, R.id.secuencia_copiar);
		List<String> kinds = new ArrayList<String>();
		for (ClaseGuionNube c : clip.getClipBoard()) {
			kinds.add(c.getItem());
		}
		// A copied scene becomes a heading item h followed by one item per element, here a and d
		// for GARDEN.
		assertEquals(Arrays.asList("h", "a", "d"), kinds);
		assertEquals("GARDEN", clip.getClipBoard().get(0).getLoc());
		menu(R.id.paste);
		assertEquals("4:e:GARDEN:n:2", escenas().get(3));
		// The pasted copy holds the same elements as the original.
		assertEquals(elementos(2), elementos(4));
		// cut STREET: it goes to the clipboard and out of the file
		menuContexto(2, R.id.secuencia_cortar);
		// Cut replaces the clipboard, so its first item is now STREET's heading.
		assertEquals("STREET", clip.getClipBoard().get(0).getLoc());
		assertEquals(Arrays.asList("1:i:LOCATION:d:0", "2:e:GARDEN:n:2", "3:e:GARDEN:n:2"), escenas());
		menu(R.id.paste);
		// Cutting STREET renumbered the duplicate GARDEN to 3, and the paste puts STREET back at
		// the end as 4.
		assertEquals("4:i:STREET:d:0", escenas().get(3));
		assertEquals(Arrays.asList("Sc.1 LOCATION", "Sc.2 GARDEN", "Sc.3 GARDEN", "Sc.4 STREET", "+"), filas());
	}

	@Test
	public void pegarUnhaEscenaSobreOutraNoEditorDeCabeceira() throws Exception {
		mostra();
		// Scene 2 of the sample starts with three elements, which the paste must replace.
		assertEquals(3, elementos(2).size());
		List<String> terceira = elementos(3);
		// Copies the sample's third scene, then opens the heading editor of its second.
		menuContexto(2, R.id.secuencia_copiar);
		menuContexto(1, R.id.secuencia_propiedades);
		ActivityController<EditorDeEncabezamento> editor = pantalla(EditorDeEncabezamento.class, seguinte());
		// Paste in the editor fills the heading form from the clipboard.
		assertTrue(shadowOf(editor.get()).clickMenuItem(R.id.paste));
		assertEquals("RAILWAY STATION", ((TextView) editor.get().findViewById(R.id.header_location)).getText().toString());
		editor.get().findViewById(R.id.ok).performClick();
		volver(editor);
		assertEquals("2:e:RAILWAY STATION:d:0", escenas().get(1));
		// After OK, scene 2 holds the third scene's elements instead of its own.
		assertEquals(terceira, elementos(2));
		assertEquals(Arrays.asList("Sc.1 RAILWAY STATION", "Sc.2 RAILWAY STATION", "Sc.3 RAILWAY STATION", "+"),
				filas());
	}

	@Test
	public void cancelarPegarNunhaNovaEEliminarDesdeOsFormularios() throws Exception {
		tresEscenas();
		// Cancel adds nothing
		lv.performItemClick(lv.getAdapter().getView(3, null, lv), 3, 3);
		ActivityController<nuevaSecuencia> nova = pantalla(nuevaSecuencia.class, seguinte());
		// The del button of the new-scene form cancels it.
		nova.get().findViewById(R.id.del).performClick();
		volver(nova);
		assertEquals(3, secs().size());
		// a copied scene pasted in the new scene form comes with its elements
		menuContexto(0, R.id.secuencia_copiar);
		menu(R.id.novasecuencia);
		nova = pantalla(nuevaSecuencia.class, seguinte());
		// Paste fills the form from the copied LOCATION scene; the heading typed afterwards
		// replaces the copied one, but the copied elements stay.
		assertTrue(shadowOf(nova.get()).clickMenuItem(R.id.paste));
		cabeceira(nova.get(), 1, "Beach", 1, 1);
		volver(nova);
		assertEquals("4:e:BEACH:n:1", escenas().get(3));
		assertEquals(elementos(1), elementos(4));
		// the heading editor's Delete takes the scene out and renumbers the rest
		menuContexto(1, R.id.secuencia_propiedades);
		ActivityController<EditorDeEncabezamento> editor = pantalla(EditorDeEncabezamento.class, seguinte());
		// The editor's del button removes scene 2, GARDEN.
		editor.get().findViewById(R.id.del).performClick();
		volver(editor);
		assertEquals(Arrays.asList("1:i:LOCATION:d:0", "2:i:STREET:d:0", "3:e:BEACH:n:1"), escenas());
		assertEquals(Arrays.asList("Sc.1 LOCATION", "Sc.2 STREET", "Sc.3 BEACH", "+"), filas());
	}

	@Test
	public void vistaPreviaDoGuionAbreOEditorDeCabeceira() throws Exception {
		// The author's name is stored before the screenplay opens, so the preview can show it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("editNamePref", "Rosa Vidal").commit();
		tresEscenas();
		// The preview WebView sits somewhere inside the pager, so it is found by class.
		WebView web = buscar((ViewGroup) secuencias.get().findViewById(R.id.pager), WebView.class);
		// The preview file lies two folders above the script file.
		File preview = new File(AppTestSupport.scriptFile(guion).getParentFile().getParentFile(), "preview.xhtml");
		assertEquals("file://" + preview, shadowOf(web).getLastLoadedUrl());
		String html = new String(Files.readAllBytes(preview.toPath()), "UTF-8");
		assertTrue(html.contains("Rosa Vidal"));
		String previo = "";
		// Each heading must come after the one before it; previo starts empty, whose index is 0,
		// so the first heading must come after the file's start.
		for (String s : new String[] { "1: INT. LOCATION DAY", "2: EXT. GARDEN NIGHT", "DISSOLVE TO:", "3: INT. STREET DAY" }) {
			assertTrue(s, html.indexOf(s) > html.indexOf(previo));
			previo = s;
		}
		// Headings in the preview link to the heading editor, and the first such link is used.
		Matcher m = Pattern.compile("href=\"(com.editorcabeceras://2/[^\"]*)\"").matcher(html);
		assertTrue(m.find());
		// The WebViewClient must handle the link itself, starting an activity instead of loading
		// the link in the page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
		Intent i = seguinte();
		assertEquals(EditorDeEncabezamento.class.getName(),
				app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		secuencias.pause();
		Activity e = Robolectric.buildActivity(EditorDeEncabezamento.class, i).setup().get();
		assertEquals("GARDEN", ((TextView) e.findViewById(R.id.header_location)).getText().toString());
		// The editor opened from the link shows GARDEN with transition position 2, so the link
		// points at scene 2.
		assertEquals(2, ((Spinner) e.findViewById(R.id.transicionespiner)).getSelectedItemPosition());
	}

	@Test
	public void aVistaPreviaDoGuionRecargaOQueEscribeOServizo() throws Exception {
		mostra();
		// The preview must have been reloaded at least once after the service wrote it.
		assertTrue(shadowOf(buscar((ViewGroup) secuencias.get().findViewById(R.id.pager), WebView.class)).getReloadInvocations() > 0);
	}

	@Test
	public void estatisticasEObxectivoDePaxinas() throws Exception {
		tresEscenas();
		assertEquals("Proba", texto(R.id.titulodoguion));
		// Three scenes with three distinct places.
		assertEquals("3", texto(R.id.no_secuences));
		assertEquals("3", texto(R.id.no_locations));
		assertEquals("2", texto(R.id.no_int_shots));
		// Percentages are truncated, not rounded: two interior scenes out of three give 66, and
		// one night scene gives 33.
		assertEquals("66%", texto(R.id.percent_int_shots));
		assertEquals("1", texto(R.id.no_night_shots));
		assertEquals("33%", texto(R.id.percent_night_shots));
		// 3 headings, a transition, 3 actions and 3 dialogues with parentheticals: under a page
		assertEquals("Length: 0 pages and a half", texto(R.id.lonxitude));
		// The default target is 120 pages.
		assertEquals(app.getString(R.string.currenttarget, 120, "pages"), texto(R.id.currentarget));
		// Tapping the target area opens TargetSelect, showing the current target.
		secuencias.get().findViewById(R.id.linearLayout3).performClick();
		ActivityController<TargetSelect> obxectivo = pantalla(TargetSelect.class, seguinte());
		EditText tgt = (EditText) obxectivo.get().findViewById(R.id.tgt);
		assertEquals("120", tgt.getText().toString());
		tgt.setText("1");
		obxectivo.get().findViewById(R.id.ok).performClick();
		volver(obxectivo);
		// A target of 1 is shown with the singular page.
		assertEquals(app.getString(R.string.currenttarget, 1, "page"), texto(R.id.currentarget));
		int lineas = GenerarStats.generadorStats(guion).getNo_de_lineas();
		// Completion is lines times 100 divided by 58, truncated; for example, 29 lines would show
		// 50%.
		assertEquals(app.getString(R.string.havecompleted, lineas * 100 / 58 + "%"), texto(R.id.percent_complete));
	}

	/**
	 * A script with no whitespace between its elements previews whole, and a place with "/" reaches
	 * the heading editor whole; with the script gone the service stops and leaves no preview.
	 */
	@Test
	public void aVistaPreviaDoGuionSenSangria() throws Exception {
		inicio = AppTestSupport.startApp();
		File f = AppTestSupport.scriptFile("Sample_Screenplay");
		// Whitespace between tags is removed and one place is given a slash, so both cases are
		// tried on the sample.
		String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8").replaceAll(">\\s+<", "><")
				.replace("TICKET OFFICE", "TICKET OFFICE/BAR");
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		abrir("Sample_Screenplay");
		File preview = new File(f.getParentFile().getParentFile(), "preview.xhtml");
		String html = new String(Files.readAllBytes(preview.toPath()), "UTF-8");
		// Splitting gives one piece more than there are matches on both sides, so the preview must
		// hold one bloque block per dialogue element.
		assertEquals(xml.split("<dia ").length, html.split("class=\"bloque\"").length);
		Matcher m = Pattern.compile("href=\"(com.editorcabeceras://2/[^\"]*)\"").matcher(html);
		assertTrue(m.find());
		// The editor is opened straight from the link's URI, through an ACTION_VIEW Intent.
		Activity e = Robolectric.buildActivity(EditorDeEncabezamento.class, new Intent(Intent.ACTION_VIEW, Uri.parse(m.group(1)))).setup().get();
		assertEquals("TICKET OFFICE/BAR", ((TextView) e.findViewById(R.id.header_location)).getText().toString());
		assertTrue(f.delete());
		// Once the script is deleted, starting the preview service must make it stop itself.
		assertTrue(shadowOf(Robolectric.buildService(servGenerarPrevTot.class).create().startCommand(0, 1).get()).isStoppedBySelf());
		// The stopped service must also leave no preview file behind.
		assertFalse(preview.exists());
	}
}

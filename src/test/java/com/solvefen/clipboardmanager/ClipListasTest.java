/*
 * Copies a scene or an element through the app's context menus, then opens the clipboard list from
 * each editor's options menu and compares the rows it shows. Every screen is built by hand from
 * the intent the previous one started. Started services are run after each step so copies and
 * loads finish before the next check. abrirGuion makes a fresh screenplay from the template, whose
 * one scene holds an action and a dialogue.
 */
package com.solvefen.clipboardmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvefen.AppTestSupport;
import com.solvefen.R;
import com.solvefen.filemanager.MyScreenplaysActivity;
import com.solvefen.dialogmanager.DialogosActivity;
import com.solvefen.dialogmanager.EditorDeDescripcion;
import com.solvefen.dialogmanager.EditorDeDialogo;
import com.solvefen.dialogmanager.nuevaAccion;
import com.solvefen.dialogmanager.nuevoDialogo;
import com.solvefen.helpers.DomEngine;
import com.solvefen.sequencemanager.EditorDeEncabezamento;
import com.solvefen.sequencemanager.Secuencias;
import com.solvefen.sequencemanager.nuevaSecuencia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Browsing the clipboard from the editors' menu item, after copying as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ClipListasTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Picks the clipboard item of editor's menu and returns the rows of the list it opens. */
	private List<String> abrirPortapapeis(Activity editor, Class<? extends ListActivity> lista) {
		// RoboMenu lets the editor fill a real menu without a window. The clipboard entry is found
		// under R.id.aceptar and must carry the clipboard title.
		Menu menu = new RoboMenu(editor);
		editor.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.aceptar);
		assertEquals(app.getString(R.string.menu_menu_clipboardmanager), item.getTitle());
		// onOptionsItemSelected must report the item as handled and start exactly the expected
		// list activity.
		assertTrue(editor.onOptionsItemSelected(item));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(lista.getName(), i.getComponent().getClassName());
		ListAdapter rows = Robolectric.buildActivity(lista, i).setup().get().getListAdapter();
		List<String> l = new ArrayList<String>();
		// Rows are read straight from the list's adapter, so the result mirrors what the list
		// shows, including a single "no data" row.
		for (int k = 0; k < rows.getCount(); k++) {
			l.add((String) rows.getItem(k));
		}
		return l;
	}

	/** Makes the screenplay "Proba" (the template's one scene) and opens its scenes list. */
	private ListView abrirGuion() throws Exception {
		ActivityController<MyScreenplaysActivity> inicio = AppTestSupport.startApp();
		AppTestSupport.newScreenplay(inicio, "Proba");
		Intent i = AppTestSupport.openScreenplay(inicio, "Proba");
		// The launcher list is paused, as when the user leaves it for the scenes screen.
		inicio.pause();
		Secuencias secuencias = Robolectric.buildActivity(Secuencias.class, i).setup().get();
		// Scenes load through a started service, so it must run before the list is read.
		AppTestSupport.runStartedServices();
		return (ListView) secuencias.findViewById(android.R.id.list);
	}

	private void menuContexto(ListView lv, int pos, int itemId) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Uses pos directly as a visible child index, which holds only while the list is not
		// scrolled.
		lv.showContextMenuForChild(lv.getChildAt(pos));
		AppTestSupport.pickMenuItem((AlertDialog) ShadowDialog.getLatestDialog(), itemId);
		AppTestSupport.runStartedServices();
	}

	/** Starts the screen that the app has just asked for, which must be a c. */
	private <T extends Activity> T abrir(Class<T> c) throws Exception {
		// Takes the next started intent from the shadow's queue, so an intent left over from an
		// earlier step fails the class check.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(c, i).setup().get();
		AppTestSupport.runStartedServices();
		return a;
	}

	private static void tocar(ListView lv, int pos) {
		// Replays a tap through performItemClick, with the row's own view and with position and id
		// both equal to pos.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	@Test
	public void verUnhaSecuenciaCopiada() throws Exception {
		ListView lv = abrirGuion();

		// copy the template's scene from its context menu
		menuContexto(lv, 0, R.id.secuencia_copiar);
		// The three rows the clipboard should show: the heading built from the localized interior
		// and day strings, then the action, then the dialogue with its lines joined by newlines.
		List<String> escena = Arrays.asList(
				app.getString(R.string.interior) + " LOCATION - " + app.getString(R.string.day),
				"New action", "CHARACTER\n(parenthetical)\nDialogue");

		// from a new scene
		tocar(lv, lv.getCount() - 1);
		nuevaSecuencia nova = abrir(nuevaSecuencia.class);
		assertEquals(escena, abrirPortapapeis(nova, ClipListaDeSecuencias.class));

		// and from the heading editor of an existing one
		menuContexto(lv, 0, R.id.secuencia_propiedades);
		EditorDeEncabezamento editor = abrir(EditorDeEncabezamento.class);
		assertEquals(escena, abrirPortapapeis(editor, ClipListaDeSecuencias.class));
	}

	@Test
	public void verUnhaAccionCopiadaOuNada() throws Exception {
		tocar(abrirGuion(), 0);
		DialogosActivity escena = abrir(DialogosActivity.class);
		ListView lv = (ListView) escena.findViewById(android.R.id.list);

		// nothing copied yet: the list says so
		tocar(lv, 3);
		nuevaAccion nova = abrir(nuevaAccion.class);
		assertEquals(Arrays.asList(app.getString(R.string.nodata)), abrirPortapapeis(nova, ClipListaDeAccions.class));

		// copy the scene's action from its context menu
		menuContexto(lv, 0, R.id.elemento_copiar);
		assertEquals(Arrays.asList("New action"), abrirPortapapeis(nova, ClipListaDeAccions.class));

		// and from the editor of an existing action
		tocar(lv, 0);
		// Tapping an existing element starts services before its editor opens, so they are run
		// first.
		AppTestSupport.runStartedServices();
		EditorDeDescripcion editor = abrir(EditorDeDescripcion.class);
		assertEquals(Arrays.asList("New action"), abrirPortapapeis(editor, ClipListaDeAccions.class));

		// and from the dialogue editors, a new dialogue's and an existing one's
		tocar(lv, 2);
		assertEquals(Arrays.asList("New action"), abrirPortapapeis(abrir(nuevoDialogo.class), ClipListaDeAccions.class));
		tocar(lv, 1);
		AppTestSupport.runStartedServices();
		assertEquals(Arrays.asList("New action"), abrirPortapapeis(abrir(EditorDeDialogo.class), ClipListaDeAccions.class));
	}

	/** The system restarts the copy and editor services with no intent: they end without a crash. */
	@Test
	public void servizosReiniciadosSenIntent() throws Exception {
		tocar(abrirGuion(), 0);
		// A null intent with start id 2 mimics a restart by the system. The test passes if neither
		// call throws.
		Robolectric.buildService(ClipboardDomEngine.class).create().get().onStartCommand(null, 0, 2);
		Robolectric.buildService(DomEngine.class).create().get().onStartCommand(null, 0, 2);
	}
}

/*
 * Drives the treatment features end to end against a local ServidorNube. setUp starts the server,
 * points the app's cloud_origin preference and stored token at it, and creates the Night_Train
 * screenplay whose id every query filters on. follaDaEscaleta publishes a CSV sheet on the server,
 * and axuda opens the treatment help screen, which looks the sheet up and, once found, merges it
 * into the secuencias rows and the screenplay file. filas, consulta and ficheiro read back the
 * provider rows, the raw tables and the XML file. abrirGuion and escena walk from the list into a
 * scene's screen.
 */
package com.solvefen.escaletamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvefen.AppTestSupport;
import com.solvefen.R;
import com.solvefen.dialogmanager.DialogosActivity;
import com.solvefen.filemanager.ConfirmarEliminacionEscaleta;
import com.solvefen.filemanager.HelpHasTreatment;
import com.solvefen.filemanager.HelpTreatment;
import com.solvefen.filemanager.MyScreenplaysActivity;
import com.solvefen.sequencemanager.Secuencias;
import com.solvefen.sequencemanager.TargetSelect;

import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cloudserver.ServidorNube;

/** The treatment: its help screens, the merge with its online sheet, editing and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class EscaletaTest {

	/**
	 * Server the app is pointed at; setUp builds a new one before each test and tearDown stops it.
	 */
	private ServidorNube nube;
	private ActivityController<MyScreenplaysActivity> app;
	/**
	 * File name returned by newScreenplay, with underscores (Night_Train, as the delete link
	 * shows), unlike the spaced title the sheet is stored under.
	 */
	private String guion;
	/**
	 * The screenplay's id as read from its file; reassigned when a test recreates the file.
	 */
	private String id;

	@Before
	public void setUp() throws Exception {
		// Makes AsyncTasks run on the calling thread, so the help screen's sheet lookup has
		// finished by the time setup() returns and the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Built with 0 and asked for its port only after start, through porto(), which the
		// cloud_origin preference below then uses.
		nube = new ServidorNube(0);
		nube.start();
		// The same token is given to the server here and stored under "token" in MyPrefs below, so
		// the app's requests carry the token the server was given.
		nube.darToken("tok-escaleta");
		app = AppTestSupport.startApp();
		PreferenceManager.getDefaultSharedPreferences(app.get()).edit()
				.putString("cloud_origin", "http://127.0.0.1:" + nube.porto()).commit();
		app.get().getSharedPreferences("MyPrefs", 0).edit().putString("token", "tok-escaleta").commit();
		guion = AppTestSupport.newScreenplay(app, "Night Train");
		// Read back from the new file so that row and file assertions can compare against it.
		id = HelpTreatment.obterID(guion);
	}

	@After
	public void tearDown() {
		nube.stop();
	}

	/** The treatment sheet online: a row per scene, titled as the screenplay. */
	private void follaDaEscaleta(String... filas) {
		// The header names the five columns in the order each row must give them; an empty last
		// field, as in mesturar's first row, leaves the characters blank, and a quoted field keeps
		// its comma.
		StringBuilder csv = new StringBuilder("intext,lugar,dianoche,accion,personajes");
		for (String f : filas) {
			csv.append('\n').append(f);
		}
		// Stored under the spaced title, not under the underscore file name held in guion.
		nube.crearFolla("Night Train", csv.toString());
	}

	private String s(int res) {
		return app.get().getString(res);
	}

	/** Screenplay context menu, treatment: the help screen, after its lookup of the sheet. */
	private Activity axuda() {
		Intent intent = AppTestSupport.contextMenu(app, guion, R.id.treatment);
		Activity help = Robolectric.buildActivity(HelpTreatment.class, intent).setup().get();
		// Runs the work posted to the main looper, so any activity the help screen starts is
		// recorded before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
		return help;
	}

	private static CharSequence texto(Activity a) {
		return ((TextView) a.findViewById(R.id.about)).getText();
	}

	private Cursor filas() {
		// Column indexes the tests use: 0 the id aliased as _id, 1 orden, 2 int_ext, 3
		// localizacion, 4 dia_noche, 5 accion, 6 personaxes; only this screenplay's rows, sorted
		// by orden.
		return app.get().getContentResolver().query(ProvedorContidos.CONTENT_URI,
				new String[] { "id as _id", "orden", "int_ext", "localizacion", "dia_noche", "accion", "personaxes" },
				"escaleta=?", new String[] { id }, "orden");
	}

	private String consulta(String sql, String... args) {
		// Opens escaleta.db directly and returns the first column of the first row, so a count
		// comes back as a string such as "2".
		return DatabaseUtils.stringForQuery(new BbddHelper(app.get(), "escaleta.db", null, 1).getReadableDatabase(), sql, args);
	}

	private String ficheiro() throws Exception {
		return new String(Files.readAllBytes(AppTestSupport.scriptFile(guion).toPath()), "UTF-8");
	}

	/** Merges a three-scene treatment with the one-scene screenplay through the help screen. */
	private void mesturar() {
		// The screenplay has one scene, so the first row pairs with it and the other two have no
		// scene to pair with; the first row's empty characters field lets the screenplay's
		// dialogue supply them.
		follaDaEscaleta(s(R.string.interior) + ",KITCHEN," + s(R.string.day) + ",Ana cooks,",
				s(R.string.exterior) + ",STATION," + s(R.string.night) + ",The train leaves,LUIS",
				s(R.string.interior) + ",CARRIAGE," + s(R.string.night) + ",They meet,\"ANA, LUIS\"");
		axuda();
	}

	/** Opens the screenplay from the list: its scenes screen. */
	private ActivityController<Secuencias> abrirGuion() {
		Intent i = AppTestSupport.openScreenplay(app, guion);
		// Pauses the list first, as when it leaves the screen, before the scenes screen is
		// created.
		app.pause();
		ActivityController<Secuencias> sec = Robolectric.buildActivity(Secuencias.class, i).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return sec;
	}

	/** Taps scene pos on the scenes screen, which stores it for the scene's screens: that scene's screen. */
	private DialogosActivity escena(int pos) {
		Secuencias sec = abrirGuion().get();
		ListView lv = (ListView) sec.findViewById(android.R.id.list);
		// Position and id are both pos; the activity this click starts is then built as the
		// scene's DialogosActivity.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		return Robolectric.buildActivity(DialogosActivity.class, shadowOf(sec).getNextStartedActivity()).setup().get();
	}

	@Test
	public void helpShowsHowToMakeATreatmentUntilTheScreenplayHasOneThenItsLinks() {
		Activity help = axuda();
		// First call: no sheet exists yet, so nothing is started.
		assertTrue(texto(help).toString().contains("Night Train has no treatment yet"));
		assertNull(shadowOf(help).getNextStartedActivity());

		follaDaEscaleta(s(R.string.interior) + ",KITCHEN," + s(R.string.day) + ",Ana cooks,ANA");
		// Once the sheet exists, the lookup finds it and moves on to HelpHasTreatment.
		help = axuda();
		Intent next = shadowOf(help).getNextStartedActivity();
		assertEquals(HelpHasTreatment.class.getName(), next.getComponent().getClassName());
		Activity has = Robolectric.buildActivity(HelpHasTreatment.class, next).setup().get();
		assertTrue(texto(has).toString().contains("has a treatment"));

		// Third call: the treatment is merged by now, so the help screen itself shows the text,
		// with a delete link built from the file name.
		Spanned t = (Spanned) texto(axuda());
		assertTrue(t.toString().contains("has a treatment"));
		URLSpan[] links = t.getSpans(0, t.length(), URLSpan.class);
		assertEquals("com.eliminarescaleta://Night_Train", links[0].getURL());
	}

	@Test
	public void mergingKeepsTheScenesOfBothAndAppendsTheTreatmentOnesToTheFile() throws Exception {
		mesturar();
		Cursor c = filas();
		assertEquals(3, c.getCount());
		c.moveToFirst();
		// The screenplay's scene, with the treatment's action; its character comes from the dialogue.
		assertEquals("LOCATION", c.getString(3));
		assertEquals("Ana cooks", c.getString(5));
		assertEquals("CHARACTER", c.getString(6));
		c.moveToNext();
		assertEquals(s(R.string.exterior), c.getString(2));
		assertEquals("STATION", c.getString(3));
		assertEquals("LUIS", c.getString(6));
		// The second row comes only from the treatment; its id is kept to find its sec element in
		// the file.
		String idsec = c.getString(0);
		c.moveToNext();
		assertEquals("ANA, LUIS", c.getString(6));
		// The third scene's "ANA, LUIS" gives two appearance rows, one per name.
		assertEquals("2", consulta("select count(*) from apariciones where idsecu=?", c.getString(0)));
		// The escaleta row's URL records the sheet's key.
		assertTrue(consulta("select URL from escaleta where _id=?", id).contains(nube.folla("Night Train").clave));

		String xml = ficheiro();
		// Appended scenes are numbered after the screenplay's own; the exterior and night values
		// are written as "e" and "n".
		assertTrue(xml, xml.contains("<sec numero=\"2\" intext=\"e\" lugar=\"STATION\" dianoche=\"n\" id=\"" + idsec + "\" t=\"0\">"));
		assertTrue(xml, xml.contains("<sec numero=\"3\" intext=\"i\" lugar=\"CARRIAGE\" dianoche=\"n\""));
		// The readers still find the screenplay's id and its three scenes.
		assertEquals(id, HelpTreatment.obterID(guion));
		assertEquals(3, new EscaletaGuion().xestorGuions(null, guion).size());
	}

	@Test
	public void aScreenplayMadeAgainUnderItsTitleTakesTheTreatmentUnderItsNewId() throws Exception {
		// Its file deleted outside the app, then made again: the new file has a new id, the title's row the old one.
		AppTestSupport.scriptFile(guion).delete();
		AppTestSupport.newScreenplay(app, "Night Train");
		id = HelpTreatment.obterID(guion);
		mesturar();
		assertEquals(3, filas().getCount());
		// After the merge the title's escaleta row carries the new id, not the deleted file's.
		assertEquals(id, consulta("select _id from escaleta where titulo=?", guion));
	}

	@Test
	public void editingASceneTreatmentWritesItsRowAndItsHeading() throws Exception {
		mesturar();
		Cursor c = filas();
		c.moveToPosition(1);
		String idsec = c.getString(0);
		// The second scene's screen opens the treatment editor from its menu.
		DialogosActivity escena = escena(1);
		// This is the menu of the scene at position 1, the STATION row.
		shadowOf(escena).clickMenuItem(R.id.treatment);
		EditorEscaleta ed = Robolectric.buildActivity(EditorEscaleta.class,
				shadowOf(escena).getNextStartedActivity()).setup().get();
		EditText loca = (EditText) ed.findViewById(R.id.editLoca);
		assertEquals("STATION", loca.getText().toString());
		assertEquals("The train leaves", ((EditText) ed.findViewById(R.id.editAcc)).getText().toString());
		// Position 1 of the int/ext spinner matches the exterior STATION scene; position 0 is
		// interior, as the check after saving shows.
		assertEquals(1, ((Spinner) ed.findViewById(R.id.intext)).getSelectedItemPosition());

		loca.setText("PLATFORM");
		((Spinner) ed.findViewById(R.id.intext)).setSelection(0);
		((Spinner) ed.findViewById(R.id.daynight)).setSelection(0);
		((EditText) ed.findViewById(R.id.editPer)).setText("LUIS, ANA");
		((EditText) ed.findViewById(R.id.editAcc)).setText("Luis runs");
		// Saving writes the provider row, rewrites the scene heading in the file and finishes the
		// editor.
		ed.findViewById(R.id.ok).performClick();
		assertTrue(ed.isFinishing());

		c = filas();
		c.moveToPosition(1);
		assertEquals(s(R.string.interior), c.getString(2));
		assertEquals("PLATFORM", c.getString(3));
		assertEquals(s(R.string.day), c.getString(4));
		assertEquals("Luis runs", c.getString(5));
		assertEquals("LUIS, ANA", c.getString(6));
		// The scene keeps idsec while its heading becomes interior (i), PLATFORM, day (d).
		assertTrue(ficheiro().contains("<sec numero=\"2\" intext=\"i\" lugar=\"PLATFORM\" dianoche=\"d\" id=\"" + idsec + "\" t=\"0\">"));
	}

	@Test
	public void withoutATreatmentTheScenesTreatmentItemOpensItsHelp() {
		DialogosActivity escena = escena(0);
		shadowOf(escena).clickMenuItem(R.id.treatment);
		Intent i = shadowOf(escena).getNextStartedActivity();
		assertEquals(HelpTreatment.class.getName(), i.getComponent().getClassName());
		Activity help = Robolectric.buildActivity(HelpTreatment.class, i).setup().get();
		assertTrue(texto(help).toString().contains("Night Train has no treatment yet"));
	}

	@Test
	public void deletingTheTreatmentRemovesItsRowsAndAMergeAfterKeepsThePageTarget() throws Exception {
		mesturar();
		// A page target set from the scenes screen's stats page.
		ActivityController<Secuencias> sec = abrirGuion();
		// The stats area starts TargetSelect; the scenes screen is paused and the list resumed
		// before the target screen is built.
		sec.get().findViewById(R.id.linearLayout3).performClick();
		Intent obx = shadowOf(sec.get()).getNextStartedActivity();
		sec.pause();
		app.resume();
		TargetSelect ts = Robolectric.buildActivity(TargetSelect.class, obx).setup().get();
		((EditText) ts.findViewById(R.id.tgt)).setText("90");
		// Stores 90 as this screenplay's page target in the objetivo table.
		ts.findViewById(R.id.ok).performClick();

		Spanned t = (Spanned) texto(axuda());
		// The link's URL goes into a VIEW intent, and the package manager resolves that scheme to
		// ConfirmarEliminacionEscaleta.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(t.getSpans(0, t.length(), URLSpan.class)[0].getURL()));
		assertEquals(ConfirmarEliminacionEscaleta.class.getName(),
				app.get().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		Activity conf = Robolectric.buildActivity(ConfirmarEliminacionEscaleta.class, link).setup().get();
		conf.findViewById(R.id.ok).performClick();
		// Confirming removes all of this screenplay's scene rows and appearance rows.
		assertEquals(0, filas().getCount());
		assertEquals("0", consulta("select count(*) from apariciones where idguion=?", id));

		// The help shows the no-treatment text again; the sheet is still online, so it merges it again.
		Activity help = axuda();
		assertTrue(texto(help).toString().contains("has no treatment yet"));
		assertEquals(3, filas().getCount());
		// The target set before the delete survives both the delete and the new merge.
		assertEquals("90", consulta("select objetivo from objetivo where idguion=?", id));
	}

	@Test
	public void theTreatmentGivesActionsAndCharactersWhereTheScreenplayHasNone() throws Exception {
		// All-null instance used only as the enclosing instance that the inner ObjetoGuion class
		// needs.
		ObjetoEscaleta escaletaBaleira = new ObjetoEscaleta(null, null, null, null, null);
		BbddHelper helper = new BbddHelper(app.get(), "escaleta.db", null, 1);
		// A screenplay longer than its treatment; its scenes have no dialogue.
		ArrayList<ObjetoEscaleta.ObjetoGuion> oGuion = new ArrayList<ObjetoEscaleta.ObjetoGuion>();
		for (String sid : new String[] { "9001", "9002" }) {
			ObjetoEscaleta.ObjetoGuion g = escaletaBaleira.new ObjetoGuion();
			g.setSecid(sid);
			g.setIntext(s(R.string.interior));
			g.setLugar("HALL");
			g.setDianoche(s(R.string.day));
			oGuion.add(g);
		}
		ArrayList<ObjetoEscaleta> oEscaleta = new ArrayList<ObjetoEscaleta>();
		oEscaleta.add(new ObjetoEscaleta(s(R.string.interior), "HALL", s(R.string.day), "Ana waits", "ANA, LUIS"));
		// Called directly rather than through the help screen: one treatment row against two
		// screenplay scenes, under title "Other", key k1 and screenplay id 778.
		MisturandoEscaletaGuion.cargarBBDD(oEscaleta, oGuion, "Other", "k1", "778", helper, new String[] { "1" });
		assertEquals("ANA, LUIS", consulta("select personaxes from secuencias where id=9001"));
		assertEquals("Ana waits", consulta("select accion from secuencias where id=9001"));
		assertEquals("2", consulta("select count(*) from apariciones where idsecu=9001"));
		// 9002 has no treatment row to pair with, so it gets the noactionyet text and "none" for
		// characters.
		assertEquals(s(R.string.noactionyet), consulta("select accion from secuencias where id=9002"));
		assertEquals("none", consulta("select personaxes from secuencias where id=9002"));

		// A treatment longer than its screenplay: the same rule for the scene the screenplay has.
		oGuion.remove(1);
		oEscaleta.add(new ObjetoEscaleta(s(R.string.exterior), "ROOF", s(R.string.night), "Luis jumps", "LUIS"));
		// The last array has 9004 as its second entry; the second treatment row, which has no
		// scene, is found under id 9004 and is appended to the real screenplay's file as scene 2.
		MisturandoEscaletaGuion.cargarBBDD(oEscaleta, oGuion, guion, "k2", id, helper, new String[] { "1", "9004" });
		// The scene the screenplay has, at orden 1, again takes its characters from the treatment.
		assertEquals("ANA, LUIS", consulta("select personaxes from secuencias where escaleta=? and orden=1", id));
		assertEquals("ROOF", consulta("select localizacion from secuencias where id=9004"));
		assertTrue(ficheiro().contains("<sec numero=\"2\" intext=\"e\" lugar=\"ROOF\" dianoche=\"n\" id=\"9004\" t=\"0\">"));
	}

	@Test
	public void providerAnswersForOneSceneOrForAll() {
		android.content.ContentResolver cr = app.get().getContentResolver();
		// Two rows, 55 and 56, both with DOCK and this screenplay's id; the same ContentValues is
		// reused with only the id changed.
		ContentValues cv = new ContentValues();
		cv.put("id", 55);
		cv.put("orden", 1);
		cv.put("localizacion", "DOCK");
		cv.put("escaleta", id);
		cr.insert(ProvedorContidos.CONTENT_URI, cv);
		Uri uri = Uri.parse("content://com.solvefen.myscreenplays/secuencias/55");
		cv.put("id", 56);
		cr.insert(ProvedorContidos.CONTENT_URI, cv);
		// A uri ending in a row id is typed as one item, the bare content uri as a directory.
		assertEquals("vnd.android.cursor.item/vnd.myscreenplays.secuencia", cr.getType(uri));
		assertEquals("vnd.android.cursor.dir/vnd.myscreenplays.secuencia", cr.getType(ProvedorContidos.CONTENT_URI));

		ContentValues loc = new ContentValues();
		loc.put("localizacion", "PIER");
		// The id of the uri chooses the row, whatever the selection says.
		assertEquals(1, cr.update(uri, loc, "id as _id", null));
		Cursor c = cr.query(uri, new String[] { "localizacion" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("PIER", c.getString(0));
		// Both rows are still there; only 55 was updated.
		assertEquals("2", "" + cr.query(ProvedorContidos.CONTENT_URI, null, "escaleta=?", new String[] { id }, null).getCount());
		// Deleting by uri removes only row 55, so the one row left for this screenplay is 56,
		// still DOCK.
		assertEquals(1, cr.delete(uri, "id as _id", null));
		assertEquals("DOCK", consulta("select localizacion from secuencias where escaleta=?", id));
	}
}

/*
 * Exercises PropiedadesDeGuion and ConfirmarEliminacion from the list's context menu. Each test
 * starts the app, reaches the screen through AppTestSupport.contextMenu or newScreenplay, types a
 * title, presses ok or cancel and resumes the list. It then checks whether the file, the escaleta,
 * objetivo and nubeguion rows and the listed titles were moved, copied with fresh ids, or left as
 * they were. Helpers from MyScreenplaysActivityTest read files, pull out the guion id and query
 * the database, and secIds adds the ids of the scene elements.
 */
package com.solvefen.filemanager;

import static com.solvefen.filemanager.MyScreenplaysActivityTest.guionId;
import static com.solvefen.filemanager.MyScreenplaysActivityTest.listed;
import static com.solvefen.filemanager.MyScreenplaysActivityTest.query;
import static com.solvefen.filemanager.MyScreenplaysActivityTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import com.solvefen.AppTestSupport;
import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** New, rename, duplicate and delete a screenplay from the list. */
@RunWith(RobolectricTestRunner.class)
public class PropiedadesDeGuionTest {

	/** The ids of the sec elements of a screenplay file, in order. */
	static String secIds(String xml) {
		StringBuilder ids = new StringBuilder();
		// Matches a sec element's attributes in the order the app writes them, with single-letter
		// intext and dianoche; ids are joined with single spaces, so split(" ") gives one id per
		// scene.
		Matcher m = Pattern.compile("<sec numero=\"\\d+\" intext=\"\\w\" lugar=\"[^\"]*\" dianoche=\"\\w\" id=\"(\\d+)\" t=\"\\d\"").matcher(xml);
		while (m.find()) {
			ids.append(m.group(1)).append(' ');
		}
		return ids.toString().trim();
	}

	static int count(String sql, String... args) {
		// count(*) always yields one row, which query returns as text, so it is parsed here.
		return Integer.parseInt(query(sql, args));
	}

	static Activity open(Intent intent) {
		return Robolectric.buildActivity(PropiedadesDeGuion.class, intent).setup().get();
	}

	static void type(Activity props, String title) {
		((EditText) props.findViewById(R.id.title)).setText(title);
	}

	@Test
	public void newScreenplayCopiesTheTemplateWithFreshIdsAndRows() throws Exception {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		String nome = AppTestSupport.newScreenplay(app, "My Film");
		assertEquals("My_Film", nome);
		String xml = read(AppTestSupport.scriptFile(nome));
		assertTrue(xml.contains("lugar=\"LOCATION\""));
		// The template's dialogue element is copied as is, escaped newlines included.
		assertTrue(xml.contains("<dia personaje=\"CHARACTER&#10;\" acotacion=\"(parenthetical)&#10;\" dialogo=\"Dialogue\" n=\"1\""));
		String id = guionId(xml);
		// The copy's one scene id differs from 101.
		assertFalse(secIds(xml).equals("101"));
		assertEquals(1, secIds(xml).split(" ").length);
		assertEquals(id, query("select _id from escaleta where titulo=?", nome));
		assertEquals(id, query("select idguion from objetivo where titulo=?", nome));
		// M sorts before S, so the new title is listed first.
		assertEquals(Arrays.asList("My Film", "Sample Screenplay"), Arrays.asList(listed(app)));
	}

	@Test
	public void renameMovesTheFileAndItsRows() throws Exception {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		String nome = AppTestSupport.newScreenplay(app, "My Film");
		String xml = read(AppTestSupport.scriptFile(nome));
		String id = guionId(xml);
		ContentValues nube = new ContentValues();
		nube.put("titulo", nome);
		nube.put("idguion", id);
		// A nubeguion row is inserted by hand so the test can check that a rename carries it to
		// the new title.
		new BbddHelper(app.get(), "escaleta.db", null, 1).getWritableDatabase().insert("nubeguion", null, nube);

		Activity props = open(AppTestSupport.contextMenu(app, nome, R.id.guion_propiedades));
		assertEquals(app.get().getString(R.string.rename_screenplay), ((TextView) props.findViewById(R.id.textView1)).getText().toString());
		EditText titulo = (EditText) props.findViewById(R.id.title);
		assertEquals("My Film", titulo.getText().toString());
		type(props, "Our Film");
		props.findViewById(R.id.ok).performClick();
		assertTrue(props.isFinishing());
		// The list is resumed, as after returning from the properties screen, before its titles
		// are read.
		app.resume();

		assertFalse(AppTestSupport.scriptFile(nome).exists());
		// The file is moved unchanged, so its guion id stays the same.
		assertEquals(xml, read(AppTestSupport.scriptFile("Our_Film")));
		assertEquals(id, query("select _id from escaleta where titulo=?", "Our_Film"));
		assertEquals(id, query("select idguion from nubeguion where titulo=?", "Our_Film"));
		assertEquals(id, query("select idguion from objetivo where titulo=?", "Our_Film"));
		// No escaleta row is left under the old title.
		assertEquals(0, count("select count(*) from escaleta where titulo=?", nome));
		assertEquals(Arrays.asList("Our Film", "Sample Screenplay"), Arrays.asList(listed(app)));
	}

	@Test
	public void duplicateCopiesUnderTheNewTitleWithNewIdsAndRows() throws Exception {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		String nome = app.get().getString(R.string.sampleName);
		String orixinal = read(AppTestSupport.scriptFile(nome));

		Activity props = open(AppTestSupport.contextMenu(app, nome, R.id.guion_duplicar));
		assertEquals(app.get().getString(R.string.copy_screenplay), ((TextView) props.findViewById(R.id.textView1)).getText().toString());
		// The offered title is the spaced title with "cc. " in front; its file becomes
		// cc._Sample_Screenplay.
		assertEquals("cc. Sample Screenplay", ((EditText) props.findViewById(R.id.title)).getText().toString());
		props.findViewById(R.id.ok).performClick();
		app.resume();

		String copia = read(AppTestSupport.scriptFile("cc._Sample_Screenplay"));
		assertTrue(copia.contains("dialogo=\"Six forty. Sit down, it's a long night.\""));
		String id = guionId(copia);
		// The copy gets its own guion id.
		assertNotEquals(guionId(orixinal), id);
		// Each sec id carries the duplication counter at its end and differs from the original's.
		String[] ids = secIds(copia).split(" ");
		assertEquals(3, ids.length);
		for (int i = 0; i < ids.length; i++) {
			assertTrue(ids[i].endsWith("1"));
			assertNotEquals(secIds(orixinal).split(" ")[i], ids[i]);
		}
		assertEquals(id, query("select _id from escaleta where titulo=?", "cc._Sample_Screenplay"));
		assertEquals(id, query("select idguion from objetivo where titulo=?", "cc._Sample_Screenplay"));
		// The original's row, id and file are untouched.
		assertEquals(guionId(orixinal), query("select _id from escaleta where titulo=?", nome));
		assertEquals(orixinal, read(AppTestSupport.scriptFile(nome)));
		// "S" lists before "c" because capitals sort first.
		assertEquals(Arrays.asList("Sample Screenplay", "cc. Sample Screenplay"), Arrays.asList(listed(app)));
	}

	@Test
	public void cancelOnRenameAndDuplicateLeavesEverythingAsItWas() throws Exception {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		String nome = app.get().getString(R.string.sampleName);
		String xml = read(AppTestSupport.scriptFile(nome));
		for (int item : new int[] { R.id.guion_propiedades, R.id.guion_duplicar }) {
			Activity props = open(AppTestSupport.contextMenu(app, nome, item));
			type(props, "Other Title");
			// button1 cancels; the screen still finishes.
			props.findViewById(R.id.button1).performClick();
			assertTrue(props.isFinishing());
			app.resume();
		}
		assertEquals(Arrays.asList("Sample Screenplay"), Arrays.asList(listed(app)));
		assertEquals(xml, read(AppTestSupport.scriptFile(nome)));
		// Only rows with a non-empty title are counted, so exactly the sample's escaleta row
		// remains.
		assertEquals(1, count("select count(*) from escaleta where titulo<>''"));
		assertEquals(1, count("select count(*) from objetivo"));
	}

	@Test
	public void deleteRemovesTheFileAndItsRowsAfterConfirmation() throws Exception {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		String nome = AppTestSupport.newScreenplay(app, "My Film");
		ContentValues nube = new ContentValues();
		nube.put("titulo", nome);
		nube.put("idguion", guionId(read(AppTestSupport.scriptFile(nome))));
		new BbddHelper(app.get(), "escaleta.db", null, 1).getWritableDatabase().insert("nubeguion", null, nube);

		Intent intent = AppTestSupport.contextMenu(app, nome, R.id.guion_eliminar);
		assertEquals(ConfirmarEliminacion.class.getName(), intent.getComponent().getClassName());
		Activity confirmar = Robolectric.buildActivity(ConfirmarEliminacion.class, intent).setup().get();
		// The message is the confirm text, a newline, and the title with spaces.
		assertEquals(app.get().getString(R.string.eliminacion_confirm) + "\nMy Film",
				((TextView) confirmar.findViewById(R.id.conf_elim)).getText().toString());
		// Nothing is gone before the confirmation.
		assertTrue(AppTestSupport.scriptFile(nome).exists());
		confirmar.findViewById(R.id.ok).performClick();
		assertTrue(confirmar.isFinishing());
		app.resume();

		assertFalse(AppTestSupport.scriptFile(nome).exists());
		for (String taboa : new String[] { "escaleta", "objetivo", "nubeguion" }) {
			// Each of the three tables loses every row for the deleted title.
			assertEquals(taboa, 0, count("select count(*) from " + taboa + " where titulo=?", nome));
		}
		assertEquals(Arrays.asList("Sample Screenplay"), Arrays.asList(listed(app)));
		// The sample's escaleta row is untouched.
		assertEquals(1, count("select count(*) from escaleta where titulo=?", "Sample_Screenplay"));
	}
}

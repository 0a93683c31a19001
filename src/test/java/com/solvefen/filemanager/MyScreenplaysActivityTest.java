/*
 * Checks the screenplay list screen. On the first start it copies the sample file and creates its
 * escaleta and objetivo rows; a later start opens the About screen. The tests also cover the order
 * of the listed titles, the footer row and context menu, and the empty states. The static helpers
 * read a file, pull the guion id out of it, query escaleta.db and list the adapter's titles;
 * PropiedadesDeGuionTest imports them too.
 */
package com.solvefen.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvefen.AppTestSupport;
import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyScreenplaysActivityTest {

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** The id that the guion element of a screenplay file holds. */
	static String guionId(String xml) {
		// Only a guion element with v="1" matches; when nothing matches, the test fails with the
		// whole file as its message.
		Matcher m = Pattern.compile("<guion v=\"1\" id=\"(\\d+)\"").matcher(xml);
		assertTrue(xml, m.find());
		return m.group(1);
	}

	static String query(String sql, String... args) {
		// Opens escaleta.db through MyScreenplaysActivity.getContext() and returns the first
		// column of the first row.
		SQLiteDatabase db = new BbddHelper(MyScreenplaysActivity.getContext(), "escaleta.db", null, 1).getReadableDatabase();
		return DatabaseUtils.stringForQuery(db, sql, args);
	}

	static String[] listed(ActivityController<MyScreenplaysActivity> app) {
		ListAdapter a = app.get().getListView().getAdapter();
		// The adapter's last item is the footer row for a new screenplay, so it is left out.
		String[] t = new String[a.getCount() - 1];
		for (int i = 0; i < t.length; i++) {
			t[i] = (String) a.getItem(i);
		}
		return t;
	}

	@Test
	public void firstRunCopiesTheSampleListsItAndSetsUpTheDatabase() throws Exception {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		String nome = app.get().getString(R.string.sampleName);
		assertEquals("Sample_Screenplay", nome);
		assertEquals(Arrays.asList("Sample Screenplay"), Arrays.asList(listed(app)));
		String xml = read(AppTestSupport.scriptFile(nome));
		assertTrue(xml.contains("lugar=\"RAILWAY STATION\""));
		assertTrue(xml.contains("dialogo=\"Six forty. Sit down, it's a long night.\""));
		// The file and its escaleta and objetivo rows share a fresh id.
		String id = guionId(xml);
		assertFalse(id.equals("1"));
		assertEquals(id, query("select _id from escaleta where titulo=?", nome));
		assertEquals(id, query("select idguion from objetivo where titulo=?", nome));
		// The sample's page target starts at 120.
		assertEquals("120", query("select objetivo from objetivo where titulo=?", nome));
		assertEquals("1", query("select escaleta from secuencias where id=1"));
		// No About screen on the very first run.
		assertNull(shadowOf(app.get()).getNextStartedActivity());
	}

	@Test
	public void aboutOpensOnceWhenTheStoredVersionDiffers() {
		AppTestSupport.startApp();
		// The second start opens AcercaDe; the third opens nothing.
		MyScreenplaysActivity second = Robolectric.buildActivity(MyScreenplaysActivity.class).setup().get();
		Intent about = shadowOf(second).getNextStartedActivity();
		assertEquals(AcercaDe.class.getName(), about.getComponent().getClassName());
		MyScreenplaysActivity third = Robolectric.buildActivity(MyScreenplaysActivity.class).setup().get();
		assertNull(shadowOf(third).getNextStartedActivity());
		// The sample is copied only once.
		assertEquals(1, AppTestSupport.scriptFile("").listFiles().length);
	}

	@Test
	public void listIsSortedByFileNameWithUnderscoresAsSpaces() {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		AppTestSupport.newScreenplay(app, "b film");
		AppTestSupport.newScreenplay(app, "Zeta");
		AppTestSupport.newScreenplay(app, "alpha");
		assertTrue(AppTestSupport.scriptFile("b_film").isFile());
		// Titles compare character by character, so capitals come first: S (83) and Z (90) sort
		// before a (97) and b (98); underscores in file names show as spaces.
		assertEquals(Arrays.asList("Sample Screenplay", "Zeta", "alpha", "b film"), Arrays.asList(listed(app)));
	}

	@Test
	public void footerRowMenuAndLongPressOnFooterOpenTheNewScreenplayScreen() {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		MyScreenplaysActivity lista = app.get();
		ListView lv = lista.getListView();
		int footer = lv.getCount() - 1;
		// Idles the main looper so the list has laid out its rows before getChildAt reads the
		// footer.
		shadowOf(Looper.getMainLooper()).idle();
		View row = lv.getChildAt(footer);
		assertEquals(lista.getString(R.string.createnewscrpt), ((TextView) row).getText().toString());

		// The footer is reached three ways, by a tap, by the new-screenplay menu item and by a
		// long press, and each must open PropiedadesDeGuion with the "new" extra.
		lv.performItemClick(row, footer, footer);
		assertOpensNew(shadowOf(lista).getNextStartedActivity());
		shadowOf(lista).clickMenuItem(R.id.novoguion);
		assertOpensNew(shadowOf(lista).getNextStartedActivity());
		lv.showContextMenuForChild(row);
		assertOpensNew(shadowOf(lista).getNextStartedActivity());
	}

	private static void assertOpensNew(Intent i) {
		assertEquals(PropiedadesDeGuion.class.getName(), i.getComponent().getClassName());
		// tituloPulsado is read as a static field here and used as the extra's key.
		assertEquals("new", i.getStringExtra(MyScreenplaysActivity.tituloPulsado));
	}

	@Test
	public void longPressShowsTheContextMenuWithTheTitleAsHeader() {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		AppTestSupport.newScreenplay(app, "my film");
		AlertDialog menu = AppTestSupport.longPress(app, "my_film");
		// The header is the file name with spaces, in capitals.
		assertEquals("MY FILM", shadowOf(menu).getTitle().toString());
		assertEquals("my_film", MyScreenplaysActivity.tituloPulsado);
		ListAdapter items = menu.getListView().getAdapter();
		assertEquals(5, items.getCount());
		assertEquals(app.get().getString(R.string.context_menu_properties), items.getItem(0).toString());
		// The import item holds replace, merge and treatment.
		Intent tratamento = AppTestSupport.contextMenu(app, "my_film", R.id.treatment);
		assertEquals(HelpTreatment.class.getName(), tratamento.getComponent().getClassName());
		// The extra's key is the file name itself, the same value tituloPulsado holds.
		assertEquals("my_film", tratamento.getStringExtra("my_film"));
	}

	@Test
	public void aLaterStartWithTheScriptsFolderGoneShowsAnEmptyList() {
		AppTestSupport.startApp();
		AppTestSupport.scriptFile("Sample_Screenplay").delete();
		// With the sample and its folder gone, the next start lists nothing, so the sample is not
		// copied again.
		assertTrue(AppTestSupport.scriptFile("").delete());
		assertEquals(0, listed(AppTestSupport.startApp()).length);
	}

	@Test
	public void withoutMountedStorageTheListShowsNoSD() {
		// Built directly instead of through AppTestSupport.startApp as in the other tests; the
		// list then shows the noSD text and no myScreenplays folder is made.
		MyScreenplaysActivity lista = Robolectric.buildActivity(MyScreenplaysActivity.class).setup().get();
		TextView vacio = (TextView) lista.findViewById(android.R.id.empty);
		assertEquals(lista.getString(R.string.noSD), vacio.getText().toString());
		assertEquals(View.VISIBLE, vacio.getVisibility());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "myScreenplays").exists());
	}
}

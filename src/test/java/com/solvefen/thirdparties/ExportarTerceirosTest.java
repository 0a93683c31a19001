/*
 * Robolectric tests that export the screenplay the ExportarEnviarTest helpers set up, once as a
 * Celtx project and once as a Final Draft file. Each test starts the export with exportar, runs it
 * through correr with the generator class, and uses enviado to get the file handed to the next
 * started activity along with its MIME type. It then checks the file name and content. The Celtx
 * test compares zip entries against the app's assets and reads the script's paragraphs. The Final
 * Draft test reads the paragraphs and also checks the exact start and end of the file.
 */
package com.solvefen.thirdparties;

import static com.solvefen.helpers.ExportarEnviarTest.correr;
import static com.solvefen.helpers.ExportarEnviarTest.elementos;
import static com.solvefen.helpers.ExportarEnviarTest.enviado;
import static com.solvefen.helpers.ExportarEnviarTest.exportar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.solvefen.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Celtx and Final Draft exports, from the app's start on the screenplay ExportarEnviarTest makes. */
@RunWith(RobolectricTestRunner.class)
public class ExportarTerceirosTest {

	/**
	 * Reads a whole stream into memory in 4096-byte chunks and closes it afterwards, so each call
	 * needs a freshly opened stream.
	 */
	private static byte[] ler(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// A read with a non-empty buffer returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void celtx() throws Exception {
		Activity a = correr(exportar(R.id.celtx), CeltxGenerator.class);
		File f = enviado(shadowOf(a).getNextStartedActivity(), "application/zip");
		assertEquals("Proba export.celtx", f.getName());
		ZipFile zip = new ZipFile(f);
		List<String> nomes = new ArrayList<String>();
		for (ZipEntry e : java.util.Collections.list(zip.entries())) {
			nomes.add(e.getName());
		}
		// The list is compared in order, so writing the entries in a different order fails this
		// test even with identical content.
		assertEquals(Arrays.asList("local.rdf", "project.rdf", "scratch-NJR.html", "script-NJR.html"), nomes);
		// The three entries other than the script must match the app's assets byte for byte.
		for (String asset : new String[] { "local.rdf", "project.rdf", "scratch-NJR.html" }) {
			assertArrayEquals(ler(RuntimeEnvironment.getApplication().getAssets().open(asset)),
					ler(zip.getInputStream(zip.getEntry(asset))));
		}
		// Entry streams read from the open ZipFile, so the script is read before the zip is
		// closed.
		String script = new String(ler(zip.getInputStream(zip.getEntry("script-NJR.html"))), StandardCharsets.UTF_8);
		zip.close();
		// The script's own file name, the one celtx title, then the title page and every element.
		assertEquals(Arrays.asList("title|PROBA_EXPORT", "title|by", "title|Uxía Pérez",
				"title|Rúa Nova 115705 Santiago555 123 456uxia@example.com",
				"sceneheading|EXT. PRAZA DO OBRADOIRO DAY", "transition|FADE IN:",
				"action|Pigeons & tourists. XIAN crosses the square.", "character|XIAN",
				"parenthetical|(shouting)", "dialog|Marta! Over here!", "sceneheading|INT. CAFÉ NIGHT",
				"transition|CUT TO:", "action|Cups and steam.", "character|MARTA", "dialog|Late again.",
				"sceneheading|EXT. RÚA DO VILAR NIGHT", "action|They walk off in the rain."),
				elementos(new StringReader(script), true, "p", "class"));
		// Only the start and end of the HTML are fixed; the paragraphs in between are checked
		// above.
		assertTrue(script.startsWith("<html>\n<head>\n"));
		assertTrue(script.endsWith("</body>\n</html>\n"));
	}

	@Test
	public void finalDraft() throws Exception {
		// The preference is written after the intent is built but before correr runs the
		// generator, so the title page picks up the new value.
		Intent i = exportar(R.id.finaldraft);
		// Title-page values are XML text too
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("edit_street_number", "Rúa <Nova> & 1").commit();
		Activity a = correr(i, FinalDraftGenerator.class);
		// The export is expected with the same base name as the Celtx one, "Proba export", ending
		// in .fdx.
		File f = enviado(shadowOf(a).getNextStartedActivity(), "application/xml");
		assertEquals("Proba export.fdx", f.getName());
		// Read as strict XML: the script's paragraphs, then the title page's.
		assertEquals(Arrays.asList("Scene Heading|EXT. PRAZA DO OBRADOIRO - DAY", "Transition|FADE IN:",
				"Action|Pigeons & tourists. XIAN crosses the square.", "Character|XIAN",
				"Parenthetical|(shouting)", "Dialogue|Marta! Over here!", "Scene Heading|INT. CAFÉ - NIGHT",
				"Transition|CUT TO:", "Action|Cups and steam.", "Character|MARTA", "Dialogue|Late again.",
				"Scene Heading|EXT. RÚA DO VILAR - NIGHT", "Action|They walk off in the rain.",
				"null|PROBA EXPORT", "null|by", "null|Uxía Pérez", "null|Rúa <Nova> & 1", "null|15705 Santiago",
				"null|555 123 456", "null|uxia@example.com"),
				elementos(new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8), false, "Paragraph", "Type"));
		// The value "Rúa <Nova> & 1" was read back whole by the parse above, so the file must hold
		// it as escaped XML text.
		String fdx = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// The XML declaration has to be the very first line, followed directly by the FinalDraft
		// root element.
		assertTrue(fdx.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n<FinalDraft DocumentType=\"Script\""));
		// The title page must close right before the SmartType block, which lists the scene intros
		// INT. and EXT. and the times DAY and NIGHT.
		assertTrue(fdx.endsWith("</TitlePage>\n<SmartType><SceneIntros><SceneIntro>INT. </SceneIntro><SceneIntro>EXT. </SceneIntro>"
				+ "</SceneIntros><TimesOfDay><TimeOfDay>DAY</TimeOfDay><TimeOfDay>NIGHT</TimeOfDay></TimesOfDay></SmartType>\n</FinalDraft>\n"));
	}
}

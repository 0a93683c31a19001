/*
 * Runs each export format end to end. The test makes a screenplay in the app, writes the GUION XML
 * into its script file and stores the author's details in the default preferences. It then opens
 * the export screen from the context menu and presses OK. exportar and premer return the Intent
 * the export screen starts, correr builds and runs the converter screen that Intent names, and
 * enviado unwraps the share chooser to return the file it offers. That file is read back with
 * elementos for HTML and XML, with string checks for LaTeX and PDF, and with the Swing RTF reader
 * for RTF; AsyncTasks run inline, so every file exists by the time a test looks for it.
 */
package com.solvefen.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.widget.RadioButton;

import com.solvefen.AppTestSupport;
import com.solvefen.R;
import com.solvefen.filemanager.MyScreenplaysActivity;
import com.solvefen.sequencemanager.Secuencias;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import latexserver.LatexServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/**
 * The export jobs, each from the app's start: the screenplay "Proba export" is made in the app,
 * holds GUION, and is exported from its context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportarEnviarTest {

	/** Three scenes: a fade in, a cut, dialogue with and without a parenthetical, accents and an ampersand. */
	static final String GUION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<guion v=\"1\" id=\"1\">\n"
			+ "\t<sec numero=\"1\" intext=\"e\" lugar=\"PRAZA DO OBRADOIRO\" dianoche=\"d\" id=\"201\" t=\"5\">\n"
			+ "\t\t<acc accion=\"Pigeons &amp; tourists. XIAN crosses the square.\" n=\"0\"/>\n"
			+ "\t\t<dia personaje=\"XIAN\" acotacion=\"(shouting)\" dialogo=\"Marta! Over here!\" n=\"1\"/>\n\t</sec>\n"
			+ "\t<sec numero=\"2\" intext=\"i\" lugar=\"CAFÉ\" dianoche=\"n\" id=\"202\" t=\"1\">\n"
			+ "\t\t<acc accion=\"Cups and steam.\" n=\"0\"/>\n"
			+ "\t\t<dia personaje=\"MARTA\" acotacion=\"\" dialogo=\"Late again.\" n=\"1\"/>\n\t</sec>\n"
			+ "\t<sec numero=\"3\" intext=\"e\" lugar=\"RÚA DO VILAR\" dianoche=\"n\" id=\"203\" t=\"0\">\n"
			+ "\t\t<acc accion=\"They walk off in the rain.\" n=\"0\"/>\n\t</sec>\n</guion>\n";

	/**
	 * The test application, used to reach system services and to build Intents that carry no
	 * screenplay extras.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Starts the app, makes "Proba export" holding GUION, fills the author's details in the
	 * settings, opens the export screen from the context menu, checks button (none if 0), taps
	 * OK and returns what the screen starts. Export tasks run at once, as on a quick phone.
	 */
	public static Intent exportar(int button) throws Exception {
		// Delegates with the default three-scene screenplay, so every format test exports the same
		// content.
		return exportar(button, GUION);
	}

	/** As exportar(button), with the screenplay holding guion. */
	private static Intent exportar(int button, String guion) throws Exception {
		// Running AsyncTasks inline makes the export work finish inside the click that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<MyScreenplaysActivity> inicio = AppTestSupport.startApp();
		// newScreenplay returns the name the list shows for the new screenplay; that name locates
		// both its script file and its context menu row.
		String f = AppTestSupport.newScreenplay(inicio, "Proba export");
		// Overwriting the script file replaces the template contents with the given screenplay
		// before anything reads it.
		Files.write(AppTestSupport.scriptFile(f).toPath(), guion.getBytes(StandardCharsets.UTF_8));
		// commit writes the details synchronously, so they are already stored when the export
		// screen runs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("editNamePref", "Uxía Pérez").putString("edit_street_number", "Rúa Nova 1")
				.putString("edit_cp_city", "15705 Santiago").putString("editTfnPref", "555 123 456")
				.putString("editEmailPref", "uxia@example.com").commit();
		Intent i = AppTestSupport.contextMenu(inicio, f, R.id.guion_exportar);
		// Pausing the list mirrors the system covering it with the export screen.
		inicio.pause();
		// The export screen's title must be the screenplay name in capitals.
		return premer(i, "PROBA EXPORT", button);
	}

	/** Opens the export screen that i starts, checks its title, checks button (none if 0), taps OK and returns what it starts. */
	private static Intent premer(Intent i, String title, int button) {
		// Fails early if the Intent targets some other screen.
		assertEquals(ExportarEnviar.class.getName(), i.getComponent().getClassName());
		ExportarEnviar pantalla = Robolectric.buildActivity(ExportarEnviar.class, i).setup().get();
		assertEquals(title, pantalla.getTitle().toString());
		// A zero button leaves every format unchecked, which is the case senFormato checks.
		if (button != 0) {
			((RadioButton) pantalla.findViewById(button)).setChecked(true);
		}
		pantalla.findViewById(R.id.ok).performClick();
		// OK must finish the export screen in every case, with or without a format.
		assertTrue(pantalla.isFinishing());
		// Returns null when the screen started nothing.
		return shadowOf(pantalla).getNextStartedActivity();
	}

	/** Runs the screen that i starts, as the system would; returns it once its task is done. */
	public static Activity correr(Intent i, Class<? extends Activity> c) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		// setup runs create, start and resume; idling the main looper then delivers whatever the
		// screen's task posted back.
		Activity a = Robolectric.buildActivity(c, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The converter screen must finish itself once its work is done, even when it offers
		// nothing.
		assertTrue(a.isFinishing());
		return a;
	}

	/** The file that chooser offers, after checking it is a send of that type. */
	public static File enviado(Intent chooser, String type) {
		// The Intent must be a chooser wrapping an ACTION_SEND of the given MIME type; the file
		// path comes from its EXTRA_STREAM Uri.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		File f = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// Exports must land directly in the myScreenplays folder, not in its scripts subfolder.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "myScreenplays"), f.getParentFile());
		return f;
	}

	/**
	 * "attribute|text" for each element called tag in the XML (or HTML, when relaxed) that r
	 * reads, with the text of everything inside it.
	 */
	public static List<String> elementos(java.io.Reader r, boolean relaxed, String tag, String attribute) throws Exception {
		// Relaxed mode lets the same pull parser read HTML that is not well-formed XML.
		XmlPullParser p = Xml.newPullParser();
		p.setFeature(Xml.FEATURE_RELAXED, relaxed);
		p.setInput(r);
		List<String> l = new ArrayList<String>();
		StringBuilder texto = null;
		int profundidade = 0;
		for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
			// Only the outermost matching element is collected: while texto is set, nested
			// elements of the same tag only add their text.
			if (e == XmlPullParser.START_TAG && texto == null && p.getName().equals(tag)) {
				// A missing attribute gives null, which concatenation turns into the word null, so
				// a paragraph with no class reads as null|.
				texto = new StringBuilder(p.getAttributeValue(null, attribute) + "|");
				profundidade = p.getDepth();
			} else if (e == XmlPullParser.TEXT && texto != null) {
				texto.append(p.getText());
			} else if (e == XmlPullParser.END_TAG && texto != null && p.getDepth() == profundidade) {
				l.add(texto.toString());
				texto = null;
			}
		}
		return l;
	}

	@Test
	public void html() throws Exception {
		// The file is named after the screenplay and must be shared as text/html.
		File f = enviado(exportar(R.id.html), "text/html");
		assertEquals("Proba export.html", f.getName());
		// The expected list follows GUION in order. A transition line comes between the second
		// heading and its action, an empty parenthetical still yields an element, and THE END
		// closes the script as a character line. The escaped ampersand comes back decoded by the
		// parser.
		assertEquals(Arrays.asList("titulo|Proba export", "autor|written by", "autor|Uxía Pérez",
				"contacto|Uxía PérezRúa Nova 115705 Santiagoemail:uxia@example.comtf: 555 123 456", "null|",
				"sceneheading|EXT. PRAZA DO OBRADOIRO DAY", "action|FADE IN:",
				"action|Pigeons & tourists. XIAN crosses the square.", "character|XIAN",
				"parenthetical|(shouting)", "dialog|Marta! Over here!", "sceneheading|INT. CAFÉ NIGHT",
				"transition|CUT TO:", "action|Cups and steam.", "character|MARTA", "parenthetical|",
				"dialog|Late again.", "sceneheading|EXT. RÚA DO VILAR NIGHT", "action|They walk off in the rain.",
				"character|THE END"), elementos(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8), false, "p", "class"));
		// The five style blocks come from res/xml/exp_html.xml.
		String html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// Splitting on the style tag gives one more piece than there are tags, so subtracting one
		// counts them.
		assertEquals(5, html.split("<style type=\"text/css\"").length - 1);
		assertTrue(html.contains(".sceneheading {"));
	}

	/** The LaTeX source, as the .latex export writes it and the PDF export posts it. */
	private static void comprobarLatex(String tex) {
		// The header is checked exactly, including the address line built from the street, city,
		// phone and email preferences.
		assertTrue(tex, tex.startsWith("\\documentclass{screenplay}\n\\title{Proba export}\n\\author{Uxía Pérez}\n"
				+ "\\address{Rúa Nova 1  15705 Santiago tf.555 123 456 uxia@example.com}\\renewcommand*{\\bytext}{by}\n"
				+ "\\begin{document}\n\\titleover\n"));
		// The body must hold every scene in order, with the ampersand escaped for TeX and the
		// parenthetical moved, without its brackets, into the dialogue's optional argument;
		// MARTA's empty parenthetical gives empty brackets.
		assertTrue(tex, tex.contains("\n\\extslug[DAY]{PRAZA DO OBRADOIRO}\\fadein Pigeons \\& tourists. XIAN crosses the square.\n"
				+ "\\begin{dialogue}[shouting]{XIAN}Marta! Over here!\n\\end{dialogue}\n"
				+ "\n\\intslug[NIGHT]{CAFÉ}\\renewcommand{\\fadeouttext}{CUT TO}\\fadeout Cups and steam.\n"
				+ "\\begin{dialogue}[]{MARTA}Late again.\n\\end{dialogue}\n"
				+ "\n\\extslug[NIGHT]{RÚA DO VILAR} They walk off in the rain."
				+ "\\begin{dialogue}[]{THE END}\n\\end{dialogue}\n\\end{document}\n"));
	}

	@Test
	public void latex() throws Exception {
		// The LaTeX choice runs TransformarLatex, which must offer the .latex file as text/plain.
		Activity a = correr(exportar(R.id.latex), TransformarLatex.class);
		File f = enviado(shadowOf(a).getNextStartedActivity(), "text/plain");
		assertEquals("Proba export.latex", f.getName());
		comprobarLatex(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void pdf() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back from the server's
		// address.
		HttpServer servizo = LatexServer.arrancar(0);
		try {
			Intent i = exportar(R.id.pdf);
			// The URL is stored after the export screen has closed; it only has to be in place
			// before the converter screen runs.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("latex_url", "http://127.0.0.1:" + servizo.getAddress().getPort() + "/en/").commit();
			Activity a = correr(i, TransformarLatex.class);
			File f = enviado(shadowOf(a).getNextStartedActivity(), "application/pdf");
			assertEquals("Proba export.pdf", f.getName());
			// ISO-8859-1 maps each byte to one char, so string indices equal byte offsets in the
			// file.
			String pdf = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
			assertTrue(pdf.startsWith("%PDF-1.4\n"));
			assertTrue(pdf.endsWith("%%EOF\n"));
			// The LaTeX lines appear in the PDF as text, with each backslash doubled.
			assertTrue(pdf.contains("(\\\\begin{dialogue}[shouting]{XIAN}Marta! Over here!) Tj"));
			assertTrue(pdf.contains("(\\\\intslug[NIGHT]{CAF\u00c9}"));
			// startxref gives where the cross-reference table starts.
			String[] fin = pdf.split("startxref\n");
			// The number after the last startxref line is a byte offset, and the cross-reference
			// table must begin exactly there; for example, an offset of 900 requires xref to start
			// at char 900.
			assertTrue(pdf.startsWith("xref\n0 ", Integer.parseInt(fin[fin.length - 1].split("\n")[0])));
		} finally {
			// Stopping the server in finally frees its port even when an assertion fails.
			servizo.stop(0);
		}
	}

	/** With the service down the post fails and nothing is offered; with no network the screen says so. */
	@Test
	public void pdfSenServizo() throws Exception {
		Intent i = exportar(R.id.pdf);
		// Opening a socket on port 0 and closing it yields a port with nothing listening on it, so
		// the post is refused.
		ServerSocket libre = new ServerSocket(0);
		int porto = libre.getLocalPort();
		libre.close();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("latex_url", "http://127.0.0.1:" + porto + "/en/").commit();
		Activity a = correr(i, TransformarLatex.class);
		// A failed post must start no chooser and leave no PDF behind.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "myScreenplays/Proba export.pdf").exists());
		assertEquals("It could not be done", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With neither Wi-Fi nor mobile info the device is offline, so the screen must finish at
		// setup with a toast and start nothing.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// The same Intent is reused to start the converter a second time.
		a = Robolectric.buildActivity(TransformarLatex.class, i).setup().get();
		assertTrue(a.isFinishing());
		assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void rtf() throws Exception {
		// The doc choice runs RtfgeneratorActivity, which writes RTF under a .doc name.
		Activity a = correr(exportar(R.id.doc), RtfgeneratorActivity.class);
		File f = enviado(shadowOf(a).getNextStartedActivity(), "application/rtf");
		assertEquals("Proba export.doc", f.getName());
		String rtf = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// Accents as RTF escapes; no parenthetical line for MARTA.
		assertTrue(rtf, rtf.contains("\\pard\\ql EXT. PRAZA DO OBRADOIRO DAY\\\n\\\n\\pard\\ql FADE IN:\\\n\\\n"
				+ "\\pard\\ql Pigeons & tourists. XIAN crosses the square.\\\n\\\n\\pard\\li3600 XIAN\\\n"
				+ "\\pard\\li3024\\ri2880 (shouting)\\\n\\pard\\li2160\\ri2160 Marta! Over here!\\\n\\\n"
				+ "\\pard\\ql INT. CAF\\'c9 NIGHT\\\n\\\n\\pard\\qr CUT TO:\\\n\\\n\\pard\\ql Cups and steam.\\\n\\\n"
				+ "\\pard\\li3600 MARTA\\\n\\pard\\li3024\\ri2880 \\pard\\li2160\\ri2160 Late again.\\\n\\\n"
				+ "\\pard\\ql EXT. R\\'daA DO VILAR NIGHT\\\n\\\n\\pard\\ql They walk off in the rain.\\\n\\\n"
				+ "\\pard\\li3600 THE END\\\n}\n"));
		// The title page must hold the title, then by, then the author, each followed by escaped
		// line breaks.
		assertTrue(rtf, rtf.contains("Proba export\\\n\\\nby\\\n\\\nUx\\'eda P\\'e9rez\\\n"));
		// The email is written as a hyperlink field.
		assertTrue(rtf, rtf.contains("{\\field{\\*\\fldinst{HYPERLINK \"mailto:uxia@example.com\"}}{\\fldrslt{\\ul uxia@example.com}}}"));
		// An RTF reader takes it, with the title page and every element (it shows no links).
		DefaultStyledDocument doc = new DefaultStyledDocument();
		// Every accent is escaped, so the file is plain ASCII and US-ASCII decoding is enough for
		// the RTF reader.
		new RTFEditorKit().read(new InputStreamReader(new FileInputStream(f), StandardCharsets.US_ASCII), doc, 0);
		List<String> linhas = new ArrayList<String>(Arrays.asList(doc.getText(0, doc.getLength()).split("\n")));
		// The blank lines left by paragraph spacing are dropped before comparing.
		linhas.removeAll(Arrays.asList(""));
		// The contact block follows the author's name with one detail per line, and the script
		// lines follow in GUION's order.
		assertEquals(Arrays.asList("Proba export", "by", "Uxía Pérez", "Uxía Pérez", "Rúa Nova 1", "15705 Santiago",
				"555 123 456", "EXT. PRAZA DO OBRADOIRO DAY", "FADE IN:", "Pigeons & tourists. XIAN crosses the square.",
				"XIAN", "(shouting)", "Marta! Over here!", "INT. CAFÉ NIGHT", "CUT TO:", "Cups and steam.", "MARTA",
				"Late again.", "EXT. RÚA DO VILAR NIGHT", "They walk off in the rain.", "THE END"), linhas);
	}

	/** A script written with no whitespace between its elements loses none of them. */
	@Test
	public void guionSenSangria() throws Exception {
		// The regex strips the whitespace between tags, so each element follows the previous one
		// directly.
		File f = enviado(exportar(R.id.html, GUION.replaceAll(">\\s+<", "><")), "text/html");
		// 20 is the length of the html test's expected list, so no paragraph was lost.
		assertEquals(20, elementos(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8), false, "p", "class").size());
		// An Intent with no extras reopens the export screen on the same screenplay, this time for
		// LaTeX, and the source must match the indented script's.
		Activity a = correr(premer(new Intent(app, ExportarEnviar.class), "PROBA EXPORT", R.id.latex), TransformarLatex.class);
		comprobarLatex(new String(Files.readAllBytes(enviado(shadowOf(a).getNextStartedActivity(), "text/plain").toPath()), StandardCharsets.UTF_8));
	}

	/** With the script gone the RTF export offers nothing, and the screen still closes. */
	@Test
	public void rtfSenGuion() throws Exception {
		Intent i = exportar(R.id.doc);
		// Deleting the script after the export screen has closed leaves the RTF converter with
		// nothing to read.
		assertTrue(AppTestSupport.scriptFile("Proba_export").delete());
		// correr still requires the converter to finish; no chooser may follow.
		assertNull(shadowOf(correr(i, RtfgeneratorActivity.class)).getNextStartedActivity());
	}

	/** The scenes screen's menu opens the export screen for the screenplay it shows. */
	@Test
	public void desdeAsEscenas() throws Exception {
		// Set here because this test does not go through exportar.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<MyScreenplaysActivity> inicio = AppTestSupport.startApp();
		// Opening the sample from the list yields the scenes screen's Intent.
		Intent i = AppTestSupport.openScreenplay(inicio, "Sample_Screenplay");
		inicio.pause();
		Secuencias escenas = Robolectric.buildActivity(Secuencias.class, i).setup().get();
		// Idling lets the scenes screen finish loading before its menu is used.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(escenas).clickMenuItem(R.id.exportarguion));
		File f = enviado(premer(shadowOf(escenas).getNextStartedActivity(), "SAMPLE SCREENPLAY", R.id.html), "text/html");
		assertEquals("Sample Screenplay.html", f.getName());
		List<String> cabeceiras = elementos(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8), false, "p", "class");
		// Keeps only the scene headings, in file order.
		cabeceiras.removeIf(p -> !p.startsWith("sceneheading|"));
		// Parsing the script with the same helper gives each sec as lugar|text, so the part before
		// the bar is its place.
		List<String> lugares = elementos(new FileReader(AppTestSupport.scriptFile("Sample_Screenplay")), false, "sec", "lugar");
		assertEquals(lugares.size(), cabeceiras.size());
		for (int k = 0; k < lugares.size(); k++) {
			// Each heading must contain its scene's place between spaces, so the headings match
			// the script's scenes one for one.
			assertTrue(cabeceiras.get(k), cabeceiras.get(k).contains(" " + lugares.get(k).split("\\|")[0] + " "));
		}
	}

	/** With no format checked the screen only closes. */
	@Test
	public void senFormato() throws Exception {
		// No format means the screen starts nothing.
		assertNull(exportar(0));
		// Apart from the scripts folder, myScreenplays must stay empty, which shows no export file
		// was written.
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "myScreenplays").list(
				(d, n) -> !n.equals("scripts")).length);
	}
}

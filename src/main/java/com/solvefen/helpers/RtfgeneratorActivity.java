/*
 * Turns a saved screenplay into an RTF document and hands it to the system share chooser. onCreate
 * starts InitTask, whose background step first fills rtf with template pieces from the rtf XML
 * resource (cargarTemplate), then walks the script XML to build the document text (generarString),
 * then writes that text and opens the chooser (escribirString). generarString must run before
 * escribirString because it sets tituloGuion and nomeArquivo, which the file path needs, and it
 * leaves the text in documento. The screen closes itself when the task ends.
 */
package com.solvefen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.solvefen.R;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RtfgeneratorActivity extends Activity {
	private static String LOGTAG;
	TextView tv;
	objetoLaTex latex = new objetoLaTex();
	String tituloGuion = null;
	String nomeArquivo = null;
	private String intext;
	protected InitTask initTask;
	private String documento;
	boolean feito;
	String text;
	/**
	 * Holds the template pieces that cargarTemplate reads; generarString places them between the
	 * script's own text, so they must be loaded first.
	 */
	RtfObject rtf = new RtfObject();
	String fadein = "FADE IN:";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latexport);
		TextView aboutText = (TextView) findViewById(R.id.textView1);
		aboutText.setText(R.string.doc_exporting);
		initTask = new InitTask();
		initTask.execute(this);
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		protected String doInBackground(Context... args) {
			// Loads the template before generarString reads from rtf; a parse failure is swallowed
			// inside, so the build still runs with whatever pieces were set.
			cargarTemplate();
			try {
				// documento keeps its null start value if the script file cannot be read or
				// parsed, which the check below relies on.
				documento = generarString();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			try {
				// Nothing is written or offered when the script could not be read.
				if (documento != null)
					escribirString();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Closes this screen when the background work ends, whether or not a file was written;
			// a chooser already started runs as its own activity.
			finish();
		}
	}

	private void escribirString() throws IOException {
		// The path uses nomeArquivo, so generarString must have run first; a title "my_script" is
		// saved as "my script.doc" in myScreenplays, holding RTF text despite the extension.
		File newTextFile = new File(Environment.getExternalStorageDirectory()
				+ "/myScreenplays/" + nomeArquivo + ".doc");
		FileWriter fw = new FileWriter(newTextFile);
		fw.write(documento);
		fw.close();

		final Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("application/rtf");
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
				+ Environment.getExternalStorageDirectory()
				+ "/myScreenplays/" + nomeArquivo + ".doc"));
		startActivity(Intent.createChooser(share, getText(R.string.sendyourscript)));
	}

	private String generarString() throws IOException, XmlPullParserException {
		// Leemos el título del guion
		SharedPreferences settings = getSharedPreferences("titulo", 0);
		// The "titulo" preference picks the script: its raw value names the XML file, and the copy
		// with underscores turned into spaces names the output and the title page.
		tituloGuion = settings.getString("titulo", "oquesexa");
		nomeArquivo = tituloGuion.replace("_", " ");

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Author details come from the default preferences, each with a fixed fallback text when
		// unset.
		String autor = preferences.getString("editNamePref", "autor");
		String calle = preferences.getString("edit_street_number",
				"callenumeropiso");
		String cp = preferences.getString("edit_cp_city", "CPprovincia");
		String tf = preferences.getString("editTfnPref", "telefono");
		String eMail = preferences.getString("editEmailPref", "email");

		StringBuilder result = new StringBuilder();
		result.append(rtf.getCabecera1());
		// In the Java literal "\\\n" is a backslash followed by a newline, which RTF reads as a
		// paragraph break; two in a row leave an empty line.
		result.append(nomeArquivo + "\\\n" + "\\\n" + getString(R.string.by)
				+ "\\\n" + "\\\n" + autor + "\\\n");
		result.append(rtf.getCabecera2());
		// Escribimos la dirección del autor
		result.append(autor + "\\\n" + calle + "\\\n" + cp + "\\\n" + tf + "\\\n");
		result.append(rtf.getCabecera3());
		// The email address goes into the output twice, once between the third and fourth template
		// pieces and once between the fourth and fifth.
		result.append(eMail);
		result.append(rtf.getCabecera4());
		result.append(eMail);
		result.append(rtf.getCabecera5());

		// Leemos el XML
		File destinationFile = new File(Environment.getExternalStorageDirectory()
				+ "/myScreenplays/scripts/" + tituloGuion);
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		FileReader lector = new FileReader(destinationFile);
		parser.setInput(lector);
		int eventType = parser.getEventType();

		// The do-while starts at START_DOCUMENT; only START_TAG events for sec, acc and dia add
		// text, and every other event is passed over until END_DOCUMENT.
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name != null && name.equals("sec")) {
					String dianoche;
					// Scene attributes are read by position, not by name: 1 is "e" for exterior or
					// anything else for interior, 2 is the location, 3 is "d" for day or anything
					// else for night, and 5 is the transition code.
					if (parser.getAttributeValue(3).equals("d"))
						dianoche = getString(R.string.day);
					else
						dianoche = getString(R.string.night);
					String location = parser.getAttributeValue(2);
					if (parser.getAttributeValue(1).equals("e")) {
						intext = getString(R.string.exterior);
					} else {
						intext = getString(R.string.interior);
					}
					String transition = parser.getAttributeValue(5);
					result.append(rtf.getCabecera6());
					result.append(intext + " " + location + " " + dianoche
							+ "\\\n" + "\\\n");
					// Transition "0" adds nothing and "5" adds a FADE IN line; any other value
					// indexes the transitions array, so "2" appends transitions[2] followed by a
					// colon.
					if (!transition.equals("0")) {
						if (!transition.equals("5")) {
							String[] transitions = this.getResources()
									.getStringArray(R.array.transitions);
							result.append(rtf.getCabecera10());
							result.append(transitions[Integer
									.parseInt(transition)] + ":" + "\\\n"
									+ "\\\n");
						} else {
							result.append(rtf.getCabecera6());
							result.append(fadein + "\\\n\\\n");
						}
					}

				} else if (name != null && name.equals("acc")) {
					String accion = parser.getAttributeValue(0);
					result.append(rtf.getCabecera6());
					result.append(accion + "\\\n\\\n");
				} else if (name != null && name.equals("dia")) {
					String personaje = parser.getAttributeValue(0);
					String acotacion = parser.getAttributeValue(1);
					String dialogo = parser.getAttributeValue(2);
					result.append(rtf.getCabecera7());
					result.append(personaje + "\\\n");
					result.append(rtf.getCabecera8());
					// An empty parenthetical writes no line, but the eighth template piece is
					// still emitted before the dialogue piece.
					if (acotacion.length() != 0) {
						result.append(acotacion + "\\\n");
					}
					result.append(rtf.getCabecera9());
					result.append(dialogo + "\\\n\\\n");
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		lector.close();
		// The document ends with the localized end word laid out like a character name, then the
		// closing template piece.
		result.append(rtf.getCabecera7());
		result.append(getString(R.string.end) + "\\\n");
		result.append(rtf.getCabecera11());
		// Escaping runs over the whole joined text, template pieces included.
		return Reemplazar(result.toString());
	}

	private String Reemplazar(String string) {
		// Each listed character becomes an RTF \'hh hex escape; the replacements hold only ASCII,
		// so no later step rewrites an earlier one and the order does not matter. Characters not
		// listed pass through unchanged.
		String reemplazado = string.replace("á", "\\'e1");
		reemplazado = reemplazado.replace("é", "\\'e9");
		reemplazado = reemplazado.replace("í", "\\'ed");
		reemplazado = reemplazado.replace("ó", "\\'f3");
		reemplazado = reemplazado.replace("ú", "\\'fa");
		reemplazado = reemplazado.replace("Á", "\\'c1");
		reemplazado = reemplazado.replace("É", "\\'c9");
		reemplazado = reemplazado.replace("Í", "\\'cd");
		reemplazado = reemplazado.replace("Ó", "\\'d3");
		reemplazado = reemplazado.replace("Ú", "\\'da");
		reemplazado = reemplazado.replace("º", "\\'ba");
		reemplazado = reemplazado.replace("ª", "\\'aa");
		reemplazado = reemplazado.replace("ñ", "\\'f1");
		reemplazado = reemplazado.replace("Ñ", "\\'d1");
		reemplazado = reemplazado.replace("ç", "\\'e7");
		reemplazado = reemplazado.replace("Ç", "\\'c7");
		reemplazado = reemplazado.replace("ü", "\\'fc");
		reemplazado = reemplazado.replace("Ü", "\\'dc");
		reemplazado = reemplazado.replace("¿", "\\'bf");
		reemplazado = reemplazado.replace("¡", "\\'a1");
		reemplazado = reemplazado.replace("€", "\\'80");
		return reemplazado;
	}

	private void cargarTemplate() {
		// Only attributes of rtf elements named cabecera1 to cabecera11 are copied; other names
		// are ignored.
		XmlPullParser parser = getResources().getXml(R.xml.rtf);
		try {
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				if (name != null && name.equals("rtf")) {
					int size = parser.getAttributeCount();
					for (int i = 0; i < size; i++) {
						String attrName = parser.getAttributeName(i);
						String attrValue = parser.getAttributeValue(i);
						if (attrName != null && attrName.equals("cabecera1")) {
							rtf.setCabecera1(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera2")) {
							rtf.setCabecera2(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera3")) {
							rtf.setCabecera3(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera4")) {
							rtf.setCabecera4(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera5")) {
							rtf.setCabecera5(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera6")) {
							rtf.setCabecera6(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera7")) {
							rtf.setCabecera7(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera8")) {
							rtf.setCabecera8(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera9")) {
							rtf.setCabecera9(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera10")) {
							rtf.setCabecera10(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera11")) {
							rtf.setCabecera11(attrValue);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

}

/*
 * Builds a LaTeX version of a saved screenplay and either shares the .latex source or has an
 * online LaTeX service turn it into a PDF that is then shared. The "replace" extra picks the path:
 * onCreate reads it, checks for a network and starts InitTask, which loads template pieces into
 * latex (cargarLaTex) and then calls postData for the PDF or exportarLaTex for the source. Both
 * call generarLaTex, which reads the script XML and sets nomeArquivo before any output path is
 * built. feito records whether the PDF was delivered, and onPostExecute reports a failure before
 * closing the screen.
 */
package com.solvefen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solvefen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TransformarLatex extends Activity {
	private static String LOGTAG;
	TextView tv;
	objetoLaTex latex = new objetoLaTex();
	String tituloGuion = null;
	String nomeArquivo = null;
	private boolean replace;
	protected InitTask initTask;
	boolean feito;
	String text;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra reads as false, so the plain LaTeX export is the default.
		replace = getIntent().getBooleanExtra("replace", false);

		// Only the PDF path needs the network: with no connection the replace case shows a notice
		// and closes, while the LaTeX source is still written locally. In the replace case the
		// text view keeps the layout's own text.
		if (chequearConexion(this)) {
			if (replace) {
				setContentView(R.layout.latexport);
				initTask = new InitTask();
				initTask.execute(this);
			} else {
				setContentView(R.layout.latexport);
				TextView aboutText = (TextView) findViewById(R.id.textView1);
				aboutText.setText(R.string.latex_exporting);
				initTask = new InitTask();
				initTask.execute(this);
			}
		} else if (replace) {
			Toast.makeText(this, getText(R.string.nointernet), Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			setContentView(R.layout.latexport);
			TextView aboutText = (TextView) findViewById(R.id.textView1);
			aboutText.setText(R.string.latex_exporting);
			initTask = new InitTask();
			initTask.execute(this);
		}
	}

	/**
	 * Either radio counts; isAvailable tells whether a connection is possible on that network, not
	 * that one is active.
	 */
	public static boolean chequearConexion(Context context) {

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// devices without a given radio report null for that network type
		if (wifi != null && wifi.isAvailable()) {
			return true;
		} else if (mobile != null && mobile.isAvailable()) {
			return true;
		} else
			return false;

	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		protected String doInBackground(Context... args) {
			if (replace) {
				// Both branches load the template first because generarLaTex reads from latex;
				// request failures inside postData are caught there, so only errors reading the
				// script reach these catches.
				cargarLaTex();
				try {
					postData();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			} else {
				cargarLaTex();
				try {
					exportarLaTex();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A PDF that could not be made is told, as a missing connection is in onCreate.
			if (replace && !feito)
				Toast.makeText(TransformarLatex.this, getText(R.string.notdone), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void cargarLaTex() {
		// Only attributes of latex elements named cabecera1 to cabecera10 are copied; a parse
		// error is swallowed and leaves any later pieces unset.
		XmlPullParser parser = getResources().getXml(R.xml.latex);
		try {
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				if (name != null && name.equals("latex")) {
					int size = parser.getAttributeCount();
					for (int i = 0; i < size; i++) {
						String attrName = parser.getAttributeName(i);
						String attrValue = parser.getAttributeValue(i);
						if (attrName != null && attrName.equals("cabecera1")) {
							latex.setCabecera1(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera2")) {
							latex.setCabecera2(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera3")) {
							latex.setCabecera3(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera4")) {
							latex.setCabecera4(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera5")) {
							latex.setCabecera5(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera6")) {
							latex.setCabecera6(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera7")) {
							latex.setCabecera7(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera8")) {
							latex.setCabecera8(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera9")) {
							latex.setCabecera9(attrValue);
						} else if (attrName != null
								&& attrName.equals("cabecera10")) {
							latex.setCabecera10(attrValue);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void exportarLaTex() throws IOException, XmlPullParserException {
		// generarLaTex must run before the path is built because it sets nomeArquivo; a title
		// "act_one" gives "act one.latex" in myScreenplays.
		String quellcode = generarLaTex();

		File newTextFile = new File(Environment.getExternalStorageDirectory()
				+ "/myScreenplays/" + nomeArquivo + ".latex");

		FileWriter fw = new FileWriter(newTextFile);
		fw.write(quellcode);
		fw.close();

		final Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
				+ Environment.getExternalStorageDirectory()
				+ "/myScreenplays/" + nomeArquivo + ".latex"));
		startActivity(Intent.createChooser(share, getText(R.string.sendyourscript)));
	}

	public void postData() throws IOException, XmlPullParserException {
		HttpClient httpclient = new DefaultHttpClient();
		// The "latex_url" setting points the post at another LaTeX service.
		HttpPost httppost = new HttpPost(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("latex_url", "http://tex.mendelu.cz/en/"));
		// The source is built before the PDF path is needed, since generarLaTex also sets
		// nomeArquivo.
		String quellcode = generarLaTex();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			// The source travels in the "pole" field beside fixed fields the service reads; the
			// form is URL-encoded as UTF-8, so accented letters are sent as they are.
			nameValuePairs.add(new BasicNameValuePair("pdf", "PDF"));
			nameValuePairs.add(new BasicNameValuePair("preklad", "latex"));
			nameValuePairs.add(new BasicNameValuePair("pruchod", "1"));
			nameValuePairs.add(new BasicNameValuePair(".cgifields", "komprim"));
			nameValuePairs.add(new BasicNameValuePair("pole", quellcode));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = httpclient.execute(httppost);

			// The response body is copied in 1024-byte chunks to myScreenplays/<name>.pdf until
			// read reports no more bytes.
			InputStream is = response.getEntity().getContent();
			FileOutputStream pdf = new FileOutputStream(
					Environment.getExternalStorageDirectory()
							+ "/myScreenplays/" + nomeArquivo + ".pdf");

			int bytesRead = 0;
			byte[] buffer = new byte[1024];
			while ((bytesRead = is.read(buffer)) > 0) {
				pdf.write(buffer, 0, bytesRead);
			}
			pdf.close();

			final Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("application/pdf");
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
					+ Environment.getExternalStorageDirectory()
					+ "/myScreenplays/" + nomeArquivo + ".pdf"));
			startActivity(Intent.createChooser(share,
					getText(R.string.sendyourscript)));
			// feito is set only after the file is saved and the chooser started; a request or
			// write failure skips this line, the empty catches leave feito false, and
			// onPostExecute reports it.
			feito = true;

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
	}

	private String conseguirID() {
		String id = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(
				"http://latex.informatik.uni-halle.de/latex-online/latex.php");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			// the id of the pdf
			InputStream is = response.getEntity().getContent();

			ByteArrayBuffer baf = new ByteArrayBuffer(20);
			int current = 0;
			while ((current = is.read()) != -1) {
				baf.append((byte) current);
			}
			id = new String(baf.toByteArray());
			id = id.substring(316, 335);

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return id;

	}

	private String generarLaTex() throws IOException, XmlPullParserException {
		// Leemos el título del guion
		SharedPreferences settings = getSharedPreferences("titulo", 0);
		// As in the RTF export, the "titulo" preference names the script file and, with
		// underscores turned into spaces, the output and the title.
		tituloGuion = settings.getString("titulo", "oquesexa");
		nomeArquivo = tituloGuion.replace("_", " ");

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String autor = preferences.getString("editNamePref", "autor");
		String calle = preferences.getString("edit_street_number",
				"callenumeropiso");
		String cp = preferences.getString("edit_cp_city", "CPprovincia");
		String tf = preferences.getString("editTfnPref", "telefono");
		String eMail = preferences.getString("editEmailPref", "email");

		StringBuilder result = new StringBuilder();
		result.append(latex.getCabecera1());
		// The title, author and address each close with "}" after their template piece, so each
		// value ends up inside braces.
		result.append(latex.getCabecera2() + nomeArquivo + "}");
		result.append(latex.getCabecera3() + autor + "}");

		// Escribimos la dirección del autor
		String direccion = (calle.replace("º", "\\textordmasculine ")
				.replace("°", "\\textordmasculine ")) + "  " + cp + " " + "tf."
				+ tf + " " + eMail;

		result.append(latex.getCabecera4() + direccion + "}");
		// Redefines \bytext with the localized word for "by".
		result.append("\\renewcommand*{\\bytext}{" + getString(R.string.by)
				+ "}");
		result.append(latex.getCabecera5());

		// Leemos el XML
		File destinationFile = new File(
				Environment.getExternalStorageDirectory()
						+ "/myScreenplays/scripts/" + tituloGuion);
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new FileReader(destinationFile));
		int eventType = parser.getEventType();

		do {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name != null && name.equals("sec")) {
					String dianoche;
					// Scene attributes are read by position as in the RTF export: 1 "e" for
					// exterior, 2 the location, 3 "d" for day, 5 the transition code.
					if (parser.getAttributeValue(3).equals("d"))
						dianoche = getString(R.string.day);
					else
						dianoche = getString(R.string.night);
					String location = parser.getAttributeValue(2);
					location = replaceLaTex(location);
					// Exterior and interior scenes use the sixth and seventh template pieces; the
					// day or night word is closed with "]" and the escaped location follows in
					// braces.
					if (parser.getAttributeValue(1).equals("e")) {
						result.append(latex.getCabecera6() + dianoche + "]"
								+ "{" + location + "}");
					} else {
						result.append(latex.getCabecera7() + dianoche + "]"
								+ "{" + location + "}");
					}
					String transition = parser.getAttributeValue(5);

					// "0" adds nothing and "5" emits \fadein; any other code puts that entry of
					// the transitions array into \fadeouttext before \fadeout, so "3" uses
					// transitions[3].
					if (!transition.equals("0")) {
						if (!transition.equals("5")) {
							String[] transitions = this.getResources()
									.getStringArray(R.array.transitions);
							result.append("\\renewcommand{\\fadeouttext}{"
									+ transitions[Integer.parseInt(transition)]
									+ "}");
							result.append("\\fadeout");
						} else {
							result.append("\\fadein");
						}

					}

				} else if (name != null && name.equals("acc")) {
					String accion = parser.getAttributeValue(0);
					accion = replaceLaTex(accion);
					// The leading space keeps action text from running into whatever came before
					// it.
					result.append(" " + accion);
				} else if (name != null && name.equals("dia")) {
					String personaje = parser.getAttributeValue(0);
					personaje = replaceLaTex(personaje);
					// Parentheses are stripped because the text goes inside square brackets:
					// "(whispering)" becomes "[whispering]", and an empty value gives "[]".
					String acotacion = parser.getAttributeValue(1).replace("(",
							"");
					acotacion = acotacion.replace(")", "");
					String dialogo = parser.getAttributeValue(2);
					dialogo = replaceLaTex(dialogo);
					result.append(latex.getCabecera8());
					result.append("[" + acotacion + "]");
					result.append("{" + personaje + "}");
					result.append(dialogo);
					result.append(latex.getCabecera9());
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		// The last entry is a dialogue with an empty note and the localized end word as the name,
		// followed by the final template piece.
		result.append("\\begin{dialogue}[]{" + getString(R.string.end) + "}");
		result.append(latex.getCabecera10());

		return result.toString();
	}

	/**
	 * Escapes characters that LaTeX treats specially so script text prints as typed.
	 */
	private String replaceLaTex(String attributeValue) {
		attributeValue = attributeValue.replace("&", "\\&");
		attributeValue = attributeValue.replace("$", "\\$");
		attributeValue = attributeValue.replace("#", "\\#");
		attributeValue = attributeValue.replace("%", "\\%");
		attributeValue = attributeValue.replace("_", "\\_");
		// Braces are escaped before the hyphen step, which itself inserts "{}"; in the other order
		// those braces would turn into "\{\}". For example "a-b {x}" becomes "a-{}b \{x\}".
		attributeValue = attributeValue.replace("{", "\\{");
		attributeValue = attributeValue.replace("}", "\\}");
		// "\\-" would print no hyphen; "-{}" prints it and keeps "--" from becoming a dash.
		attributeValue = attributeValue.replace("-", "-{}");
		return attributeValue;
	}
}

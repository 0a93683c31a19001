/*
 * Holds two independent helpers over XML text. obterTitulo pulls the first title element's text
 * from an entry with a pull parser. crearGuion runs a list feed through the guion.xsl asset and
 * writes the result straight into the scripts folder on external storage.
 */
package com.solvefen.cloudengine;

import android.content.res.AssetManager;
import android.os.Environment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads a spreadsheet's title from its entry, and writes a screenplay file from the rows of its
 * list feed through the stylesheet guion.xsl in the assets.
 */
public class XSLT {

	/** The text of the entry's first title, or null when it has none. */
	public String obterTitulo(String entryXml) throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(entryXml));
		try {
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				// The parser is namespace-aware and matches on the local name, so a title tag
				// counts whatever its prefix.
				if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("title")) {
					return xpp.nextText();
				}
			}
		} catch (IOException e) {
			// An IOException is rethrown as XmlPullParserException so callers handle one checked
			// type; only its message is kept.
			throw new XmlPullParserException(e.getMessage());
		}
		return null;
	}

	/**
	 * Writes myScreenplays/scripts/<titulo with underscores>, replacing what was there. Errors are
	 * only printed, as the callers go on to read the file.
	 */
	public void crearGuion(String listXml, String titulo, AssetManager am) {
		try {
			OutputStream os = new FileOutputStream(Environment.getExternalStorageDirectory()
					+ "/myScreenplays/scripts/" + titulo.replace(" ", "_"));
			try {
				TransformerFactory.newInstance().newTransformer(new StreamSource(am.open("guion.xsl")))
						.transform(new StreamSource(new StringReader(listXml)), new StreamResult(os));
			} finally {
				// The stream is closed even when the transform fails, before the outer catch
				// prints the error.
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

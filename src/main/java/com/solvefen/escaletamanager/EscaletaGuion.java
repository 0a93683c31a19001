/*
 * Parses two XML sources into sequence objects. xestorGuions pull-parses a script file from
 * external storage and builds one ObjetoGuion per sec element. It takes the number, location and
 * id from attributes and turns the one-letter intext and dianoche codes into localized labels. It
 * collects the character names from the dia elements inside each sequence. xestorEscaleta parses a
 * feed string and builds one ObjetoEscaleta per entry from the prefixed cells whose names match
 * five column names taken from resources.
 */
package com.solvefen.escaletamanager;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.solvefen.R;
import com.solvefen.escaletamanager.ObjetoEscaleta.ObjetoGuion;
import com.solvefen.filemanager.MyScreenplaysActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EscaletaGuion {
	private String TAG;
	/**
	 * Names for the sequence being parsed; the set is cleared when each sec closes, so names never
	 * carry over to the next sequence.
	 */
	private HashSet<String> characterNames;

	/**
	 * The list passed in is replaced by a new one at START_DOCUMENT, which is always the first
	 * event, so the returned list is always fresh.
	 */
	public ArrayList<ObjetoGuion> xestorGuions(
			ArrayList<ObjetoGuion> oGuion, String nome)
			throws XmlPullParserException, FileNotFoundException {

		File destinationFile = new File(Environment
				.getExternalStorageDirectory()
				+ "/myScreenplays/scripts/"
				+ nome);

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		FileReader lector = new FileReader(destinationFile);
		xpp.setInput(lector);

		int eventType = xpp.getEventType();
		boolean done = false;
		// Exists only as the outer instance needed to create the inner ObjetoGuion objects.
		ObjetoEscaleta escaletaBaleira = new ObjetoEscaleta(null, null, null, null, null);

		ObjetoGuion currentSequence = null;

		while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			try {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					oGuion = new ArrayList<ObjetoEscaleta.ObjetoGuion>();
					characterNames = new HashSet<String>();

					break;

				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					if (name.equals("sec")) {
						currentSequence = escaletaBaleira.new ObjetoGuion();
						currentSequence.setOrden(xpp.getAttributeValue(null,
								"numero"));

						// Any intext value other than "i" maps to exterior.
						if (xpp.getAttributeValue(null, "intext").equals("i")) {
							currentSequence.setIntext(MyScreenplaysActivity.getContext().getString(R.string.interior));	
						} else {
							currentSequence.setIntext(MyScreenplaysActivity.getContext().getString(R.string.exterior));
						}

						currentSequence.setLugar(xpp.getAttributeValue(null,
								"lugar"));

						if (xpp.getAttributeValue(null, "dianoche").equals("d")) {
							currentSequence.setDianoche(MyScreenplaysActivity.getContext().getString(R.string.day));	
						} else {
							currentSequence.setDianoche(MyScreenplaysActivity.getContext().getString(R.string.night));						}

						currentSequence.setSecid(xpp.getAttributeValue(null,
								"id"));

					} else if (name.equals("dia")) {
						// Newlines are stripped and the set drops repeats; the joined string is
						// rewritten on each dia, so the last one lists every name, e.g. "ANA,
						// LUIS", in HashSet order.
						characterNames.add(xpp.getAttributeValue(null, "personaje").replace("\n", ""));
						currentSequence.setPersonajes(characterNames.toString()
								.replace("[", "").replace("]", ""));
					}

					break;

				case XmlPullParser.END_TAG:
					// A sequence is added only when its closing tag arrives, which is after all of
					// its dia children are read.
					if (xpp.getName().equals("sec")) {
						oGuion.add(currentSequence);
						characterNames.clear();
					}
					break;
				}

				// An IOException while advancing ends the loop, and the sequences parsed so far
				// are returned.
				eventType = xpp.next();
			} catch (IOException e) {
				Log.e(TAG, "", e.fillInStackTrace());
				break;
			}
		}
		try {
			lector.close();
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
		ObjetoGuion objecto;
		for (int i = 0; i < oGuion.size(); i++) {

			objecto = oGuion.get(i);
			Log.v(TAG, objecto.toString());
		}

		return oGuion;

	}

	/** Le as filas da folla da escaleta (list feed) nun ObjetoEscaleta por fila **/
	public static ArrayList<ObjetoEscaleta> xestorEscaleta(String xml, Context context)
			throws XmlPullParserException, IOException {
		ArrayList<ObjetoEscaleta> oEscaleta = new ArrayList<ObjetoEscaleta>();
		// As columnas da folla, na orde do construtor de ObjetoEscaleta
		String[] columnas = { context.getString(R.string.gsxintext), context.getString(R.string.gsxlugar),
				context.getString(R.string.gsxdianoche), context.getString(R.string.gsxaccion),
				context.getString(R.string.gsxpersonajes) };
		// Stays null until the first entry starts, so cells outside an entry are skipped.
		String[] fila = null;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xml));
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equals("entry")) {
					fila = new String[5];
				} else if (fila != null && xpp.getPrefix() != null) {
					// so as celas (gsx:...) dunha entrada
					for (int i = 0; i < columnas.length; i++) {
						if (xpp.getName().equals(columnas[i])) {
							// nextText reads the cell's text; the index follows the constructor's
							// argument order, and a missing cell stays null.
							fila[i] = xpp.nextText();
						}
					}
				}
			} else if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("entry")) {
				// The row is emitted when its entry closes, after all of its cells have been read.
				oEscaleta.add(new ObjetoEscaleta(fila[0], fila[1], fila[2], fila[3], fila[4]));
			}
			eventType = xpp.next();
		}
		return oEscaleta;
	}

}

package com.solvefen.sequencemanager;

import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Collects the location of every sequence. The list is an instance field, so calling twice on the
 * same object appends the second script's results to the first.
 */
public class RecollerLocalizacions {
	/**
	 * Lugares de cada secuencia do guión, na orde en que aparecen.
	 */
	ArrayList<String> oLocalizacions = new ArrayList<String>();
	
	/**
	 * Le o guión e devolve o lugar de cada secuencia en maiúsculas.
	 * 
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	String[] parsearLocalizacions(String tituloGuion)
			throws XmlPullParserException, IOException {
		/* Setup xml parsing */
		File destinationFile = new File(Environment
				.getExternalStorageDirectory()
				+ "/myScreenplays/scripts/"
				+ tituloGuion);
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		FileReader lector = new FileReader(destinationFile);
		parser.setInput(lector);

		// Ciclo para recuperar o lugar de cada secuencia
		
		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name != null) {
					if (name.equals("sec")) {
							// Attribute 2 holds the location. It is uppercased like the locations
							// the header editor stores, and trimmed of surrounding spaces.
							oLocalizacions.add((parser.getAttributeValue(2)).toUpperCase().trim());
						}
					}
				}
			eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		lector.close();
		// A script without "sec" elements gives an empty array. Duplicated locations are kept.
		return oLocalizacions.toArray(new String[oLocalizacions.size()]);
	}
}

/*
 * Reads a screenplay XML file from external storage with a pull parser and turns each "guion",
 * "sec", "acc" and "dia" start tag into one ClaseGuionNube, in document order. Attribute values
 * are picked by their position in each element, not by attribute name, so the files must keep
 * their attributes in a fixed order.
 */
package com.solvefen.cloudengine;

import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RecopilarSync {

	/**
	 * Never cleared, so each call to recopilarSync on the same instance appends to earlier results
	 * and returns this same list.
	 */
	private ArrayList<ClaseGuionNube> aGuionNube = new ArrayList<ClaseGuionNube>();
	
	/**
	 * Parses the screenplay file nome into a flat list. The first constructor argument tags each
	 * entry as "g", "h", "a" or "d" by element name.
	 */
	public ArrayList<ClaseGuionNube> recopilarSync(String nome) throws XmlPullParserException, IOException {
		File arquivoGuion = new File(Environment.getExternalStorageDirectory() + "/" + "myScreenplays/scripts/"
				+ nome);
		StringBuilder text = new StringBuilder();
		XmlPullParserFactory factory;
		factory = XmlPullParserFactory.newInstance();;
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();

		// A missing file throws FileNotFoundException here, which reaches the caller as an
		// IOException.
		parser.setInput(new FileReader(arquivoGuion));
		int eventType = parser.getEventType();

		do {

			String name = null;
			if (eventType == XmlPullParser.START_TAG) {
				name = parser.getName();
				if (name != null && name.equals("guion")) {
					aGuionNube.add(new ClaseGuionNube("g", "", "", "", "","", "", "", "", parser.getAttributeValue(1), ""));
				} else if (name != null && name.equals(XML_SECUENCIA)) {
					
					// For a "sec" element, attributes 2, 1, 3, 5 and 4 fill the second, seventh,
					// eighth, ninth and tenth arguments, and attribute 0 fills the last.
					aGuionNube.add(new ClaseGuionNube("h", parser.getAttributeValue(2), "","", "", "", parser.getAttributeValue(1), parser
							.getAttributeValue(3), parser.getAttributeValue(5),
							parser.getAttributeValue(4), parser.getAttributeValue(0)));

				} else if (name != null && name.equals("acc")) {

					aGuionNube.add(new ClaseGuionNube("a", "", parser.getAttributeValue(0), "","", "", "", "", "", "", parser
							.getAttributeValue(1)));

				} else if (name != null && name.equals("dia")) {

					aGuionNube.add(new ClaseGuionNube("d", "", "",
							parser.getAttributeValue(0), parser
									.getAttributeValue(1), parser
									.getAttributeValue(2), "", "", "", "", parser.getAttributeValue(3)));

				}

			}
			eventType = parser.next();

		} while (eventType != XmlPullParser.END_DOCUMENT);
		return aGuionNube;							 
	}
	
	private static final String XML_SECUENCIA = "sec";
	
}

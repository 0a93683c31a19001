/*
 * Gives identifiers to a screenplay stored as XML under myScreenplays/scripts on external storage.
 * The root element gets a fresh id from BbddHelper and each sec element gets a numbered id, then
 * the document is written back through guardarCambios. Both methods return the root id, or null if
 * any step throws. The duplicate variant first loads a counter from the duplis preferences and
 * appends it to each sequence id.
 */
package com.solvefen.filemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.helpers.guardarCambios;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adxudica IDs ó guión e ás súas secuencias. A variante de duplicación engade
 * ó ID de cada secuencia o contador de duplicacións gardado nas preferencias.
 */

public class AdxudicarIDs {
	private static String LOGTAG;
	/**
	 * Holds the last counter read from preferences and is the default for the next read, so it is
	 * 0 until a stored value exists.
	 */
	private static int duplicaciones;

	public static String generamosIds(String nombramosGuion) {

		// Funcion adxudicadora de IDs
		String id = null;
		try {
			// Parseando
			File destinationFile = new File(Environment.getExternalStorageDirectory() + "/myScreenplays/scripts/" + nombramosGuion);
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			Document doc = builder.parse(destinationFile);
			doc.getDocumentElement().normalize();
			Element root = doc.getDocumentElement();
			id = BbddHelper.getID();

			root.setAttribute("id", id);

			NodeList listula = doc.getElementsByTagName("sec");
			int n = listula.getLength();

			// Ids follow document order: intID() is asked once per sec and offset by i + 1, so if
			// it yields 500 each time, three sequences get 501, 502 and 503.
			for (int i = 0; i < n; i++) {
				Node child = listula.item(i);
				((Element) child).setAttribute("id", Long.toString(BbddHelper.intID() + i + 1L));

			}
			// Writing happens only after every id is set, so a failure while parsing leaves the
			// file as it was.
			guardarCambios.guardarCambios(doc, nombramosGuion);
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			id = null;
		}

		return id;
	}

	public static String generamosIdsDupli(String nombramosGuion) {
		// Id de singularidade da nube concretamente por si so, independente do
		// id matriz
		Context mContext = MyScreenplaysActivity.getContext();
		// A Context from MyScreenplaysActivity is needed here only to open the duplis preferences.
		SharedPreferences settings = mContext.getSharedPreferences("duplis", Context.MODE_PRIVATE);
		duplicaciones = settings.getInt("duplis", duplicaciones);

		String id = null;
		// Parseando
		try {
			File destinationFile = new File(Environment.getExternalStorageDirectory() + "/myScreenplays/scripts/" + nombramosGuion);
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			Document doc = builder.parse(destinationFile);
			doc.getDocumentElement().normalize();
			Element root = doc.getDocumentElement();
			id = BbddHelper.getID();

			root.setAttribute("id", id);

			NodeList listula = doc.getElementsByTagName("sec");
			int n = listula.getLength();

			// The counter is joined as text, not added: with a base of 500, i = 0 and a counter of
			// 2, the id becomes 5012.
			for (int i = 0; i < n; i++) {
				Node child = listula.item(i);
				((Element) child).setAttribute("id", Long.toString(BbddHelper.intID() + i + 1L) + duplicaciones);
			}
			guardarCambios.guardarCambios(doc, nombramosGuion);

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			id = null;
		}

		return id;
	}
}

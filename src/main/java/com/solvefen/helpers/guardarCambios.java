/*
 * Saves an edited script back to its XML file: the DOM document is serialized to
 * myScreenplays/scripts/<title> on external storage, replacing that file, as indented UTF-8 XML
 * with a version 1.0 declaration.
 */
package com.solvefen.helpers;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class guardarCambios {
	/**
	 * Any failure, from building the transformer to writing the file, is printed and rethrown as
	 * an IOException wrapping the cause.
	 */
	public static void guardarCambios(Document doc, String tituloGuion) throws IOException {
		try {
			// configure transformer
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			Properties outFormat = new Properties();
			outFormat.setProperty(OutputKeys.INDENT, "yes");
			outFormat.setProperty(OutputKeys.METHOD, "xml");
			outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			outFormat.setProperty(OutputKeys.VERSION, "1.0");
			outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperties(outFormat);

			// create DOMSource for source XML document
			// and StreamResult for transformation result
			Result output = new StreamResult(new File(
					Environment.getExternalStorageDirectory()
							+ "/myScreenplays/scripts/" + tituloGuion));
			Source input = new DOMSource(doc);

			// transform source into result will do save
			transformer.transform(input, output);
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			// The caller's own failure branch runs: the script was not saved.
			throw new IOException(e);
		}
	}
}

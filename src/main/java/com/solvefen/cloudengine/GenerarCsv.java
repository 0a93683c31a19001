/*
 * Converts a script XML file from the myScreenplays/scripts folder into CSV text with an 11-name
 * header. Each guion, sec, acc and dia start tag yields one row tagged g, h, a or d. Attributes
 * are read by position, so the output depends on the attribute order in the file. Text fields are
 * quoted with inner quotes doubled, and other values are copied as they are.
 */
package com.solvefen.cloudengine;

import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GenerarCsv {
	/**
	 * nome is the file name inside the scripts folder; a missing file throws FileNotFoundException
	 * from the reader.
	 */
	public String Xml2Csv(String nome) throws XmlPullParserException, IOException {

		File arquivoGuion = new File(Environment.getExternalStorageDirectory() + "/myScreenplays/scripts/"+ nome);
		StringBuilder buffer = new StringBuilder();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		FileReader lector = new FileReader(arquivoGuion);
		xpp.setInput(lector);
		
		buffer.append("item,loc,act,ch,par,dia,ie,dn,t,id,n"+"\n");
	
		int eventType = xpp.getEventType();
			do { 	if(eventType == XmlPullParser.START_TAG) { 
				
				    String name = xpp.getName();
					if(name != null &&  name.equals("guion"))
					{	    				
						   	// Only attribute 1 of the root is written, as the last field.
						   	buffer.append("g" + "," + "" + "," + "" + "," + "" + "," + "" + "," + "" +  "," + "" + ","+ "" + "," + "" + ","+ xpp.getAttributeValue(1) + "\n");
							   
						}
					else if(name != null && name.equals("sec"))
						{					   	   
						   	
						   	buffer.append("h" + ","  );
						   	// A scene heading puts attribute 2 in loc and then attributes 1, 3, 5,
						   	// 4 and 0 in ie, dn, t, id and n.
						   	buffer.append("\"" +xpp.getAttributeValue(2).replace("\"", "\"\"") +"\"" + "," + "" + "," + "" + "," + "" + "," + ""+  ","  );
						   	buffer.append(xpp.getAttributeValue(1) + "," );
						   	buffer.append(xpp.getAttributeValue(3) + "," );
						   	buffer.append(xpp.getAttributeValue(5) + "," );
						   	buffer.append(xpp.getAttributeValue(4) + "," );
						   	buffer.append(xpp.getAttributeValue(0) + "\n" );
					   
						
						} 
						else if (name != null && name.equals("acc"))
						{
							
						   	buffer.append("a" + ","  );
						   	buffer.append("" + "," + "\"" +xpp.getAttributeValue(0).replace("\"", "\"\"") +"\"" + "," + "" + "," + "" + "," + "" +  "," + "" + ","+ "" + "," + ""+ "," + "" + ",");
						   	buffer.append(xpp.getAttributeValue(1) + "\n" );
						
						}
						else if (name != null && name.equals("dia"))
						{
							
						   	buffer.append("d" + ","  );
						   	// For a dia with attributes Ann, (softly), Say "hi" and 7, the row is
						   	// d,,,"Ann","(softly)","Say ""hi""",,,,,7.
						   	buffer.append("" + "," + "" + "," + "\"" +xpp.getAttributeValue(0).replace("\"", "\"\"") +"\"" + ","+ "\"" +xpp.getAttributeValue(1).replace("\"", "\"\"") +"\"" + "," + "\"" +xpp.getAttributeValue(2).replace("\"", "\"\"") +"\"" + "," + "" + "," + "" +  "," + "" + ","+ "" + ",");
						   	buffer.append(xpp.getAttributeValue(3) + "\n" );
						   					   
						}

			  } 
			  // Text, end tags and other elements are skipped; the loop stops at END_DOCUMENT.
			  eventType = xpp.next();
			  } 
			  while (eventType != XmlPullParser.END_DOCUMENT);
		lector.close();
		return buffer.toString(); 
	}
}

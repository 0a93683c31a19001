/*
 * Computes a script's statistics in one pull-parse pass: sequences, distinct locations and
 * characters, interior/exterior and day/night counts, and an estimated line count. Counters are
 * static and reset at each call. Attributes are read by position, so their order in the file
 * matters.
 */
package com.solvefen.sequencemanager;

import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GenerarStats {
	/**
	 * Sets count each location or character once however often it repeats.
	 */
	private static HashSet<String> per = new HashSet<String>(); // conxuntos para contar só unha vez os
	private static HashSet<String> loc = new HashSet<String>(); // personaxes/ lugares que se repiten dentro do mesmo guión
	static int no_sequences;
	static int no_ext_shots;
	static int no_int_shots;
	static int no_day_shots;
	static int no_night_shots;
	static int no_characters;
	static int no_locations;
	static int numerodelineas;
	private static ClaseStats statsGuion;

	public static ClaseStats generadorStats(String nome) throws XmlPullParserException, IOException {
		/* Setup xml parsing */
		File destinationFile = new File(Environment
				.getExternalStorageDirectory()
				+ "/myScreenplays/scripts/"
				+ nome);
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		FileReader lector = new FileReader(destinationFile);
		parser.setInput(lector);
		int eventType = parser.getEventType();
		
		no_sequences=0;
		loc.clear();
		no_ext_shots=0;
		no_int_shots=0;
		no_day_shots=0; 
		no_night_shots=0;
		per.clear();
		numerodelineas=0;
		
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name != null) {
					if (name.equals("sec")) {
						no_sequences  ++;
						// Each sequence adds 2 heading lines, plus 2 when attribute 5 is not "0".
						numerodelineas  += 2;
						
						// Attribute 1 "e" counts exterior, anything else interior; 2 is the
						// location; 3 "d" counts day, anything else night.
						if(parser.getAttributeValue(1).equals("e")){
							no_ext_shots ++;
						}else{
							no_int_shots ++;
						}
						
						loc.add(parser.getAttributeValue(2));
						if(parser.getAttributeValue(3).equals("d")){
							no_day_shots ++;
							}else{
								no_night_shots ++;
							}
						if(!parser.getAttributeValue(5).equals("0")){
							numerodelineas += 2; // por acotacion de tit transicion
						}
					} else if(name.equals("acc")) { // 59 cars por liña
						/* Ciclo para contar número de caracteres e obter número de saltos de línia */
							int caracteres = parser.getAttributeValue(0).length();
							// An action of 130 characters adds 130/59 = 2 lines, plus 2 for the
							// remainder 12, so 4.
							numerodelineas += (caracteres/59);
							if(caracteres%59 > 0){
								numerodelineas += 2;
								}
							}
					if (name != null) {
						if (name.equals("dia")) {
							per.add(parser.getAttributeValue(0));
							
							// Attribute 0 is the character, 1 the stage direction, 2 the dialogue;
							// 65 dialogue characters add 2 + 3 = 5 lines.
							int caracteres = parser.getAttributeValue(2).length(); // diálogo
														/* 30 cars por liña de diálogo */
							numerodelineas += (caracteres/30);
							if(caracteres%30 > 0){
								numerodelineas += 3;
								}
							String acos = parser.getAttributeValue(1);
							if (acos.length() != 0) {
								int caracAcos = acos.length(); // acotación
								// A 20-character stage direction adds 20/16 = 1 line, plus 1 for
								// the remainder.
								numerodelineas += (caracAcos/16);
								if(caracAcos%16 > 0){
									numerodelineas ++;
									}
								}
							}
					}
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		lector.close();

		statsGuion = new ClaseStats(
				no_sequences,
				loc.size(),
				per.size(),
				no_int_shots,
				no_ext_shots,
				no_night_shots,
				no_day_shots,
				numerodelineas
			);
		
		return statsGuion;
	}
}

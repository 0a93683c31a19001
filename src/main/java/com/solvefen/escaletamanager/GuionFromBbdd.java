/*
 * Appends new sec elements to a screenplay XML file that already exists under external storage at
 * myScreenplays/scripts/<titulo>. It takes them from the treatment list, starting at
 * posicionInicial. Each element gets its heading fields from the ObjetoEscaleta and its id from
 * the secuencias table, matched by treatment id and order. The edited DOM is then handed to
 * guardarCambios to be written out. The sequences must already be in the database before this
 * runs, or the id lookup finds nothing.
 */
package com.solvefen.escaletamanager;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.solvefen.R;
import com.solvefen.filemanager.MyScreenplaysActivity;
import com.solvefen.helpers.guardarCambios;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

//clase para engadir secuencias desde la base de datos a un xml existente
public class GuionFromBbdd {
	public GuionFromBbdd(){

	}


	//engade ao xml as secuencias do obxecto que lle pasamos dende posicionInicial
	public void generarXmlFromBbdd(String	titulo, String _id, ArrayList<ObjetoEscaleta> oEscaleta, BbddHelper helper, int posicionInicial) throws ParserConfigurationException, SAXException, IOException{
		// This database is read only for the id lookups in the loop and is closed once every
		// element has been added.
		SQLiteDatabase ddbb = helper.getReadableDatabase();
		//abrimos o xml existente
		File destinationFile = new File( Environment.getExternalStorageDirectory()+ "/myScreenplays/scripts/"+titulo);
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = fact.newDocumentBuilder();
		// A missing or malformed file makes parse throw IOException or SAXException, and nothing
		// is appended.
		Document doc = builder.parse(destinationFile);
		Element root = doc.getDocumentElement();


		// Numbering carries on from the existing entries: with posicionInicial 3 and five entries,
		// sec numero 4 and 5 are added. If posicionInicial is at or beyond the size, nothing is
		// added but the document is still saved.
		for(int i=posicionInicial;i<oEscaleta.size();i++){
			Element child = doc.createElement("sec");
			child.setAttribute("numero", ""+(i+1));
			// Only an exact match with the localized interior string gives "i"; any other text,
			// including empty text, becomes "e".
			if (oEscaleta.get(i).getIntext().equals(MyScreenplaysActivity.getContext().getString(R.string.interior)))
				child.setAttribute("intext","i");
			else
				child.setAttribute("intext","e");
			child.setAttribute("lugar",oEscaleta.get(i).getLugar());
			if (oEscaleta.get(i).getDianoche().equals(MyScreenplaysActivity.getContext().getString(R.string.day)))
				child.setAttribute("dianoche","d");
			else
				child.setAttribute("dianoche","n");

			// The order i+1 must match the orden stored for the row; DatabaseUtils.stringForQuery
			// throws SQLiteDoneException when no row matches.
			String cadeaBuscar = "select id from secuencias where escaleta="+_id+" and orden="+(i+1);
			child.setAttribute("id",DatabaseUtils.stringForQuery(ddbb,cadeaBuscar,null));
			child.setAttribute("t","0");
			root.appendChild(child);
			//creamos e rexistro acc
			Element nuevaacc= doc.createElement("acc");
			// Every new sequence gets one acc child holding the localized placeholder action and n
			// "0".
			nuevaacc.setAttribute("accion",MyScreenplaysActivity.getContext().getString(R.string.nova_accion));
			nuevaacc.setAttribute("n","0");
			child.appendChild(nuevaacc);
		}
		//pechamos a bbdd 
		ddbb.close();

		//chamo a funcion para gardar o ficheiro con cambios
		guardarCambios.guardarCambios(doc, titulo);



	}
}

/*
 * Builds a new screenplay XML file from the database and a treatment list. The file name is the
 * escaleta title for _id, with spaces turned into underscores, in external storage under
 * myScreenplays/scripts. The file has a guion root and one sec element per treatment entry, each
 * with a single placeholder acc child. Each sequence id is read from secuencias by treatment id
 * and order, so those rows must be stored first. Any failure while writing is rethrown as
 * IOException.
 */
package com.solvefen.escaletamanager;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Xml;

import com.solvefen.R;
import com.solvefen.filemanager.MyScreenplaysActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

//clase para crear un xml desde la base de datos
public class XmlFromBbdd {
	/**
	 * Holds the file name from the most recent call.
	 */
	private Object nomeArquivo;
	public XmlFromBbdd(){
		
	}
	private static String LOGTAG;

	public void generarXmlFromBbdd(String	titulo, String _id, ArrayList<ObjetoEscaleta> oEscaleta,BbddHelper helper) throws IOException{

		SQLiteDatabase ddbb = helper.getReadableDatabase();

		//creamos o nome do ficheiro para sacalo da bbdd
		String cadeaBuscar= "select titulo from escaleta where _id="+_id;
		// For example, the title "My Film" gives the file "My_Film". If there is no row, this
		// throws before the try below, so the exception is not wrapped.
		nomeArquivo = DatabaseUtils.stringForQuery(ddbb,cadeaBuscar,null).replace(" ", "_");

		//creamos o novo xml
		File newxmlfile = new File(Environment.getExternalStorageDirectory()+ "/myScreenplays/scripts/"+nomeArquivo);
		// Failures here are ignored; FileOutputStream below also creates the file, or empties one
		// that already exists.
		try{
			newxmlfile.createNewFile();
		}catch(IOException e){}
		FileOutputStream fileos = null;
		try{
			fileos = new FileOutputStream(newxmlfile);
		}catch(FileNotFoundException e){}
		XmlSerializer serializer = Xml.newSerializer();
		try{
			serializer.setOutput(fileos, "UTF-8");
			// Indentation is switched on only after the document start has been written.
			serializer.startDocument(null, true);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "guion");
			// The root carries a fixed v of "1" and the screenplay id.
			serializer.attribute(null, "v","1");
			serializer.attribute(null, "id",_id);
			//creo un nodo por cada secuencia co seu subnodo acc
			for(int i=0;i<oEscaleta.size();i++){
				serializer.startTag(null, "sec");
				serializer.attribute(null, "numero", ""+(i+1));
				// The same mapping as in GuionFromBbdd: an exact localized interior gives "i",
				// anything else gives "e"; day works the same way.
				if (oEscaleta.get(i).getIntext().equals(MyScreenplaysActivity.getContext().getString(R.string.interior)))
					serializer.attribute(null, "intext", "i");
				else
					serializer.attribute(null, "intext", "e");
				serializer.attribute(null, "lugar", oEscaleta.get(i).getLugar());
				if (oEscaleta.get(i).getDianoche().equals(MyScreenplaysActivity.getContext().getString(R.string.day)))
					serializer.attribute(null, "dianoche", "d");
				else
					serializer.attribute(null, "dianoche", "n");

				//miramos na bbdd a id da secuencia
				cadeaBuscar = "select id from secuencias where escaleta="+_id+" and orden="+(i+1);
				serializer.attribute(null, "id",DatabaseUtils.stringForQuery(ddbb,cadeaBuscar,null));
				serializer.attribute(null, "t","0");
				serializer.startTag(null, "acc");
				// A fixed English placeholder action with n "0".
				serializer.attribute(null, "accion","New description");
				serializer.attribute(null, "n","0");
				serializer.endTag(null, "acc");
				serializer.endTag(null, "sec");

			}
			serializer.endTag(null, "guion");
			serializer.flush();
			// The stream is closed only after the flush, so the file is complete at this point.
			fileos.close();
			//pechamos a bbdd 
			ddbb.close();
		}
		catch(Exception e ){
			// the file is left empty or cut short: the caller must know
			throw new IOException(e);
		}
	}
}

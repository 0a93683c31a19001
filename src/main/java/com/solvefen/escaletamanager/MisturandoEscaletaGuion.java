/*
 * Merges a treatment read from a cloud sheet with the sequences already in a screenplay and stores
 * the result in the local database. mesturarDendeNube finds the sheet, parses it into
 * ObjetoEscaleta rows, reads the screenplay's ObjetoGuion rows, makes spare ids and calls
 * cargarBBDD. cargarBBDD saves the title and default goals, then writes one sequence per row, with
 * its location and characters. When the treatment is longer than the screenplay, it also appends
 * the extra sequences to the screenplay XML through GuionFromBbdd. The static fields are scratch
 * space shared by every call, and each loop iteration overwrites them before the helper inserts.
 */
package com.solvefen.escaletamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.solvefen.R;
import com.solvefen.cloudengine.BbDdNube;
import com.solvefen.cloudengine.GuionSps;
import com.solvefen.filemanager.MyScreenplaysActivity;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MisturandoEscaletaGuion {

	private static String id;
	private static String int_ext;
	private static String dia_noche;
	private static String lugar;
	private static String[] personajes;
	private static String accion;
	private static String personaxes;
	/**
	 * A single instance, shared by all calls, that appends the missing sequences to the XML.
	 */
	private static GuionFromBbdd guionfromBbdd = new GuionFromBbdd();

	/** Busca na nube a folla titulada coma o guion e, se a hai, mestúraa co guion como a súa escaleta **/
	public static boolean mesturarDendeNube(Context context, String titulo, String _id) {
		// The token may be null if none was ever stored, and it is passed on unchanged.
		String token = context.getSharedPreferences("MyPrefs", 0).getString("token", null);
		try {
			// The sheet that nubeguion records as the screenplay's cloud copy is not its treatment
			BbDdNube nube = new BbDdNube();
			SQLiteDatabase db = new BbddHelper(context, "escaleta.db", null, 1).getReadableDatabase();
			Cursor c = db.rawQuery("select urlWS from nubeguion where titulo=?", new String[] { titulo });
			// When the title has no nubeguion row, copia is left null.
			nube.copia = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			db.close();
			// Underscores in the file title become spaces to form the sheet name, e.g. "My_Film"
			// is searched as "My Film"; the first returned element is the sheet key, and null
			// means no sheet was found.
			String keyword = nube.xestorFollas(null, titulo.replace("_", " "), token, true)[0];
			if (keyword == null) {
				return false;
			}
			ArrayList<ObjetoEscaleta> oEscaleta = EscaletaGuion.xestorEscaleta(
					new GuionSps().spsGuionCompleto(keyword, false), context);
			ArrayList<ObjetoEscaleta.ObjetoGuion> oGuion = new EscaletaGuion().xestorGuions(null, titulo);
			//ids novos para as secuencias que so ten a escaleta
			String[] idsec = new String[oEscaleta.size()];
			// One id per treatment row, counting up from BbddHelper.intID(): with intID 1000 and
			// three rows the ids are "1001", "1002", "1003". Only the rows beyond the screenplay's
			// length use them, at the same index.
			for (int h = 0; h < idsec.length; h++) {
				idsec[h] = Long.toString(BbddHelper.intID() + h + 1L);
			}
			cargarBBDD(oEscaleta, oGuion, titulo, keyword, _id, new BbddHelper(context, "escaleta.db", null, 1), idsec);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Mestura a escaleta e o guion e garda as secuencias na bbdd **/
	public static void cargarBBDD(ArrayList<ObjetoEscaleta> oEscaleta,ArrayList<ObjetoEscaleta.ObjetoGuion> oGuion, String titulo,String keyword,String _id, BbddHelper helper,String[] idsec) {
		//inserimos ou actualizamos o titulo na bbdd
		helper.insertarOuActualizarTitulo(_id, titulo,keyword);
		//engadimos o objetivo por defecto á táboa
		ContentValues w = new ContentValues();
		w.put("titulo",titulo);
		w.put("idguion", _id);
		// These default goal values go into the objetivo row for this screenplay.
		int objetivoEscaletaporPaxina=120;
		int objetivoDefectoporDia=23;
		w.put("objetivo",objetivoEscaletaporPaxina);
		w.put("defecto",objetivoDefectoporDia);
		//agora probamos a insertar e se falla é que xa existe e actualizamos
		SQLiteDatabase db = helper.getWritableDatabase();
		// If inserting breaks a constraint, the existing row is updated by idguion instead; it
		// keeps its objetivo and resets defecto to 23.
		try{
			db.insertOrThrow("objetivo", null, w);
			db.close();
		}catch(SQLiteConstraintException e){
			w.put("defecto",objetivoDefectoporDia);
			//xa hai obxectivo: non se lle toca
			w.remove("objetivo");
			db.update("objetivo", w,"idguion=?",new String[]{_id});
			db.close();
		}

		// The longer list drives the loop. With a screenplay of 5 and a treatment of 3, rows 4 and
		// 5 keep the screenplay heading with the noactionyet text and the XML is left alone. With
		// 3 and 5, rows 4 and 5 come wholly from the treatment.
		if (oGuion.size()>=oEscaleta.size()){
			//se as oGuion é maior ou igual ou número de secuencias da escaleta tomo os datos dela
			for(int h=0;h<oGuion.size();h++){
				if (h<oEscaleta.size()){
					id=oGuion.get(h).getSecid();
					int_ext=oGuion.get(h).getIntext();
					dia_noche=oGuion.get(h).getDianoche();
					lugar=oGuion.get(h).getLugar();

					// Characters from the screenplay win; the treatment's are used only when the
					// screenplay has none for that row.
					if (oGuion.get(h).getPersonajes()!=null){
						personaxes=oGuion.get(h).getPersonajes();
						personajes=oGuion.get(h).personajesToArray();
					}else{
						personaxes=oEscaleta.get(h).getPersonajes();
						personajes=oEscaleta.get(h).personajesToArray();
					}
					accion=oEscaleta.get(h).getAccion();
				}else{
					id=oGuion.get(h).getSecid();
					int_ext=oGuion.get(h).getIntext();
					dia_noche=oGuion.get(h).getDianoche();
					lugar=oGuion.get(h).getLugar();
					if (oGuion.get(h).getPersonajes()!=null){
						personaxes=oGuion.get(h).getPersonajes();
						personajes=oGuion.get(h).personajesToArray();

					}else{
						// These rows have no treatment entry, so missing characters are stored as
						// the literal "none".
						personaxes="none";
						personajes=new String[]{"none"};
					}
					accion=MyScreenplaysActivity.getContext().getString(R.string.noactionyet);
				}

				//gardo en a bbdd as secuencias
				helper.insertarSecuencia(id, h+1, int_ext, lugar, dia_noche, accion, personaxes, _id);
				helper.insertarLocalizacions(lugar,id,_id);

				//agora persoeiros e colaboracion
				helper.insertarPersoeiros(personajes, id, _id);


			}
		}else{
			//se o numero de oGuion é inferior recupero a secuencias que falta dende OEscaleta
			//ou sexa boto a andar a escaleta
			for(int h=0;h<oEscaleta.size();h++){
				if (h<oGuion.size()){
					id=oGuion.get(h).getSecid();
					int_ext=oGuion.get(h).getIntext();
					dia_noche=oGuion.get(h).getDianoche();
					lugar=oGuion.get(h).getLugar();
					if (oGuion.get(h).getPersonajes()!=null){
						personaxes=oGuion.get(h).getPersonajes();
						personajes=oGuion.get(h).personajesToArray();
					}else{
						personaxes=oEscaleta.get(h).getPersonajes();
						personajes=oEscaleta.get(h).personajesToArray();
					}
				}else{
					// This needs idsec to have at least as many entries as the treatment, which
					// mesturarDendeNube ensures.
					id=idsec[h];
					int_ext=oEscaleta.get(h).getIntext();
					dia_noche=oEscaleta.get(h).getDianoche();
					lugar=oEscaleta.get(h).getLugar();
					personaxes=oEscaleta.get(h).getPersonajes();
					personajes=oEscaleta.get(h).personajesToArray();
				}
				// In this branch the action text always comes from the treatment, even for rows
				// that keep the screenplay's heading.
				accion=oEscaleta.get(h).getAccion();

				//gardo en a bbdd as secuencias
				helper.insertarSecuencia(id, h+1, int_ext, lugar, dia_noche, accion, personaxes, _id);
				helper.insertarLocalizacions(lugar, id, _id);

				//hora queda engadir o persoeiros e a colaboracion

				helper.insertarPersoeiros(personajes, id, _id);
			}
			//engadimos ao ficheiro do guion as secuencias que faltan
			try {
				// This runs after the inserts because the XML step reads the new ids back by
				// order; oGuion.size() is the first treatment index the screenplay lacks. On
				// failure the stack trace is printed and the database rows stay.
				guionfromBbdd.generarXmlFromBbdd(titulo, _id,oEscaleta,helper,oGuion.size());
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Keeps a SQLite database of screenplays, their sequences, places, characters, cloud links, shared
 * emails, stage directions and clipboard copies. The constructor opens the database at once, so
 * the tables are created on first use, and onOpen turns on foreign keys so the ON DELETE CASCADE
 * links act. Each write method opens a writable database, fills one ContentValues, inserts or
 * updates, and closes the database. Places and characters are tied to a sequence and a script
 * through link tables, keyed by ids the caller passes in; getID and intID build time-based ids.
 * Title writes loop when a constraint fails, either renaming the title or updating the row.
 */
package com.solvefen.escaletamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

/**
 * Controise da base de datos dos catálogos dos guiones 
 *-Elementos da BBDD secuencias= id,orden,int_ext,localizacion,dia_noche,accion,personaxes,escaleta
 *
 **/
public class BbddHelper extends SQLiteOpenHelper {
	 
	public static final String DATABASE_NAME = "escaleta.db";
    private static final int SCHEMA_VERSION = 1;   
    public static final String TABLE_SECUENCIAS = "secuencias";
    private static String LOGTAG;
    private static SQLiteDatabase datab;
    private static String LOGTAGS = "buasqueda";
    
 public BbddHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, 
	      int version) {
		
    // The helper always opens escaleta.db at schema version 1.
    super(context, DATABASE_NAME, factory, SCHEMA_VERSION);
    // Opening here makes Android run onCreate when the file does not yet exist.
    datab = getReadableDatabase();
  }
 @Override
 public void onCreate(SQLiteDatabase db) {
	 
  // The script table: _id and titulo are both UNIQUE, so an insert fails on either a repeated id
  // or a repeated title.
  db.execSQL("CREATE TABLE escaleta (_id INTEGER NOT NULL  UNIQUE  DEFAULT CURRENT_TIMESTAMP, titulo TEXT NOT NULL  UNIQUE, URL TEXT NOT NULL  );");
  db.execSQL("CREATE TABLE localizacions (id  INTEGER PRIMARY KEY  AUTOINCREMENT  ,lugar TEXT NOT NULL UNIQUE );");
  // Links a place to a sequence and a script; a row goes when any of the three rows it points to
  // is deleted.
  db.execSQL("CREATE TABLE rlocsec ( idlugar INTEGER REFERENCES localizacions(id) ON DELETE CASCADE , idsecu INTEGER REFERENCES secuencias(id) ON DELETE CASCADE, idguion INTEGER REFERENCES escaleta(_id) ON DELETE CASCADE  );");
  db.execSQL("CREATE TABLE personajes (id  INTEGER PRIMARY KEY  AUTOINCREMENT  , personaje TEXT NOT NULL UNIQUE );");
  // Same three-way link as rlocsec, for characters.
  db.execSQL("CREATE TABLE apariciones (idpersonaje INTEGER REFERENCES personajes(id) ON DELETE CASCADE , idsecu INTEGER REFERENCES secuencias(id) ON DELETE CASCADE , idguion INTEGER REFERENCES escaleta(_id) ON DELETE CASCADE  );");
  db.execSQL("CREATE TABLE secuencias (id INTEGER NOT NULL  UNIQUE  DEFAULT CURRENT_TIMESTAMP, orden INTEGER NOT NULL , int_ext TEXT  ,  localizacion TEXT , dia_noche TEXT  ,  accion TEXT  ,personaxes TEXT, escaleta INTEGER REFERENCES escaleta(_id) ON DELETE CASCADE );");
  db.execSQL("CREATE TABLE objetivo (titulo TEXT UNIQUE, idguion INTEGER UNIQUE, objetivo INTEGER, defecto INTEGER );");
  
  db.execSQL("CREATE TABLE nubeguion (titulo TEXT UNIQUE, idguion INTEGER UNIQUE, urlDL TEXT, urlWS TEXT, email TEXT);");
  db.execSQL("CREATE TABLE emails (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, email TEXT NOT NULL  UNIQUE  );");
  db.execSQL("CREATE TABLE nubeshare ( idguion INTEGER REFERENCES nubeguion(idguion) ON DELETE CASCADE, idemail INTEGER REFERENCES emails(id) ON DELETE CASCADE  );");
  
  db.execSQL("CREATE TABLE acotaciones (acotaciones TEXT UNIQUE );");
  
  // The clip tables hold copied items: dialogues and actions point to a clipsec row, and
  // relclipsec gives each item kind and id a position in orden.
  db.execSQL("CREATE TABLE clipdia (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, idsec INTEGER REFERENCES clipsec(id) ON DELETE CASCADE, personaxe TEXT NOT NULL, acotacion TEXT NOT NULL, dialogo TEXT NOT NULL  );");
  db.execSQL("CREATE TABLE clipacc (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, idsec INTEGER REFERENCES clipsec(id) ON DELETE CASCADE, accion TEXT NOT NULL    );");
  db.execSQL("CREATE TABLE clipsec (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, ie TEXT NOT NULL  , lugar TEXT NOT NULL  , dn TEXT NOT NULL  , t INTEGER NOT NULL    );");
  db.execSQL("CREATE TABLE relclipsec (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, idsec INTEGER REFERENCES clipsec(id) ON DELETE CASCADE,  item TEXT NOT NULL,   iditem INTEGER NOT NULL,orden INTEGER NOT NULL);");
 }

 @Override
 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 }
 
 @Override
 public void onOpen(SQLiteDatabase db) {
   super.onOpen(db);
   if (!db.isReadOnly()) {
      db.execSQL("PRAGMA foreign_keys=ON;"); }}
 
 public void insertarTitulo(String _id, String titulo, String url){
	
	 
	 ContentValues cv = new ContentValues();
	 
	 SQLiteDatabase db = getWritableDatabase();
	 boolean insertadi = false;	
	 while (insertadi==false){
		try{
			cv.put("_id", _id);
			cv.put("titulo", titulo);
			cv.put("URL", url);
			db.insertOrThrow("escaleta", "escaleta", cv);
			cv.clear();
			insertadi = true;
		}catch (SQLiteConstraintException t) { 
	          Log.e(LOGTAG, "This code doesn't show");
	          //Título duplicado: próbase de novo cun prefixo
	          // Any other failure (a repeated _id, a null URL) is not mended by a prefix: it is thrown.
	          if (DatabaseUtils.queryNumEntries(db, "escaleta", "titulo=?", new String[] {titulo}) == 0) {
	        	  throw t;
	          }
	        	// Each pass adds the prefix again: if "A" and "ccc._A" are both taken, the third
	        	// try stores "ccc._ccc._A". The puts overwrite the same keys, so the next pass
	        	// inserts the new title.
	        	titulo="ccc._"+titulo;
	        	insertadi = false;
	     }
	 }
	 db.close();
 }
 
 public void actualizarURL(String _id, String titulo, String url){
	
	 ContentValues cv = new ContentValues();
	 
	 SQLiteDatabase db = getWritableDatabase();
			cv.put("URL", url);
			String[] whereArgs = new String[] {_id};
			// Only the row with this _id changes; when none matches, nothing happens and no error
			// is raised.
			db.update("escaleta", cv, "_id=?", whereArgs );
	 db.close();
 }
 public void insertarSecuencia(String id, int orden, String int_ext, String localizacion, String dia_noche, String accion, String personaxes,String _id)
 {
	 ContentValues cv = new ContentValues();
	 
	 SQLiteDatabase db = getWritableDatabase();
			// mete os daros nas variables
			cv.put("id", id);
			cv.put("orden", orden);
			cv.put("int_ext", int_ext);
			cv.put("localizacion", localizacion);
			cv.put("dia_noche", dia_noche);
			cv.put("accion", accion);
			cv.put("personaxes", personaxes);
			cv.put("escaleta", _id);
			
		try{		
			// insertalo na banda
			db.insertOrThrow("secuencias", "secuencias", cv);
			cv.clear();
		}catch (SQLiteConstraintException t) { 
			//id duplicado: usa o hash do id
		    cv.put("id", id.hashCode());	        
		    // Plain insert returns -1 instead of throwing, so a clash on the hashed id too leaves
		    // the sequence unsaved without an exception.
		    db.insert("secuencias", "secuencias", cv); 
	       }
			
	 cv.clear();
	 db.close();
}
 
 public void insertarLocalizacions(String lugar, String id, String _id)
 {
	 ContentValues cv = new ContentValues();
	 SQLiteDatabase db = getWritableDatabase();
	 
		cv.put("lugar", lugar);
		// A repeated place breaks the UNIQUE on lugar and is skipped, so each place name keeps one
		// id.
		db.insert("localizacions", "localizacions", cv);
		cv.clear();
	
	//inserto a relación
	 cv.put("idlugar", DatabaseUtils.stringForQuery(getWritableDatabase(),
			  "select id from localizacions where lugar=?", new String[] {lugar}));
	 
	 // The id lookup above runs after the insert, so it finds the place's id whether it was just
	 // added or already there.
	 cv.put("idsecu", id);
	 cv.put("idguion", _id);
	 db.insert("rlocsec", "rlocsec", cv);
	 cv.clear();
	 
	 db.close();
 }
 
public void insertarPersoeiros(String personajes[], String id, String _id){
	 
	 ContentValues cv = new ContentValues();
	 SQLiteDatabase db = getWritableDatabase();
//inserto persoeiros	 
	 for (int i=0;i<personajes.length;i++){ 
		cv.put("personaje",personajes[i]);
		// As with places, a character already stored is skipped and the lookup below returns its
		// existing id; an empty array adds nothing.
		db.insert("personajes", "personajes", cv);
		cv.clear();
		
		//inserto a relación
		cv.put("idpersonaje", DatabaseUtils.stringForQuery(getWritableDatabase(),
				  "select id from personajes where personaje=?", new String[] {personajes[i]}));
		cv.put("idsecu", id);
		cv.put("idguion", _id);
		db.insert("apariciones", "apariciones", cv);
		cv.clear();}
	 
	 db.close();
	 
 }


public static String getID()
{
	Calendar c = Calendar.getInstance();
	int dia = c.get(Calendar.DATE); 
	
	// Fields after the year are zero-padded, so month 1 day 12 and month 11 day 2 differ. Year
	// offset 3, month 3, day 5, 14:07:09.045 gives "30305140709045".
	final int ano = (c.get(Calendar.YEAR)-2010);
	
	// Calendar months start at 0, hence the +1.
	final int mes = c.get(Calendar.MONTH)+1;
	
	final int hora = c.get(Calendar.HOUR_OF_DAY);
	
	final int minuto = c.get(Calendar.MINUTE);
	final int segundo = c.get(Calendar.SECOND);
	final int milisec = c.get(Calendar.MILLISECOND);
	return String.format(Locale.US, "%d%02d%02d%02d%02d%02d%03d", ano, mes, dia, hora, minuto, segundo, milisec);
}

public static long intID()
{
	String IDSEC;
	Calendar c = Calendar.getInstance();
	int dia = c.get(Calendar.DATE); 
	
	final int ano = (c.get(Calendar.YEAR)-2010);

	final int mes = c.get(Calendar.MONTH)+1;

	final int hora = c.get(Calendar.HOUR_OF_DAY);

	final int minuto = c.get(Calendar.MINUTE);
	final int segundo = c.get(Calendar.SECOND);
	final int milisec = c.get(Calendar.MILLISECOND);
	IDSEC = String.format(Locale.US, "%d%02d%02d%02d%02d%02d%03d", ano, mes, dia, hora, minuto, segundo, milisec);


	// Same digits as getID, parsed into a long so they can be used as a numeric key.
	return Long.parseLong(IDSEC);
}

 public void insertarOuActualizarTitulo(String _id, String titulo, String url){
	
	 
	 ContentValues cv = new ContentValues();
	 
	 SQLiteDatabase db = getWritableDatabase();
	 boolean insertadi = false;	
	 while (insertadi==false){
		try{
			cv.put("_id", _id);
			cv.put("titulo", titulo);
			cv.put("URL", url);
			// A constraint failure updates the URL of the row with this _id. When no row has this
			// _id, the title is held by a row of another _id: that row goes (its rows cascade) and
			// the insert runs again.
			db.insertOrThrow("escaleta", "escaleta", cv);
			cv.clear();
			insertadi = true;
		}
		catch (SQLiteConstraintException t) { 
			 //Xa existe: actualiza a URL
			 cv.clear();

				// The catch cleared cv, so only URL is set for the update; after continue, the
				// loop's puts rebuild all three values.
				cv.put("URL", url);
				String[] whereArgs = new String[] {_id};
				if (db.update("escaleta", cv, "_id=?", whereArgs ) == 0
						&& db.delete("escaleta", "titulo=?", new String[] {titulo}) > 0) {
					// The row with this title was deleted, so the next insert can take the title.
					continue;
				}
			 
	          Log.e(LOGTAG, "estecodigononsemostra");
	          // Ends the loop whether the URL was updated or neither the update nor the delete
	          // touched a row.
	          insertadi = true;
	     }
	 }
	 db.close();
 }
 
 public void insertarAcotacion(String acotacion){
	
	 
	 ContentValues cv = new ContentValues();
	 
	 SQLiteDatabase db = getWritableDatabase();
	 
			cv.put("acotaciones", acotacion);
			// A repeated text breaks the UNIQUE on acotaciones and is skipped, so each direction
			// is stored once.
			db.insert("acotaciones",null,cv);
			cv.clear();
		
	 
	 db.close();
 }

public void insertarDummy()
{
	ContentValues cv = new ContentValues();
	
	SQLiteDatabase db = getWritableDatabase();
	
	// Writes a script row with _id 1 and a sequence with id 1 linked to it; on a second call both
	// inserts fail on their UNIQUE columns and return -1 without throwing.
	cv.put("_id", "1");
	cv.put("titulo", "");
	cv.put("URL", "");
	db.insert("escaleta",null,cv);
	cv.clear();
	
	cv.put("id", "1");
	cv.put("orden", 1);
	cv.put("escaleta","1");
	db.insert("secuencias",null,cv);
	cv.clear();
	db.close();
}

}

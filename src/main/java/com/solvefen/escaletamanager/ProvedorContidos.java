/*
 * Exposes the secuencias table of escaleta.db to other components through a content provider on
 * the authority com.solvefen.myscreenplays. A UriMatcher tells a URI for the whole collection from
 * one ending in a numeric row id. For an id URI, query, update and delete replace the caller's
 * selection with id=<that id>. All operations go through the BbddHelper made in onCreate.
 */
package com.solvefen.escaletamanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class ProvedorContidos extends ContentProvider {

	//Clase interna que implementa un interface que identifica as columnas con _id
	public final static class Secuencias implements BaseColumns{
		//Para que non se poda instanciar a clase
		private Secuencias(){}

		/**
		 * This is a projection expression, not a column name: selecting it gives the cursor an _id
		 * column that Android cursor adapters expect, while the table's own key column is id.
		 */
		public final static String _ID="id as _id";
		//Declaración das columnas
		public final static String COL_PER="personaxes";
		public final static String COL_ORDEN="orden";
		public final static String COL_LOCAL="localizacion";
		public final static String COL_DIA_NOCHE="dia_noche";
		public final static  String COL_INT_EXT="int_ext";
		public final static String COL_ESCALETA="escaleta";
		public final static String COL_ACCION="accion";			
	}
	
	//Declaración da base de datos, versión e táboa
	private static final String BD_NOMBRE ="escaleta.db";
	private static final int BD_VERSION = 1;
	private static final String TABLA_SECUENCIAS="secuencias";
	
	//Referencia ao conjunto de datos do provedor
	private static final String uri = "content://com.solvefen.myscreenplays/secuencias/";
	public static final Uri CONTENT_URI  = Uri.parse(uri);
	
	private static final String LOGTAG = null;
	
	//Códigos identificativos
	private static final int SECUENCIAS=1;
	private static final int SECUENCIAS_ID=2;
	
	/**
	 * Created once in onCreate and shared by every operation; each call asks it for a database and
	 * does not close it.
	 */
	private BbddHelper bbddhelper;
	
	//A clase UriMatcher permite fixarnos se é un uri á lista ou a un id en concreto
	private static final UriMatcher uriMatcher;
	
	//Inicializamos o UriMatcher
	static{
		uriMatcher= new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.solvefen.myscreenplays", "secuencias", SECUENCIAS);
		uriMatcher.addURI("com.solvefen.myscreenplays","secuencias/#", SECUENCIAS_ID);
	}

	/**  Realiza a inicialización do provedor**/
	@Override
	public boolean onCreate() {
		bbddhelper = new BbddHelper(getContext(),BD_NOMBRE,null,BD_VERSION);
		return true;
	}

	/** Implementar delete() podendo borrar un ou varios elementos. **/
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String where = selection;
		
		// Any other URI, even one that does not match, uses the caller's selection across the
		// whole table, and a null selection deletes every row.
		if (uriMatcher.match(uri)==SECUENCIAS_ID)
			where="id=" + uri.getLastPathSegment();
				
		SQLiteDatabase db = bbddhelper.getWritableDatabase();
		
		// Returns the number of rows deleted.
		return db.delete(TABLA_SECUENCIAS,where,selectionArgs);
	}

	/** Implementar getType() **/
	@Override
	public String getType(Uri uri) {
		// The dir type is for the collection and the item type for a single id; an unknown URI
		// gets null.
		int match = uriMatcher.match(uri);
		String type;
		switch (match) {
		case SECUENCIAS:
			type="vnd.android.cursor.dir/vnd.myscreenplays.secuencia";
			break;
		case SECUENCIAS_ID:
			type="vnd.android.cursor.item/vnd.myscreenplays.secuencia";
			break;
		default:
			type=null;
			break;
		}
		return type;
	}

	/** Implementa a función insert() para inserir novas secuencias coas columnas definidas **/
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = bbddhelper.getWritableDatabase();
		// The uri argument is not consulted, so any URI inserts into secuencias.
		long regId=db.insert(TABLA_SECUENCIAS, null, values);
		
		//Devolve a Uri, con ID negativo se fallou
		return ContentUris.withAppendedId(CONTENT_URI, regId);
	}
	
	/**  Implementa a función query() para que permita obter todos 
	 * os rexistros ou un en concreto**/
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String where = selection;	
		// Logs the match code at error level on every query.
		Log.e(LOGTAG, "uri "+uriMatcher.match(uri));
		
		//Se é unha consulta a un ID en concreto constrúese o WHERE
		if (uriMatcher.match(uri)==SECUENCIAS_ID)
			where="id=" + uri.getLastPathSegment();
		
		//Consultamos a base de datos
		SQLiteDatabase db = bbddhelper.getReadableDatabase();
		// The cursor is returned open; the caller must close it.
		return db.query(TABLA_SECUENCIAS, projection, where, selectionArgs,
					    	null,null,sortOrder);
	}
	
	/** Implementa update() será posible actualizar con un ou varios id**/
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String where = selection;
		
		//Se é unha actualización dun ID en concreto constrúese o WHERE
		if (uriMatcher.match(uri)==SECUENCIAS_ID)
			where="id=" + uri.getLastPathSegment();
		
		//Actualizamos a base de datos
		SQLiteDatabase db = bbddhelper.getWritableDatabase();
		// Returns the number of rows updated.
		return db.update(TABLA_SECUENCIAS, values, where, selectionArgs);
		
	}
	
	

}

/*
 * Edits the heading of one screenplay sequence: its location, interior/exterior code, day/night
 * code and transition. Start values come from a data URI or from intent extras. On OK the chosen
 * values are written to the matching "sec" element of the script's XML file on external storage
 * and to the sequences content provider. Delete removes that element and renumbers the rest. After
 * a clipboard heading is pasted from the menu, OK also rebuilds the sequence body from the
 * clipboard's action and dialogue items; a background task registers the script's locations when
 * the "defecto" value lacks a "3".
 */
package com.solvefen.sequencemanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solvefen.R;
import com.solvefen.clipboardmanager.ClipBoardStorage;
import com.solvefen.clipboardmanager.ClipListaDeSecuencias;
import com.solvefen.cloudengine.ClaseGuionNube;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.helpers.DomEngine;
import com.solvefen.helpers.guardarCambios;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Shared fields link the steps: onCreate fills the sequence values, metodoPegar sets clipboard and
 * pegar, and the OK listener picks crearNovo or pegarNovo from pegar.
 */
public class EditorDeEncabezamento extends Activity implements
		android.view.View.OnClickListener {
	
	
	protected static final String LOGTAG = null;
	private SQLiteDatabase.CursorFactory factory;
	private ArrayList<ClaseGuionNube> clipboard;
	private AutoCompleteTextView editloca;
	/**
	 * _id is the script id from the "_id" preferences, default "001", and is concatenated into
	 * SQL; nullsec is read only when a data URI starts the screen and picks the Preview reloaded
	 * in onDestroy.
	 */
	private String _id, nullsec;
	private BbddHelper helper;
	/**
	 * editarNumeroSec is the 1-based sequence number, so "3" selects the third "sec" element in
	 * document order (index 2).
	 */
	String editarNumeroSec = null, editarIntExt = null, editarLugar = null,
			editarDiaNoche = null;
	protected Spinner intext, dianoche;
	protected Spinner transition;
	String frompreview = null;
	/**
	 * Set only by metodoPegar after a heading is pasted; it makes OK run pegarNovo instead of
	 * crearNovo.
	 */
	private boolean pegar = false;
	private ContentResolver cr;
	private Uri secuenciasUri;
	private String id, tituloGuion, transicion;
	/**
	 * Value of "defecto" read by localizacionsPorIndexar and reused by InitTask, which appends
	 * "3"; it stays null when that query threw.
	 */
	public String perindex;
	ClipBoardStorage mApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.header_editor);
		Uri data = getIntent().getData();
		mApplication = (ClipBoardStorage) getApplicationContext();
		// The URI carries the sequence number as host, then five path segments: int/ext code,
		// location, day/night code, transition index and sequence id; fewer segments make get
		// throw.
		if (data != null) {
			List<String> segmentos = data.getPathSegments();
			editarNumeroSec = data.getHost();
			editarIntExt = segmentos.get(0);
			editarLugar = segmentos.get(1);
			editarDiaNoche = segmentos.get(2);
			transicion = segmentos.get(3);
			id = segmentos.get(4);
			SharedPreferences prefs = getSharedPreferences("no_sec", 0);
			nullsec = prefs.getString("no_sec", null);
		} else {
			// Without a URI the same six values come from extras keyed by DomEngine constants, so
			// extras must be present.
			Bundle extras = getIntent().getExtras();
			editarNumeroSec = extras.getString(DomEngine.num);
			editarIntExt = extras.getString(DomEngine.inex);
			editarLugar = extras.getString(DomEngine.lug);
			editarDiaNoche = extras.getString(DomEngine.nodi);
			transicion = extras.getString(DomEngine.t);
			id = extras.getString(DomEngine.idsecu);
		}

		helper = new BbddHelper(this, "escaleta.db", factory, 1);
		SharedPreferences idPrefs = getSharedPreferences("_id", 0);
		// helper and _id must be set before localizacionsPorIndexar runs, since it queries with
		// both.
		_id = idPrefs.getString("_id", "001");
		// Read before the indexing task starts, as the task parses this script.
		SharedPreferences prefs = getSharedPreferences("titulo", 0);
		tituloGuion = prefs.getString("titulo", "oquesexa");
		
		// Indexing runs in the background while the form is built; the task reads tituloGuion, _id
		// and perindex, all set before execute.
		if (localizacionsPorIndexar() == true) {
			InitTask initTask = new InitTask();
			initTask.execute(this);
		}
		intext = (Spinner) findViewById(R.id.int_ext);
		dianoche = (Spinner) findViewById(R.id.dia_noche);
		transition = (Spinner) findViewById(R.id.transicionespiner);
		cr = getContentResolver();

		// Row URI of this sequence, used by the delete and by the heading updates.
		secuenciasUri = Uri.parse("content://com.solvefen.myscreenplays/secuencias/" + id);
		Log.w(LOGTAG, "holala " + secuenciasUri);

		setTitle(tituloGuion.replace("_", " ").toUpperCase());

		TextView encabezado = (TextView) findViewById(R.id.textView2);
		encabezado.setText(getText(R.string.secuencia_abrev) + " " + editarNumeroSec + " ");

		editloca = (AutoCompleteTextView) findViewById(R.id.header_location);
		ArrayList<String> mArrayList = new ArrayList<String>();
		String[] stringArray = getResources().getStringArray(
				R.array.countries_array);
		SQLiteDatabase db = helper.getReadableDatabase();
		// Suggestions are the distinct places linked to this script through rlocsec; each row's
		// "lugar" becomes one dropdown entry.
		Cursor mCursor = db
				.rawQuery(
						"SELECT DISTINCT localizacions.lugar FROM localizacions, rlocsec WHERE localizacions.id=rlocsec.idlugar and idguion="
								+ _id, null);
		for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor
				.moveToNext()) {
			mArrayList.add(mCursor.getString(mCursor
					.getColumnIndex("lugar")));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, mArrayList);
		editloca.setThreshold(0);
		editloca.setAdapter(adapter);

		db.close();
		mCursor.close();

		editloca.setText(editarLugar);

		editloca.setSelectAllOnFocus(true);
		// "i" selects position 0 and any other value position 1; crearNovo and pegarNovo map
		// position 0 back to "i" and the rest to "e".
		if (editarIntExt.equals("i")) {
			intext.setSelection(0);
		} else {
			intext.setSelection(1);
		}

		// Same mapping for day/night: "d" is position 0, anything else position 1.
		if (editarDiaNoche.equals("d")) {
			dianoche.setSelection(0);
		} else {
			dianoche.setSelection(1);
		}
		// transicion must parse as an int and is used directly as the spinner position.
		transition.setSelection(Integer.parseInt(transicion));

		Button okButton = (Button) findViewById(R.id.ok);
		okButton.setText(R.string.button_ok);
		Button delButton = (Button) findViewById(R.id.del);
		delButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					// Converts the 1-based number to the index in the list of "sec" elements.
					int no_sec = Integer.parseInt(editarNumeroSec) - 1;
					/* Setup xml parsing */
					File destinationFile = new File(Environment
							.getExternalStorageDirectory()
							+ "/myScreenplays/scripts/" + tituloGuion);
					DocumentBuilderFactory fact = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder builder;
					builder = fact.newDocumentBuilder();
					Document doc = builder.parse(destinationFile);
					Element TopElement = doc.getDocumentElement();
					NodeList listula = doc.getElementsByTagName("sec");
					Node nodulo = listula.item(no_sec);
					Element rootExtremo = (Element) nodulo;
					// The element leaves the XML first, then the provider row for this sequence is
					// deleted.
					rootExtremo.getParentNode().removeChild(rootExtremo);
					cr.delete(secuenciasUri, "id as _id", null);
					// Renumerar as secuencias que quedan
					NodeList listanova = doc.getElementsByTagName("sec");
					// Renumbers in document order: deleting the second of four sequences leaves
					// three that get "orden" and "numero" 1, 2 and 3, each provider row found
					// through the element's "id" attribute.
					for (int i=0; i< listanova.getLength(); i++){
						Node node1 = listanova.item(i);
						ContentValues cv= new ContentValues();
						cv.put("orden", String.valueOf(i+1));
						cr.update(Uri.parse("content://com.solvefen.myscreenplays/secuencias/"
								+ ((Element) node1).getAttribute("id")), cv, "id as _id", null);
						((Element) node1).setAttribute("numero", String.valueOf(i+1));
					}
					// The file is saved only when every step succeeded; any exception is just
					// printed, and the activity finishes either way.
					guardarCambios.guardarCambios(doc, tituloGuion);

				} catch (Exception e) {
					System.out.println("XML Pasing Excpetion = " + e);
				}
				finish();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (pegar == false) {
					crearNovo();
				} else {
					pegarNovo();
				}
				finish();
			}
		});
	}

	
	/**
	 * Writes the heading as crearNovo does, then rebuilds the sequence body from clipboard items
	 * after the first and registers each dialogue character.
	 */
	protected void pegarNovo() {
		try {
			ArrayList<String> person = new ArrayList<String>();
			int no_sec = Integer.parseInt(editarNumeroSec) - 1;
			// The location is stored upper-cased in the table, the XML and the provider.
			String nomeLugar = editloca.getText().toString().toUpperCase();
			helper.insertarLocalizacions(nomeLugar, "1", _id);
			
			Spinner dianoche = (Spinner) findViewById(R.id.dia_noche);
			int selectdianoche = dianoche.getSelectedItemPosition();
			Spinner intext = (Spinner) findViewById(R.id.int_ext);
			int selectintext = intext.getSelectedItemPosition();
			Spinner transition = (Spinner) findViewById(R.id.transicionespiner);
			int trans = transition.getSelectedItemPosition();
			/* Setup xml parsing */
			File destinationFile = new File(Environment
					.getExternalStorageDirectory()
					+ "/myScreenplays/scripts/" + tituloGuion);
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			builder = fact.newDocumentBuilder();
			Document doc = builder.parse(destinationFile);
			Element TopElement = doc.getDocumentElement();
			TopElement.normalize();
			NodeList listula = doc.getElementsByTagName("sec");
			Node nodulo = listula.item(no_sec);
				
			Element rootExtremo = (Element) nodulo;
			rootExtremo.setAttribute("lugar", nomeLugar);
			ContentValues cv= new ContentValues();
			cv.put("localizacion",nomeLugar);
			if (selectdianoche == 0) {
				rootExtremo.setAttribute("dianoche", "d");
				cv.put("dia_noche", "d");
			} else {
				rootExtremo.setAttribute("dianoche", "n");
				cv.put("dia_noche", "n");
			}
			if (selectintext == 0) {
				rootExtremo.setAttribute("intext", "i");
				cv.put("int_ext", "i");
			} else {
				rootExtremo.setAttribute("intext", "e");
				cv.put("int_ext", "e");
			}
			cr.update(Uri.parse("content://com.solvefen.myscreenplays/secuencias/"
					+ rootExtremo.getAttribute("id")), cv, "id as _id", null);
			rootExtremo.setAttribute("t", String.valueOf(trans));
			NodeList listadefillos = rootExtremo.getChildNodes();
			Log.w(LOGTAG, "listadefillos " + listadefillos.getLength());
			// Removes the children found at odd positions of the live child list; each one is cast
			// to Element.
			for (int i = 0; i < listadefillos.getLength(); i++) {
				if (i % 2 != 0) {
					Node burrar = listadefillos.item(i);
					Element rootBurrar = (Element) burrar;
					Node parent = rootBurrar.getParentNode();
					parent.removeChild(rootBurrar);
				}
			}
			// Index 0 holds the pasted heading, so items start at 1 and each new element gets "n"
			// = i - 1, giving 0 to the first body item; "a" makes an "acc" element, "d" a "dia"
			// element, other types are skipped.
			for (int i = 1; i < clipboard.size(); i++) {
				String tipo = clipboard.get(i).getItem();
				if (tipo.equals("a")) {
					Element nuevaacc = doc.createElement("acc");
					String accion = clipboard.get(i).getAct();
					nuevaacc.setAttribute("accion", accion);
					nuevaacc.setAttribute("n",String.valueOf(i - 1));
					rootExtremo.appendChild(nuevaacc);
					cv.put("accion", getString(R.string.noactionyet));
				}
				if (tipo.equals("d")) {
					Element otrodialogo = doc.createElement("dia");
					String personaxe = clipboard.get(i).getCh();
					String oquescribiru = clipboard.get(i).getPar();
					String dialogo = clipboard.get(i).getDia();
					// The character name is stored with a trailing newline.
					otrodialogo.setAttribute("personaje", personaxe + "\n");
					cv.put("personaxes", getString(R.string.novo_personaxe));
					person.add(personaxe);
					String acotacion;
					// An empty stage direction stays empty; "quietly" becomes "(quietly)\n".
					if(oquescribiru.equals("")){
						acotacion = "";
					}else{
						acotacion = "(" + oquescribiru + ")" + "\n";
					}
					otrodialogo.setAttribute("acotacion", acotacion);
					otrodialogo.setAttribute("dialogo", dialogo);
					otrodialogo.setAttribute("n",String.valueOf(i - 1));
					rootExtremo.appendChild(otrodialogo);
				}
			}
			String[] arrayperson = new String[person.size()];
			person.toArray(arrayperson);
			// Names are passed in clipboard order, repeats included, with the script id.
			helper.insertarPersoeiros(arrayperson, null, _id);
				// The "paraofondo" preference is set to false before saving; crearNovo does the
				// same.
				SharedPreferences paraofondo = getSharedPreferences("paraofondo", 0);
				SharedPreferences.Editor editor = paraofondo.edit();
				editor.putBoolean("paraofondo", false);
				editor.commit();
			guardarCambios.guardarCambios(doc, tituloGuion);
			

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
	}

	/**
	 * Writes only the heading: location, day/night and int/ext to the "sec" element and the
	 * provider row, the transition to the element alone; on any exception nothing is saved.
	 */
	protected void crearNovo() {
		try {
			int no_sec = Integer.parseInt(editarNumeroSec) - 1;
			String nomeLugar = editloca.getText().toString().toUpperCase();
			helper.insertarLocalizacions(nomeLugar, "1", _id);
			
			Spinner dianoche = (Spinner) findViewById(R.id.dia_noche);
			int selectdianoche = dianoche.getSelectedItemPosition();
			Spinner intext = (Spinner) findViewById(R.id.int_ext);
			int selectintext = intext.getSelectedItemPosition();
			Spinner transition = (Spinner) findViewById(R.id.transicionespiner);
			int trans = transition.getSelectedItemPosition();
			
			/* Setup xml parsing */
			File destinationFile = new File(Environment
					.getExternalStorageDirectory()
					+ "/myScreenplays/scripts/" + tituloGuion);
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			builder = fact.newDocumentBuilder();
			Document doc = builder.parse(destinationFile);
			NodeList listula = doc.getElementsByTagName("sec");
			// The parsed document holds every sequence, so the index picks the edited one.
			Node nodulo = listula.item(no_sec);
			
			Element rootExtremo = (Element) nodulo;
			rootExtremo.setAttribute("lugar", nomeLugar);
			ContentValues cv= new ContentValues();
			cv.put("localizacion",nomeLugar);
			// Position 0 gives "d" and any other "n", written both as the XML attribute and the
			// provider column.
			if (selectdianoche == 0) {
				rootExtremo.setAttribute("dianoche", "d");
				cv.put("dia_noche", "d");
			} else {
				rootExtremo.setAttribute("dianoche", "n");
				cv.put("dia_noche", "n");
			}
			if (selectintext == 0) {
				rootExtremo.setAttribute("intext", "i");
				cv.put("int_ext", "i");
			} else {
				rootExtremo.setAttribute("intext", "e");
				cv.put("int_ext", "e");
			}
			cr.update(Uri.parse("content://com.solvefen.myscreenplays/secuencias/"
					+ rootExtremo.getAttribute("id")), cv, "id as _id", null);
			// The transition is kept as the spinner position, for example "2", and only in the
			// XML.
			rootExtremo.setAttribute("t", String.valueOf(trans));
				SharedPreferences paraofondo = getSharedPreferences("paraofondo", 0);
				SharedPreferences.Editor editor = paraofondo.edit();
				editor.putBoolean("paraofondo", false);
				editor.commit();
			guardarCambios.guardarCambios(doc, tituloGuion);
			

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_clipboard_manager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Paste loads a clipboard heading into the form; aceptar opens the clipboard list screen.
		case R.id.paste:
			metodoPegar();
			return true;
		case R.id.aceptar:
			iraClipBoardManager();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void iraClipBoardManager() {
		Intent intento = new Intent(this, ClipListaDeSecuencias.class);
		startActivity(intento);
	}

	/**
	 * Only fills the form and sets pegar; saving waits for OK.
	 */
	private void metodoPegar() {
		clipboard = mApplication.getClipBoard();
		// An empty clipboard shows a toast and changes nothing.
		if (clipboard.size() == 0) {
			Toast.makeText(this, getString(R.string.cliptoastempty), Toast.LENGTH_LONG)
					.show();
		} else {
			String tipo = clipboard.get(0).getItem();
			// A first item other than "h" shows a toast naming dialogue for "d" and action for any
			// other type.
			if (!tipo.equals("h")) {
				if (tipo.equals("d")) {
					Toast.makeText(
							this,
							getString(
								R.string.cliptoastnotan, getText(R.string.cliptnotdia),
								getText(R.string.cliptnotsec)
							), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							this,
							getString(
								R.string.cliptoastnotan, getText(R.string.cliptnotacc),
								getText(R.string.cliptnotsec)
							), Toast.LENGTH_LONG).show();
				}
			} else {
				// Copies the heading's location, codes and transition with the same position
				// mapping as onCreate; getT must parse as an int.
				editloca.setText(clipboard.get(0).getLoc());
				if (clipboard.get(0).getIe().equals("i")){
					intext.setSelection(0);
				}else{
					intext.setSelection(1);
				}
				if (clipboard.get(0).getDn().equals("d")){
					dianoche.setSelection(0);
				}else{
					dianoche.setSelection(1);
				}
				transition.setSelection(Integer.parseInt(clipboard.get(0).getT()));
				pegar = true;
			}
		}
	}

	/**
	 * Returns false only when this script's "defecto" contains "3"; with no row stringForQuery
	 * throws, so the result stays true. The database is closed on each path.
	 */
	private boolean localizacionsPorIndexar() {
		boolean porIndexar = true;

		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			perindex = DatabaseUtils
					.stringForQuery(
							db,
							"select defecto from objetivo where idguion="
									+ _id, null);

			if (perindex.contains("3")) {
				porIndexar = false;
			
				db.close();
			} else {
			
				db.close();

			}
		} catch (Exception e) {
			db.close();
		}
		return porIndexar;
	}

	/**
	 * Registers every sequence location found in the script, then marks the script as indexed by
	 * appending "3" to "defecto". A script that can't be read is marked with no locations.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		@Override
		protected String doInBackground(Context... params) {
			// Its own helper, so the task's connection is not the one onCreate queries and closes.
			BbddHelper helper = new BbddHelper(params[0], "escaleta.db", factory, 1);
			RecollerLocalizacions recolector = new RecollerLocalizacions();
			String[] localiz = null;
			try {
				// Read or parse failures are only printed and leave localiz null, so no locations
				// are inserted.
				localiz = recolector.parsearLocalizacions(tituloGuion);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			helper.insertarOuActualizarTitulo(_id, tituloGuion, "");
			helper.insertarDummy();
			if (localiz != null) {
				for (int i = 0; i < localiz.length; i++) {
					// Each sequence's location is passed in script order, repeats included.
					helper.insertarLocalizacions(localiz[i], "1", _id);
				}
			}
			SQLiteDatabase db = helper.getWritableDatabase();

			// Inicializar o obxetivo por defecto
			ContentValues values = new ContentValues();
			values.put("titulo", tituloGuion);
			values.put("idguion", _id);
			values.put("objetivo", 120);
			// perindex "1" gives "13". A null perindex gives "null3", which still contains the "3"
			// checked by localizacionsPorIndexar.
			values.put(
					"defecto",
					String.valueOf(perindex) + 3);

			try {
				// The first run inserts the row; when the insert breaks a constraint, the existing
				// row for this script is updated by idguion with the same values.
				db.insertOrThrow("objetivo", null, values);
				db.close();
			} catch (SQLiteConstraintException e) {
				values.put(
						"defecto",
						String.valueOf(perindex) + 3);
				String[] whereArgs = { _id };
				db.update("objetivo", values,
						"idguion=?", whereArgs);
				db.close();
			}
			return null;

		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// nullsec is null unless the screen started from a URI and "no_sec" held a value; null
		// reloads this package's Preview, otherwise the dialogmanager one.
		if (nullsec == null) {
			Preview.recargar();
		} else {
			com.solvefen.dialogmanager.Preview.recargar();
		}
	}
}

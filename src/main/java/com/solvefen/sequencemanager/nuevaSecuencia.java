/*
 * Adds a new sequence to the current screenplay. It reads the script title and id from shared
 * preferences, offers known locations for autocompletion, and on OK appends a sec element to the
 * script's XML file on external storage, records the location in the database and may insert a row
 * through the sequences content provider. crearNovo fills the new node with a placeholder action
 * and dialogue. pegarNovo, chosen once metodoPegar has loaded a copied header from the application
 * clipboard, rebuilds the copied actions and dialogues instead. While the script's objetivo row
 * has no 3 in defecto, InitTask indexes the script's locations in the background and then adds
 * that 3.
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
import android.view.Menu;
import android.view.MenuInflater;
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
import com.solvefen.helpers.guardarCambios;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements OnClickListener, but its own onClick is empty; both buttons get anonymous listeners
 * in onCreate.
 */
public class nuevaSecuencia extends Activity implements View.OnClickListener {

	/**
	 * Spinner positions are written straight into the XML and the row: intext 0 means interior and
	 * any other position exterior, dianoche 0 means day and any other night, and transition's
	 * position becomes the t attribute.
	 */
	protected Spinner intext, dianoche, transition;
	private String _id;
	private ContentResolver cr;
	private SQLiteDatabase.CursorFactory factory;
	private BbddHelper helper;
	private AutoCompleteTextView editloca;
	/**
	 * File name of the script under myScreenplays/scripts on external storage; underscores are
	 * shown as spaces in the window title.
	 */
	private String tituloGuion;
	/**
	 * Filled only by metodoPegar; item 0 is the copied header and the later items are actions (a)
	 * or dialogues (d).
	 */
	private ArrayList<ClaseGuionNube> clipboard;
	ClipBoardStorage mApplication;
	/**
	 * Set only by metodoPegar after it accepts a header, so pegarNovo never runs with clipboard
	 * unset.
	 */
	private boolean pegar = false;
	protected static final String TAG  = null;
	/**
	 * Holds the defecto value last read by localizacionsPorIndexar, or stays empty if that read
	 * failed; InitTask appends 3 to it.
	 */
	private String perindex = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.header_editor);
		mApplication = (ClipBoardStorage) getApplicationContext();

		SharedPreferences preferencias = getSharedPreferences("titulo", 0);
		tituloGuion = preferencias.getString("titulo", "oquesexa");
		SharedPreferences pref = getSharedPreferences("_id", 0);
		_id = pref.getString("_id", "001");
		helper = new BbddHelper(this, "escaleta.db", factory, 1);

		// Must run before InitTask starts, because it fills perindex, which the task reads.
		if (localizacionsPorIndexar()) {
			InitTask task = new InitTask();
			task.execute(new Context[] { this });
		}
		// Computed once here; crearNovo uses it to decide whether to insert into the content
		// provider.
		sitenescaleta = sitenEscaleta();

		dianoche = (Spinner) findViewById(R.id.dia_noche);

		transition = (Spinner) findViewById(R.id.transicionespiner);

		intext = (Spinner) findViewById(R.id.int_ext);

		setTitle(tituloGuion.replace("_", " ").toUpperCase());

		final Button button = (Button) findViewById(R.id.ok);
		final TextView encabezado = (TextView) findViewById(R.id.textView2);
		encabezado.setText(getText(R.string.nueva_secuencia));

		editloca = (AutoCompleteTextView) findViewById(R.id.header_location);

		final ArrayList<String> mArrayList = new ArrayList<String>();
		String[] test = getResources().getStringArray(R.array.countries_array);
		SQLiteDatabase db = helper.getReadableDatabase();
		// Only locations already linked to this script through rlocsec are suggested, and DISTINCT
		// drops repeated names.
		Cursor mCursor = db
				.rawQuery(
						"SELECT DISTINCT localizacions.lugar FROM localizacions, rlocsec WHERE localizacions.id=rlocsec.idlugar and idguion="
								+ _id, null);
		mCursor.moveToFirst();
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and the adapter stays empty.
		while (mCursor.isAfterLast() == false) {
			mArrayList.add(mCursor.getString(mCursor.getColumnIndex("lugar")));

			mCursor.moveToNext();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, mArrayList);
		editloca.setThreshold(0);
		editloca.setAdapter(adapter);
		db.close();
		mCursor.close();

		editloca.setSelectAllOnFocus(true);
		

		Button boton = (Button) findViewById(R.id.del);
		boton.setText(R.string.cancel);
		boton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both paths finish writing the file before finish() is called, all on the UI
				// thread.
				if (!pegar) {
					crearNovo();

				} else {
					pegarNovo();
				}
				finish();
			}
		});

	}

	/**
	 * Proceso asíncrono de recollida de localizaciones no documento, e
	 * rexistramos o título.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		/** The system calls this to perform work in a worker thread */
		protected String doInBackground(Context... parametros) {
			// Its own helper, so the task's connection is not the one onCreate queries and closes.
			BbddHelper helper = new BbddHelper(parametros[0], "escaleta.db", factory, 1);
			RecollerLocalizacions recolector = new RecollerLocalizacions();
			String[] localiz = null;
			// Parse errors are only printed: localiz stays null and no locations are inserted, but
			// the objetivo row is still marked below.
			try {
				localiz = recolector.parsearLocalizacions(tituloGuion);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			SQLiteDatabase bd = helper.getWritableDatabase();
			helper.insertarOuActualizarTitulo(_id, tituloGuion, "");
			helper.insertarDummy();
			if (localiz != null) {
				for (int i = 0; i < localiz.length; i++) {
					helper.insertarLocalizacions(localiz[i], "1", _id);
				}
			}
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("titulo", tituloGuion);
			values.put("idguion", _id);
			values.put("objetivo", 120);
			// Appending "3" is what makes localizacionsPorIndexar return false on later openings. For
			// example, "" becomes "3" and "12" becomes "123".
			values.put("defecto", perindex + "3");
			// Inserts first; a constraint violation means this script already has a row, which is
			// then updated in place by idguion.
			try {
				db.insertOrThrow("objetivo", null, values);
				db.close();
			} catch (SQLiteConstraintException e) {
				values.put("defecto", perindex + "3");
				String[] args = new String[] { _id };
				db.update("objetivo", values, "idguion=?", args);
				db.close();
			}
			bd.close();
			return null;
		}

	}

	/**
	 * Appends a sec node built from the form, then recreates each clipboard item after the header
	 * as a child of it, and saves the file.
	 */
	protected void pegarNovo() {
		ArrayList<String> person = new ArrayList<String>();
		String nomeLugar = editloca.getText().toString().toUpperCase();
		// The location is stored before the XML is parsed, so it stays in the database even if
		// parsing or saving fails.
		helper.insertarLocalizacions(nomeLugar, "1", _id);
		int selectdianoche = dianoche.getSelectedItemPosition();
		int transicion = transition.getSelectedItemPosition();
		int selectintext = intext.getSelectedItemPosition();

		ContentValues cv = new ContentValues();
		cv.put("escaleta", _id);

		try {
			File destinationFile = new File(Environment
					.getExternalStorageDirectory()
					+ "/myScreenplays/scripts/"
					+ tituloGuion);
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			final Document doc = builder.parse(destinationFile);
			doc.getDocumentElement().normalize();
			final Element raiz = doc.getDocumentElement();

			final NodeList listula = doc.getElementsByTagName("sec");
			// One past the number of sec elements anywhere in the document; with 4 existing
			// sequences the new one gets 5.
			int numerosecuencia = (listula.getLength()) + 1;

			final Element child = doc.createElement("sec");
			child.setAttribute("numero", "" + numerosecuencia);
			cv.put("orden", numerosecuencia);
			if (selectintext == 0) {
				child.setAttribute("intext", "i");
				cv.put("int_ext", getString(R.string.interior));
			} else {
				child.setAttribute("intext", "e");
				cv.put("int_ext", getString(R.string.exterior));
			}
			child.setAttribute("lugar", nomeLugar);
			cv.put("localizacion", nomeLugar);
			if (selectdianoche == 0) {
				child.setAttribute("dianoche", "d");
				cv.put("dia_noche", getString(R.string.day));
			} else {
				child.setAttribute("dianoche", "n");
				cv.put("dia_noche", getString(R.string.night));
			}
			// The same id goes into both the XML node and the provider row.
			String id = "1" + BbddHelper.getID();
			child.setAttribute("id", id);
			cv.put("id", id);
			child.setAttribute("t", "" + transicion);

			// Append the new sequence node to the root.
			raiz.appendChild(child);

			// Starts at 1 because item 0 is the header; n is i-1, so a clipboard of [h, a, d]
			// gives acc with n=0 and dia with n=1.
			for (int i = 1; i < clipboard.size(); i++) {
				String tipo = clipboard.get(i).getItem();
				if (tipo.equals("a")) {
					Element nuevaacc = doc.createElement("acc");
					String accion = clipboard.get(i).getAct();
					nuevaacc.setAttribute("accion", accion);
					nuevaacc.setAttribute("n", "" + (i - 1));
					child.appendChild(nuevaacc);
					// The row gets a placeholder string, not the copied text, and this key is only
					// set when at least one action exists.
					cv.put("accion", getString(R.string.noactionyet));

				}
				if (tipo.equals("d")) {
					Element otrodialogo = doc.createElement("dia");
					String personaxe = clipboard.get(i).getCh();
					String oquescribiru = clipboard.get(i).getPar();
					String dialogo = clipboard.get(i).getDia();
					otrodialogo.setAttribute("personaje", personaxe + "\n");
					cv.put("personaxes", getString(R.string.novo_personaxe));
					person.add(personaxe);
					String acotacion;
					// An empty parenthetical adds nothing; otherwise it is wrapped and ends with a
					// newline, so "aside" becomes "(aside)\n".
					if (oquescribiru.equals("")) {
						acotacion = "";
					} else {
						acotacion = "(" + oquescribiru + ")" + "\n";
					}
					otrodialogo.setAttribute("acotacion", acotacion);
					otrodialogo.setAttribute("dialogo", dialogo);
					otrodialogo.setAttribute("n", "" + (i - 1));
					child.appendChild(otrodialogo);

				}
			}
			SharedPreferences paraofondo = getSharedPreferences("paraofondo", 0);
			SharedPreferences.Editor editor = paraofondo.edit();
			editor.putBoolean("paraofondo", true);
			editor.commit();
			String[] arrayperson = new String[person.size()];
			person.toArray(arrayperson);
			// Every copied character name is passed on, with repeats as they occur in the
			// clipboard.
			helper.insertarPersoeiros(arrayperson, null, _id);

			cr = (Secuencias.getContext()).getContentResolver();
			Uri secuenciasUri = Uri
					.parse("content://com.solvefen.myscreenplays/secuencias/");
			// Unlike crearNovo, this path inserts the row whether or not the script has a URL.
			cr.insert(secuenciasUri, cv);

			guardarCambios.guardarCambios(doc, tituloGuion);
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}

	}

	/**
	 * Appends a sec node built from the form, with one placeholder action (n=0) and one
	 * placeholder dialogue (n=1), and saves the file.
	 */
	protected void crearNovo() {
		String nomeLugar = editloca.getText().toString().toUpperCase();
		helper.insertarLocalizacions(nomeLugar, "1", _id);
		int selectdianoche = dianoche.getSelectedItemPosition();
		int transicion = transition.getSelectedItemPosition();
		int selectintext = intext.getSelectedItemPosition();

		ContentValues cv = new ContentValues();
		cv.put("escaleta", _id);

		try {
			File destinationFile = new File(Environment
					.getExternalStorageDirectory()
					+ "/myScreenplays/scripts/"
					+ tituloGuion);
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			final Document doc = builder.parse(destinationFile);
			doc.getDocumentElement().normalize();
			final Element raiz = doc.getDocumentElement();

			final NodeList listula = doc.getElementsByTagName("sec");
			int numerosecuencia = (listula.getLength()) + 1;

			final Element child = doc.createElement("sec");
			child.setAttribute("numero", "" + numerosecuencia);
			cv.put("orden", numerosecuencia);
			if (selectintext == 0) {
				child.setAttribute("intext", "i");
				cv.put("int_ext", getString(R.string.interior));
			} else {
				child.setAttribute("intext", "e");
				cv.put("int_ext", getString(R.string.exterior));
			}
			child.setAttribute("lugar", nomeLugar);
			cv.put("localizacion", nomeLugar);
			if (selectdianoche == 0) {
				child.setAttribute("dianoche", "d");
				cv.put("dia_noche", getString(R.string.day));
			} else {
				child.setAttribute("dianoche", "n");
				cv.put("dia_noche", getString(R.string.night));
			}
			String id = "1" + BbddHelper.getID();
			child.setAttribute("id", id);
			cv.put("id", id);
			child.setAttribute("t", "" + transicion);

			// Append the new sequence node to the root.
			raiz.appendChild(child);
			Element nuevaacc = doc.createElement("acc");
			nuevaacc.setAttribute("accion", getString(R.string.nova_accion));
			nuevaacc.setAttribute("n", "0");
			child.appendChild(nuevaacc);
			cv.put("accion", getString(R.string.noactionyet));

			Element otrodialogo = doc.createElement("dia");
			otrodialogo
					.setAttribute("personaje", getString(R.string.novo_personaxe) + "\n");
			cv.put("personaxes", getString(R.string.novo_personaxe));
			// The stage direction is stored already wrapped in parentheses and ending with a
			// newline, the same shape pegarNovo builds.
			otrodialogo.setAttribute("acotacion", "(" + getString(R.string.acotacion) + ")\n");
			otrodialogo.setAttribute("dialogo", getString(R.string.dialogo));
			otrodialogo.setAttribute("n", "1");
			child.appendChild(otrodialogo);
			SharedPreferences paraofondo = getSharedPreferences("paraofondo", 0);
			SharedPreferences.Editor editor = paraofondo.edit();
			editor.putBoolean("paraofondo", true);
			editor.commit();

			cr = (Secuencias.getContext()).getContentResolver();
			Uri secuenciasUri = Uri
					.parse("content://com.solvefen.myscreenplays/secuencias/");
			// Inserts into the content provider only when the script has a non-empty URL in
			// escaleta.
			if(sitenescaleta){
			cr.insert(secuenciasUri, cv);
			}

			guardarCambios.guardarCambios(doc, tituloGuion);
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}

	}

	private boolean sitenescaleta;

	/**
	 * True only when the escaleta row for _id has a non-empty URL; a missing row, a NULL value or
	 * any query error falls into the catch and gives false.
	 */
	private boolean sitenEscaleta() {

		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			String url = DatabaseUtils
					.stringForQuery(db, "select " + "URL" + " from "
							+ "escaleta" + " where " + "_id"
							+ "=" + _id, null);
			if (url.length() == 0) {
				db.close();
				return false;
			} else {
				db.close();
				return true;

			}

		} catch (Exception e) {
			db.close();
			return false;
		}

	}

	@Override
	public void onClick(View v) {

	}

	/* Creamos o menú */

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_clipboard_manager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/* Collemos o identificador do item seleccionado */
		boolean resultado = true;
		switch (item.getItemId()) {
		// Pasting only fills the form; the sequence is written when OK is pressed.
		case R.id.paste:
			metodoPegar();
			break;
		case R.id.aceptar:
			iraClipBoardManager();
			break;
		default:
			resultado = super.onOptionsItemSelected(item);
		}
		return resultado;
	}

	private void iraClipBoardManager() {
		Intent intento = new Intent(this, ClipListaDeSecuencias.class);
		startActivity(intento);

	}

	/**
	 * Accepts only a clipboard whose first item is a header (h). Otherwise it shows a toast naming
	 * the copied kind, or a toast saying the clipboard is empty.
	 */
	private void metodoPegar() {
		clipboard = mApplication.getClipBoard();
		if (clipboard.size() == 0) {
			Toast.makeText(this, getString(R.string.cliptoastempty), Toast.LENGTH_LONG)
					.show();
		} else {
			String tipo = clipboard.get(0).getItem();

			// Any first item other than h or d is reported as an action.
			if (!tipo.equals("h")) {
				if (tipo.equals("d")) {
					Toast.makeText(this,
							getString(R.string.cliptoastnotan,
							getText(R.string.cliptnotdia),
							getText(R.string.cliptnotsec)), Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(this,
							getString(R.string.cliptoastnotan,
							getText(R.string.cliptnotacc),
							getText(R.string.cliptnotsec)), Toast.LENGTH_LONG)
							.show();
				}
			} else {
				editloca.setText(clipboard.get(0).getLoc());
				// Maps the stored codes back to spinner positions: i gives 0 and anything else 1;
				// d gives 0 and anything else 1.
				if (clipboard.get(0).getIe().equals("i"))
					intext.setSelection(0);
				else
					intext.setSelection(1);
				if (clipboard.get(0).getDn().equals("d"))
					dianoche.setSelection(0);
				else
					dianoche.setSelection(1);
				// getT must hold a decimal number that is a valid position in the transition
				// spinner.
				transition.setSelection(Integer.parseInt(clipboard.get(0)
						.getT()));
				// Only set here, and never cleared while the activity lives.
				pegar = true;
			}
		}
	}

	/**
	 * Returns false once defecto contains a 3. If no objetivo row exists the query throws, the
	 * method returns true and perindex stays empty, so InitTask later writes "3".
	 */
	private boolean localizacionsPorIndexar() {

		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			perindex = DatabaseUtils.stringForQuery(db, "select " + "defecto"
					+ " from objetivo" + " where " + "idguion" + "=" + _id,
					null);

			if (perindex.contains("3")) {
				db.close();
				return false;
			} else {
				db.close();
				return true;
			}

		} catch (Exception e) {
			db.close();
			return true;
		}
	}
	
	@Override
	/**
	 * Chamamos o método recargar de Preview
	 */
	protected void onDestroy() {
		super.onDestroy();
		Preview.recargar();
	}
}

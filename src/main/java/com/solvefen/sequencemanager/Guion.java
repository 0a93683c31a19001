/*
 * Shows the sequences (sec elements) of a screenplay XML file on external storage, chosen by the
 * "titulo" shared preference, as a draggable list with a footer row for adding a new one. Each
 * load pull-parses the file into aSecuencias and, if parsing succeeds, rebuilds the adapter,
 * footer and listeners. Moves, deletes and pastes instead parse the file as a DOM, change it,
 * renumber every sec's numero attribute, save it through guardarCambios, start the preview service
 * and reload the list; moves and deletes also run InitTask to write each sequence's order to the
 * content provider. Copy and cut fill the application clipboard with an "h" header entry followed
 * by "a" and "d" entries, and paste rebuilds a sec from that layout. Other screens receive the
 * chosen sequence through the shared preferences no_sec, idsecu, paraofondo and _id.
 */
package com.solvefen.sequencemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.tlv.TouchListView;
import com.solvefen.R;
import com.solvefen.clipboardmanager.ClipBoardStorage;
import com.solvefen.cloudengine.ClaseGuionNube;
import com.solvefen.dialogmanager.DialogosActivity;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.filemanager.AcercaDe;
import com.solvefen.helpers.ClaseSecuencia;
import com.solvefen.helpers.DomEngine;
import com.solvefen.helpers.ExportarEnviar;
import com.solvefen.helpers.guardarCambios;
import com.solvefen.helpers.servGenerarPrevTot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * getListView() is cast to TouchListView in several places, so the main2 layout has to supply one
 * as the list.
 */
public class Guion extends ListFragment {

	// UI
	private IconicAdapter adapter;
	private static final String LOGTAG = "Editor_De_Secuencias";
	private LayoutInflater layoutinflater;
	private Bundle bundle;
	public static String no_sec;
	private static final String XML_ENTRADA = "entrada";
	static final String XML_SECUENCIA = "sec";
	static final String XML_ENTRADA_LONGITUD = "longitud";
	static final String XML_ENTRADA_DIRECCION = "direccion";
	static final String XML_ENTRADA_LATIDUD = "latitud";
	static final String XML_ENTRADA_MISION = "mision";
	/**
	 * Holds the 1-based position of a sequence; after any move or delete it is rewritten for every
	 * sec so it matches document order.
	 */
	public static final String XML_SECUENCIA_NUMERO = "numero";
	public static final String XML_SECUENCIA_LUGAR = "lugar";
	public static final String XML_GUION = "guion";
	/**
	 * Rebuilt on every load in document order, so index i is list row i and also the i-th sec
	 * element in the file.
	 */
	private ArrayList<ClaseSecuencia> aSecuencias;
	/**
	 * Static and overwritten from the "titulo" preference on each load; parsearSecuencia reads it
	 * without refreshing, so it relies on an earlier load.
	 */
	static String nombramosGuion = "titulodoguion";
	private ArrayList<ClaseGuionNube> clipboard;
	/**
	 * Set in onResume from the application context; paste, copy and cut all go through it.
	 */
	ClipBoardStorage mApplication;
	private int posOrigen;
	private int posDestino;
	/**
	 * Each successful load inflates and adds a new footer, so every path that reloads the list
	 * takes the current one off first.
	 */
	private View footer;
	ContentResolver cr;
	private SQLiteDatabase.CursorFactory factory = null;
	private InitTask initTask;
	/**
	 * Taken from the guion element when it has exactly two attributes; stored in the "_id"
	 * preference and used as the escaleta key when pasting.
	 */
	private String _id;
	private ListView lv;
	/**
	 * Pixel top of the first visible row, used with scrollpos to bring the list back to the same
	 * spot after a reload.
	 */
	private int pos;
	private static String LOGTAG1 = "duas veces, really?";

	int mCurCheckPosition = 0;
	int scrollpos;
	/**
	 * Index of the row picked in the context menu; eliminarSecuencia reads this field rather than
	 * a parameter, so it must be set before that call.
	 */
	int numerodesecelexida = 0;
	boolean mDualPane;

	/**
	 * Takes the row out of the adapter's in-memory list; nothing is written to the script file
	 * here.
	 */
	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		public void remove(int which) {
			adapter.remove(adapter.getItem(which));
		}
	};

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		public void drop(int from, int to) {
			// The footer row sits at index aSecuencias.size(), so a drop onto it is clamped to the
			// last sequence. With [A,B,C], dropping A on the footer gives to = 2 and, as Android's
			// DOM inserts a node moved down after its reference, the result [B,C,A].
			if (to >= aSecuencias.size()) {
				to = aSecuencias.size() - 1;
			}
			// The footer is taken off while the file is rewritten; the rebuilt list adds a new one.
			lv.removeFooterView(footer);
			// Indices are positions in aSecuencias and also in the document's list of sec
			// elements.
			posOrigen = from;
			posDestino = to;
			// moverElemento reloads aSecuencias synchronously, so the InitTask started next writes
			// orders for the list in its new order.
			moverElemento(posOrigen, posDestino);
			initTask = new InitTask();
			initTask.execute(Secuencias.getContext());
		}
	};

	public static Guion newInstance() {
		return new Guion();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflater is kept for IconicAdapter rows and the saved state for the footer inflater
		// in obterListaDeSecuencias.
		layoutinflater = inflater;
		bundle = savedInstanceState;

		// The action bar exists only above API 10 and the home button is enabled from API 14; a
		// home tap opens AcercaDe.
		int verand = Build.VERSION.SDK_INT;
		if (verand > Build.VERSION_CODES.GINGERBREAD_MR1) {
			ActionBar actionBar = Secuencias.getActivity()
			.getActionBar();
			if (verand >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				actionBar.setHomeButtonEnabled(true);
		}

		// The list is filled in onResume, not here, so the view starts empty.
		return (inflater.inflate(R.layout.main2, null));
	}

	@Override
	public void onActivityCreated(Bundle savedState) {

		super.onActivityCreated(savedState);

	}

	/**
	 * Loads the list and then restores the scroll; parse errors are only printed, and the scroll
	 * is restored on whatever list the view holds.
	 */
	private void iniciamosListaDeSecuencias() {
		try {
			obterListaDeSecuencias();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		
		boolean paraofondo;
		
		// Layout
		lv = getListView();
		
		// paraofondo is set true when a sequence is opened and false when one is deleted.
		SharedPreferences paraoparaofondo = Secuencias.getContext()
				.getSharedPreferences("paraofondo", 0);
		paraofondo = paraoparaofondo.getBoolean("paraofondo", false);
		
		if (paraofondo) {
			// With a loaded list the last index is the footer row, so this scrolls to the bottom.
			lv.setSelection(lv.getCount() - 1);
		} else {
			// Uses the row and pixel offset saved by onPause or by the delete menu action.
			lv.setSelectionFromTop(scrollpos, pos);
		}		
		
	}

	/**
	 * Saves the scroll position and removes the footer, because the reload in onResume adds a new
	 * one.
	 */
	@Override
	public void onPause() {
		super.onPause();
		lv = getListView();
		scrollpos = lv.getFirstVisiblePosition();
		View vfirst = lv.getChildAt(0);
		// An empty list has no child, in which case pos keeps its previous value.
		if (vfirst != null) {
			pos = vfirst.getTop();
		}
		lv.removeFooterView(footer);
	}

	private void obterListaDeSecuencias() throws FileNotFoundException,
			XmlPullParserException {

		// Only a parse without errors rebuilds the footer, adapter and listeners.
		if (cargaElementosDeSecuencia()) {

			footer = getLayoutInflater(bundle).inflate(R.layout.sceneadd, null);

			Log.w(LOGTAG1, String.valueOf(_id));

			// gardamos o _id nas preferencias compartidas
			SharedPreferences setId = Secuencias.getContext()
					.getSharedPreferences("_id", 0);
			SharedPreferences.Editor setid = setId.edit();
			setid.putString("_id", _id);
			setid.commit();

			TouchListView tlv = (TouchListView) getListView();
			// Added before setListAdapter, which ListView requires on older platform levels.
			tlv.addFooterView(footer);

			adapter = new IconicAdapter();
			setListAdapter(adapter);

			registerForContextMenu(tlv);
			setHasOptionsMenu(true);
			tlv.setDropListener(onDrop);
			tlv.setRemoveListener(onRemove);
		}
	}

	/**
	 * Returns false when the read loop throws; a missing file or a failure in setInput propagates
	 * as the declared exceptions instead.
	 */
	private boolean cargaElementosDeSecuencia() throws XmlPullParserException,
			FileNotFoundException {

		boolean bReturn = true;

		aSecuencias = new ArrayList<ClaseSecuencia>();
		SharedPreferences settings = Secuencias.getContext()
				.getSharedPreferences("titulo", 0);
		// Falls back to the name "oquesexa" when no title has been stored.
		nombramosGuion = settings.getString("titulo", "oquesexa");

		// lemos o ficheiro (especifícase a localización do mesmo).

		File destinationFile = new File(Environment
				.getExternalStorageDirectory()
				+ "/myScreenplays/scripts/" + nombramosGuion);

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new FileReader(destinationFile));

		try {
			// getName() is null for text events, hence the null checks below.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();

				// para cargar os valores do encabezado no editor
				if ((name != null) && (name.equals(XML_GUION))) {
					// When guion has exactly two attributes the second (index 1) becomes _id;
					// otherwise _id keeps the value it had.
					int cantas = parser.getAttributeCount();
					if (cantas == 2) {

						this._id = parser.getAttributeValue(1);
					}
				}

				if ((name != null) && (name.equals(XML_SECUENCIA))) {
					// The name test matches both start and end tags of sec, so attributes are read
					// only at the start tag.
					if (parser.getEventType() == XmlPullParser.START_TAG) {

						// Attributes are read by position, relying on the order numero, intext,
						// lugar, dianoche, id, t that procedemosaPegar uses. For numero="3" and
						// lugar "Kitchen", the row text is the secuencia_abrev string followed by
						// "3 Kitchen".
						String entradaLocalizacion = parser
								.getAttributeValue(2);
						String entradaTexto = getText(R.string.secuencia_abrev)
								+ parser.getAttributeValue(0) + " "
								+ entradaLocalizacion;
						String id = parser.getAttributeValue(4);

						/**
						 * Toma de data
						 */
						if ((entradaTexto != null)
								&& (entradaLocalizacion != null)) {
							// The value read back with getDiaNoche() on these entries is what the
							// rest of the fragment uses as the provider row key and the "idsecu"
							// preference.
							aSecuencias.add(new ClaseSecuencia(entradaTexto,
									entradaLocalizacion, entradaTexto, id,
									entradaTexto, entradaLocalizacion,
									entradaTexto, entradaLocalizacion));
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOGTAG, e.getMessage(), e);
			// Any error in the loop makes the caller skip rebuilding the list.
			bReturn = false;
		}
		return bReturn;
	}

	// devolve os lugares das secuencias cargadas
	private ArrayList<String> obtenerElementosDeSecuencia() {
		// Places of the loaded sequences in list order; the adapter calls this on construction and
		// again in each getView.
		ArrayList<String> aListaSecuencias = new ArrayList<String>();

		for (int i = 0; i < aSecuencias.size(); i++) {
			aListaSecuencias.add(aSecuencias.get(i).getLugar());
		}
		return aListaSecuencias;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key "curChoice".
		outState.putInt("curChoice", mCurCheckPosition);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int pos, long id) {
		showDetails(pos);

		// se é o boton de engadir, vamos a crear
		// Any position at or past the last sequence is the footer row, which starts a new
		// sequence.
		if (pos >= aSecuencias.size()) {
			iraNovaSecuencia();
		} else {
			SharedPreferences settings = Secuencias.getContext()
					.getSharedPreferences("no_sec", 0);
			SharedPreferences.Editor edit = settings.edit();
			// Stored 1-based, so tapping row 0 stores "1".
			edit.putString("no_sec", String.valueOf(pos + 1));
			edit.commit();
			
			SharedPreferences idsecu = Secuencias.getContext()
					.getSharedPreferences("idsecu", 0);
			SharedPreferences.Editor editar = idsecu.edit();
			// Key of the tapped sequence, as used in provider URIs.
			editar.putString("idsecu",aSecuencias.get(pos).getDiaNoche());
			editar.commit();
			
			Intent intentoSecuencias = new Intent(Secuencias.getContext(),
					DialogosActivity.class);
			SharedPreferences paraofondo = Secuencias.getContext()
					.getSharedPreferences("paraofondo", 0);
			SharedPreferences.Editor irofondo = paraofondo.edit();
			// Makes the next resume scroll to the bottom of the list.
			irofondo.putBoolean("paraofondo", true);
			irofondo.commit();
			startActivity(intentoSecuencias);

		}
	}

	private void showDetails(int index) {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// A long press on the footer row opens the new-sequence screen instead of a menu.
		if (info.position == aSecuencias.size()) {
			iraNovaSecuencia();
		} else {
			MenuInflater inflater = ((Activity) Secuencias.getContext())
					.getMenuInflater();
			inflater.inflate(R.menu.context_menu_seq_list, menu);
			super.onCreateContextMenu(menu, v, menuInfo);
			// The menu title is the place of the pressed sequence.
			menu.setHeaderTitle(aSecuencias.get(info.position).getLugar());
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_lista_secuencias, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean answer = true;
		switch (item.getItemId()) {
		case R.id.paste:
			pegarSecuencia();
			break;
		case R.id.novasecuencia:
			iraNovaSecuencia();
			break;
		case R.id.exportarguion:
			mostrarExportarEnviar();
			break;
		// Enabled as a home button only from API 14 (see onCreateView).
		case android.R.id.home:
			Intent acercade = new Intent(Secuencias.getContext(),
					AcercaDe.class);
			startActivity(acercade);
			break;
		default:
			answer = super.onOptionsItemSelected(item);
			break;
		}

		return (answer);
	}

	/**
	 * The first clipboard entry decides: "h" means a whole sequence and is pasted; "d" or any
	 * other type gets a toast naming what the clipboard holds instead.
	 */
	private void pegarSecuencia() {

		clipboard = mApplication.getClipBoard();
		if (clipboard.size() == 0) {
			Toast.makeText(Secuencias.getContext(),
					Guion.this.getString(R.string.cliptoastempty),
					Toast.LENGTH_LONG).show();
		} else {
			String tipo = clipboard.get(0).getItem();
			
			if(tipo.equals("h")){
				// tentamos pegar
				procedemosaPegar(clipboard);
			} else {
				if (tipo.equals("d")){
					Toast.makeText(
							Secuencias.getContext(),
							Guion.this.getString(R.string.cliptoastnotan,
									getText(R.string.cliptnotdia),
									getText(R.string.cliptnotsec)),
									Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(
							Secuencias.getContext(),
							Guion.this.getString(R.string.cliptoastnotan,
									getText(R.string.cliptnotacc),
									getText(R.string.cliptnotsec)),
									Toast.LENGTH_LONG).show();
				}
			}
			
			

		}
	}

	/**
	 * Appends the clipboard sequence at the end of the file and registers it in the database
	 * helper and the content provider.
	 */
	private void procedemosaPegar(ArrayList<ClaseGuionNube> clipboardPegar) {

		lv.removeFooterView(footer);

		SharedPreferences settings = Secuencias.getContext()
				.getSharedPreferences("titulo", 0);
		String tituloGuion = settings.getString("titulo", "oquesexa");

		Secuencias.getContext().getContentResolver();
		// Place of the pasted sequence, from the header entry.
		String nomeLugar = clipboard.get(0).getLoc();

		BbddHelper helper = new BbddHelper(Secuencias.getContext(),
				"escaleta.db", factory, 1);

		// Registers the place in the helper's data for this script's _id.
		helper.insertarLocalizacions(nomeLugar, "1", _id);

		// Row for the content provider, filled alongside the DOM attributes.
		ContentValues cv = new ContentValues();
		cv.put("escaleta", _id);

		try {

			File destinationFile = new File(Environment
					.getExternalStorageDirectory()
					+ "/myScreenplays/scripts/" + tituloGuion);

			DocumentBuilderFactory factoria = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder analizador = factoria.newDocumentBuilder();

			Document doc = analizador.parse(destinationFile);

			doc.getDocumentElement().normalize();
			Element root = doc.getDocumentElement();

			// para saber en que numero estamos
			int numerosecuencia = doc.getElementsByTagName(XML_SECUENCIA)
					.getLength() + 1;

			// para escribir os elementos sec
			Element child = doc.createElement(XML_SECUENCIA);

			// engadindo aos elementos secuencia o seu atributo
			child.setAttribute(XML_SECUENCIA_NUMERO,
					String.valueOf(numerosecuencia));

			cv.put("orden", numerosecuencia);

			// se no primeiro elemento os datos sonde localizacion
			if (clipboard.get(0).getIe().equals("i")) {
				child.setAttribute("intext", "i");
				cv.put("int_ext", getString(R.string.interior));
			} else {
				child.setAttribute("intext", "e");
				cv.put("int_ext", getString(R.string.exterior));
			}

			child.setAttribute(XML_SECUENCIA_LUGAR, nomeLugar);
			cv.put("localizacion", nomeLugar);

			// Any value other than "d" is written as night.
			if (clipboard.get(0).getDn().equals("d")) {
				child.setAttribute("dianoche", "d");
				cv.put("dia_noche", getString(R.string.day));
			} else {
				child.setAttribute("dianoche", "n");
				cv.put("dia_noche", getString(R.string.night));
			}
			
			// engadimos o id
			String id = "1" + BbddHelper.getID();
			child.setAttribute("id", id);

			cv.put("id", id);
			child.setAttribute("t", clipboard.get(0).getT());

			// Appended as the last child of the root, so it shows at the end of the list.
			root.appendChild(child);

			// para os persoeiros
			ArrayList<String> person = new ArrayList<String>();

			// agora vemos se o seguinte é acción ou dialogo.
			for (int i = 1; i < clipboard.size(); i++) {

				String tipo = clipboard.get(i).getItem();

				if (tipo.equals("a")) {

					// creando o elemento accion
					Element nuevaacc = doc.createElement("acc");

					// escribinso
					String accion = clipboard.get(i).getAct();
					nuevaacc.setAttribute("accion", accion);

					// o atributo n, a partir da posición no portapapeis
					nuevaacc.setAttribute("n", String.valueOf(i - 1));

					// e lanzamolo a secuencia
					child.appendChild(nuevaacc);

					// The provider row gets the noactionyet string, not the action text.
					cv.put("accion", getString(R.string.noactionyet));

				}
				if (tipo.equals("d")) {

					// creamos o elemento dialogo cos seus tres atributos
					Element otrodialogo = doc
							.createElement("dia");

					// personaxe
					String personaxe = clipboard.get(i).getCh();

					// poñermolo en antetitulo
					String oquescribiru = clipboard.get(i).getPar();
					// diralo

					String dialogo = clipboard.get(i).getDia();

					// engadise un salto de linea

					otrodialogo.setAttribute(
							"personaje", personaxe + "\n");

					cv.put("personaxes", getString(R.string.novo_personaxe));

					person.add(personaxe);
					String acotacion;

					// para que non engada os simbolos de ()
					if (oquescribiru.equals("")) {
						acotacion = "";
					} else {
						acotacion = "(" + oquescribiru + ")\n";
					}

					otrodialogo.setAttribute(
							"acotacion", acotacion);
					otrodialogo.setAttribute(
							"dialogo", dialogo);

					otrodialogo.setAttribute("n", String.valueOf(i - 1));

					child.appendChild(otrodialogo);

				}

			}

			// carga na bbdd
			ContentResolver cr = Secuencias.getContext()
					.getContentResolver();
			Uri secuenciasUri = Uri
					.parse("content://com.solvefen.myscreenplays/secuencias/");
			// The provider row is inserted before the file is saved.
			cr.insert(secuenciasUri, cv);

			String[] arrayperson = new String[person.size()];
			person.toArray(arrayperson);

			Log.i(LOGTAG, "algo " + _id
					+ (arrayperson.length > 0 ? arrayperson[0] : ""));

			// Registers the dialogue characters, in clipboard order, under this script's _id.
			helper.insertarPersoeiros(arrayperson, null, _id);

			guardarCambios.guardarCambios(doc, tituloGuion);

			// lanzamos o servizo que xera a previsualización
			Intent serviceDom = new Intent(Secuencias.getContext(),
					servGenerarPrevTot.class);
			Secuencias.getContext().startService(serviceDom);

			Preview.recargar();
			
			// Reloading adds back the footer removed at the start.
			iniciamosListaDeSecuencias();

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
	}

	/**
	 * Opens the nuevaSecuencia activity to create a sequence.
	 */
	private void iraNovaSecuencia() {
		Intent encabezamentoEditor = new Intent(Secuencias.getContext(),
				nuevaSecuencia.class);
		startActivity(encabezamentoEditor);
	}

	public boolean onContextItemSelected(MenuItem item) {
		boolean result;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		result = true;
		switch (item.getItemId()) {

		case R.id.secuencia_propiedades:
			// Opens the header editor for the pressed sequence.
			numerodesecelexida = info.position;
			mostrarEditorEncabezamento(numerodesecelexida);
			break;

		case R.id.secuencia_eliminar:

			// Scroll is saved before deleting so the reload in eliminarSecuencia can restore it.
			lv = getListView();
			scrollpos = lv.getFirstVisiblePosition();
			View vfirst = lv.getChildAt(0);
			if (vfirst != null) {
				pos = vfirst.getTop();
			}
			numerodesecelexida = info.position;
			
			SharedPreferences settings = Secuencias.getContext()
					.getSharedPreferences("paraofondo", 0);
			SharedPreferences.Editor editor = settings.edit();
			// false makes the reload use the saved scroll instead of jumping to the bottom.
			editor.putBoolean("paraofondo", false);
			editor.commit();
			
			eliminarSecuencia();
			break;
			
		case R.id.secuencia_copiar:
			copiarSecuencia(info.position);
			break;

		case R.id.secuencia_cortar:
			cortarSecuencia(info.position);
			break;
		
		case android.R.id.home:
			Intent acercade = new Intent(Secuencias.getContext(),
					AcercaDe.class);
			startActivity(acercade);
			break;

		default:
			result = super.onContextItemSelected(item);
			break;

		}
		return (result);
	}

	/**
	 * Copies sequence i to the clipboard, then deletes it; the delete runs whether or not the copy
	 * threw.
	 */
	private void cortarSecuencia(int i) {
		try {
			parsearSecuencia(i);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		numerodesecelexida = i;
		eliminarSecuencia();
	}
	
	private void copiarSecuencia(int i) {
		try {
			parsearSecuencia(i);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the clipboard first, so a copy replaces earlier content, then streams the file and
	 * stores sequence i's header, actions and dialogues.
	 */
	private void parsearSecuencia(int i) throws XmlPullParserException, IOException{
		
		// esvaciamos o clipboard
		mApplication.limpiarClipBoard();
		
		// traemos a data
		File destinationFile = new File(Environment
				.getExternalStorageDirectory()
				+ "/myScreenplays/scripts/" + nombramosGuion);

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new FileReader(destinationFile));

		
		// para cando cambie o evento no parser
		int eventType = parser.getEventType();
		// para saber por que secuencia imos		
		int secuenciasPechadas = 0;
		// secuenciasPechadas counts closed sec elements. The loop stops right after the END_TAG of sequence
		// i, so the clipboard is filled in document order: the header, then its acc and dia
		// children.
		do {
			//se se atopa co inicio dun elemento
			if(eventType == XmlPullParser.START_TAG){ 
				String name = parser.getName();
				
				// Only elements met while exactly i sec elements have closed belong to sequence i.
				// For i = 1, the first sec's end tag raises the count to 1, the second sec's
				// contents are copied, and its end tag raises it to 2 and ends the loop.
				if((name != null) && (name.equals(XML_SECUENCIA)) && (secuenciasPechadas == i)){
					
					// Positions 1, 2, 3 and 5 match intext, lugar, dianoche and t in the order
					// procedemosaPegar writes them.
					String interiorExterior = parser.getAttributeValue(1);
					String loc = parser.getAttributeValue(2);
					String dayNight = parser.getAttributeValue(3);
					String transition = parser.getAttributeValue(5);
					
					mApplication.engadirAoClipBoard(new ClaseGuionNube("h", loc, null, null,
							null, null, interiorExterior, dayNight,
							transition, null, null));
				}
				
				if ((name != null) && (name.equals("acc")) && (secuenciasPechadas == i)) {

					// Position 0 is accion in the order procedemosaPegar writes.
					String accion = parser
							.getAttributeValue(0);

					mApplication.engadirAoClipBoard(new ClaseGuionNube("a", null, accion,
							null, null, null, null, null,
							null, null, null));
				}
				
				if ((name != null) && (name.equals("dia")) && (secuenciasPechadas == i)) {
					
					// Positions 0 to 2 are personaje, acotacion and dialogo, as procedemosaPegar
					// writes them.
					String personaje = parser
							.getAttributeValue(0);
					String acotacion = parser
							.getAttributeValue(1);
					String dialogo = parser
							.getAttributeValue(2);
					
					mApplication.engadirAoClipBoard(new ClaseGuionNube("d", null, null,
							personaje.replace("\n", ""), acotacion.replace("(", "").replace(")", "").replace("\n", ""), dialogo, null, null,
							null, null, null));
				}
			}
			if (eventType == XmlPullParser.END_TAG) {
				String name = parser.getName();
				if((name != null) && (name.equals(XML_SECUENCIA)) ){
					secuenciasPechadas++;
				}
			}
			eventType = parser.next();
		} while(secuenciasPechadas < i+1);
	}

	/**
	 * Deletes the sequence at numerodesecelexida from the file and the content provider, then
	 * renumbers the rest.
	 */
	private void eliminarSecuencia() {
		
		lv.removeFooterView(footer);

		SharedPreferences settings = Secuencias.getContext()
				.getSharedPreferences("titulo", 0);
		String tituloGuion = settings.getString("titulo", "oquesexa");

		// Key read from the loaded list, so the list must still match the file's sec order.
		String idsecu = aSecuencias.get(numerodesecelexida).getDiaNoche();
		ContentResolver cr = Secuencias.getContext()
				.getContentResolver();

		try {

			File destinationFile = new File(Environment
					.getExternalStorageDirectory()
					+ "/myScreenplays/scripts/" + tituloGuion);

			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			Document doc = builder.parse(destinationFile);

			NodeList listula = doc.getElementsByTagName(XML_SECUENCIA);

			// The row index equals the sec index because both follow document order.
			Node nodulo = listula.item(numerodesecelexida);

			// elimina o nodo
			nodulo.getParentNode().removeChild(nodulo);

			Uri secuenciasUri = Uri
					.parse("content://com.solvefen.myscreenplays/secuencias/"
							+ idsecu);
			// The provider row is addressed by appending the sequence key to the URI.
			cr.delete(secuenciasUri, "id as _id", null);

			// se recolocan  atributos chamando á lista de novo despois de eliminar un
			NodeList listanova = doc.getElementsByTagName(XML_SECUENCIA);
			for (int i = 0; i < listanova.getLength(); i++) {

				// node actual element
				Node nodoIndice = listanova.item(i);

				((Element) nodoIndice).setAttribute(XML_SECUENCIA_NUMERO,
						String.valueOf(i + 1));
			}

			guardarCambios.guardarCambios(doc, tituloGuion);

			Intent serviceDom = new Intent(Secuencias.getContext(),
					servGenerarPrevTot.class);
			Secuencias.getContext().startService(serviceDom);
			Preview.recargar();
			
			// The reload replaces aSecuencias, which the InitTask below then reads.
			iniciamosListaDeSecuencias();
			// the provider's orden follows the new numbering too
			new InitTask().execute(Secuencias.getContext());

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
	}

	/**
	 * Built from a snapshot of the places, but each getView reads the current places again for its
	 * label.
	 */
	class IconicAdapter extends ArrayAdapter<String> {

		IconicAdapter() {
			super(Secuencias.getContext(), R.layout.row2,
					obtenerElementosDeSecuencia());
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// A recycled row is reused; a new one is inflated from the fragment's saved
				// inflater.
				row = getLayoutInflater().inflate(R.layout.row2, parent, false);
			}
			TextView label = (TextView) row.findViewById(R.id.label);
			label.setText(obtenerElementosDeSecuencia().get(position));

			return (row);
		}

		private LayoutInflater getLayoutInflater() {
			return layoutinflater;
		}
		
	}

	/**
	 * Starts the DomEngine service in header-editor mode; the 1-based sequence number is committed
	 * to no_sec before the service starts.
	 */
	private void mostrarEditorEncabezamento(int numeroSecuencia) {
		
		Intent serviceDom = new Intent(Secuencias.getContext(), DomEngine.class);
		
		serviceDom.putExtra("headereditor", "1");
		
		SharedPreferences settings = Secuencias.getContext()
					.getSharedPreferences("no_sec", 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("no_sec",
			String.valueOf(numeroSecuencia + 1));
		edit.commit();
	
		Secuencias.getContext().startService(serviceDom);
	}

	/**
	 * Opens the ExportarEnviar activity.
	 */
	private void mostrarExportarEnviar() {
		Intent intentExportarEnviar = new Intent(Secuencias.getContext(),
				ExportarEnviar.class);
		startActivity(intentExportarEnviar);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Set before the reload so paste, copy and cut have the clipboard holder.
		mApplication = (ClipBoardStorage) Secuencias.getContext()
				.getApplicationContext();

		SharedPreferences settings = Secuencias.getContext()
		.getSharedPreferences("no_sec", 0);
		SharedPreferences.Editor edit = settings.edit();
		// Clears the selected sequence number whenever the list comes back.
		edit.putString("no_sec", null);
		edit.commit();

		// Builds the list; the footer removed in onPause is added again here.
		iniciamosListaDeSecuencias();
		
		// lanzamos o servizo que xera a previsualización
		Intent serviceDom = new Intent(Secuencias.getContext(),
				servGenerarPrevTot.class);
		Secuencias.getContext().startService(serviceDom);
	}

	// move a secuencia da posición de orixe diante da de destino
	protected void moverElemento(int posOrigen, int posDestino) {

		SharedPreferences settings = Secuencias.getContext()
				.getSharedPreferences("titulo", 0);
		String tituloGuion = settings.getString("titulo", "oquesexa");

		try {

			File destinationFile = new File(Environment
					.getExternalStorageDirectory()
					+ "/myScreenplays/scripts/" + tituloGuion);

			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();

			Document doc = builder.parse(destinationFile);

			// pilla o raiz
			Element root = doc.getDocumentElement();

			NodeList listula = doc.getElementsByTagName(XML_SECUENCIA);

			Node nodoOrigen = listula.item(posOrigen);
			Node nodoDestino = listula.item(posDestino);

			// engadimos o primeiro diante de segundo
			root.insertBefore(nodoOrigen, nodoDestino);

			// se recolocan  atributos chamando á lista de novo despois de mover un
			NodeList listanova = doc.getElementsByTagName(XML_SECUENCIA);
			for (int i = 0; i < listanova.getLength(); i++) {

				// node actual element
				Node nodoIndice = listanova.item(i);
				((Element) nodoIndice).setAttribute(XML_SECUENCIA_NUMERO,
						String.valueOf(i + 1));
			}

			guardarCambios.guardarCambios(doc, tituloGuion);

			
			// Reloads before the preview service starts, so the list shows the new order.
			iniciamosListaDeSecuencias();
			
			// lanzamos o servizo que xera a previsualización
			Intent serviceDom = new Intent(Secuencias.getContext(),
					servGenerarPrevTot.class);
			Secuencias.getContext().startService(serviceDom);

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
	}

	protected class IniciaTarea extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {
			return null;
		}
	}

	/**
	 * Writes each sequence's 1-based position to the content provider as orden, on a background
	 * thread, using aSecuencias as it stands when the task runs.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Context... params) {
			// Keeps the resolver in the shared cr field.
			cr = Secuencias.getContext().getContentResolver();

			int total = aSecuencias.size();

			// actualizamos a orde de cada secuencia no provedor de contidos
			for (int i = 0; i < total; i++) {
				ContentValues cv = new ContentValues();

				// Stored as a string, 1-based: the first row gets "1".
				cv.put("orden",
						String.valueOf(i + 1));

				// Each row is addressed by appending the sequence key to the secuencias URI.
				cr.update(
						Uri.parse("content://com.solvefen.myscreenplays/secuencias/"
								+ aSecuencias.get(i).getDiaNoche()), cv,
						"id as _id", null);

				Log.i(LOGTAG,
						"algo " + aSecuencias.size() + " "
								+ aSecuencias.get(i).getDiaNoche());
			}

			return (null);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

}

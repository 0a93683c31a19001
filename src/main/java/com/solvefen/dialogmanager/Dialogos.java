/*
 * Shows the action and dialogue elements of one scene of a screenplay as a drag-sortable list, and
 * edits that scene in the screenplay's XML file. The file name comes from the "titulo" preference
 * and the scene number, counted from 1, from "no_sec". cargaListaDeSecuencias reads the file with
 * a pull parser to fill aSecuencias, which the rows show. Move, cut, delete and paste each parse
 * the file with DOM, change the scene node, renumber the "n" attributes, save through
 * guardarCambios, start the partial preview service, reload Preview and rebuild the list. A
 * successful rebuild adds the two footer rows again, so every path that rebuilds removes them
 * first. Cut, copy and paste need the clipboard object that onResume fetches.
 */
package com.solvefen.dialogmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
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
import com.solvefen.clipboardmanager.ClipboardDomEngine;
import com.solvefen.cloudengine.ClaseGuionNube;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.escaletamanager.EditorEscaleta;
import com.solvefen.filemanager.AcercaDe;
import com.solvefen.filemanager.HelpTreatment;
import com.solvefen.filemanager.MyScreenplaysActivity;
import com.solvefen.helpers.ClaseSecuencia;
import com.solvefen.helpers.DomEngine;
import com.solvefen.helpers.guardarCambios;
import com.solvefen.helpers.servGenerarPrevParcial;
import com.solvefen.helpers.servGenerarPrevTot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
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
 * ListFragment whose rows are the scene's elements followed by two footer rows: the dialogue-add
 * footer at position aSecuencias.size() and the action-add footer at size()+1. Clicks and long
 * presses on those two positions open the editors instead of acting on an element.
 */
public class Dialogos extends ListFragment {

	static String LOGTAG;
	private LayoutInflater layoutinflater;
	/**
	 * Saved state from onCreateView, passed to getLayoutInflater when the footers are inflated.
	 */
	private Bundle bundle;
	private IconicAdapter adapter;
	/**
	 * Action-add footer row, added last; it is removed before each rebuild so it is not added
	 * twice.
	 */
	private View footer;
	/**
	 * Dialogue-add footer row, added before footer so it sits right after the last element.
	 */
	private View footer2;
	/**
	 * Elements of the current scene in file order; a list position below size() is the element's
	 * index among the scene's child elements.
	 */
	private ArrayList<ClaseSecuencia> aSecuencias;
	/**
	 * Position of the element chosen in the context menu, set just before cortarElemento or
	 * EliminarElemento reads it.
	 */
	private int elementoelexido;
	/**
	 * Pixel offset of the first visible row, restored together with scrollpos when the list is
	 * rebuilt and "paraofondo" is false.
	 */
	private int scrolltop;
	/**
	 * First visible list position, saved on pause, cut and delete.
	 */
	int scrollpos;
	/**
	 * Application object cast in onResume; it is null until then, so clipboard operations rely on
	 * onResume having run.
	 */
	private ClipBoardStorage mApplication;
	/**
	 * Database helper created in engadirDialogo to record the pasted character and parenthetical;
	 * factory is passed as it stands and is not assigned in this class.
	 */
	private BbddHelper helper;
	private SQLiteDatabase.CursorFactory factory;
	private String idGuion;
	private SharedPreferences settings;

	public static Dialogos newInstance() {
		return new Dialogos();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for IconicAdapter.getView, which inflates rows with it.
		this.layoutinflater = inflater;
		this.bundle = savedInstanceState;
		// The action bar is fetched only above API 10, and the home button is enabled only from
		// API 14. On API 11 to 13 the bar is fetched but left as it is. A home press arrives in
		// onOptionsItemSelected as android.R.id.home.
		int verand = android.os.Build.VERSION.SDK_INT;
		if (verand > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			android.app.ActionBar actionBar = DialogosActivity.getActivity()
					.getActionBar();

			if (verand >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setHomeButtonEnabled(true);
			}
		}
		// Inflated without a parent; the list content is filled later, in onResume.
		return inflater.inflate(R.layout.main3, null);
	}

	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
	}

	/**
	 * Rebuilds the list from the file, then scrolls. If the "paraofondo" preference is true it
	 * goes to the last row; otherwise it returns to the saved position and offset. Errors opening
	 * the file are printed, and the scroll still runs on whatever list is shown.
	 */
	private void iniciamosListaDeElementos() {
		try {
			obterListaDeSecuencias();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		ListView lv = getListView();
		settings = DialogosActivity.getContext().getSharedPreferences("paraofondo",
				0);
		if (settings.getBoolean("paraofondo", false)) {
			lv.setSelection(lv.getCount() - 1);
		} else {

			lv.setSelectionFromTop(scrollpos, scrolltop);
		}
	}

	/**
	 * The footers, a new adapter, the context and options menus, and the drag and swipe-remove
	 * hooks are set only when the scene loaded without error. On a failed load none of this
	 * happens, so footers removed before the rebuild are not restored.
	 */
	private void obterListaDeSecuencias() throws XmlPullParserException,
			FileNotFoundException {

		if (cargaListaDeSecuencias()) {
			footer = getLayoutInflater(bundle).inflate(R.layout.actionadd,
					null);
			footer2 = getLayoutInflater(bundle).inflate(R.layout.dialogadd,
					null);
			// Footer order matters: adding footer2 first puts the dialogue-add row at position
			// aSecuencias.size() and the action-add row after it, as onListItemClick and
			// onCreateContextMenu expect.
			TouchListView tlv = (TouchListView) getListView();
			tlv.addFooterView(footer2);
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
	 * Drag-and-drop listener: it moves the row in the adapter, then moves the element in the file,
	 * which rebuilds the list.
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop on a footer row gives a target past the last element, so the target is
			// clamped to the last element; with 5 elements, a drop at 6 becomes 4.
			if(to >=aSecuencias.size()){
				to = aSecuencias.size()-1;
			}
			ListView lv = getListView();
			// Footers are removed here because moverElemento ends with a rebuild that adds them
			// again.
			lv.removeFooterView(footer);
			lv.removeFooterView(footer2);
			String item = adapter.getItem(from);
			adapter.remove(item);
			adapter.insert(item, to);
			Log.i(CopyOfTestFragment.LOGTAG, "algo "+from+" "+to);
			moverElemento(from, to);
		}
	};

	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// Removes the row from the adapter and from aSecuencias, which getView and the footer
			// tests read; the script file is not changed.
			adapter.remove(adapter.getItem(which));
			aSecuencias.remove(which);
		}
	};


	/**
	 * Moves the scene's element at index from so it sits just before the element currently at
	 * index to, then renumbers and saves. Element k is taken as child node 2k+1. This holds when
	 * whitespace text nodes sit before and between the elements, as in [text, e0, text, e1, text].
	 */
	protected void moverElemento(int from, int to) {
		SharedPreferences settings = DialogosActivity.getContext().getSharedPreferences(
				"titulo", 0);
		String tituloGuion = settings.getString("titulo", "oquesexa");
		SharedPreferences settingsSec = DialogosActivity.getContext().getSharedPreferences("no_sec",
				0);
		String no_sec = settingsSec.getString("no_sec", "oquesexa");
		try {
			File destinationFile = new File(Environment.getExternalStorageDirectory() +"/myScreenplays/scripts/"+ tituloGuion);

			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			Document doc = builder.parse(destinationFile);
			NodeList listula = doc.getElementsByTagName("sec");
			int i;
			
			// "no_sec" counts scenes from 1 while NodeList indexes from 0. A non-numeric value
			// throws, the catch prints it, and the whole move is skipped.
			i = Integer.parseInt(no_sec);

			int numDeSec = i - 1;
			// Example: from 0 and to 2 give child nodes 1 and 5, so element 0 is inserted just
			// before element 2.
			int numDeEle = (from * 2) + 1;
			int numEleDest = (to * 2) + 1;
			// cogemos a secuencia adecuada
			Node nodulo = listula.item(numDeSec);
			NodeList childlist = nodulo.getChildNodes();
			Node child = childlist.item(numDeEle);
			Node dest = childlist.item(numEleDest);
			((Element) child).getParentNode().insertBefore(child, dest);
			int index;
			
			
			// Renumbering walks the siblings from the first child and gives each node with
			// attributes (in practice each element) n = 0, 1, 2 in order; text nodes are skipped.
			// For [text, dia, text, acc, text] the dia gets n=0 and the acc gets n=1. The loop
			// takes exactly childCount steps, so no becomes null only after its last use.
			Node no = childlist.item(0);
			index = 0;
			int childCount = childlist.getLength();
			
			for (i =0; i < childCount; i++) {
				if (no.hasAttributes()) {
					((Element) no).setAttribute("n", index+"");
					index++;
				}
					  no=no.getNextSibling(); 
				}	
			// Order after every change: save the document, start the partial preview service,
			// reload Preview, then rebuild this list from the saved file.
			guardarCambios.guardarCambios(doc, tituloGuion);
			Intent serviceDom = new Intent(DialogosActivity.getContext(), servGenerarPrevParcial.class);
			DialogosActivity.getContext().startService(serviceDom);
			Preview.recargar();
			iniciamosListaDeElementos();
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
	}

	/**
	 * Reads the scene whose first attribute is numero equal to "no_sec", and appends one
	 * ClaseSecuencia per child element to a fresh aSecuencias. The text goes in every even
	 * constructor argument and null in every odd one. Returns false when parsing throws inside the
	 * loop. A missing file instead throws FileNotFoundException from setInput, before the try.
	 */
	private boolean cargaListaDeSecuencias() throws XmlPullParserException,
			FileNotFoundException {
		aSecuencias = new ArrayList<ClaseSecuencia>();
		SharedPreferences settings = DialogosActivity.getContext().getSharedPreferences(
				"titulo", 0);
		String tituloPulsado = settings.getString("titulo", "oquesexa");
		SharedPreferences settingsSec = DialogosActivity.getContext().getSharedPreferences("no_sec",
				0);
		String no_sec = settingsSec.getString("no_sec", "oquesexa");

		boolean bReturn = true;
		File destinationFile = new File(Environment.getExternalStorageDirectory() +"/myScreenplays/scripts/"+ tituloPulsado);
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new FileReader(destinationFile));
		try {
			// Loop until end of document
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				
				String texto = null;
				String lugar = null;

				int eventType = parser.getEventType();
				// size is 1 after a start tag and 0 otherwise, and is reset on every event.
				int size = 0;
				if (eventType == XmlPullParser.START_TAG) {
					size++;
				}
				if (eventType == XmlPullParser.START_TAG
						&& name.equals("sec")) {
					// Only attribute 0 is checked, so numero must be the first attribute of sec.
					if (parser.getAttributeName(0).equals("numero") && parser.getAttributeValue(0).equals(no_sec)) {

						// Each nextTag lands on a child's start tag, and the nextTag at the end of
						// the body skips that child's end tag. The loop therefore ends when it
						// reaches the sec end tag. Children must be empty elements separated only
						// by whitespace, since nextTag throws on other text.
						while (parser.nextTag() != XmlPullParser.END_TAG) {
							name = parser.getName();
							// size is still 1 from the sec start tag, so this loop runs once per
							// child element.
							for (int i = 0; i < size; i++) {
								if (name.equals("acc")) {
									parser.getAttributeName(i);
									texto = parser.getAttributeValue(i);
								
								} else {
									String[] contenedorDialogo = new String[3];
									StringBuilder arTostr = new StringBuilder();
									
									// The first three attribute values, in document order, are
									// joined with no separator; values "A", "(b)\n" and "C" give
									// the text "A(b)\nC".
									for (int f = 0; f < 3; f++) {
										parser.getAttributeName(f);
										
										contenedorDialogo[f] = parser.getAttributeValue(f)
										;
										arTostr.append(contenedorDialogo[f]);
										
										texto = arTostr.toString();
										
									}
								}
								aSecuencias.add(new ClaseSecuencia(texto, lugar,
										texto, lugar, texto, lugar, texto,
										lugar));
								
							}
							parser.nextTag();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any parse or attribute error ends the scan; elements already read stay in
			// aSecuencias, but the false return keeps the adapter from being set.
			Log.e(LOGTAG, e.getMessage(), e);
			bReturn = false;
		}
		return bReturn;
	}

	/**
	 * Row texts, one per element in aSecuencias order, taken from getLugar(); each call builds a
	 * new list.
	 */
	private ArrayList<String> obtenerElementosDeSecuencia() {

		ArrayList<String> aListaSecuencias = new ArrayList<String>();

		for (int i = 0; i < aSecuencias.size(); i++) {
			aListaSecuencias.add(aSecuencias.get(i).getLugar());
		}
		return aListaSecuencias;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A fixed entry is written before super so the outgoing bundle is never empty. curChoice
		// is written after super, from mCurCheckPosition, which this class does not change from 0.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", mCurCheckPosition);
	}

	/**
	 * Positions aSecuencias.size() and size()+1 are the two footers. Any other position is stored
	 * as text in the "elemento" preference, and "paraofondo" is cleared so the next rebuild
	 * restores the saved scroll spot. DomEngine is then started with headereditor "0".
	 */
	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		if(pos==aSecuencias.size()){
			iraEditorDeDialogo();
			
		} else if(pos==aSecuencias.size()+1){
			iraEditorDeDescripcion();
		} else {
		SharedPreferences settings = DialogosActivity.getContext().getSharedPreferences(
				"elemento", 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("elemento", pos+"");
		edit.commit();
		
		SharedPreferences paraofondo = DialogosActivity.getContext().getSharedPreferences(
				"paraofondo", 0);
		SharedPreferences.Editor editor1 = paraofondo.edit();
		editor1.putBoolean("paraofondo", false);
		editor1.commit();
		Intent serviceDom = new Intent(DialogosActivity.getContext(), DomEngine.class);
		serviceDom.putExtra("headereditor", "0");
		DialogosActivity.getContext().startService(serviceDom);
		}
	} 

	int mCurCheckPosition = 0;
	boolean mDualPane;

	private void showDetails(int pos) {

	}

	/**
	 * A long press on a footer opens the matching editor directly and shows no menu; only element
	 * rows get the cut, copy and delete menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if(info.position==aSecuencias.size()){
			iraEditorDeDialogo();
		} else if(info.position==aSecuencias.size()+1){
			iraEditorDeDescripcion();
		} else {

			((Activity) DialogosActivity.getContext()).getMenuInflater().inflate(
					R.menu.context_menu_seq_editor, menu);

			super.onCreateContextMenu(menu, v, menuInfo);

			menu.setHeaderTitle(R.string.selected_item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		
		// Cut and delete save the scroll position and clear "paraofondo" before the rebuild, so
		// the list comes back where it was instead of jumping to the end.
		case R.id.elemento_cortar:
			ListView lv = getListView();

			scrollpos = lv.getFirstVisiblePosition();
			View vfirst = lv.getChildAt(0);

			// getChildAt(0) is null when no rows are laid out, and scrolltop then keeps its previous
			// value.
			if (vfirst != null)
				scrolltop = vfirst.getTop();
			SharedPreferences paraofondo = DialogosActivity.getContext()
					.getSharedPreferences("paraofondo", 0);
			SharedPreferences.Editor editor = paraofondo.edit();
			editor.putBoolean("paraofondo", false);
			editor.commit();
			
			
			// cortarElemento picks the node from elementoelexido, not from its parameter, so this
			// assignment must come first.
			elementoelexido=info.position;
			cortarElemento(info.position);
			return true;
		case R.id.elemento_copiar:
			// Copy leaves the list and the file unchanged, so no scroll state is saved.
			copiarElemento(info.position);
			return true;
			
		case R.id.elemento_eliminar:
			ListView lv2 = getListView();
			scrollpos = lv2.getFirstVisiblePosition();
			View vfirst2 = lv2.getChildAt(0);

			if (vfirst2 != null)
				scrolltop = vfirst2.getTop();
			SharedPreferences paraofondo2 = DialogosActivity.getContext()
					.getSharedPreferences("paraofondo", 0);
			SharedPreferences.Editor editor2 = paraofondo2.edit();
			editor2.putBoolean("paraofondo", false);
			editor2.commit();
			
			
			elementoelexido=info.position;
			EliminarElemento();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * ClipboardDomEngine does the copy; the position reaches it through the "elemento" preference,
	 * along with the extra cortar=false.
	 */
	private void copiarElemento(int position) {
		SharedPreferences settings = DialogosActivity.getContext().getSharedPreferences(
				"elemento", 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("elemento", position+"");
		edit.commit();
		Intent serviceDom = new Intent(DialogosActivity.getContext(), ClipboardDomEngine.class);
		serviceDom.putExtra("headereditor", "0");
		serviceDom.putExtra("cortar", false);
		DialogosActivity.getContext().startService(serviceDom);
	}

	/**
	 * Cut copies the chosen element into the clipboard as its single item, removes it from the
	 * scene, renumbers and saves. A "dia" element becomes type "d", with newlines stripped from
	 * personaje and parentheses and newlines stripped from acotacion, the reverse of how
	 * engadirDialogo writes them. Any other element is taken as an action "a" from its accion
	 * attribute.
	 */
	private void cortarElemento(int position) {
		ListView lv = getListView();
		lv.removeFooterView(footer);
		lv.removeFooterView(footer2);// actualizar en el lugar oportuno
		SharedPreferences settings = DialogosActivity.getContext().getSharedPreferences(
				"titulo", 0);
		String tituloGuion = settings.getString("titulo", "oquesexa");
		SharedPreferences settingsSec = DialogosActivity.getContext().getSharedPreferences("no_sec",
				0);
		String no_sec = settingsSec.getString("no_sec", "oquesexa");
		try {
			File destinationFile = new File(Environment.getExternalStorageDirectory() +"/myScreenplays/scripts/" + tituloGuion);

			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			Document doc = builder.parse(destinationFile);
			// normalize merges adjacent text nodes, so the whitespace layout between elements
			// matches the 2k+1 index used below.
			doc.getDocumentElement().normalize();
			NodeList listula = doc.getElementsByTagName("sec");
			int i;
			i = Integer.parseInt(no_sec);
			
			int numDeSec = i - 1;
			int numDeEle = (elementoelexido * 2) + 1;

			Node nodulo = listula.item(numDeSec);
			NodeList childlist = nodulo.getChildNodes();
			Node child = childlist.item(numDeEle);
			String nomeDoChild = child.getNodeName();
			if (nomeDoChild.equals("dia")) {
				String personaje = ((Element) child)
						.getAttribute("personaje");
				String acotacion = ((Element) child)
						.getAttribute("acotacion");
				String dialogo = ((Element) child).getAttribute("dialogo");
				// The clipboard is cleared first, so it holds only the cut element, which a paste
				// reads as item 0.
				mApplication.limpiarClipBoard();
				mApplication.engadirAoClipBoard(new ClaseGuionNube("d", null, null,
						personaje.replace("\n", ""), acotacion.replace("(", "").replace(")", "").replace(
								"\n", ""), dialogo, null, null, null, null, null));
				child.getParentNode().removeChild(child);
				//AKI COMIENZA EL PROCEDIMIENTO PARA NUMERAR
				Node Novonodulo = listula.item(numDeSec);
				NodeList Novochildlist = Novonodulo.getChildNodes();
				Node no = Novochildlist.item(0);
				int childCount = Novochildlist.getLength();
				int index = 0;
				for (i = 0; i < childCount; i++) {
					if (no.hasAttributes()) {
						((Element) no).setAttribute("n", index+"");
						index++;
					}
					  no=no.getNextSibling(); 
				}
			} else {
				String accion = ((Element) child)
						.getAttribute("accion");
				mApplication.limpiarClipBoard();
				mApplication.engadirAoClipBoard(new ClaseGuionNube("a", null, accion,
						null, null, null, null, null, null, null, null));
				child.getParentNode().removeChild(child);
				//AKI COMIENZA EL PROCEDIMIENTO PARA NUMERAR
				Node Novonodulo = listula.item(numDeSec);
				NodeList Novochildlist = Novonodulo.getChildNodes();
				Node no = Novochildlist.item(0);
				int childCount = Novochildlist.getLength();
				int index = 0;
				for (i = 0; i < childCount; i++) {
					if (no.hasAttributes()) {
						((Element) no).setAttribute("n", index+"");
						index++;
					}
					  no=no.getNextSibling(); 
				}
				
			}
			guardarCambios.guardarCambios(doc, tituloGuion);
			Intent serviceDom = new Intent(DialogosActivity.getContext(), servGenerarPrevParcial.class);
			DialogosActivity.getContext().startService(serviceDom);
			Preview.recargar();
			iniciamosListaDeElementos();

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
	}

	/**
	 * Delete works like cut without touching the clipboard: it removes element elementoelexido
	 * from the scene, renumbers, saves and rebuilds.
	 */
	private void EliminarElemento() {
		ListView lv = getListView();
		lv.removeFooterView(footer);
		lv.removeFooterView(footer2);// actualizar en el lugar oportuno
		SharedPreferences settings = DialogosActivity.getContext().getSharedPreferences(
				"titulo", 0);
		String tituloGuion = settings.getString("titulo", "oquesexa");
		SharedPreferences settingsSec = DialogosActivity.getContext().getSharedPreferences("no_sec",
				0);
		String no_sec = settingsSec.getString("no_sec", "oquesexa");
		try {
			File destinationFile = new File(Environment.getExternalStorageDirectory() +"/myScreenplays/scripts/"+ tituloGuion);

			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			Document doc = builder.parse(destinationFile);
			doc.getDocumentElement().normalize();
			NodeList listula = doc.getElementsByTagName("sec");
			int i;
			
			i = Integer.parseInt(no_sec);

			int numDeSec = i - 1;
			int numDeEle = (elementoelexido * 2) + 1;

			Node nodulo = listula.item(numDeSec);
			NodeList childlist = nodulo.getChildNodes();
			Node child = childlist.item(numDeEle);
			((Element) child).getParentNode().removeChild(child);
			// AKI COMIENZA EL PROCEDIMIENTO PARA NUMERAR
			
			Node Novonodulo = listula.item(numDeSec);
			NodeList Novochildlist = Novonodulo.getChildNodes();
			Node no = Novochildlist.item(0);
			int childCount = Novochildlist.getLength();
			int index = 0;
			for (i = 0; i < childCount; i++) {
				if (no.hasAttributes()) {
					((Element) no).setAttribute("n", index+"");
					index++;
				}
				  no=no.getNextSibling(); 
			}
			
			guardarCambios.guardarCambios(doc, tituloGuion);
			Intent serviceDom = new Intent(DialogosActivity.getContext(), servGenerarPrevParcial.class);
			DialogosActivity.getContext().startService(serviceDom);
			Preview.recargar();
			iniciamosListaDeElementos();
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_editor_secuencias, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Every known item returns true; unknown items go to super.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.paste:
			handled = true;
			metodoPegar();

			break;
		case R.id.novodialogo:
			handled = true;
			iraEditorDeDialogo();
			break;
		case R.id.novaaccion:
			handled = true;
			iraEditorDeDescripcion();
			
			break;
		case R.id.treatment:
			// The treatment of this scene, from the preferences the scenes list stored; a
			// screenplay without a treatment (no URL in escaleta) gets its treatment help instead.
			handled = true;
			String titulo = DialogosActivity.getContext().getSharedPreferences("titulo", 0).getString("titulo", "oquesexa");
			startActivity(HelpTreatment.existeNaBBDD(new BbddHelper(DialogosActivity.getContext(), "escaleta.db", null, 1), titulo)
					? new Intent(DialogosActivity.getContext(), EditorEscaleta.class)
					: new Intent(DialogosActivity.getContext(), HelpTreatment.class).putExtra(MyScreenplaysActivity.tituloPulsado, titulo));
			break;
		// Home opens AcercaDe rather than navigating up.
		case android.R.id.home:
			// aki intent para lanzar la pantalla de informacion
			handled = true;
			Intent acercade = new Intent(DialogosActivity.getContext(),AcercaDe.class);

			startActivity(acercade);
			break;
		default:
        	handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Only the first clipboard item is pasted, and it is appended at the end of the scene. Type
	 * "a" becomes an action, "h" is refused with a toast, and any other type is pasted as
	 * dialogue. An empty clipboard only shows a toast.
	 */
	private void metodoPegar() {
		ArrayList<ClaseGuionNube> clipboard = mApplication.getClipBoard();
		if(clipboard.size()==0){
			Toast.makeText(DialogosActivity.getContext(), getString(R.string.cliptoastempty), Toast.LENGTH_LONG).show();
		} else {
			String tipo = clipboard.get(0).getItem();

			if (tipo.equals("h")) {
				Toast.makeText(DialogosActivity.getContext(),
						getString(R.string.nopaste),
						Toast.LENGTH_LONG).show();

			} else if (tipo.equals("a")) {
				engadirAccion(clipboard);
			} else {
				engadirDialogo(clipboard);
			}
		}
	}

	/**
	 * Appends a new dia element, built from clipboard item 0, at the end of the scene, and records
	 * the character name and any parenthetical in escaleta.db. The "_id" preference defaults to
	 * "001" when unset.
	 */
	private void engadirDialogo(ArrayList<ClaseGuionNube> clipboard) {
		ListView lv = getListView();
		lv.removeFooterView(footer);
		lv.removeFooterView(footer2);// actualizar en el lugar oportuno
		// Cogemos o valor do indice da secuencia que estamos a editar
		SharedPreferences settings = DialogosActivity.getContext().getSharedPreferences(
				"titulo", 0);
		String tituloGuion = settings.getString("titulo", "oquesexa");
		SharedPreferences settingsSec = DialogosActivity.getContext().getSharedPreferences("no_sec",
				0);
		String no_sec = settingsSec.getString("no_sec", "oquesexa");
		// Recollemos o id do guion en cuestion
		SharedPreferences getidGuion = DialogosActivity.getContext().getSharedPreferences("_id",(0));
		idGuion = getidGuion.getString("_id", "001");
		helper = new BbddHelper(DialogosActivity.getContext(), "escaleta.db",
				factory, 1);

		try {
			int nosec = Integer.parseInt(no_sec) - 1;
			File destinationFile = new File(Environment.getExternalStorageDirectory()
					+ "/myScreenplays/scripts/" + tituloGuion);

			// Creamos a fábrica do parser docBuilder e parseamos o documento co
			// DOM
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			Document doc = builder.parse(destinationFile);

			
			// Buscamos o nodo secuencia correcto
			NodeList listula = doc.getElementsByTagName("sec");
			Node nodulo = listula.item(nosec);
			// vamos escribir o dialogo na secuencia
			String oquescribiru = clipboard.get(0).getPar();
			// Engadimos estes personajes á bednbanco para que estejan no editor
			// de dialogos
			String nomePersonaxe = clipboard.get(0).getCh()
					.toUpperCase();
			String[] personajes = new String[1];
			personajes[0] = nomePersonaxe;
			helper.insertarPersoeiros(personajes, null, idGuion);
			
			String acotacion;
			// An empty parenthetical is stored as "". Otherwise "x" becomes "(x)\n", and only a
			// non-empty one is added to the database.
			if (oquescribiru.equals("")) {
				acotacion = "";
			} else {
				acotacion = "(" + oquescribiru + ")" + "\n";
				helper.insertarAcotacion(oquescribiru);
			}

			String dialogo = clipboard.get(0).getDia();
			boolean tenElementos;
			// The last child is taken to be trailing whitespace, so its previous sibling is the
			// last element. A null means the scene has no element, and the new one gets n=0.
			// Example: if the last element has n="4", the pasted one gets n="5".
			if (nodulo.getLastChild().getPreviousSibling() == null) {
				tenElementos = false; // elemento vacio, non ten que buscar números no non ten hijos
			} else {
				tenElementos = true;
			}
			if (tenElementos) {
				int numeracion;
				Node numeralos = nodulo.getLastChild().getPreviousSibling();
				numeracion = Integer.parseInt(((Element) numeralos)
						.getAttribute("n")) + 1;

				Element child = doc.createElement("dia");
				child.setAttribute("personaje", nomePersonaxe + "\n");
				child.setAttribute("acotacion", acotacion);
				child.setAttribute("dialogo", dialogo);
				child.setAttribute("n", numeracion+"");
				
				// appendChild places the element after the trailing whitespace node, with no text
				// node added around it.
				nodulo.appendChild(child);
			} else {

				Element child = doc.createElement("dia");
				child.setAttribute("personaje", nomePersonaxe + "\n");
				child.setAttribute("acotacion", acotacion);
				child.setAttribute("dialogo", dialogo);
				child.setAttribute("n", "0");

				nodulo.appendChild(child);
			}

			guardarCambios.guardarCambios(doc, tituloGuion);
			Intent serviceDom = new Intent(DialogosActivity.getContext(), servGenerarPrevParcial.class);
			DialogosActivity.getContext().startService(serviceDom);
			Preview.recargar();
			iniciamosListaDeElementos();

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}

	}

	/**
	 * Appends a new acc element holding the clipboard item's action text at the end of the scene.
	 * It is numbered as in engadirDialogo: one more than the last element's n, or 0 for an empty
	 * scene.
	 */
	private void engadirAccion(ArrayList<ClaseGuionNube> clipboard) {
		ListView lv = getListView();
		lv.removeFooterView(footer);
		lv.removeFooterView(footer2);// actualizar en el lugar oportuno
		// Cogemos o valor do indice da secuencia que estamos a editar
		SharedPreferences settings = DialogosActivity.getContext().getSharedPreferences(
				"titulo", 0);
		String tituloGuion = settings.getString("titulo", "oquesexa");
		SharedPreferences settingsSec = DialogosActivity.getContext().getSharedPreferences("no_sec",
				0);
		String no_sec = settingsSec.getString("no_sec", "oquesexa");
		try {

			int nosec = Integer.parseInt(no_sec) - 1;

			File destinationFile = new File(Environment.getExternalStorageDirectory()
					+ "/myScreenplays/scripts/" + tituloGuion);

			// Creamos a fábrica do parser docBuilder e parseamos o documento co
			// DOM
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			Document doc = builder.parse(destinationFile);

			// Buscamos o nodo secuencia
			NodeList listula = doc.getElementsByTagName("sec");
			Node nodulo = listula.item(nosec);
			// vamos escribir a accion na secuencia
			String accion = clipboard.get(0).getAct();

			boolean tenElementos;
			if (nodulo.getLastChild().getPreviousSibling() == null) {
				tenElementos = false; // elemento vacio, non ten que buscar números
			} else {
				tenElementos = true;
			}
			if (tenElementos) {
				int numeracion;
				Node numeralos = nodulo.getLastChild().getPreviousSibling();
				// This cast changes only the static type, which stays Node; the parse below casts
				// again.
				numeralos = (Element) numeralos;
				numeracion = Integer.parseInt(((Element) numeralos)
						.getAttribute("n")) + 1;

				Element child = doc.createElement("acc");
				child.setAttribute("accion", accion);
				child.setAttribute("n", numeracion+"");
				nodulo.appendChild(child);
			} else {

				Element child = doc.createElement("acc");
				child.setAttribute("accion", accion);
				child.setAttribute("n", "0");
				nodulo.appendChild(child);
			}

			guardarCambios.guardarCambios(doc, tituloGuion);
			Intent serviceDom = new Intent(DialogosActivity.getContext(), servGenerarPrevParcial.class);
			DialogosActivity.getContext().startService(serviceDom);
			Preview.recargar();
			iniciamosListaDeElementos();

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}

	}
	
	/**
	 * Both editors are separate activities; returning to this fragment runs onResume, which
	 * rebuilds the list.
	 */
	private void iraEditorDeDialogo() {
		startActivity(new Intent(DialogosActivity.getContext(),nuevoDialogo.class));
	}
	private void iraEditorDeDescripcion() {
		startActivity(new Intent(DialogosActivity.getContext(),nuevaAccion.class));
	}
    /**
     * Starts the partial preview service, picks up the application's clipboard store and rebuilds
     * the list; the footers removed in onPause are added back here.
     */
    public void onResume() {
        super.onResume();
        Intent serviceDom = new Intent(DialogosActivity.getContext(), servGenerarPrevParcial.class);
      	DialogosActivity.getContext().startService(serviceDom);
        mApplication = (ClipBoardStorage) DialogosActivity.getContext().getApplicationContext();
        iniciamosListaDeElementos();
        
    } 
    /**
     * Saves the scroll position and clears "paraofondo" so the next onResume restores that
     * position. Removes the footers so that rebuild does not add duplicates, and starts the full
     * preview service.
     */
    @Override
    public void onPause() {

        super.onPause();

		SharedPreferences paraofondo = DialogosActivity.getContext().getSharedPreferences(
				"paraofondo", 0);
		SharedPreferences.Editor editor = paraofondo.edit();
		editor.putBoolean("paraofondo", false);
		editor.commit();
		ListView lv = getListView();

		scrollpos = lv.getFirstVisiblePosition();
		View vfirst = lv.getChildAt(0);

		if (vfirst != null)
			scrolltop = vfirst.getTop();
		lv.removeFooterView(footer);
		lv.removeFooterView(footer2);// actualizar en el lugar oportuno
        
		Intent serviceDom = new Intent(DialogosActivity.getContext(), servGenerarPrevTot.class);
      	DialogosActivity.getContext().startService(serviceDom);
    }
	/**
	 * The adapter's own item list is a snapshot taken at construction, and drag and remove change
	 * that list. getView reads row text from aSecuencias by position instead.
	 */
	class IconicAdapter extends ArrayAdapter<String> {

		IconicAdapter() {
			super(DialogosActivity.getContext(), R.layout.row3,
					obtenerElementosDeSecuencia());
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			// A recycled row is reused; only a null convertView is inflated, with the fragment's
			// stored inflater.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.row3, parent, false);
			}

			TextView label = (TextView) row.findViewById(R.id.label);

			// Builds the full text list on each call and takes the entry at position.
			label.setText(obtenerElementosDeSecuencia().get(position));

			return (row);
		}
		/**
		 * Returns the inflater stored in onCreateView, so rows can be drawn only after
		 * onCreateView has run.
		 */
		private LayoutInflater getLayoutInflater() {
		return layoutinflater;
		}
	}
}

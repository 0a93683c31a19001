/*
 * Shows, in a drag-and-drop TouchListView, one entry per child element of a single "sec" element
 * of a screenplay XML file. The file name and the sequence number come from the "titulo" and
 * "no_sec" shared preferences, read each time the list is loaded. Dropping a row moves a "sec"
 * element of the whole script in a DOM copy of the file, renumbers every "sec", saves the file,
 * starts servGenerarPrevTot and reloads the list, while removing a row changes only the list in
 * memory.
 */
package com.solvefen.dialogmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.solvefen.R;
import com.solvefen.helpers.ClaseSecuencia;
import com.solvefen.helpers.guardarCambios;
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

public class CopyOfTestFragment extends ListFragment {

	protected static String LOGTAG;

	int mCurCheckPosition = 0;

	private ArrayList<ClaseSecuencia> aSecuencias;

	private IconicAdapter adapter = null;

	private static final String XML_ENTRADA = "entrada";

	static final String XML_ENTRADA_DIRECCION = "direccion";

	static final String XML_ENTRADA_MISION = "mision";

	static final String XML_ENTRADA_LONGITUD = "longitud";

	static final String XML_ENTRADA_LATIDUD = "latitud";

	private LayoutInflater layoutinflater;

	public static String no_sec;

	public static final String XML_GUION = "guion";

	static final String XML_SECUENCIA = "sec";

	public static final String XML_SECUENCIA_NUMERO = "numero";

	public static final String XML_SECUENCIA_LUGAR = "lugar";

	static String nombramosGuion = "titulodoguion";

	int numerodesecelexida = 0;

	private int scrollpos = 0;

	private int pos = 0;
	
	public static CopyOfTestFragment newInstance() {
		return new CopyOfTestFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for IconicAdapter, which inflates its rows with it.
		layoutinflater = inflater;
		return inflater.inflate(R.layout.main3, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		iniciamosListaDeSecuencias();
	}

	private void iniciamosListaDeSecuencias() {
		try {
			obterListaDeSecuencias();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	private void obterListaDeSecuencias() throws FileNotFoundException, XmlPullParserException {
		if (cargaListaDeSecuencias()) {
			// The layout inflated in onCreateView must provide a TouchListView as the list view,
			// or this cast fails.
			TouchListView tlv = (TouchListView) getListView();
			adapter = new IconicAdapter();
			setListAdapter(adapter);
			tlv.setDropListener(onDrop);
			tlv.setRemoveListener(onRemove);
		}
	}

	private boolean cargaListaDeSecuencias() throws XmlPullParserException, FileNotFoundException {
		aSecuencias = new ArrayList<ClaseSecuencia>();
		boolean bReturn = true;
		SharedPreferences settings = DialogosActivity.getContext().getSharedPreferences("titulo", Context.MODE_PRIVATE);
		String tituloPulsado = settings.getString("titulo", "oquesexa");
		SharedPreferences settingsob = DialogosActivity.getContext().getSharedPreferences("no_sec",
				Context.MODE_PRIVATE);
		// This local shadows the static no_sec field, which is left untouched. With the default, a
		// "sec" matches only if its numero is exactly that text.
		String no_sec = settingsob.getString("no_sec", "oquesexa");

		File destinationFile = new File(Environment.getExternalStorageDirectory() + "/" + "myScreenplays/scripts/"
				+ tituloPulsado);
		XmlPullParserFactory factory;
		String conRexistro = null;

		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		// Opening the file is outside the try below, so a missing file throws
		// FileNotFoundException to iniciamosListaDeSecuencias, which prints it and sets no
		// adapter.
		parser.setInput(new FileReader(destinationFile));

		try {

			while (parser.next() != XmlPullParser.END_DOCUMENT) {

				String name = parser.getName();
				String texto = null;

				int eventType = parser.getEventType();
				if (eventType == XmlPullParser.START_TAG) {
					if (name.equals("sec")) {
						// Only a "sec" whose first attribute is "numero" and whose value equals
						// no_sec is read. A "sec" with no attributes throws, and the catch below
						// returns false.
						if (parser.getAttributeName(0).equals("numero")) {

							if (parser.getAttributeValue(0).equals(no_sec)) {

								// nextTag moves to each child start tag and stops at the
								// sequence's own end tag. Each child must be an empty element,
								// because text inside it makes nextTag throw, which the catch
								// below turns into a false result.
								while (parser.nextTag() != XmlPullParser.END_TAG) {
									name = parser.getName();
									int init = 0;
									// eventType still holds the START_TAG checked above, so init
									// is always 1 and the for loop adds exactly one entry per
									// child.
									if (eventType == XmlPullParser.START_TAG) {

										init++;

									}
									for (int i = 0; i < init; i++) {
										// For "acc", texto is its first attribute value. For other
										// children it is all attribute values joined with no
										// separator, so "A" and "B" give "AB".
										if (name.equals("acc")) {

											String nomeAtributo = parser.getAttributeName(i);

											texto = parser.getAttributeValue(i);

										} else {

											StringBuilder arTostr = new StringBuilder();

											int numAtributos = parser.getAttributeCount();
											String[] contenedorDialogo = new String[numAtributos];

											for (int is = 0; is < numAtributos; is++) {

												String nomeAtributo = parser.getAttributeName(is);

												contenedorDialogo[is] = parser.getAttributeValue(is);
												arTostr.append(contenedorDialogo[is]);
												texto = arTostr.toString();
											}

										}

										aSecuencias.add(new ClaseSecuencia(texto, conRexistro,

										texto, conRexistro, texto, conRexistro, texto, conRexistro));

									}
									// Moves past the child's end tag so the next nextTag call
									// reaches the following child or the sequence's end tag.
									parser.nextTag();
								}

							}

						}
					}

				}

			}
		} catch (Exception e) {
			Log.e(LOGTAG, e.getMessage(), e);
			// Entries added before the failure stay in aSecuencias, but returning false means no
			// adapter is set.
			return bReturn = false;

		}
		return bReturn;

	}

	private ArrayList<String> obtenerElementosDeSecuencia() {
		ArrayList<String> aListaSecuencias = new ArrayList<String>();

		// Builds a new list on each call, and getView calls it for every row.
		for (int i = 0; i < aSecuencias.size(); i++) {
			aListaSecuencias.add(aSecuencias.get(i).getLugar());

		}

		return aListaSecuencias;

	}

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			String item = adapter.getItem(from);

			adapter.remove(item);
			adapter.insert(item, to);

			Log.i(LOGTAG, "algo " + from + " " + to);

			moverElemento(from, to);

		}
	};

	protected void moverElemento(int from, int to) {
		SharedPreferences settings = DialogosActivity.getContext().getSharedPreferences("titulo", Context.MODE_PRIVATE);
		String tituloGuion = settings.getString("titulo", "oquesexa");

		try {

			File destinationFile = new File(Environment.getExternalStorageDirectory() + "/" + "myScreenplays/scripts/"
					+ tituloGuion);

			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = fact.newDocumentBuilder();
			Document doc = builder.parse(destinationFile);
			Element raiz = doc.getDocumentElement();

			// from and to index all "sec" elements of the file in document order. insertBefore
			// moves nodoOrigen, so with A, B, C, dragging from 0 to 2 gives B, A, C. If to is past
			// the end, item returns null and the node is appended last. Each "sec" must be a
			// direct child of the root element, otherwise insertBefore throws and the catch only
			// prints it.
			NodeList listula = doc.getElementsByTagName("sec");
			Node nodoOrigen = listula.item(from);
			Node nodoDestino = listula.item(to);
			raiz.insertBefore(nodoOrigen, nodoDestino);

			// renumeramos as secuencias segundo a nova orde

			NodeList listanova = doc.getElementsByTagName("sec");

			// Numbers are 1-based in the new order, so in the example above B becomes 1, A 2 and C
			// 3.
			for (int i = 0; i < listanova.getLength(); i++) {
				Node node1 = listanova.item(i);
				((Element) node1).setAttribute("numero", String.valueOf(i + 1));
			}

			guardarCambios.guardarCambios(doc, tituloGuion);
			Intent serviceDom = new Intent(DialogosActivity.getContext(), servGenerarPrevTot.class);
			DialogosActivity.getContext().startService(serviceDom);
			
			Preview.recargar();	
			// Reloading rebuilds aSecuencias from the saved file and sets a new adapter.
			iniciamosListaDeSecuencias();
			

		} catch (Exception e) {

			System.out.println("XML Pasing Excpetion = " + e);

		}

	}

	/**
	 * The row is removed from the adapter and from aSecuencias, which getView reads. The script
	 * file is not changed.
	 */
	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
			adapter.remove(adapter.getItem(which));
			aSecuencias.remove(which);
		}
	};

	class IconicAdapter extends ArrayAdapter<String> {

		IconicAdapter() {
			super(DialogosActivity.getContext(), R.layout.row3, obtenerElementosDeSecuencia());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {

				row = getLayoutInflater().inflate(R.layout.row3, parent, false);
			}

			TextView label = (TextView) row.findViewById(R.id.label);

			// The label is taken from aSecuencias at this position rather than from the adapter's
			// items, so the two must be in the same order.
			label.setText(obtenerElementosDeSecuencia().get(position));

			return (row);
		}

		private LayoutInflater getLayoutInflater() {
			return layoutinflater;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", mCurCheckPosition);
	}

	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {

		showDetails(pos);
	}

	private void showDetails(int pos) {

	}

}

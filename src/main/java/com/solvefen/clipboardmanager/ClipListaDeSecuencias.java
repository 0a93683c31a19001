/*
 * Builds a read-only list screen from the shared clipboard. onCreate turns each ClaseGuionNube
 * entry into one line of text through textoDe and hands the lines to an ArrayAdapter that uses the
 * platform's one-line item layout. The kind letter returned by getItem decides how each entry is
 * rendered.
 */
package com.solvefen.clipboardmanager;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.solvefen.R;
import com.solvefen.cloudengine.ClaseGuionNube;

import java.util.ArrayList;

/**
 * Lista o que garda o portapapeis: a cabeceira da secuencia copiada e os seus elementos, ou a
 * acción ou diálogo copiado. Co portapapeis baleiro amosa nodata.
 */
public class ClipListaDeSecuencias extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClipBoardStorage mApplication = (ClipBoardStorage) getApplicationContext();
		ArrayList<String> elementos = new ArrayList<String>();
		for (ClaseGuionNube elemento : mApplication.getClipBoard()) {
			elementos.add(textoDe(elemento));
		}
		// An empty clipboard would leave a blank screen, so a single nodata row is shown instead.
		if (elementos.size() == 0) {
			elementos.add(getString(R.string.nodata));
		}
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, elementos));
	}

	// "h" cabeceira, "a" acción, calquera outro diálogo (como os le metodoPegar)
	private String textoDe(ClaseGuionNube elemento) {
		String tipo = elemento.getItem();
		if (tipo.equals("h")) {
			// intext e dianoche gardan "i"/"e" e "d"/"n"
			return getString(elemento.getIe().equals("i") ? R.string.interior
					: R.string.exterior)
					+ " " + elemento.getLoc() + " - "
					+ getString(elemento.getDn().equals("d") ? R.string.day
							: R.string.night);
		} else if (tipo.equals("a")) {
			return elemento.getAct();
		} else {
			// a acotación vén sen parénteses
			String acotacion = elemento.getPar().equals("") ? "" : "("
					+ elemento.getPar() + ")\n";
			// With ch ANA, par aside and dia Hi, the text is ANA, (aside) and Hi on three lines;
			// an empty par drops the middle line.
			return elemento.getCh() + "\n" + acotacion + elemento.getDia();
		}
	}
}

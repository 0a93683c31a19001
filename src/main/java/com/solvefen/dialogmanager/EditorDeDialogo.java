/*
 * Edits one existing dialogue of a scene. onCreate works out the sec and child element, either
 * from a link's host and path or from preferences. It fills the three boxes and shares
 * autocompletion, voice input and menu handling with nuevoDialogo. OK rewrites the element's three
 * attributes, and Delete removes the element and renumbers its siblings. Both buttons locate the
 * element again through buscarDialogo and save the whole document with guardarCambios. onDestroy
 * reloads whichever preview the editor was opened from.
 */
package com.solvefen.dialogmanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvefen.R;
import com.solvefen.clipboardmanager.ClipBoardStorage;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.helpers.DomEngine;
import com.solvefen.helpers.guardarCambios;
import com.solvefen.helpers.servGenerarPrevParcial;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//esta clase edita un diálogo: personaxe, acotación e diálogo. Chega desde DomEngine ou desde unha ligazón com.editordialogo:// da vista previa.

public class EditorDeDialogo extends Activity {

	/**
	 * no_sec is the 1-based scene number and elemento the element's index; both stay text until
	 * buscarDialogo parses them.
	 */
	private String no_sec;
	/**
	 * This is null only when a link opened the editor and no scene was stored; onDestroy uses it
	 * to pick the preview to reload.
	 */
	private String nullsec;
	private String elemento;
	protected String tituloGuion;
	ClipBoardStorage mApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String personaxe, acotacion, dialogo;
		Uri data = getIntent().getData();
		// As in EditorDeDescripcion: a link gives com.editordialogo://no_sec/n/personaje/acotacion/dialogo,
		// and DomEngine gives the extras per, aco and dia with no_sec and elemento in preferences.
		if (data != null) {
			List<String> segmentos = data.getPathSegments();
			no_sec = data.getHost();
			// A link with host 3 and path 2/ANA/ /Hi gives no_sec 3, elemento 2, character ANA, a
			// blank parenthetical and dialogue Hi.
			elemento = segmentos.get(0);
			personaxe = segmentos.get(1);
			acotacion = segmentos.get(2);
			// An empty dialogue leaves no last segment; "*" stands for "?" in the link.
			dialogo = segmentos.size() > 3 ? segmentos.get(3).replace("*", "?") : "";
			// The null default keeps a missing stored scene detectable in onDestroy.
			nullsec = getSharedPreferences("no_sec", 0).getString("no_sec", null);
		} else {
			Bundle extras = getIntent().getExtras();
			personaxe = extras.getString(DomEngine.per);
			acotacion = extras.getString(DomEngine.aco);
			dialogo = extras.getString(DomEngine.dia);
			no_sec = getSharedPreferences("no_sec", 0).getString("no_sec", "oquesexa");
			nullsec = no_sec;
			elemento = getSharedPreferences("elemento", 0).getString("elemento", "oquesexa");
		}
		setContentView(R.layout.dialog_editor);
		mApplication = (ClipBoardStorage) getApplicationContext();

		tituloGuion = getSharedPreferences("titulo", 0).getString("titulo", "oquesexa");
		setTitle(tituloGuion.replace("_", " ").toUpperCase());
		TextView encabezado = (TextView) findViewById(R.id.textView2);
		encabezado.setText(getText(R.string.secuencia_abrev) + " " + no_sec + " " + getText(R.string.dial_editor));

		// The boxes show the forms typed in nuevoDialogo: no trailing newline on the name, no
		// brackets on the parenthetical (a link sends an empty one as a space).
		((EditText) findViewById(R.id.editPer)).setText(personaxe.replace("\n", "").trim());
		((EditText) findViewById(R.id.editAco)).setText(acotacion.replace("(", "").replace(")", "")
				.replace("\n", "").trim());
		EditText editdia = (EditText) findViewById(R.id.editDia);
		editdia.setText(dialogo);
		// The cursor goes to the end, so typing or dictation continues the existing text.
		editdia.setSelection(editdia.length());

		// Character suggestions are limited to the script whose id is stored under _id.
		nuevoDialogo.autocompletar(this, getSharedPreferences("_id", 0).getString("_id", "001"));
		nuevoDialogo.prepararVoz(this);

		Button okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				try {
					// The file is read again on each tap, so the element is looked up in the
					// script as it is saved now.
					Element e = buscarDialogo();
					String oquescribiru = ((EditText) findViewById(R.id.editAco)).getText().toString();
					// Written back in the forms nuevoDialogo writes, and the character recorded as there.
					String personaxe = ((EditText) findViewById(R.id.editPer)).getText().toString().toUpperCase();
					// e.g. a typed ana is stored as ANA followed by a newline.
					e.setAttribute("personaje", personaxe + "\n");
					new BbddHelper(EditorDeDialogo.this, "escaleta.db", null, 1).insertarPersoeiros(
							new String[] { personaxe }, null, getSharedPreferences("_id", 0).getString("_id", "001"));
					// An empty box clears the parenthetical; a typed aside is stored as (aside)
					// plus a newline.
					e.setAttribute("acotacion", oquescribiru.equals("") ? "" : "(" + oquescribiru + ")" + "\n");
					e.setAttribute("dialogo", ((EditText) findViewById(R.id.editDia)).getText().toString());
					guardarCambios.guardarCambios(e.getOwnerDocument(), tituloGuion);
				} catch (Exception e) {
					System.out.println("XML Pasing Excpetion = " + e);
					Toast.makeText(EditorDeDialogo.this, R.string.notdone, Toast.LENGTH_LONG).show();
					// Returning here keeps the editor open with its text after a failed save.
					return;
				}
				EditorDeDialogo.this.finish();
			}
		});

		//Borrar o diálogo e renumerar o resto
		Button deleteButton = (Button) findViewById(R.id.del);
		deleteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				try {
					Element e = buscarDialogo();
					Node padre = e.getParentNode();
					padre.removeChild(e);
					// Only elements carry attributes; they are numbered 0, 1, 2... again.
					int indice = 0;
					// e.g. deleting the element with n 1 from n 0, 1, 2 leaves 0 and 2, which are
					// renumbered to 0 and 1 so that n matches each element's position again.
					for (Node no = padre.getFirstChild(); no != null; no = no.getNextSibling()) {
						if (no.hasAttributes()) {
							((Element) no).setAttribute("n", Integer.toString(indice));
							indice++;
						}
					}
					guardarCambios.guardarCambios(e.getOwnerDocument(), tituloGuion);
					// Rebuilds the partial preview file in a service started through the
					// DialogosActivity context.
					Intent serviceDom = new Intent(DialogosActivity.getContext(), servGenerarPrevParcial.class);
					DialogosActivity.getContext().startService(serviceDom);
					Preview.recargar();
				} catch (Exception e) {
					// A failed delete is only printed, and the editor still closes.
					System.out.println("XML Pasing Excpetion = " + e);
				}
				EditorDeDialogo.this.finish();
			}
		});
	}

	/**
	 * The dia element of the script: element elemento (child 2k+1) of sec no_sec (1-based).
	 * normalize merges adjacent text nodes first, so that the 2k+1 layout holds.
	 */
	private Element buscarDialogo() throws Exception {
		// The title is read again from preferences, so the path follows the script stored now.
		tituloGuion = getSharedPreferences("titulo", 0).getString("titulo", "oquesexa");
		File destinationFile = new File(Environment.getExternalStorageDirectory()
				+ "/myScreenplays/scripts/" + tituloGuion);
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = fact.newDocumentBuilder();
		Document doc = builder.parse(destinationFile);
		doc.getDocumentElement().normalize();
		NodeList listula = doc.getElementsByTagName("sec");
		Node nodulo = listula.item(Integer.parseInt(no_sec) - 1);
		// e.g. no_sec 3 and elemento 2 select sec index 2 and its child node 5, because children
		// alternate text nodes at even positions and elements at odd ones.
		return (Element) nodulo.getChildNodes().item((Integer.parseInt(elemento) * 2) + 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_clipboard_manager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Paste and the clipboard list are handled by nuevoDialogo.elixirMenu; other items fall to
		// the default handling.
		return nuevoDialogo.elixirMenu(this, mApplication, item.getItemId()) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The shared handler appends dictation results to the dialogue box.
		nuevoDialogo.ponerVoz(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without a stored scene the link came from the whole-script preview, which is reloaded.
		if (nullsec == null) {
			com.solvefen.sequencemanager.Preview.recargar();
		} else {
			com.solvefen.dialogmanager.Preview.recargar();
		}
	}
}

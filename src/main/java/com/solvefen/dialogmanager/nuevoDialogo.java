/*
 * Creates a new dialogue at the end of the stored scene. It also supplies static helpers that
 * EditorDeDialogo reuses: box autocompletion from the database, voice input, clipboard paste and
 * the options menu. The OK button parses the script file, appends a dia element to sec no_sec with
 * the next n, records the character and parenthetical, sets the paraofondo flag and saves with
 * guardarCambios. Every helper takes the Activity because both screens inflate dialog_editor with
 * the same view ids.
 */
package com.solvefen.dialogmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvefen.R;
import com.solvefen.clipboardmanager.ClipBoardStorage;
import com.solvefen.cloudengine.ClaseGuionNube;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.helpers.guardarCambios;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Pantalla de creación dun novo diálogo nunha secuencia
 */
public class nuevoDialogo extends Activity {
	/** Clipboard storage */
	ClipBoardStorage mApplication;
	/**
	 * These fields are read once in onCreate from the titulo, no_sec and _id preferences, and the
	 * click handler relies on them.
	 */
	private String no_sec;
	private String tituloGuion;
	private String idGuion;
	/**
	 * prepararVoz and ponerVoz share this code, so a result is matched to the request that started
	 * it.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;//Codigo de request para o reconoedor de voz

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_editor);

		mApplication = (ClipBoardStorage) getApplicationContext();
		SharedPreferences myPrefs = getSharedPreferences("titulo", MODE_PRIVATE);
		tituloGuion = myPrefs.getString("titulo", "oquesexa");
		setTitle(tituloGuion.replace("_", " ").toUpperCase());
		SharedPreferences Prefs = getSharedPreferences("no_sec", MODE_PRIVATE);
		no_sec = Prefs.getString("no_sec", "oquesexa");
		// "001" is used when no script id is stored, as in Dialogos.
		idGuion = getSharedPreferences("_id", 0).getString("_id", "001");

		TextView encabezado = (TextView) findViewById(R.id.textView2);
		encabezado.setText(getText(R.string.secuencia_abrev) + " " + no_sec + " "
				+ getText(R.string.dial_new_dial));

		// Both helpers run after setContentView because they look up views in the inflated layout.
		autocompletar(this, idGuion);
		prepararVoz(this);

		Button button = (Button) findViewById(R.id.ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// no_sec is 1-based, e.g. scene 4 is sec index 3. A value that is not a number
					// ends in the catch and the notdone toast.
					int nosec = Integer.parseInt(no_sec) - 1;
					File destinationFile = new File(Environment.getExternalStorageDirectory()
							+ "/myScreenplays/scripts/" + tituloGuion);
					DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = fact.newDocumentBuilder();
					Document doc = builder.parse(destinationFile);
					NodeList listula = doc.getElementsByTagName("sec");
					Node nodulo = listula.item(nosec);

					String personaxe = ((EditText) findViewById(R.id.editPer)).getText()
							.toString().toUpperCase();
					String oquescribiru = ((EditText) findViewById(R.id.editAco)).getText()
							.toString();
					String dialogo = ((EditText) findViewById(R.id.editDia)).getText().toString();

					// Same forms as a pasted dialogue in Dialogos.engadirDialogo: "NAME\n",
					// "(note)\n" or "".
					Element dia = doc.createElement("dia");
					dia.setAttribute("personaje", personaxe + "\n");
					dia.setAttribute("acotacion", oquescribiru.equals("") ? "" : "(" + oquescribiru + ")" + "\n");
					dia.setAttribute("dialogo", dialogo);
					// The new n continues from the last element's; an empty sec starts at 0.
					if (nodulo.getLastChild().getPreviousSibling() != null) {
						Element numeralos = (Element) nodulo.getLastChild().getPreviousSibling();
						dia.setAttribute("n", (Integer.parseInt(numeralos.getAttribute("n")) + 1) + "");
					} else {
						dia.setAttribute("n", "0");
					}
					nodulo.appendChild(dia);

					// Rexistra o personaxe e a acotación para o autocompletado
					BbddHelper helper = new BbddHelper(nuevoDialogo.this, "escaleta.db", null, 1);
					helper.insertarPersoeiros(new String[] { personaxe }, null, idGuion);
					// The parenthetical goes to the acotaciones table only when one was typed, so
					// a blank box adds no suggestion.
					if (!oquescribiru.equals("")) {
						helper.insertarAcotacion(oquescribiru);
					}

					SharedPreferences.Editor editor = getSharedPreferences("paraofondo", 0).edit();
					editor.putBoolean("paraofondo", true);
					editor.commit();
					// Saving is the last step, so any earlier failure leaves the file as it was.
					guardarCambios.guardarCambios(doc, tituloGuion);
				} catch (Exception e) {
					System.out.println("XML Pasing Excpetion = " + e);
					Toast.makeText(nuevoDialogo.this, R.string.notdone, Toast.LENGTH_LONG).show();
					return;
				}
				// Reached only when the dialogue was saved.
				finish();
			}
		});

		Button boton = (Button) findViewById(R.id.del);
		// This screen relabels the editor's Delete button as Cancel, which closes without saving.
		boton.setText(R.string.cancel);
		boton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nuevoDialogo.this.finish();
			}
		});
	}

	/**
	 * Fills the suggestions of the character box with the characters of script idGuion, and those
	 * of the parenthetical box with every stored parenthetical.
	 */
	static void autocompletar(Activity a, String idGuion) {
		SQLiteDatabase db = new BbddHelper(a, "escaleta.db", null, 1).getReadableDatabase();
		ArrayList<String> personaxes = new ArrayList<String>();
		// Only characters joined through apariciones to this script's id are offered, and DISTINCT
		// drops a name listed more than once.
		Cursor c = db.rawQuery("SELECT DISTINCT personajes.personaje FROM personajes, apariciones"
				+ " WHERE personajes.id=apariciones.idpersonaje and apariciones.idguion=?",
				new String[] { idGuion });
		while (c.moveToNext()) {
			personaxes.add(c.getString(0));
		}
		c.close();
		ArrayList<String> acotacions = new ArrayList<String>();
		// This query has no script filter, so every stored parenthetical is offered.
		c = db.rawQuery("SELECT acotaciones FROM acotaciones", null);
		while (c.moveToNext()) {
			acotacions.add(c.getString(0));
		}
		c.close();
		// The database is closed once both lists are copied into memory, before the adapters are
		// set.
		db.close();
		((AutoCompleteTextView) a.findViewById(R.id.editPer)).setAdapter(new ArrayAdapter<String>(a,
				android.R.layout.simple_dropdown_item_1line, personaxes));
		((AutoCompleteTextView) a.findViewById(R.id.editAco)).setAdapter(new ArrayAdapter<String>(a,
				android.R.layout.simple_dropdown_item_1line, acotacions));
	}

	/**
	 * The listen button dictates into the dialogue box when the phone has speech recognition, and
	 * otherwise opens the store page of the recogniser, as in nuevaAccion.
	 */
	static void prepararVoz(final Activity a) {
		Button speakButton = (Button) a.findViewById(R.id.listen);
		PackageManager pm = a.getPackageManager();
		// Asks the package manager whether any activity handles the speech intent; an empty list
		// means no recogniser is installed.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			speakButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
							RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "myScreenplay Voice input");
					// The recogniser starts for a result with the shared request code, so the
					// calling activity's onActivityResult must pass the result on to ponerVoz.
					a.startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
				}
			});
		} else {
			speakButton.setText(R.string.sinvoz);
			speakButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse
							("https://market.android.com/details?id=com.google.android.voicesearch.x&feature=search_result"));
					a.startActivity(browse);
				}
			});
		}
	}

	/** Appends the recogniser's first result to the text already in the dialogue box. */
	static void ponerVoz(Activity a, int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled results are ignored, and the box is left untouched.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			EditText editdia = (EditText) a.findViewById(R.id.editDia);
			// e.g. a box holding Hello and the result there give Hello there; an empty box gets a
			// leading space.
			editdia.setText(editdia.getText() + " " + matches.get(0));
			editdia.setSelection(editdia.length());
		}
	}

	/**
	 * Pastes a dialogue from the clipboard into the three boxes; an action or a scene only gets a
	 * notice.
	 */
	static void pegarDialogo(Activity a, ClipBoardStorage mApplication) {
		ArrayList<ClaseGuionNube> clipboard = mApplication.getClipBoard();
		// With an empty clipboard, the boxes are left untouched and a notice is shown.
		if (clipboard.size() == 0) {
			Toast.makeText(a, a.getString(R.string.cliptoastempty), Toast.LENGTH_LONG).show();
		} else {
			// Only entry 0 is inspected, and its kind letter decides whether it is a dialogue.
			String tipo = clipboard.get(0).getItem();
			if (tipo.equals("d")) {
				((EditText) a.findViewById(R.id.editPer)).setText(clipboard.get(0).getCh());
				((EditText) a.findViewById(R.id.editAco)).setText(clipboard.get(0).getPar());
				((EditText) a.findViewById(R.id.editDia)).setText(clipboard.get(0).getDia());
			} else if (tipo.equals("a")) {
				// The notice fills a format string with the copied kind and the wanted kind.
				Toast.makeText(a, a.getString(R.string.cliptoastnotan, a.getText(R.string.cliptnotacc),
						a.getText(R.string.cliptnotdia)), Toast.LENGTH_LONG).show();
			} else {
				// Any kind other than d or a is reported as a scene.
				Toast.makeText(a, a.getString(R.string.cliptoastnotan, a.getText(R.string.cliptnotsec),
						a.getText(R.string.cliptnotdia)), Toast.LENGTH_LONG).show();
			}
		}
	}

	/** The menu of both dialogue editors: paste, or the clipboard list. False for any other item. */
	static boolean elixirMenu(Activity a, ClipBoardStorage mApplication, int itemId) {
		// The R.id.aceptar item opens the clipboard list.
		if (itemId == R.id.paste) {
			pegarDialogo(a, mApplication);
			return true;
		}
		if (itemId == R.id.aceptar) {
			a.startActivity(new Intent(a, com.solvefen.clipboardmanager.ClipListaDeAccions.class));
			return true;
		}
		// False lets the caller fall back to Activity.onOptionsItemSelected.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_clipboard_manager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return elixirMenu(this, mApplication, item.getItemId()) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ponerVoz(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every close, both after saving and after Cancel.
		Preview.recargar();
	}
}

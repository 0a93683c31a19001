/*
 * Shows one sequence of a script for editing and saves the edits to two places. onCreate reads the
 * user id, sequence id, script title and sequence number from shared preferences. It loads that
 * sequence's row from the content provider and fills the text fields and the two spinners. The OK
 * listener writes the edits to the provider and also updates the matching sec element in the
 * script's XML file on external storage. Voice input stores the current action text in ocabia
 * before recognition starts, and onActivityResult appends the recognized words to it.
 */
package com.solvefen.escaletamanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvefen.R;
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

public class EditorEscaleta extends Activity implements OnClickListener {

	private ContentResolver contentResolver;
	private BbddHelper helper;
	private SQLiteDatabase.CursorFactory factory;
	private Spinner intext;
	private Spinner dianoche;
	private Uri secuenciasUri;
	private EditText editloca;
	private EditText editper;
	private EditText editaccion;
	private String _id;
	private String idsecu;
	private String tituloGuion;
	private String no_sec;
	private Button okButton;
	private ImageButton syncButton;
	private Button speakButton;
	private static String LOGTAG = "EscaEdit";
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	/**
	 * Action text captured just before recognition starts; onActivityResult puts the recognized
	 * words after it.
	 */
	protected String ocabia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinopsiseditor);

		contentResolver = getContentResolver();
		helper = new BbddHelper(this, "escaleta.db", factory, 1);

		// recuper0 el id do usuario actual

		SharedPreferences sharedPrefs = getApplicationContext()
				.getSharedPreferences("_id", Context.MODE_PRIVATE);
		// Falls back to "001" when no user id has been stored.
		_id = sharedPrefs.getString("_id", "001");

		// recuper0 o valor da secuencia
		SharedPreferences preferences2 = getApplicationContext()
				.getSharedPreferences("idsecu", Context.MODE_PRIVATE);
		// The sequence id becomes the last path segment of secuenciasUri, so it selects which row
		// is edited.
		idsecu = preferences2.getString("idsecu", "oquesexa");

		// recupero o titulo
		SharedPreferences prefstitulo = getSharedPreferences("titulo",
				Context.MODE_PRIVATE);
		tituloGuion = prefstitulo.getString("titulo", "oquesexa");
		
		

		// recuper0 o numero de secu
		SharedPreferences prefsec = getSharedPreferences("no_sec",
				Context.MODE_PRIVATE);
		// Kept as a string; modificartamenOguion parses it as a 1-based position among the
		// script's sec elements.
		no_sec = prefsec.getString("no_sec", "oquesexa");

		 // Underscores become spaces and the text is upper-cased, e.g. "my_script" becomes "MY
		 // SCRIPT".
		 setTitle(tituloGuion.replace("_", " ").toUpperCase());
		TextView encabezado = (TextView) this.findViewById(R.id.encabezado);  
		encabezado.setText(getText(R.string.secuencia_abrev) + " " + no_sec + " " + getText(R.string.treatment_editor));

		// pego no editor os datos correspondentes a idsecu:
		secuenciasUri = Uri.parse("content://com.solvefen.myscreenplays"
				+ "/secuencias" + "/" + idsecu);

		// The getString calls below read by index from this projection: 2 int_ext, 3 dia_noche, 4
		// accion, 6 localizacion, 7 personaxes.
		String[] projection = new String[] { "id" + " as " + BaseColumns._ID,
				"orden", "int_ext", "dia_noche", "accion", "escaleta",
				"localizacion", "personaxes", };

		Cursor cur = contentResolver.query(secuenciasUri, projection, null, null, null);
		cur.moveToFirst();
		editloca = (EditText) this.findViewById(R.id.editLoca);
		editloca.setText(cur.getString(6));
		editper = (EditText) this.findViewById(R.id.editPer);
		editper.setText(cur.getString(7));
		editaccion = (EditText) this.findViewById(R.id.editAcc);
		editaccion.setText(cur.getString(4));
		editaccion.requestFocus();
		// Puts the caret after the existing action text so new typing or dictation continues it.
		editaccion.setSelection(editaccion.length());

		intext = (Spinner) this.findViewById(R.id.intext);
		// Only an exact match with the localized interior label selects position 0; any other
		// stored value selects exterior.
		if (cur.getString(2).equals(getString(R.string.interior))) {

			intext.setSelection(0);
		} else {

			intext.setSelection(1);

		}
		dianoche = (Spinner) this.findViewById(R.id.daynight);
		// Same rule for day/night: only the localized day label selects position 0.
		if (cur.getString(3).equals(getString(R.string.day))) {
			dianoche.setSelection(0);
		} else {
			dianoche.setSelection(1);
		}

		speakButton = (Button) findViewById(R.id.listen);
		okButton = (Button) findViewById(R.id.ok);
		syncButton = (ImageButton) findViewById(R.id.sync);

		// garda os cambios na bd e no guion
		okButton.setOnClickListener(new OnClickListener() {
			
			// Each choice is kept in two forms: the localized label stored in the provider and the
			// one-letter code written to the XML.
			private String IntExt;
			private String DayNight;
			private String ie;
			private String dn;

			@Override
			public void onClick(View v) {
				ContentValues cv = new ContentValues();

				// Position 0 gives interior and "i"; any other position gives exterior and "e".
				int selIntExt = intext.getSelectedItemPosition();
				if (selIntExt == 0) {
					IntExt = getString(R.string.interior);
					ie = "i";
				} else {
					IntExt = getString(R.string.exterior);
					ie = "e";
				}

				int selDayNight = dianoche.getSelectedItemPosition();
				if (selDayNight == 0) {
					DayNight = getString(R.string.day);
					dn = "d";
				} else {
					DayNight = getString(R.string.night);
					dn = "n";
				}

				// copia na bd
				String editLoca = editloca.getText().toString();
				cv.put("int_ext", IntExt);
				cv.put("localizacion", editLoca);
				cv.put("dia_noche", DayNight);
				cv.put("accion", editaccion.getText().toString());
				cv.put("personaxes", editper.getText().toString());
				
				// Runs before the provider update; it catches its own exceptions, so the database
				// is still updated if the XML step fails.
				modificartamenOguion(ie, dn, editLoca); // modifica tamén o guion
				contentResolver.update(secuenciasUri, cv, null, null);
				finish();
			}

			
		});

		// comprueba se podemos empregar a entrada por voz
		// ou cargamos unha alternativa
		PackageManager pm = getPackageManager();
		// Asks the package manager for any activity that handles the speech recognition intent.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// With no recognizer installed, the button is relabelled and opens a web page instead of
		// dictation.
		if (activities.size() == 0) {
			speakButton.setText(getText(R.string.sinvoz));
			speakButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent browse = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://market.android.com/details?id=com.google.android.voicesearch.x&feature=search_result"));
					startActivity(browse);
				}
			});
		} else {
			speakButton.setOnClickListener(this);
			// Replaces the listener set on the line above and reads the action field at click
			// time, so ocabia holds the text at that moment.
			speakButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					EditText editacc = (EditText) findViewById(R.id.editAcc);
					ocabia = editacc.getText().toString();
					startVoiceRecognitionActivity();
				}
			});

		}

		syncButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Closes the editor without saving anything.
				finish();
			}
		});

		// Logs the column count of the projection, which is eight.
		Log.e(LOGTAG, "example " + cur.getColumnCount());
		cur.close();

	}

	protected void modificartamenOguion(String intExt, String dayNight,
			String editLoca) {
		try {
			// Converts the 1-based sequence number to a 0-based NodeList index; "3" becomes
			// item(2). A non-numeric value throws here and is caught below, so the file is left
			// unchanged.
			int no_secu=Integer.parseInt(no_sec);
			no_secu--;
			// This is the file to open.
			File destinationFile = new File(Environment
					.getExternalStorageDirectory()
					+ "/myScreenplays/scripts/" + tituloGuion);
			// We create the factory
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			// We create an instance of DocumentBuilder
			DocumentBuilder builder = fact.newDocumentBuilder();
			// And now we can parse the file
			Document doc = builder.parse(destinationFile);
			// We get the elements that matches the tag
			NodeList listula = doc.getElementsByTagName("sec");

			// Counts sec elements in document order; an index past the end gives null, and the
			// cast below then throws into the catch.
			Node nodulo = listula.item(no_secu);
			// Now we set the location, day/night and int/ext attributes
			((Element) nodulo).setAttribute("lugar", editLoca);
			((Element) nodulo).setAttribute("dianoche", dayNight);
			((Element) nodulo).setAttribute("intext", intExt);


			// Hands the modified DOM and the script title to the helper, which writes it out.
			guardarCambios.guardarCambios(doc, tituloGuion);
		} catch (Exception e) {
			// Failures are only printed and are not reported to the caller.
			System.out.println("XML Pasing Excpetion = " + e);
		}
	}

	// cando hai VOZ:
	protected void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// The free-form model suits the running prose of the action text.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "myScreenplay Voice input");
		// onActivityResult recognizes this reply by the same request code.
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from other requests and cancelled recognitions are ignored.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			EditText editacc = (EditText) findViewById(R.id.editAcc);
			// Only the first match is used, joined with a space, e.g. "Ana enters" and "and sits"
			// give "Ana enters and sits".
			editacc.setText(ocabia + " " + matches.get(0));
			editacc.setSelection(editacc.length());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The activity's own click handler does nothing; the buttons use the anonymous listeners
	 * above.
	 */
	@Override
	public void onClick(View arg0) {

	}
}

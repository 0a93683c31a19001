package com.solvefen.dialogmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvefen.R;
import com.solvefen.clipboardmanager.ClipBoardStorage;
import com.solvefen.clipboardmanager.ClipListaDeAccions;
import com.solvefen.cloudengine.ClaseGuionNube;
import com.solvefen.helpers.DomEngine;
import com.solvefen.helpers.guardarCambios;
import com.solvefen.helpers.servGenerarPrevParcial;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//esta clase edita la descripción si el usuario desea escribir algo mas acerca de la acción sin poner un segemento aparte.

public class EditorDeDescripcion extends Activity implements OnClickListener{

	private List<String> segmentos;
	private Uri data;
	private String no_sec;
	private String nullsec;
	private String elemento;
	private String editarAccion;
	protected String tituloGuion;
	private ListView mList;

	ClipBoardStorage mApplication;
	EditText textIn;
	Button speakButton;

	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		data = getIntent().getData();

		// There are two entry paths. With a URI, nullsec stays null unless a sequence is saved in
		// preferences. With extras, nullsec copies no_sec, which falls back to "oquesexa", so it
		// is never null there.
		if (data != null) {
			segmentos = data.getPathSegments();
			no_sec = data.getHost();
			elemento = segmentos.get(0);
			// The second path segment carries the action text. Every "*" is turned back into "?",
			// since a raw "?" would start the URI query.
			editarAccion = segmentos.get(1).replace("*", "?");
			SharedPreferences settings = getSharedPreferences("no_sec", 0);
			nullsec = settings.getString("no_sec", null);
		}else{
			Bundle extras = getIntent().getExtras();
			editarAccion = extras.getString(DomEngine.acc);		
			SharedPreferences settings = getSharedPreferences("no_sec", 0);
			this.no_sec = settings.getString("no_sec", "oquesexa");
			nullsec = no_sec;
			settings = getSharedPreferences("elemento", 0);
			this.elemento = settings.getString("elemento", "oquesexa");
		}		
		setContentView(R.layout.action_editor);
		//aquí buscaremos el portapapeles
		mApplication = (ClipBoardStorage) getApplicationContext();

		//ahora buscaremos el nombre del guion
		//tomamos el sharedpreferences del nombre del guion
		SharedPreferences settings = this.getSharedPreferences("titulo", 0);
		tituloGuion = settings.getString("titulo", "oquesexa");		

		//cambiamos la etiqueta de la parte superior
		TextView encabezado = (TextView) findViewById(R.id.textView2);
		encabezado.setText(this.getText(R.string.secuencia_abrev) + " " + no_sec + " " + this.getText(R.string.action_editor));
		//cambiamos el título de la aplicación
		this.setTitle(tituloGuion.replace("_", " ").toUpperCase());

		EditText edittext = (EditText) findViewById(R.id.editAcc);
		edittext.setText(editarAccion);
		//colocamos el cursor al final del texto
		int position = edittext.length();
		Editable etext = edittext.getText();
		Selection.setSelection(etext, position);

		// Check to see if a recognition activity is present - voice recognition
		textIn = (EditText) findViewById(R.id.editAcc);
		speakButton = (Button) findViewById(R.id.listen);
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new 
				Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			speakButton.setOnClickListener(this);
			//metemos un onclick para que grabe la cadena original
			speakButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText editacc = (EditText) findViewById(R.id.editAcc);
					// The text is saved before recognition starts, so the spoken result is
					// appended to it rather than replacing it.
					ocabia = editacc.getText().toString();
					startVoiceRecognitionActivity(); 
				}
			});
		} else {
			speakButton.setText(R.string.sinvoz);
			speakButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browse = new Intent(Intent.ACTION_VIEW , 
							Uri.parse("https://market.android.com/details?id=com.google.android.voicesearch.x&feature=search_result"));
					startActivity(browse);
				}
			});
		}
		Button okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				//tenemos que coger el xml, buscar el nodo y cambiarle la acción
				try {
					//tomamos el sharedpreferences del nombre del guion
					SharedPreferences settings = getSharedPreferences("titulo", 0);
					// The title is read again at click time, so the file written is the one
					// currently selected in preferences.
					tituloGuion = settings.getString("titulo", "oquesexa");				
					//cargamos el xml					
					File destinationFile = new File(Environment.getExternalStorageDirectory() + "/myScreenplays/scripts" +
							"/" + tituloGuion);
					DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = fact.newDocumentBuilder();
					Document doc = builder.parse(destinationFile);
					//buscamos en que dialogo encontrar
					NodeList listula = doc.getElementsByTagName("sec");					
					// The sequence number from the URI or preferences counts from 1, and NodeList
					// counts from 0, so sequence 3 is item 2.
					int numDeSec = (Integer.parseInt(no_sec) - 1);
					// Child nodes alternate between whitespace text and elements, so element k
					// sits at child index 2k+1. For example, elemento "2" gives index 5.
					int numDeEle = (Integer.parseInt(elemento) * 2) + 1; 
					Node nodulo = listula.item(numDeSec);
					//creamos las variables para poder cortar el xml cómodamente
					NodeList childlist = nodulo.getChildNodes();
					Node child = childlist.item(numDeEle);
					//cogemos el texto que ha puesto el usuario
					EditText editaccion = (EditText) findViewById(R.id.editAcc);
					String accion = editaccion.getText().toString();
					//ponemos el texto que ha puesto el usuario en el nodo Element
					Element e = (Element) child; 
					e.setAttribute("accion", accion);
					//ponemos el código para sobreescribir el XML original
					guardarCambios.guardarCambios(doc, tituloGuion);

				} catch (Exception e) {

					System.out.println("XML Pasing Excpetion = " + e);
					Toast.makeText(EditorDeDescripcion.this, R.string.notdone, Toast.LENGTH_LONG).show();
					return;
				}
				// When loading or saving fails, the editor says so and stays open.
				EditorDeDescripcion.this.finish();			
			}
		});

		//Borrar el elemento seleccionado con el botón del medio
		Button deleteButton = (Button) findViewById(R.id.del);
		deleteButton.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				//tenemos que coger el xml, eliminar el nodo y reenumerar el resto
				try {
					//cargamos el xml
					File destinationFile = new File(Environment.getExternalStorageDirectory() + "/myScreenplays/scripts" +
							"/" + tituloGuion);
					DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = fact.newDocumentBuilder();
					Document doc = builder.parse(destinationFile);
					// normalize merges adjacent text nodes, so the 2k+1 layout used below still
					// holds.
					doc.getDocumentElement().normalize();	
					//buscamos en que dialogo encontrar
					NodeList listula = doc.getElementsByTagName("sec");					
					int numDeSec = (Integer.parseInt(no_sec) - 1);
					int numDeEle = (Integer.parseInt(elemento) * 2) + 1; 
					Node nodulo = listula.item(numDeSec);
					//creamos las variables para poder cortar el xml cómodamente
					NodeList childlist = nodulo.getChildNodes();
					Node child = childlist.item(numDeEle);
					Element e = (Element) child; 
					Node padre = e.getParentNode();
					padre.removeChild(e);
					int indice = 0;
					//volvemos a buscar la lista de los nodos
					Node Novonodulo = listula.item(numDeSec);
					NodeList Novochildlist = Novonodulo.getChildNodes();
					Node no = Novochildlist.item(0);

					//solo se renumeran los nodos que tienen atributos
					int numFillos = Novochildlist.getLength();
					for (int i = 0; i < numFillos; i++) {
						// Only elements carry attributes, so whitespace text nodes are skipped.
						// The remaining elements get "n" values from 0 upward. For example,
						// deleting the second of four leaves 0, 1, 2.
						if(no.hasAttributes()){
							e = (Element) no; 
							e.setAttribute("n", Integer.toString(indice));
							indice = indice + 1;

						}
						no = no.getNextSibling();

					}
					//ponemos el código para sobreescribir el XML original
					guardarCambios.guardarCambios(doc, tituloGuion);
					//regeneramos el preview parcial
					Intent serviceDom = new Intent(DialogosActivity.getContext(), servGenerarPrevParcial.class);			
					// The partial preview is rebuilt from the saved file, so this must run after
					// guardarCambios.
					DialogosActivity.getContext().startService(serviceDom);
					//recargamos la vista
					Preview.recargar();
				} catch (Exception e) {

					System.out.println("XML Pasing Excpetion = " + e);
				}
				EditorDeDescripcion.this.finish();			
			}
		});
	}

	protected String ocabia;
	protected void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,       
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "myScreenplay Voice input");
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_clipboard_manager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) 
		{ 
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
		Intent intento = new Intent(this, ClipListaDeAccions.class);
		startActivity(intento);
	}

	private void metodoPegar() {
		ArrayList<ClaseGuionNube> clipboard = mApplication.getClipBoard();
		//estraemos lo que hay en el portapapeles
		if(clipboard.size() == 0){
			Toast.makeText(this, getString(R.string.cliptoastempty), Toast.LENGTH_LONG).show();

		}else{ 
			//ahora verificamos que lo que vamos a copiar no es un diálogo entero o una secuencia

			String tipo = clipboard.get(0).getItem();
			// Only the first clipboard entry is checked. Only an action ("a") can be pasted into
			// this editor. "d" shows the dialogue message, and every other kind shows the sequence
			// message.
			if (tipo.equals("a")){
				//pegamos la acción del portapapeles en el editor
				textIn.setText(clipboard.get(0).getAct());

			}else{
				if(tipo.equals("d")){
					Toast.makeText(this, getString(R.string.cliptoastnotan, this.getText(R.string.cliptnotdia), this.getText(R.string.cliptnotacc)), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(this, getString(R.string.cliptoastnotan, this.getText(R.string.cliptnotsec), this.getText(R.string.cliptnotacc)), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for other request codes, or cancelled recognition, leave the text unchanged and
		// go on to the superclass.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)
		{ 
			// añadimos el primer resultado del reconocimiento de voz al texto original
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			EditText editacc = (EditText) findViewById(R.id.editAcc);
			// Only the first and most likely recognition result is used.
			String accion = matches.get(0);
			editacc.setText(ocabia + " " + accion);
			//colocamos el cursor al final del texto
			int position = editacc.length();
			Editable etext = editacc.getText();
			Selection.setSelection(etext, position);
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View arg0) {
		this.finish();

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//destruimos la actividad
		if(nullsec == null){
			//sin secuencia guardada recargamos el preview de secuencias
			com.solvefen.sequencemanager.Preview.recargar();
			Log.i(Dialogos.LOGTAG,"dempoixfucka");
		}else{		
			com.solvefen.dialogmanager.Preview.recargar();
		}

	}
}

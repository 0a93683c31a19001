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
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvefen.R;
import com.solvefen.clipboardmanager.ClipBoardStorage;
import com.solvefen.clipboardmanager.ClipListaDeAccions;
import com.solvefen.cloudengine.ClaseGuionNube;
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
 * Pantalla de creación dunha nova acción nunha secuencia
 */
public class nuevaAccion extends Activity implements View.OnClickListener,TextToSpeech.OnInitListener {   
	/** Clipboard storage */
	ClipBoardStorage mApplication;
	private String no_sec;
	private String tituloGuion;
	protected String ocabia;
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;//Codigo de request para o reconoedor de voz
    private ListView mList;
    EditText textIn;//Caixa de texto da acción
	Button speakButton; 
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_editor);//Mostra a layout
		
		//Colle a referencia da aplicación para o portapapeis
		mApplication = (ClipBoardStorage) getApplicationContext();
		//Lee a SharedPreference do titulo do guión con que estamos traballando
		SharedPreferences myPrefs = this.getSharedPreferences("titulo", MODE_PRIVATE);
		// Falls back to "oquesexa" when no title has been stored, so the file path built on save
		// then names a file that does not exist.
		tituloGuion = myPrefs.getString("titulo", "oquesexa");
		setTitle(tituloGuion.replace("_", " ").toUpperCase());//Mete o titulo no cartel
	    
		//Le a SharedPreference do numero de secuencia con que se está traballando
		SharedPreferences  Prefs = this.getSharedPreferences("no_sec", MODE_PRIVATE);
		// Same fallback for the sequence number; parseInt on it throws on save, and the catch
		// below tells the user without writing anything.
		no_sec = Prefs.getString("no_sec", "oquesexa");
		
		//Mostra a cabeceira da pantalla
		TextView encabezado = (TextView) findViewById (R.id.textView2);
		encabezado.setText(getText (R.string.secuencia_abrev)+ " " + no_sec + " " +
				getText(R.string.action_new_action) );
		
		
		textIn=(EditText)findViewById(R.id.editAcc);
		
		speakButton = (Button) findViewById(R.id.listen);//aserta a propiedade de Button a speakButton
		
		//Comproba se o móbil ten reconocemento de voz
	    PackageManager pm = getPackageManager();
	    
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent
		        (RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		
		if (activities.size() != 0)//SI O TEN
		{
			speakButton.setOnClickListener(this);	        
			
			// A view holds a single click listener, so this one replaces the activity set just
			// above.
			speakButton.setOnClickListener(new View.OnClickListener() {//AÑADE O LISTENER 
				@Override
		        public void onClick(View v) {//CUANDO PULSA O BOTÓN
					//obten o que tiña o edittext antes deste para axuntalo á resposta pautada
					EditText editacc = (EditText) findViewById (R.id.editAcc); 	
					// The current text is kept before recognition starts so the spoken result is
					// appended to it rather than replacing it.
					ocabia = editacc.getText().toString();
		            startVoiceRecognitionActivity();//ARRINCA A ACTIVIDADE DE RECONOCEMENTO DE VOZ
		        }
		    });
	    } 
		else //SI O VISITANTE NO TEN RECONOCEMENTO DE VOZ
		{
			// Without a recognizer the same button is reused to open the store page instead.
			speakButton.setText(R.string.sinvoz);//CAMBIA O TEXTO DO BOTON DE VOZ POR UNHA MENSAXE
			speakButton.setOnClickListener(new View.OnClickListener() {//CANDO O VISITANTE PULSA EN EL
		        @Override
		        public void onClick(View v) {	        	
					//Redirección á páxina do mercado para instalar o reconoedor de voz de Google
		            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse
		            	("https://market.android.com/details?id=com.google.android.voicesearch.x&feature=search_result"));
					startActivity(browse);	
		        }
		    });
	    }
		
		Button button = (Button) findViewById(R.id.ok);
		button.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            try{
	            	//Pilla o numero de secuencia
	        		int nosec = Integer.parseInt(no_sec)-1;
	        		
	        		//Ficheiro XML do guión
	        		File destinationFile = new File(Environment.getExternalStorageDirectory() +
	    					"/myScreenplays/scripts/"+tituloGuion);

	    			//Parser do XML
	    			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
	    			DocumentBuilder builder = fact.newDocumentBuilder();
	    			
	    			//Encapsula o XML no Document doc para seu uso posterior
	    			Document doc = builder.parse(destinationFile);
	    			//Lístame todos os nodos sec da árbore
	    			NodeList listula = doc.getElementsByTagName("sec");
	    			//Colle o nodo sec da secuencia actual
	    			Node nodulo = listula.item(nosec);
	    			
	    			String accion;//Declara a variable accion
		    		EditText editacc = (EditText) findViewById(R.id.editAcc); 	
		    		accion = editacc.getText().toString();//Colle o texto insertado na caixa
		    		
		    		boolean tenElementos;//variable boolean tenElementos
		    		
		    		//xa que o nodo ten un nodo acc e diferente de nulo?
		    		if (nodulo.getLastChild().getPreviousSibling()!= null){
		    			tenElementos=true;
		    		}
		    		else{
		    			tenElementos=false;
		    		}
		    		
		    		if (tenElementos==true){// se non é o nodo acc único
		        		Node numeralos = nodulo.getLastChild().getPreviousSibling();			
		        		// The cast throws ClassCastException if the previous sibling is not an
		        		// element, and nothing is saved.
		        		Element numeracions = (Element) numeralos;
		        		
		        		//en numeralos ten a numeración da secuencia
		        		int numeracion = Integer.parseInt(numeracions.getAttribute("n"))+1;
		        		
		        		//Variable do nodo acc e,ademáis méteselle o atributo n da posición maxima
		        		Element acc = doc.createElement("acc");
						acc.setAttribute("accion", accion);
						acc.setAttribute("n", numeracion+"");
						
						//Mete acc como hixo do nodo sec
						 nodulo.appendChild(acc);
		    		}
					else{
						//Se o nodo acc non ten hermanos ponlle número 0
						Element acc = doc.createElement("acc");
						acc.setAttribute("accion", accion); 
						// The first action of a sequence is numbered 0.
						acc.setAttribute("n","0");
						 nodulo.appendChild(acc);
					}					
					
					/*           			Salva a nova Acción				*/	      
					SharedPreferences paraofondo = 
						nuevaAccion.this.getSharedPreferences("paraofondo", 0);
							SharedPreferences.Editor editor = paraofondo.edit();
							// Committed before guardarCambios runs, so the flag stays set even if
							// that save throws.
							editor.putBoolean("paraofondo", true);
							editor.commit();
					guardarCambios.guardarCambios(doc, tituloGuion);	
		    		
	    		}catch (Exception e) {
	    	           // Any failure (missing file, bad XML, bad number) is told to the user, and the
	    	           // screen stays open with the text.
	    	           System.out.println("XML Pasing Excpetion = " + e);
	    	           Toast.makeText(nuevaAccion.this, R.string.notdone, Toast.LENGTH_LONG).show();
	    	           return;
	    	        }    
				// Reached only when the action was saved.
				finish();	
	        }
	    });
			
		/*              Botón Cancelar				*/
		
			Button boton = (Button) findViewById(R.id.del);
			boton.setText(R.string.cancel);//Cambia o texto do botón por cancelar
			boton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
					nuevaAccion.this.finish();	
				}
			});
		}
        /*      					Carga os iconos do menú		*/
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            //gardanos no menú
            getMenuInflater().inflate(R.menu.menu_clipboard_manager, menu);
            return true;
        }
        /*         Función de Router dos botóns do ActionBar 	 	*/
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                boolean handled = false;
                switch (item.getItemId()) {
                        case R.id.paste://Se pulsa o botón pegar
                                metodoPegar();
                                handled = true;
                                break;
                        case R.id.aceptar://Se pulsa o botón do portapapeis
                                iraClipBoardManager();
                                handled = true;
                                break;
                        default:
                                handled = super.onOptionsItemSelected(item);
                                break;
                }
                return handled;
        }
        
    	private void iraClipBoardManager() {
    		Intent intento = new Intent(this, ClipListaDeAccions.class);
    		startActivity(intento);
    	}
    	//CODIGO QUE PEGA
          private void metodoPegar() {
        	  
          ArrayList<ClaseGuionNube> clipboard = mApplication.getClipBoard();//Le o portapapeis
                // An empty clipboard changes nothing except showing the notice.
                if (clipboard.size() == 0) {//se está baleiro mostra aviso
                        Toast.makeText(this, getString(R.string.cliptoastempty),
                        		Toast.LENGTH_LONG).show();
                }else{
                		// Only the first clipboard entry is checked. "a" is an action, "d" a
                		// dialogue, and any other code is reported as a sequence.
                		String tipo = clipboard.get(0).getItem();
                		
                			if (!tipo.equals("a")){//Se non é accion avisa ao usuario
                				if (tipo.equals("d")){
                				
                				String mensaxe = 
                					getString(R.string.cliptoastnotan, 
                							getText(R.string.cliptnotdia),getText(R.string.cliptnotacc));
                				Toast.makeText(this,mensaxe,Toast.LENGTH_LONG).show();
                				}
                				else{//Se é secuencia avisa ao usuario
                					String mensaxe = getString(R.string.cliptoastnotan, 
                        		getText(R.string.cliptnotsec),getText(R.string.cliptnotacc));
                        Toast.makeText(this,mensaxe,Toast.LENGTH_LONG).show();
                				}
                			}else{//Se é accion pégaa
                			
                	
                		// Replaces whatever is in the box instead of appending.
                		textIn.setText(clipboard.get(0).getAct());//Pass the content to EditText
                	
            }
        }
          }
 
        /**
         * Arrinca o reconoemento de voz
         */
      protected void startVoiceRecognitionActivity() 
          {
          
    	  Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
         	  intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                  RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    	  intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "myScreenplay Voice input");
    	  
                 startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
          }

         @Override
         protected void onActivityResult(int requestCode, int resultCode, Intent data) 
          {
          // Cancelled or foreign results leave the text box untouched.
          if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)
          	{
              // Strings the recognizer thought it could have heard
              ArrayList<String> matches = data.getStringArrayListExtra
              		(RecognizerIntent.EXTRA_RESULTS);
              //colle o texto que hai no cadro de texto
      		EditText editacc = (EditText) findViewById (R.id.editAcc);
      		
              //colle o primeiro resultado coincidente
      		String accion = matches.get(0);
      		//Mete textoviello+" "+nuevotexto
      		editacc.setText(ocabia+" "+accion);
      		// Moves the cursor to the end so typing continues after the dictated text.
      		int position = editacc.length();
      		editacc.setSelection(position);
          	}
             super.onActivityResult(requestCode, resultCode, data);
          }

    		@Override
    		public void onInit(int status) {
    		}

    		@Override
    		public void onClick(View arg0) {
    		}
    		
    		@Override
    		protected void onDestroy(){
    			super.onDestroy();
    			// Runs on every close, both after saving and after Cancel.
    			Preview.recargar();
    		}
    		
}

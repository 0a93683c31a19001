/*
 * Exports the current screenplay as a file under external storage and offers it through a share
 * chooser. onCreate derives the output path from the stored title and starts InitTask. In the
 * background, the task first loads format templates from the celtx XML resource into objetoceltx.
 * serializarCeltx then fills those templates with author details and the script's scenes and
 * writes the HTML, after which Compress is run on the asset entries and the .celtx path. Loading
 * the templates must come before serialization, since every String.format call uses them; the
 * activity finishes once the task completes.
 */
package com.solvefen.thirdparties;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.solvefen.R;
import com.solvefen.helpers.objetoLaTex;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CeltxGenerator extends Activity {
	
	private static String LOGTAG;
	private String documento;
    private AssetManager assets;
	protected InitTask initTask;
	ClaseCeltx objetoceltx=new ClaseCeltx();
	boolean feito;
	
    String[] files = {"local.rdf","project.rdf","scratch-NJR.html"};
    private String file=null;
    objetoLaTex latex=new objetoLaTex();
	String text;
	TextView tv;
	String tituloGuion=null;
	String nomeArquivo = null;
	String fadein="FADE IN:";
	private String intext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stored title keeps its underscores when serializarCeltx locates the script file,
		// while nomeArquivo, with underscores turned into spaces, names the exported file. For
		// example, my_film reads scripts/my_film and writes my film.celtx.
		tituloGuion = this.getSharedPreferences("titulo", Context.MODE_PRIVATE).getString("titulo", "oquesexa");
		nomeArquivo = tituloGuion.replace("_", " ");
		file=Environment.getExternalStorageDirectory()+"/myScreenplays/"+nomeArquivo+".celtx";
		setContentView(R.layout.latexport);
		TextView tv = (TextView)findViewById(R.id.textView1);
		tv.setText(R.string.celtx_exporting);
		assets=getAssets();
		initTask = new InitTask();
	   	initTask.execute(new Context[] {this});
	}
	
	/**
	 * Copies the attributes cabecera1 to cabecera9 of the celtx element into the matching estilo
	 * slots and ignores other attributes. Any exception ends the scan silently, leaving the
	 * remaining slots as they were.
	 */
	public void obterCabeceiras(){
		XmlPullParser parser = getResources().getXml(R.xml.celtx);
		try{
			while(parser.next()!=XmlPullParser.END_DOCUMENT){
				String tag = parser.getName();
				if(tag!=null && tag.equals("celtx")){
					int count = parser.getAttributeCount();
					for(int i=0;i<count;i++){
						String nom = parser.getAttributeName(i);
						String value = parser.getAttributeValue(i);
						if(nom!=null && nom.equals("cabecera1")){
							objetoceltx.setEstilo1(value);
						}else if(nom!=null && nom.equals("cabecera2")){
							objetoceltx.setEstilo2(value);
						}else if(nom!=null && nom.equals("cabecera3")){
							objetoceltx.setEstilo3(value);
						}else if(nom!=null && nom.equals("cabecera4")){
							objetoceltx.setEstilo4(value);
						}else if(nom!=null && nom.equals("cabecera5")){
							objetoceltx.setEstilo5(value);
						}else if(nom!=null && nom.equals("cabecera6")){
							objetoceltx.setEstilo6(value);
						}else if(nom!=null && nom.equals("cabecera7")){
							objetoceltx.setEstilo7(value);
						}else if(nom!=null && nom.equals("cabecera8")){
							objetoceltx.setEstilo8(value);
						}else if(nom!=null && nom.equals("cabecera9")){
							objetoceltx.setEstilo9(value);
						}
					}
				}
			}
		}catch (Exception e) {
		}

	}

	protected class InitTask extends AsyncTask<Context, Integer, String>
	{
		@Override
		protected String doInBackground(Context... args) {
			
			obterCabeceiras();
			
            // Serialization failures are only printed, so the zip and share steps still run
            // afterwards.
            try {
				serializarCeltx();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}

			Compress cp=new Compress(files, file, assets);
			cp.zip();
			
	        Intent share = new Intent("android.intent.action.SEND");
	        share.setType("application/zip");
	        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+Environment.
	        		getExternalStorageDirectory()+"/myScreenplays/"+
					nomeArquivo+".celtx"));
			startActivity(Intent.createChooser(share, getText(R.string.sendyourscript)));
	        
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			finish();
		}
	}
	public void serializarCeltx() throws IOException, XmlPullParserException{
		StringBuilder esti=new StringBuilder();
		// estilo1 receives the upper-cased title. estilo2 receives the localized "by" text
		// followed by author, street, postcode/city, phone and email from the default preferences,
		// each falling back to a fixed placeholder when unset.
		esti.append(String.format(objetoceltx.estilo1,this.tituloGuion.toUpperCase()));
		SharedPreferences shared = 
			PreferenceManager.getDefaultSharedPreferences(this);
		String autor = shared.getString("editNamePref", "autor");
		String calle = shared.getString("edit_street_number", "callenumeropiso");
		String cp = shared.getString("edit_cp_city", "CPprovincia");
		String tf = shared.getString("editTfnPref", "telefono");
		String eMail = shared.getString("editEmailPref", "email");
		String texto = getString(R.string.by);
		esti.append(String.format(objetoceltx.estilo2,texto,autor,calle,cp,tf,eMail));
		String dianoche;
		String location;
		String transicion;
		String personaxe;
		String dialogo;
		String acotacion;
		File arquivoGuion = new File(Environment.
				getExternalStorageDirectory()+"/myScreenplays/scripts/"+this.tituloGuion);
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new FileReader(arquivoGuion));
        int eventType = xpp.getEventType();
        int nsec=0;
        // The do-while tests the current event before advancing, so the first event the parser
        // reports is examined as well.
        do{
        	if(eventType == XmlPullParser.START_TAG) {
        		String tag = xpp.getName();
        		if(tag!=null && tag.equals("sec")){
            		nsec++;
            		// Scene attributes are read by position: index 1 is e for exterior, 2 is the
            		// location, 3 is d for day, and 5 is the transition index. For example, e,
            		// PARK, d, 0 as the first scene yields heading number 1 with the exterior,
            		// PARK and day strings joined by spaces, and no transition line.
            		if(xpp.getAttributeValue(3).equals("d")){
           				dianoche=getString(R.string.day);
           			}else{
           				dianoche=getString(R.string.night);
           			}
            		location = xpp.getAttributeValue(2);
					if(xpp.getAttributeValue(1).equals("e")){
           				intext=getString(R.string.exterior);
           			}else{
           				intext=getString(R.string.interior);
           			}
           			transicion=xpp.getAttributeValue(5);
           			esti.append(String.format(objetoceltx.estilo4, nsec,intext+" "+location+" "+dianoche));
           			// A transition of 0 means none; any other value is parsed as an index into the
           			// transitions array and emitted through estilo9 with a trailing colon.
           			if(!transicion.equals("0")){
           				String[] transitions = getResources().getStringArray(R.array.transitions);
           			    esti.append(String.format(objetoceltx.estilo9, transitions[Integer.parseInt(transicion)]+":"));
           			}
        		}else if(tag!=null && tag.equals("acc")){
        			acotacion=xpp.getAttributeValue(0);
        			esti.append(String.format(objetoceltx.estilo7,acotacion));
        		}else if(tag!=null && tag.equals("dia")){
            		personaxe = xpp.getAttributeValue(0);
            		acotacion= xpp.getAttributeValue(1);
            		dialogo = xpp.getAttributeValue(2);
            		esti.append(String.format(objetoceltx.estilo5,personaxe));
    				// The parenthetical is emitted through estilo8 only when it is non-empty; the
    				// character name and the dialogue are always written.
    				if(!(acotacion.length()==0)){
    					esti.append(String.format(objetoceltx.estilo8,acotacion));
    				}
            		esti.append(String.format(objetoceltx.estilo6,dialogo));	
        		}
        	}
        	eventType = xpp.next();
        }while (eventType!=XmlPullParser.END_DOCUMENT);

        // Appended last, after every scene, action and dialogue element has been emitted.
        esti.append(objetoceltx.estilo3);
        File newTextFile = new File(Environment.
        		getExternalStorageDirectory()+"/myScreenplays/script-NJR.html");
		// Each export overwrites script-NJR.html in myScreenplays.
		FileWriter fw = new FileWriter(newTextFile);
		fw.write(esti.toString());
		fw.close();	
	}
}

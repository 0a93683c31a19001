/*
 * Turns a screenplay saved as XML on external storage into a Final Draft .fdx file and then offers
 * that file for sharing. On creation the activity reads the script title from preferences and
 * starts a background task. That task first loads the XML template fragments from a bundled
 * resource into the shared finaldraft object. It then streams the script's scene, action and
 * dialogue elements through those templates into one string, adds a title page built from the
 * user's contact preferences, and writes the file. The templates must be loaded before
 * serializing, because every piece of output is formatted from them.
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
import android.text.TextUtils;
import android.widget.TextView;

import com.solvefen.R;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FinalDraftGenerator extends Activity{
	
	private static String LOGTAG;
	private AssetManager am;
	
	private String documento;
	TextView tv;
	String text;
	boolean feito;
	/**
	 * Holds the interior or exterior label of the scene being read; each "sec" element overwrites
	 * it.
	 */
	private String intext;
	
	protected InitTask initTask;
	/**
	 * Written only by obterCabeceiras and read by serializarFinalDraft; its estilo fields are
	 * String.format templates, so each one's placeholders must match the arguments passed to it.
	 */
	ClaseFinaldraft finaldraft=new ClaseFinaldraft();;
	/**
	 * Name of the source file under myScreenplays/scripts; nomeArquivo is the same name with
	 * underscores turned to spaces, e.g. "my_film" is written as "my film.fdx".
	 */
	String tituloGuion=null;
	String nomeArquivo=null;
	String fadein="FADE IN:";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = getSharedPreferences("titulo", MODE_PRIVATE);
		// When no title has been stored, the fallback "oquesexa" is used as the file name.
		tituloGuion=settings.getString("titulo", "oquesexa");
	    nomeArquivo=tituloGuion.replace("_", " ");
	    
		setContentView(R.layout.latexport);
		
		TextView tx=(TextView)findViewById(R.id.textView1);
		tx.setText(R.string.finaldraft_exporting);
		am=this.getAssets();
		initTask = new InitTask();
		// The activity passes itself as the Context argument, but doInBackground never reads its
		// parameters.
		initTask.execute(this);
	}
	
	/**
	 * Scans the bundled finaldraft XML resource for the element named "finaldraft" and copies its
	 * attributes into the template slots.
	 */
	public void obterCabeceiras(){
		XmlPullParser parser = getResources().getXml(R.xml.finaldraft);
		try {
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				String nome=parser.getName();
				if(nome!=null){
					if(nome.equals("finaldraft")){
						// getAttributeCount returns -1 for anything but a start tag, so this loop
						// only runs on the element's opening tag.
						int atributos=parser.getAttributeCount();
						for(int i=0;i<atributos;i++){
							String nomeatributo=parser.getAttributeName(i);
							String valoratributo=parser.getAttributeValue(i);
							if(nomeatributo!=null && nomeatributo.equals("cabecera1")){
								finaldraft.setEstilo1(valoratributo);
							}
							else if(nomeatributo!=null && nomeatributo.equals("cabecera2")){
								finaldraft.setEstilo2(valoratributo);
							}
							else if(nomeatributo!=null && nomeatributo.equals("cabecera3")){
								finaldraft.setEstilo3(valoratributo);
							}
							else if(nomeatributo!=null && nomeatributo.equals("cabecera4")){
								finaldraft.setEstilo4(valoratributo);
							}
							else if(nomeatributo!=null && nomeatributo.equals("cabecera5")){
								finaldraft.setEstilo5(valoratributo);
							}
							else if(nomeatributo!=null && nomeatributo.equals("cabecera6")){
								finaldraft.setEstilo6(valoratributo);
							}
							else if(nomeatributo!=null && nomeatributo.equals("cabecera7")){
								finaldraft.setEstilo7(valoratributo);
							}
							else if(nomeatributo!=null && nomeatributo.equals("cabecera8")){
								finaldraft.setEstilo8(valoratributo);
							}
							else if(nomeatributo!=null && nomeatributo.equals("cabecera9")){
								finaldraft.setEstilo9(valoratributo);
							}
							else if(nomeatributo!=null && nomeatributo.equals("cabecera10")){
								finaldraft.setEstilo10(valoratributo);
							}
							else if(nomeatributo!=null && nomeatributo.equals("cabecera11")){
								finaldraft.setEstilo11(valoratributo);
							}
							else if(nomeatributo!=null && nomeatributo.equals(getString(R.string.cabecerafinal))){
								finaldraft.setEstilo13(valoratributo);
							}	
						}
					}
				}
			}
		}
		catch(Exception e){
			
		}
	}
	/**
	 * Output order is: estilo1 and estilo2, then one block per scene, action or dialogue element
	 * in document order, then estilo3, the title page and estilo13.
	 */
	public void serializarFinalDraft() throws IOException, XmlPullParserException{
        
		StringBuilder sb = new StringBuilder();
		sb.append(finaldraft.estilo1);
		sb.append(finaldraft.estilo2);
		
        XmlPullParser parser2;
				
		// obtemos el arquivo fuente con el guion a traves del titulo
		File file = new File(Environment.getExternalStorageDirectory()+"/myScreenplays/scripts/"+tituloGuion);
		String dianoche=null;
		String location=null;
		String transition=null;
	    //obtener eventos xml desde el file de xml a traves del parser
	    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    
	    parser2 = factory.newPullParser();
	    FileReader lector = new FileReader(file);
	    parser2.setInput(lector);
	    
	    // The first event is START_DOCUMENT, so the do-while handles it as a no-op and then
	    // advances.
	    int eventType = parser2.getEventType();
	    

	    String nombre_personaje=null;
	    String dialogo=null;
	    do {
	    	//recorremos cada evento
	         switch (eventType) {
	         case XmlPullParser.START_TAG:
	        	 String nombreetiqueta=parser2.getName();
	        	 if(nombreetiqueta!=null && nombreetiqueta.equals("sec")){
	        		 // Scene attributes are read by position: index 1 is interior or exterior, 2
	        		 // is the location, 3 is day or night and 5 is the transition. Any value other
	        		 // than "d" means night, and any value other than "e" means interior.
	        		 String ddn=parser2.getAttributeValue(3);
						if(ddn.equals("d")){
							dianoche=this.getString(R.string.day);
						}
						else{
							dianoche=this.getString(R.string.night);
						}
						
						location=parser2.getAttributeValue(2);
						String locationint = parser2.getAttributeValue(1);
						if(locationint.equals("e")){
							intext=this.getString(R.string.exterior);
						}
						else{
							intext=this.getString(R.string.interior);
						}
						
						transition=parser2.getAttributeValue(5);
						
						// Ampersands are escaped because the result is XML. For example, "Bar &
						// Grill" becomes "Bar &amp; Grill" inside the heading "<intext> <location>
						// - <daynight>".
						sb.append(String.format(finaldraft.estilo4, new StringBuilder().append(intext).append(" ").append(location.replace("&", "&amp;")).append(" - ").append(dianoche).toString()));
					if(!transition.equals("0")){
						// the scene has a transition
						String[] transitions=getResources().getStringArray(R.array.transitions);
						// The transition value indexes the transitions array; e.g. "2" yields
						// transitions[2] plus ":", formatted through estilo9.
						sb.append(String.format(finaldraft.estilo9, new StringBuilder().append(transitions[Integer.parseInt(transition)]).append(":").toString()));
					}
	        	}
	        	else if(nombreetiqueta!=null && nombreetiqueta.equals("acc")){
	        		String accion=parser2.getAttributeValue(0);
					sb.append(String.format(finaldraft.estilo5, accion.replace("&", "&amp;")));
					
	        	}
	        	else if(nombreetiqueta!=null && nombreetiqueta.equals("dia")){
	        		// Newlines are stripped from the character name and the parenthetical but kept
	        		// in the dialogue text.
	        		nombre_personaje=parser2.getAttributeValue(0).replace("\n", "").replace("&", "&amp;");
					String actuacion=parser2.getAttributeValue(1).replace("\n", "").replace("&", "&amp;");
					dialogo=parser2.getAttributeValue(2).replace("&", "&amp;");
					
					sb.append(String.format(finaldraft.estilo6, nombre_personaje));
					// The parenthetical template estilo7 is emitted only for a non-empty value, so
					// a line with no direction goes straight from name to dialogue.
					if(!(actuacion.length()==0)){
						sb.append(String.format(finaldraft.estilo7, actuacion));
					}
					sb.append(String.format(finaldraft.estilo8, dialogo));
	        	}
	            break;
	         case XmlPullParser.TEXT:
	             break;
	         case XmlPullParser.END_TAG:
	             break;

	         default:
	             break;
	         }
	         eventType = parser2.next();
	       } while (eventType != XmlPullParser.END_DOCUMENT);
	    lector.close();
	    
	    // estilo3 closes the script body before the title-page templates begin.
	    sb.append(finaldraft.estilo3);
	    
	    //CABECERA FINAL
	    sb.append(finaldraft.estilo10);
	    // Each contact field falls back to a fixed placeholder word when its preference was never
	    // set.
	    SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);
	    String author=preferences.getString("editNamePref", "autor");
		String direccion=preferences.getString("edit_street_number","callenumeropiso");
		String cpyciudad=preferences.getString("edit_cp_city","CPprovincia");
		String telefono=preferences.getString("editTfnPref", "telefono");
		String mail=preferences.getString("editEmailPref", "email");
		
	    // estilo11 is given seven values in this order: title, "by", author, street,
	    // postcode/city, phone and email.
	    // The values are escaped, as they are XML text too.
	    sb.append(String.format(finaldraft.estilo11, TextUtils.htmlEncode(nomeArquivo.toUpperCase()),this.getString(R.string.by),TextUtils.htmlEncode(author),
	    		TextUtils.htmlEncode(direccion),TextUtils.htmlEncode(cpyciudad),TextUtils.htmlEncode(telefono),TextUtils.htmlEncode(mail)));
	    // A resource string is inserted verbatim between the title page and the closing template
	    // estilo13.
	    sb.append(getString(R.string.smarttypesfd));
	    sb.append(finaldraft.estilo13);
	    
	    //esctribir en el file definitivo
	    File arquivoFdx=new File(Environment.getExternalStorageDirectory() + "/myScreenplays/"+  nomeArquivo +".fdx");
        // FileWriter replaces any earlier export with the same name.
        FileWriter fw=new FileWriter(arquivoFdx);
        fw.write(sb.toString());
        fw.close();
	}
	
	protected class InitTask extends AsyncTask<Context, Integer, String> { 

		@Override
		protected String doInBackground(Context...params) { 
			obterCabeceiras();
			try {
				serializarFinalDraft();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("application/xml");
			// This path must match the one written in serializarFinalDraft.
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+Environment.getExternalStorageDirectory() + "/myScreenplays/"+  nomeArquivo +".fdx"));
			startActivity(Intent.createChooser(sharingIntent, getText(R.string.sendyourscript)));
			return null;
		}

		@Override 
		protected void onPostExecute(String result){ 
			super.onPostExecute(result);
			// Closes the export screen once the background work returns.
			finish();	
		}

	}
}

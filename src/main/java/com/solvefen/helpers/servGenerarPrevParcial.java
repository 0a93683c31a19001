/*
 * Builds an XHTML preview of one scene of a screenplay each time the service is started, then asks
 * the scene preview to reload and stops itself. onStartCommand reads the script title, then
 * objetizarHTML fills the shared html holder with five CSS strings from an XML resource. Only
 * after that does generarPreviewTotal write them into the head. generarPreviewTotal then pulls
 * through the script file, finds the sec element whose numero matches the stored scene number, and
 * writes its heading, transition, actions and dialogues. Each of these is wrapped in a
 * custom-scheme link that carries the values an editor needs.
 */
package com.solvefen.helpers;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.solvefen.R;
import com.solvefen.dialogmanager.DialogosActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Started-only service: it holds no binding, and each start rewrites the same output file.
 */
public class servGenerarPrevParcial extends Service {
	
	private String tituloGuion;
	private String por=null;
	private String nomeArquivo;
	/**
	 * Shared between the two steps: objetizarHTML sets the styles and generarPreviewTotal reads
	 * them, so calling them in the other order would write the holder's earlier values.
	 */
	objetoHTML html=new objetoHTML();
	private static final String LOGTAG = "iLogo";

	@Override
	public void onCreate() {
		super.onCreate();	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If no title was saved, the default name is used both as the document title and as the
		// script file name.
		SharedPreferences titulo = getSharedPreferences("titulo", MODE_PRIVATE);
		tituloGuion = titulo.getString("titulo", "oquesexa");
		por = this.getString(R.string.holla);
		
		// Used only as the visible title; for example "mi_guion" becomes "mi guion", while the
		// script file is still opened by the underscored name.
		nomeArquivo=tituloGuion.replace("_", " ");
		
		objetizarHTML();
		generarPreviewTotal();
		// The scene preview shows the file once it is written.
		com.solvefen.dialogmanager.Preview.recargar();
				
		return super.onStartCommand(intent, flags, startId);
	}
	

	
	private void generarPreviewTotal() {
		// The path is fixed, so each run overwrites the previous partial preview. createNewFile
		// only adds the file when it is missing, and the FileOutputStream below truncates it.
		File newxmlfile= new File(Environment.getExternalStorageDirectory() + "/myScreenplays/" + "partial_preview" + ".xhtml");          
        try{
        newxmlfile.createNewFile();
        }catch(IOException e){
        }
        
        FileOutputStream fileos=null;        
        try{
            fileos = new FileOutputStream(newxmlfile);
        } catch(FileNotFoundException e){
        	
        }
        //Creamos el serializer
        XmlSerializer serializer= Xml.newSerializer(); 
        
		//Segun el autor
        SharedPreferences datosPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	String autor = datosPreferences.getString("editNamePref","autor"); 
    	SharedPreferences datosDireccion = PreferenceManager.getDefaultSharedPreferences(this);
    	String direccion = datosDireccion.getString("edit_street_number","callenumeropiso"); 
    	SharedPreferences datosCPCiudadPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	String CPprovincia = datosCPCiudadPreferences.getString("edit_cp_city","CPprovincia"); 
    	SharedPreferences datosTfnPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	String tfn = datosTfnPreferences.getString("editTfnPref","telefono"); 
    	SharedPreferences datosEmailPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	String email = datosEmailPreferences.getString("editEmailPref","email"); 
        
    	try{
			// startDocument(null, true) writes a standalone declaration using the encoding set
			// here, and indentation is switched on before any tag is written.
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, true);
		    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		    serializer.startTag(null, "html");
		    serializer.attribute(null, "xmlns", "http://www.w3.org/1999/xhtml");
		    serializer.startTag(null, "head");
		    	serializer.startTag(null, "title");
		    	serializer.text(nomeArquivo);
		    	serializer.endTag(null, "title");
		    		    	
	    	serializer.startTag(null, "meta");
	    	serializer.attribute(null, "http-equiv", "Content-Type");
	    	serializer.attribute(null, "content", "text/html; charset=UTF-8");
	    	serializer.endTag(null, "meta");
	    	
	    	// Five style blocks are written in resource order: the first has no media attribute
	    	// and so applies everywhere, then screen, print, print, screen, so later blocks
	    	// override earlier ones for the same medium.
	    	serializer.startTag(null, "style");
	    	serializer.attribute(null, "type", "text/css");
	    	serializer.text(html.getEstilo1());
		    serializer.endTag(null, "style");
		    
		    serializer.startTag(null, "style");
	    	serializer.attribute(null, "type", "text/css");
	    	serializer.attribute(null, "media", "screen");
	    	serializer.text(html.getEstilo2());
	    	serializer.endTag(null, "style");
		    
	    	serializer.startTag(null, "style");
	    	serializer.attribute(null, "type", "text/css");
	    	serializer.attribute(null, "media", "print");
	    	serializer.text(html.getEstilo3());
	    	serializer.endTag(null, "style");
	    	
	    	serializer.startTag(null, "style");
	    	serializer.attribute(null, "type", "text/css");
	    	serializer.attribute(null, "media", "print");
	    	serializer.text(html.getEstilo4());
	    	serializer.endTag(null, "style");
	    	
	    	serializer.startTag(null, "style");
	    	serializer.attribute(null, "type", "text/css");
	    	serializer.attribute(null, "media", "screen");
	    	serializer.text(html.getEstilo5());
		    serializer.endTag(null, "style");
		    
		    
		    serializer.endTag(null, "head");
		    
		    serializer.startTag(null, "body");
		    
		    
		    // Opened by the raw title with underscores, unlike the title text above.
		    File destinationFile=new File(Environment.getExternalStorageDirectory() + "/myScreenplays/" + "scripts" 
		    		+ "/" + tituloGuion);
			XmlPullParserFactory fabrica = XmlPullParserFactory.newInstance();
			fabrica.setNamespaceAware(true);
			XmlPullParser xpp = fabrica.newPullParser();
			FileReader lector = new FileReader(destinationFile);
			xpp.setInput(lector);
			int eventType = xpp.getEventType();
			// The scene number comes from DialogosActivity's context rather than this service's,
			// so that static context must already be set. If no number is stored, the default
			// matches no sec and the body stays empty.
			SharedPreferences secuenciaPref = DialogosActivity.getContext().getSharedPreferences("no_sec", MODE_PRIVATE);
			String no_sec = secuenciaPref.getString("no_sec", "oquesexa");
			
				try{
					// getName is null for text events, which is why each name check tests for
					// null.
					while (xpp.next()!=XmlPullParser.END_DOCUMENT) {	//document loop
						
							String name = xpp.getName();
							eventType = xpp.getEventType();
							
							if (eventType==XmlPullParser.START_TAG){
								
							if (name != null && name.equals("sec")) {
								// Relies on attribute positions: 0 numero, 1 interior flag, 2
								// location, 3 day flag, 4 id, 5 transition. Any flag other than
								// "i" gives exterior, and any other than "d" gives night.
								if(xpp.getAttributeName(0).equals("numero") && xpp.getAttributeValue(0).equals(no_sec)) {									
									String intext, dianoche;
									
									if (xpp.getAttributeValue(1).equals("i")){
										intext = this.getString(R.string.interior);
									} else{
										intext = this.getString(R.string.exterior);
									}
									
									if (xpp.getAttributeValue(3).equals("d")){
										dianoche = this.getString(R.string.day);
									} else{
										dianoche = this.getString(R.string.night);
									}
									
									String location=xpp.getAttributeValue(2); 
									String transition=xpp.getAttributeValue(5);
									String id = xpp.getAttributeValue(4);
									serializer.startTag(null, "a");
									// Text values are %-encoded: the editor reads the link's decoded
									// path segments, so a "/", "%" or "#" in them stays in its field.
									serializer.attribute(null, "href", "com.editorcabeceras://"+no_sec+"/"+
																		xpp.getAttributeValue(1)+"/"+Uri.encode(location)+"/"+
																		xpp.getAttributeValue(3)+"/"+transition+"/"+id);
									
									
									serializer.startTag(null, "p");
									serializer.attribute(null, "class", "sceneheading");
									serializer.text(no_sec+": "+intext+" "+location+" "+dianoche);
									serializer.endTag(null, "p");
									
									// Transition "0" writes nothing. "5" is written with the
									// action class instead of the transition class. Any other
									// value indexes the transitions array, and a non-numeric or
									// out-of-range value throws into the catch below, which ends
									// the scan.
									if(!transition.equals("0")){
										String[] transitions = getResources().getStringArray(R.array.transitions);
										
										if(!transition.equals("5")){
											serializer.startTag(null, "p");
											serializer.attribute(null, "class", "transition");
											serializer.text(transitions[Integer.parseInt(transition)]+":");
											serializer.endTag(null, "p");
										}else{
											serializer.startTag(null, "p");
											serializer.attribute(null, "class", "action");
											serializer.text(transitions[5]+":");
											serializer.endTag(null, "p");
										}
										
									}
									serializer.endTag(null,"a");
									// nextTag moves to the next child start tag or to this sec's
									// end tag, which ends the loop. The nextTag at the end of the
									// body steps over the child's own end tag, so acc and dia must
									// be empty elements. Non-blank text between them makes nextTag
									// throw.
									while(xpp.nextTag()!=XmlPullParser.END_TAG){		//secs loop
										name=xpp.getName();
										// eventType still holds the sec's START_TAG, so this body
										// runs exactly once per child, and break only skips
										// writing a nested sec.
										for (int i=0, n=eventType==XmlPullParser.START_TAG?1:0;i<n;i++){
											if(name != null && name.equals("sec")){break;}
											if (name != null && name.equals("acc")){
												// Attribute 0 is the action text and 1 its id; the
												// last path segment is always "dos".
												String texto=xpp.getAttributeValue(0);
												serializer.startTag(null, "p");
												serializer.attribute(null, "class", "action");
												serializer.startTag(null, "a");
												// "?" is sent as "*", which the editor turns back
												// into "?".
												serializer.attribute(null, "href", "com.editoraccion://"+no_sec+"/"
														+xpp.getAttributeValue(1)+"/"+Uri.encode(texto.replace("?", "*"))+"/"+"dos");
												serializer.text(texto);
												serializer.endTag(null,"a");
												serializer.endTag(null, "p");
											}else if(name != null && name.equals("dia")){
												/*Dialogos*/
												String personaje=xpp.getAttributeValue(0),
													   acotacion=xpp.getAttributeValue(1),
													   dialogo=xpp.getAttributeValue(2);
												


												serializer.startTag(null, "p");
												serializer.attribute(null, "class", "bloque");
									  			serializer.startTag(null, "a");
									  			
									  			if(acotacion.equals("")){
									  				serializer.attribute(null, "href", "com.editordialogo://"+no_sec+"/"
									  						+xpp.getAttributeValue(3)+"/"+Uri.encode(personaje)+"/"+Uri.encode(acotacion)+" "+"/"+
											  				Uri.encode(dialogo.replace("?", "*")));
									  			}else{
													serializer.attribute(null, "href", "com.editordialogo://"+no_sec+"/"
									  						+xpp.getAttributeValue(3)+"/"+Uri.encode(personaje)+"/"+Uri.encode(acotacion)+"/"+
											  				Uri.encode(dialogo.replace("?", "*")));
									  			}
												
												serializer.startTag(null, "p");
												serializer.attribute(null, "class", "character");
												serializer.text(personaje);
												serializer.endTag(null, "p");
												serializer.startTag(null, "p");
												serializer.attribute(null, "class", "parenthetical");
												serializer.text(acotacion);
												serializer.endTag(null, "p");
												serializer.startTag(null, "p");
												serializer.attribute(null, "class", "dialog");
												serializer.text(dialogo);
												serializer.endTag(null, "p");
												serializer.endTag(null,"a");
												serializer.endTag(null, "p");
											}
										}
										xpp.nextTag();
									}
									
								}		
								


							
							}}}}catch (Exception e){}
							// Reached both after a full scan and after any error inside it, so a
							// scene that fails partway still yields a closed, well-formed document
							// with whatever was written so far.
							lector.close();
							serializer.endTag(null, "body");
							serializer.endTag(null,"html");
							serializer.endDocument();
							serializer.flush();
							fileos.close();
							this.stopSelf();
			}catch (Exception e){
				// A script that cannot be opened leaves no half-written preview, and the service stops.
				newxmlfile.delete();
				this.stopSelf();
			}
			}

	

	/**
	 * Only the html element's attributes named style to style5 are kept, mapped to estilo1 to
	 * estilo5; other names are ignored. On the html end tag getAttributeCount returns -1, so the
	 * loop is skipped. Any exception stops reading and leaves earlier values in place.
	 */
	private void objetizarHTML() {
		XmlPullParser xpp =  getResources().getXml(R.xml.exp_html);
		try{
			while (xpp.next()!=XmlPullParser.END_DOCUMENT) {

				String name=xpp.getName();

				if (name != null && name.equals("html")){
					int n=xpp.getAttributeCount();

					for (int i=0;i<n;i++){
						String attrName=xpp.getAttributeName(i);
						String attrValue = xpp.getAttributeValue(i);

						if (attrName!=null && attrName.equals("style")){
							html.setEstilo1(attrValue);
						}else if (attrName!=null && attrName.equals("style2")){
							html.setEstilo2(attrValue);
						}else if (attrName!=null && attrName.equals("style3")){
							html.setEstilo3(attrValue);
						}else if (attrName!=null && attrName.equals("style4")){
							html.setEstilo4(attrValue);
						}else if (attrName!=null && attrName.equals("style5")){
							html.setEstilo5(attrValue);
						}
					}				

				}
			}

		}catch (Exception e) {

		}
	}
	
	
	/**
	 * Returning null means clients cannot bind; the service only runs through start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {	
		return null;
	}

}

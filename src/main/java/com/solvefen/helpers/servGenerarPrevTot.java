/*
 * Builds an XHTML preview of the whole current script, writes it to myScreenplays/preview.xhtml on
 * external storage, and then stops itself. onStartCommand reads the script title from the "titulo"
 * preferences. It next fills the shared objetoHTML with five CSS blocks from the exp_html XML
 * resource, and only then writes the page, whose head embeds those styles. The body starts with a
 * title page built from the contact preferences and a page break. After that comes one block for
 * each sec, acc and dia element pulled from the script file, each wrapped in a link whose
 * custom-scheme URL carries the values needed to reopen that element.
 */
package com.solvefen.helpers;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import com.solvefen.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class servGenerarPrevTot extends Service {

	/**
	 * Filled by objetizarHTML and read by generarPreviewTotal when it writes the style elements,
	 * so the two must run in that order.
	 */
	objetoHTML html = new objetoHTML();
    private static final String LOGTAG = "iLogo";
    /**
     * Script file name under myScreenplays/scripts; it is used unchanged to open the file and,
     * with underscores turned into spaces, as the displayed title.
     */
    private String tituloGuion;
    private String por = null;
    private String nomeArquivo;
    /**
     * Number of the most recent sec seen while parsing; the acc and dia links that follow use it,
     * so each carries the number of the sec above it.
     */
    private String numero;

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound; a null binder gives binding clients nothing to call.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Mode 0 is MODE_PRIVATE; when no title was saved, a fixed default string is used as the
		// file name.
		SharedPreferences settings = getSharedPreferences("titulo", 0);
        tituloGuion = settings.getString("titulo", "oquesexa");
        por = getString(R.string.holla);
        // Underscores become spaces only for display: "mi_guion" gives the title "mi guion", while
        // the file read is still "mi_guion".
        nomeArquivo = tituloGuion.replace("_", " ");

        // Styles have to be loaded before the page is written, because the head copies them from
        // html.
        objetizarHTML();
		generarPreviewTotal();
		// The whole-script preview shows the file once it is written.
		com.solvefen.sequencemanager.Preview.recargar();
		Log.i("iLogo","ilogo "+getString(R.string.holla));
		// All the work above runs synchronously inside this call, and generarPreviewTotal has
		// already called stopSelf by the time it returns.
		return super.onStartCommand(intent, flags, startId);

	}

	private void generarPreviewTotal() {

        // The path is fixed, so each run replaces the previous preview; errors from creating or
        // opening the file are caught and dropped at this point.
        File newxmlfile = new File(Environment.getExternalStorageDirectory()+"/myScreenplays/preview.xhtml");

		    try{
		      newxmlfile.createNewFile();
		    }catch(IOException e){}

		    FileOutputStream fileos = null;        

		    try{
		      fileos = new FileOutputStream(newxmlfile);
		    }catch(FileNotFoundException e){}

		    XmlSerializer serializer = Xml.newSerializer();
            // Five contact values for the title page, each falling back to its string resource
            // when the preference was never set.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            String autor = pref.getString("editNamePref",getString(R.string.prefs_name_default));
            pref = PreferenceManager.getDefaultSharedPreferences(this);
            String calle = pref.getString("edit_street_number",getString(R.string.prefs_street_number_default));
            pref = PreferenceManager.getDefaultSharedPreferences(this);
            String cp = pref.getString("edit_cp_city",getString(R.string.prefs_state_ZIP_default));
            pref = PreferenceManager.getDefaultSharedPreferences(this);
            String tf = pref.getString("editTfnPref",getString(R.string.prefs_phone_number_default));
            pref = PreferenceManager.getDefaultSharedPreferences(this);
            String eMail = pref.getString("editEmailPref",getString(R.string.prefs_email_default));
		    try{
		      serializer.setOutput(fileos,"UTF-8");
		      // Writes the XML declaration with standalone set to true.
		      serializer.startDocument(null,Boolean.valueOf(true));
		      // Turns on line breaks and indentation for all the markup written after this point.
		      serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",true);

		      serializer.startTag(null,"html");
		      serializer.attribute(null, "xmlns", "http://www.w3.org/1999/xhtml");
		      //empieza o header
				serializer.startTag(null,"head");
				serializer.startTag(null,"title");
				serializer.text(nomeArquivo);
				serializer.endTag(null,"title");
				serializer.startTag(null,"meta");
				serializer.attribute(null, "http-equiv", "Content-Type");
				serializer.attribute(null, "content", "text/html; charset=UTF-8");
				serializer.endTag(null,"meta");
				//estilos
				serializer.startTag(null,"style");
                    // Five style elements in fixed order: the first applies to all media, then
                    // screen, print, print and screen, each filled from the matching estilo slot 1
                    // to 5.
                    serializer.attribute(null, "type", "text/css");
    				serializer.text(html.getEstilo1());
    				serializer.endTag(null,"style");
			        serializer.startTag(null,"style");
        			serializer.attribute(null, "type", "text/css");
        			serializer.attribute(null, "media", "screen");
                    serializer.text(html.getEstilo2());
                    serializer.endTag(null,"style");
                    serializer.startTag(null,"style");
                        serializer.attribute(null, "type", "text/css");
                        serializer.attribute(null, "media", "print");
                        serializer.text(html.getEstilo3());
                  	serializer.endTag(null,"style");
                  	serializer.startTag(null,"style");
                        serializer.attribute(null, "type", "text/css");
                        serializer.attribute(null, "media", "print");
                        serializer.text(html.getEstilo4());
                    serializer.endTag(null,"style");
                        serializer.startTag(null,"style");
                        serializer.attribute(null, "type", "text/css");
                        serializer.attribute(null, "media", "screen");
                        serializer.text(html.getEstilo5());
                    serializer.endTag(null,"style");
			    serializer.endTag(null,"head");

			    //la páxina principal
				serializer.startTag(null,"body");
					// Title page: the title, the por resource text, the author, then a contact
					// paragraph where br elements separate the author, street, postcode line, a
					// mailto link and the phone.
					serializer.startTag(null,"p");
					serializer.attribute(null, "class", "titulo");
					serializer.text(nomeArquivo);
					serializer.endTag(null,"p"); 
					serializer.startTag(null,"p");
					serializer.attribute(null, "class", "autor");
					serializer.text(por);
					serializer.endTag(null,"p");
					serializer.startTag(null,"p");
					serializer.attribute(null, "class", "autor");
					serializer.text(autor);
					serializer.endTag(null,"p");
					serializer.startTag(null,"p");
					serializer.attribute(null, "class", "contacto");
					serializer.text(autor);
					serializer.startTag(null, "br");
                          serializer.endTag(null, "br");
					serializer.text(calle);
					serializer.startTag(null, "br");
                          serializer.endTag(null, "br");
					serializer.text(cp);
					serializer.startTag(null, "br");
                          serializer.endTag(null, "br");
					serializer.text("email:");
					serializer.startTag(null,"a");
					serializer.attribute(null, "href", "mailto:"+eMail);
					serializer.text(eMail);
					serializer.endTag(null,"a");
					serializer.startTag(null, "br");
                          serializer.endTag(null, "br");
					serializer.text("tf: "+tf);
					serializer.endTag(null,"p");

					//salto de página
					serializer.startTag(null,"DIV");
					// A CSS page-break-after on an empty DIV puts the scenes on a new page when
					// printed.
					serializer.attribute(null, "style", "page-break-after:always");
					serializer.endTag(null,"DIV");

					//obtemos os datos do guion
                    File destinationFile = new File(Environment.getExternalStorageDirectory()+"/myScreenplays/scripts/"+tituloGuion);
                    // Reads the script file named by the title, under myScreenplays/scripts; a
                    // missing file throws and lands in the catch below, which deletes the preview.
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new FileReader(destinationFile));
                    // Starts at START_DOCUMENT and advances with next() at the end of each pass,
                    // so each start tag is checked once until END_DOCUMENT.
                    int eventType = parser.getEventType();
                    do{
            			if (eventType == XmlPullParser.START_TAG) {
            				String name = parser.getName();
            				if (name != null && name.equals("sec")){
                                // sec attributes are read by position, not by name: 0 number, 1
                                // interior flag, 2 location, 3 day flag, 4 id, 5 transition. The
                                // script file has to keep that order.
                                numero = parser.getAttributeValue(0);
                                String intext = null;
                                // Only an exact "i" gives interior and any other value gives
                                // exterior; the same rule holds for "d" and day below.
                                if(parser
                                            .getAttributeValue(1).equals("i"))
                                            intext=getString(R.string.interior);
                                        else
                                            intext=getString(R.string.exterior);
                                String dianoche=null;
                                if(parser
                                            .getAttributeValue(3).equals("d"))
                                            dianoche=getString(R.string.day);
                                        else
                                            dianoche=getString(R.string.night);
                                        String location = parser.getAttributeValue(2);
                                        String transition = parser.getAttributeValue(5);
                                        String id = parser.getAttributeValue(4);
                                        serializer.startTag(null,"a");
                                        serializer.attribute(null, "href", "com.editorcabeceras://"+numero+"/"+parser.getAttributeValue(1)+"/"+Uri.encode(location)+"/"+parser.getAttributeValue(3)+"/"+transition+"/"+id);
                                        serializer.startTag(null,"p");
                                        serializer.attribute(null, "class", "sceneheading");
                                        serializer.text(numero+": "+intext+" "+location+" "+dianoche);
                                        serializer.endTag(null,"p");
                                        //las transiciones
                                        if(!transition.equals("0")){
                                            // Transition "0" writes nothing. "5" writes entry 5 of
                                            // the transitions array in an action paragraph. Any
                                            // other value is parsed as an index, so "2" prints
                                            // trans[2] plus a colon in a transition paragraph.
                                            String trans[] = getResources().getStringArray(R.array.transitions);
                                            if(!transition.equals("5")){
                                                serializer.startTag(null,"p");
                                                serializer.attribute(null, "class", "transition");
                                                serializer.text(trans[Integer.parseInt(transition)]+":");
                                                serializer.endTag(null,"p");
                                            }else{
                                                serializer.startTag(null,"p");
                                                serializer.attribute(null, "class", "action");
                                                serializer.text(trans[5]+":");
                                                serializer.endTag(null,"p");
                                            }
                                        }
                                    // The link closes after the heading and any transition, so
                                    // both form one click target.
                                    serializer.endTag(null,"a");
            				}else if(name != null && name.equals("acc")){
                                    String textoAccion=parser.getAttributeValue(0);
                                    serializer.startTag(null,"p");
                                    serializer.attribute(null, "class", "action");
                                    serializer.startTag(null,"a");
                                    // Position 0 is the action text and position 1 goes into the
                                    // link unchanged. A "?" is sent as "*", which the editor turns
                                    // back into "?".
                                    serializer.attribute(null, "href", "com.editoraccion://"+numero+"/"+parser.getAttributeValue(1)+"/"+Uri.encode(textoAccion.replace("?","*"))+"/"+"dos");
                                    serializer.text(textoAccion);
                                    serializer.endTag(null,"a");
                                    serializer.endTag(null,"p");
                                }else if(name != null && name.equals("dia")){
                                    // dia attributes by position: 0 character, 1 parenthetical, 2
                                    // dialogue, while 3 goes into the link unchanged.
                                    String personaxe = parser.getAttributeValue(0);
                                    String acotacion = parser.getAttributeValue(1);
                                    String dialogo = parser.getAttributeValue(2);
                                    serializer.startTag(null,"p");
                                    serializer.attribute(null, "class", "bloque");
                                    serializer.startTag(null,"a");
                                    if(acotacion.equals("")){
                                        serializer.attribute(null, "href", "com.editordialogo://"+numero+"/"+parser.getAttributeValue(3)+"/"+Uri.encode(personaxe)+"/"+Uri.encode(acotacion)+" "+"/"+Uri.encode(dialogo.replace("?","*")));
                                    }else{
                                        serializer.attribute(null, "href", "com.editordialogo://"+numero+"/"+parser.getAttributeValue(3)+"/"+Uri.encode(personaxe)+"/"+Uri.encode(acotacion)+"/"+Uri.encode(dialogo.replace("?","*")));
                                    }
                                    // The three paragraphs sit inside the link, which sits inside
                                    // the bloque paragraph, so the whole dialogue block is one
                                    // link target.
                                    serializer.startTag(null,"p");
                                    serializer.attribute(null, "class", "character");
                                    serializer.text(personaxe);
                                    serializer.endTag(null,"p");
                                    serializer.startTag(null,"p");
                                    serializer.attribute(null, "class", "parenthetical");
                                    serializer.text(acotacion);
                                    serializer.endTag(null,"p");
                                    serializer.startTag(null,"p");
                                    serializer.attribute(null, "class", "dialog");
                                    serializer.text(dialogo);
                                    serializer.endTag(null,"p");
                                    serializer.endTag(null,"a");
                                    serializer.endTag(null,"p");    
                                }
            			}
            			eventType = parser.next();            
            		}while(eventType != XmlPullParser.END_DOCUMENT);    
		      //cerramos a páxina principal
		      serializer.endTag(null,"body");
		      //y aquí pechamos o html
		      serializer.endTag(null,"html");
		      // Closes any open tags and ends the document; flush then pushes the buffered text
		      // into the file before it is closed.
		      serializer.endDocument();

		      serializer.flush();
		      fileos.close(); 
              // Stops the service on success; the catch below stops it too, so a run ends stopped
              // either way.
              stopSelf();
            }catch(Exception e){
              // A script that cannot be read leaves no half-written preview, and the service stops.
              newxmlfile.delete();
              stopSelf();
            }
	}

    //lemos os estilos do recurso exp_html
    private void objetizarHTML(){
            // Reads the compiled exp_html resource; for each html element, attributes style
            // through style5 go into estilo slots 1 to 5 and other attributes are ignored. An
            // exception ends reading and keeps the slots set so far.
            XmlPullParser parser = getResources().getXml(R.xml.exp_html);
            try{
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    String name = parser.getName();
                    if(name != null && name.equals("html")){
                        // The start and end tags of html share the name, but getAttributeCount
                        // returns -1 outside a start tag, so the loop runs only for the start tag.
                        int n = parser.getAttributeCount();
                        for(int j=0;j<n;j++){
                            String nomeAtributo = parser.getAttributeName(j);
                            String atributo = parser.getAttributeValue(j);
                            if (nomeAtributo != null && nomeAtributo.equals("style")){
                                html.setEstilo1(atributo);
                            }else if(nomeAtributo != null && nomeAtributo.equals("style2")){
                                html.setEstilo2(atributo);
                            }else if(nomeAtributo != null && nomeAtributo.equals("style3")){
                                html.setEstilo3(atributo);
                            }else if(nomeAtributo != null && nomeAtributo.equals("style4")){
                                html.setEstilo4(atributo);
                            }else if(nomeAtributo != null && nomeAtributo.equals("style5")){
                                html.setEstilo5(atributo);
                            }
                        }
                    }
                }
            }catch(Exception e){
                
            } 
    }
}

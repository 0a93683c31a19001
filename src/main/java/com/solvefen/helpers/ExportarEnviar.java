/*
 * Lets the user pick an export format for the current script, then either writes an XHTML file
 * itself or hands off to another activity. onCreate reads the script title from preferences,
 * stores the script id and wires the OK button. onClick tests the radio buttons in a fixed order
 * and acts on the first checked one. For HTML, objetizarHTML loads five stylesheets from an XML
 * resource into the objetoHTML holder. serializartodo then writes a title page and the scenes,
 * actions and dialogues streamed from the script file, and the result is offered through a share
 * chooser.
 */
package com.solvefen.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvefen.R;
import com.solvefen.cloudengine.CloudExport;
import com.solvefen.cloudengine.CloudExportUpdate;
import com.solvefen.filemanager.HelpTreatment;
import com.solvefen.thirdparties.CeltxGenerator;
import com.solvefen.thirdparties.FinalDraftGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ExportarEnviar extends Activity implements View.OnClickListener {
	
	 /**
	  * This is the author-line text, loaded from a string resource in onCreate and written under
	  * the title on the HTML title page. It is static, so all instances share the last value
	  * loaded.
	  */
	 private static String	por=null;
	 private RadioButton boton_html;
	 private RadioButton boton_pdf; 
	 private RadioButton boton_doc;
	 private RadioButton boton_fdx;
	 private RadioButton boton_celtx;
	 private RadioButton boton_latex;
 	 private RadioButton boton_cloud;
	    /**
	     * Holds the five stylesheet strings; objetizarHTML must fill it before serializartodo
	     * reads it.
	     */
	    objetoHTML html= new objetoHTML();
	    /**
	     * tituloGuion is the title as stored in preferences, underscores included, and it is also
	     * the script's file name. nomeArquivo is the same title with spaces, used for the exported
	     * file name and the share link.
	     */
	    String tituloGuion=null;
	    String nomeArquivo=null;
	    /**
	     * Set in onCreate and used by estaNaNube; it stays null if the lookup throws.
	     */
	    private String _id;
	    /**
	     * This field is never assigned in this class, so the database helper receives null for it.
	     */
	    private SQLiteDatabase.CursorFactory factory;
	    private com.solvefen.escaletamanager.BbddHelper helper;
	   @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.export);
	        
	        // The "titulo" preference file holds the current script's title. Underscores become
	        // spaces for display, so "my_script" is shown as "MY SCRIPT".
	        SharedPreferences preferences=getSharedPreferences("titulo",0); 
            tituloGuion = preferences.getString("titulo", "oquesexa");
        	setTitle(tituloGuion.toUpperCase().replace("_", " "));
	        
        	TextView vFormatos = (TextView) findViewById(R.id.textView1);
        	vFormatos.setText(R.string.formats);
	        
        	// The id is stored in the same preference file as the title, under "_id". If obterID
        	// throws, nothing is put but commit still runs, so any previously stored id remains.
        	SharedPreferences.Editor  editor= getSharedPreferences("titulo",0).edit();
            
            try {
				_id=HelpTreatment.obterID(tituloGuion);
				editor.putString("_id", _id);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
            editor.commit();
	        
	        
	        // Only the OK button gets a listener; the radio buttons are just read in onClick.
	        Button b= (Button) findViewById(R.id.ok);  
	        
	        boton_html = (RadioButton) findViewById (R.id.html);
	        boton_pdf = (RadioButton) findViewById (R.id.pdf);
	        boton_doc= (RadioButton) findViewById (R.id.doc);
	        boton_cloud = (RadioButton) findViewById(R.id.cloud);
	        boton_latex= (RadioButton) findViewById (R.id.latex);
	        boton_celtx= (RadioButton) findViewById (R.id.celtx);
	        boton_fdx= (RadioButton) findViewById (R.id.finaldraft);
	        b.setOnClickListener(this);
	        
	        por= getString(R.string.holla);
	    }
	    
	    
	    /**
	     * Writes the XHTML export in one pass: a fixed head, a title page, then one group of
	     * paragraphs per script element in file order. Exceptions inside the writing block are
	     * caught here and never reach the caller.
	     */
	    private void serializartodo() throws XmlPullParserException, IOException {
	       	
	    	// Underscores become spaces, so the title "my_script" is written to myScreenplays/my
	    	// script.html. onClick rebuilds the same path from this field for the share link.
	    	nomeArquivo=(tituloGuion).replace("_", " ");
	    	
	    	File newxmlfile = new File(Environment.getExternalStorageDirectory() + "/myScreenplays/"+nomeArquivo+".html");
	        // A failure of createNewFile is ignored, because the FileOutputStream below creates or
	        // truncates the file anyway.
	        try {
	        newxmlfile.createNewFile();
	        } catch (IOException e) {
	        }

	        FileOutputStream fileos = null;
	            try {
	            	fileos = new FileOutputStream(newxmlfile);
	        } catch (FileNotFoundException e) {
	       }
	            
	        XmlSerializer serializer = Xml.newSerializer();
	        
	        // Contact details for the title page come from the default shared preferences, each
	        // with a string-resource fallback.
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
    		 String autor = prefs.getString("editNamePref", getString(R.string.prefs_name_default));
    	    
    		 prefs = PreferenceManager.getDefaultSharedPreferences(this);    	    
      		 String calle = prefs.getString("edit_street_number", getString(R.string.prefs_street_number_default));
      		 
      		 prefs=PreferenceManager.getDefaultSharedPreferences(this);
           	 String cp=prefs.getString("edit_cp_city", getString(R.string.prefs_state_ZIP_default));
           	        	 
      		 prefs = PreferenceManager.getDefaultSharedPreferences(this); 
      		 String tf = prefs.getString("editTfnPref", getString(R.string.prefs_phone_number_default));
      		
      		 prefs = PreferenceManager.getDefaultSharedPreferences(this); 
       		 String eMail = prefs.getString("editEmailPref", getString(R.string.prefs_email_default));
	        
	        // The order of calls matters: setOutput must come first, and the declaration and
	        // doctype must be written before the root html tag.
	        try {

	            //Passando o outputstream ao serializer passamos a informação ao outputfile.
	            serializer.setOutput(fileos, "UTF-8");

	            //Engadimos a declaración xml, co encoding e standalone.
	            serializer.startDocument(null, Boolean.valueOf(true));
	            
	            //aqui activamos a sangría da saída.
	            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",true);

	        //  aqui definimos o DTD.           
	        serializer.docdecl(" html PUBLIC '-//W3C//DTD XHTML 1.0 Strict//EN' 'http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd'");
	         
	        //Abrir html
	        serializer.startTag(null, "html");

	        //ao html poñemoslle os atributos
	        serializer.attribute(null, "xmlns", "http://www.w3.org/1999/xhtml");
	        serializer.attribute(null, "lang", "en");
	        serializer.attribute(null, "xml:lang", "en");

	        //abrir header
	        serializer.startTag(null, "head");

	        //inicio title
	        serializer.startTag(null, "title");
	        //waos contidos ao title
	        serializer.text(nomeArquivo);
	        //fecho title
	        serializer.endTag( null, "title" );

	        //elemento Meta inicio
	        serializer.startTag(null, "meta");
	        //ao elemento meta lle temos q dar dous atributos
	        serializer.attribute(null, "http-equiv", "Content-Type");
	        //pseudo content
	        serializer.attribute(null, "content", "text/html; charset=UTF-8");
	        //fecho elemento META
	        serializer.endTag(null, "meta");
	            
	        //elemento style inicio
	        serializer.startTag(null, "style");
	        //tipo do estilo
	        serializer.attribute(null, "type", "text/css");
	        //contido do estilo
	        serializer.text(html.getEstilo1());
	        //fecho elemento style
	        serializer.endTag(null,"style");

	        // The other four style blocks differ from the first only by their media attribute:
	        // screen here, print for estilo3 and estilo4, and screen again for estilo5.
	        serializer.startTag(null, "style");
	        //tipo do estilo
	        serializer.attribute(null, "type", "text/css");
	        //Este ten unha propiedade de media
	        serializer.attribute(null, "media", "screen");
	        //contido do estilo
	        serializer.text(html.getEstilo2());
	        //fecho elemento style
	        serializer.endTag(null,"style");

	        serializer.startTag(null, "style");
	        //tipo do estilo
	        serializer.attribute(null, "type", "text/css");
	        //Este ten unha propiedade de media
	        serializer.attribute(null, "media", "print" );
	        //contido do estilo
	        serializer.text(html.getEstilo3());
	        //fecho elemento style
	        serializer.endTag( null, "style" );    

	        serializer.startTag(null, "style");
	        //tipo do estilo
	        serializer.attribute(null, "type", "text/css");
	        //Este ten unha propiedade de media
	        serializer.attribute(null, "media", "print");
	        //contido do estilo
	        serializer.text(html.getEstilo4());
	        //fecho elemento style
	        serializer.endTag(null, "style");

	        serializer.startTag(null, "style");
	        //tipo do estilo
	        serializer.attribute(null, "type", "text/css");
	        //Este ten unha propiedade de media
	        serializer.attribute(null, "media", "screen" );
	        //contido do estilo
	        serializer.text(html.getEstilo5());
	        //fecho elemento style
	        serializer.endTag(null, "style");

	        //FECHO HEADER
	            serializer.endTag(null, "head");
	           
	      //ABRO BODY  
	            serializer.startTag(null, "body");
	            
	     //abro parrafo
	            serializer.startTag(null, "p");
	            //Lle anado NODO class
	            serializer.attribute(null, "class", "titulo" );
	            //Contido
	            serializer.text(nomeArquivo);
	            //fecho PARRAFO
	            serializer.endTag( null, "p" );
	            
	    //abro parrafo
	            serializer.startTag(null, "p");
	            //Lle anado NODO class
	            serializer.attribute(null, "class", "autor" );
	            //Contido
	            serializer.text(por);
	            //fecho PARRAFO
	            serializer.endTag( null, "p" );
	            
	    //abro parrafo
	            serializer.startTag(null, "p");
	            //Lle anado NODO class
	            serializer.attribute(null, "class", "autor" );
	            //Contido
	            serializer.text(autor);
	            //fecho PARRAFO
	            serializer.endTag( null, "p" );
	            
	 //abro parrafo
	            serializer.startTag(null, "p");
	            //Lle anado NODO class
	            serializer.attribute(null, "class", "contacto" );
	            //Contido
	            serializer.text(autor);
	            // The contact paragraph repeats the author name and separates its lines with empty
	            // br elements, each written as a start tag and an end tag.
	            serializer.startTag(null, "br");
	            serializer.endTag(null, "br");
	            serializer.text(calle);
	            serializer.startTag(null, "br");
	            serializer.endTag(null, "br");
	            serializer.text(cp);
	            serializer.startTag(null, "br");
	            serializer.endTag(null, "br");
	            serializer.text("email:");
	            // The email address becomes a mailto link whose visible text is the address
	            // itself.
	            serializer.startTag(null, "a");
	            serializer.attribute( null, "href", "mailto:"+eMail);
	            serializer.text(eMail);
	            serializer.endTag(null, "a");
	            serializer.startTag(null, "br");
	            serializer.endTag(null, "br");
	            serializer.text("tf: "+tf);
	            serializer.endTag(null, "p");
	                     
	    //salto de páxina
	            serializer.startTag( null, "p" );
	            // An empty paragraph with a CSS page break keeps the title page apart from the
	            // script when printed.
	            serializer.attribute( null, "style", "page-break-after:always" );
	            serializer.endTag(null, "p" );
	            
	 //AKI SI SE PODE-EXECUTAR UN RECORRIDO CARREGANDO EN STRING LO QUE SE NECESITA
	            
	            File  destinationFile = new File(Environment.getExternalStorageDirectory()+"/myScreenplays/scripts/"+tituloGuion);
	            
	            // A second pass reads the script file itself with a pull parser, so elements are
	            // written in the order they appear in the file.
	            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	            factory.setNamespaceAware(true);
	            XmlPullParser parser = factory.newPullParser();
	            parser.setInput(new FileReader(destinationFile));
	          
	            // The loop starts on START_DOCUMENT, which matches no branch, and advances with
	            // next() until END_DOCUMENT; only start tags produce output.
	            int eventType = parser.getEventType(); 
	                  
	           do {
	                  
	                  if (eventType == XmlPullParser.START_TAG) {
	                     
	                     final String nomeEtiqueta= parser.getName();
	                 
	                     
	                     //SECUENCIA
	                     if(nomeEtiqueta!= null && nomeEtiqueta.equals("sec")){
	                    	
	                    	 final String intex,dianoche;
	                    	 final String t;
	                    	 final String lugar;
	                    		                    	 
		              	 // Sequence attributes are read by position, not by name, so this relies
		              	 // on the attribute order in the script file: index 1 is
		              	 // interior/exterior, 2 the place, 3 day/night and 5 the transition. Only
		              	 // "i" and "d" select interior and day; any other value gives exterior or
		              	 // night.
		              	 if (parser.getAttributeValue(1).equals("i")){
		            		 intex=getString(R.string.interior);
		            	 }
		              	 else {
		              		 intex=getString(R.string.exterior);
		              	 }	 
		              	 
		              	 if (parser.getAttributeValue(3).equals("d")){
		            		 dianoche=getString(R.string.day);
		            	 }
		              	 else {
		              		 dianoche=getString(R.string.night);
		              	 }
		              	 
		              	 lugar=parser.getAttributeValue(2);
		              	 t=parser.getAttributeValue(5);
		            				            				           
		              	 // For example, attributes "i", "kitchen" and "d" produce the localized
		              	 // interior word, kitchen and the localized day word, joined by spaces.
		              	 serializer.startTag(null, "p" );
		              	 serializer.attribute(null, "class", "sceneheading" );
		              	 serializer.text(intex+" "+lugar+" "+dianoche);
		              	 serializer.endTag(null, "p" );
		               
		                  //EXPORTAR TRANSICIONS
		              	if (!t.equals("0")){
		              		
		              		// A transition of "0" writes nothing. Any other value is parsed as an
		              		// index into the transitions array, so "2" writes transitions[2]
		              		// followed by a colon. A value that is not a number throws and ends
		              		// the export through the outer catch.
		              		String[] transitions= getResources().getStringArray(R.array.transitions);
		              		
		              		                        	   
		              		// Index 5 is written with the action class instead of the transition
		              		// class, so it is styled like action text.
		              		if (!t.equals("5")){
		              			 serializer.startTag(null, "p" );
		          	        	 serializer.attribute(null, "class", "transition" );
		          	        	 serializer.text(transitions[Integer.parseInt(t)]+":");
		          	        	 serializer.endTag(null, "p" );
		             	      }
		              	else{
		              		
		              		serializer.startTag(null, "p" );
		        	        serializer.attribute(null, "class", "action" );
		        	        serializer.text(transitions[5]+":");
		        	        serializer.endTag(null, "p" );
		             	
		              		
		              	}
		                    	   
		                }//fin transicions
	                  }  //ACCION
	                     else 
	                     if (nomeEtiqueta!=null && nomeEtiqueta.equals("acc")){
	                    	 
	                    	 final String accion;
	                    	 
	                    	 // An action element carries its text as its first attribute.
	                    	 accion= parser.getAttributeValue(0);
	                    	 
	              			serializer.startTag(null, "p" );
	              	        serializer.attribute(null, "class", "action" );
	              	        serializer.text(accion);
	              	        serializer.endTag(null, "p" );

	                     }
	                     //DIA
	                    else{
	                     if (nomeEtiqueta!=null && nomeEtiqueta.equals("dia")){
	                		 
	                    	 final String personaje, acotacion, dialogo;
	                    	 
	                    	 // Dialogue attributes are also positional: index 0 is the character,
	                    	 // 1 the parenthetical and 2 the line, and each becomes its own
	                    	 // classed paragraph.
	                    	 personaje= parser.getAttributeValue(0);
	                    	 acotacion=parser.getAttributeValue(1);
	                    	 dialogo=parser.getAttributeValue(2);
	                    
	                    	  serializer.startTag(null, "p" );
	                    	  serializer.attribute(null, "class", "character" );
	                    	  serializer.text(personaje);
	                    	  serializer.endTag( null, "p" );
	                    	  
	                    	  //ahora parentetical
	                        serializer.startTag( null, "p" );
	                    	  serializer.attribute( null, "class", "parenthetical" );
	                    	  serializer.text(acotacion);
	                    	  serializer.endTag( null, "p" );
	                    	 
	                    	  //ahora dialogo
	                        serializer.startTag( null, "p" );
	                    	  serializer.attribute( null, "class", "dialog" );
	                    	  serializer.text(dialogo);
	                    	  serializer.endTag( null, "p" );
	                    	  
							
	                    }
	                    	
	                   }

	               }
	                  
	                    // next() also returns text and end-tag events; the START_TAG check above
	                    // skips them.
	                    eventType = parser.next(); 
	               }
	                   while (eventType != XmlPullParser.END_DOCUMENT);    
	          //fin recorrido              
	          
	          serializer.startTag( null, "p" );
	      	  // A closing paragraph with the localized end text is styled like a character name.
	      	  serializer.attribute( null, "class", "character" );
	      	  serializer.text(getString(R.string.end));
	      	  serializer.endTag( null, "p" );
	          
	          serializer.endTag(null, "body");
	          
	    //cerramos html
	        serializer.endTag(null, "html");          
	          
	        // endDocument closes any start tags still open and flushes the output before the
	        // stream is closed.
	        serializer.endDocument();

	        serializer.flush();          

	        fileos.close();

	           } catch (Exception e) {
	                }
	    }//fin guardar

	    
	   //OBXECTOS 
	    private void objetizarHTML() {
	    	
	    	// The stylesheets come from the compiled XML resource exp_html, where they are stored
	    	// as attributes of its html element.
	    	XmlPullParser parser = getResources().getXml(R.xml.exp_html);
	    
	           
	            // A parse error is swallowed here: slots already set keep their new values, and
	            // the rest keep whatever objetoHTML held before.
	            try {

	                    while (parser.next() != XmlPullParser.END_DOCUMENT) {
	                        
	                            // getName is also non-null on the end tag of html, but
	                            // getAttributeCount returns -1 for any event that is not a start
	                            // tag, so the inner loop only runs on the start tag.
	                            final String nomeElemento = parser.getName();
	                                if (nomeElemento!=null && nomeElemento.equals("html")){

	                                    final int tam = parser.getAttributeCount();

	                                    for (int i=0; i < tam; i++){
	                                            
	                                    	final String nomeAt=parser.getAttributeName(i);

	                                        final String conf=parser.getAttributeValue(i);

	                                        // Attribute names map one to one onto the five
	                                        // stylesheet slots. Unknown names are ignored, and a
	                                        // repeated name overwrites the earlier value.
	                                        if (nomeAt!=null && nomeAt.equals("style")){             
	                                                            
	                                            html.setEstilo1(conf);                  
	                                    }
	                                        else
	                                        if (nomeAt!=null && nomeAt.equals("style2")){             
	                                            
	                                            html.setEstilo2(conf);                  
	                                    }
	                                        else
	                                        if (nomeAt!=null && nomeAt.equals("style3")){             
	                                            
	                                            html.setEstilo3(conf);                  
	                                    }
	                                        else
	                                        if (nomeAt!=null && nomeAt.equals("style4")){             
	                                            
	                                            html.setEstilo4(conf);                  
	                                    }
	                                        else if (nomeAt!=null && nomeAt.equals("style5")){             
	                                            
	                                            html.setEstilo5(conf);                  
	                                    }
	                                    
	                            }
	                        
	                    }
	                            
	            }
	           
	            
	        }
	        
	    catch(Exception e){ }

	       }

	    @Override
	    public void onClick(View v) {
	 
	       
	        // The buttons are tested in this fixed order, and only the first checked one acts.
	        if(boton_html.isChecked()){

	        	// The stylesheets must be loaded first, because serializartodo writes the head
	        	// from html.
	        	objetizarHTML();
	        	
	        	try {
					// Errors from serializartodo are only printed, and the share chooser opens
					// afterwards regardless.
					serializartodo();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        		        		 
	        	Intent share = new Intent(Intent.ACTION_SEND);
	     	    share.setType("text/html");
	     	    share.putExtra(Intent.EXTRA_STREAM, 
	     	    Uri.parse("file://" + Environment.getExternalStorageDirectory()+"/myScreenplays/"+nomeArquivo+".html") );
	     	    startActivity(Intent.createChooser(share, getText(R.string.sendyourscript)));
	        	        	
	        }
	        else
	            if(boton_pdf.isChecked()){
	            	 // PDF and LaTeX both open TransformarLatex; the replace extra is true for PDF
	            	 // and false for LaTeX.
	            	 Intent exportarPDF = new Intent(getBaseContext(), TransformarLatex.class);
	            	 exportarPDF.putExtra("replace",true);
	            	 startActivity(exportarPDF);
	            }
	        else
	            if(boton_doc.isChecked()) {
	            Intent exportarDoc = new Intent(getBaseContext(), RtfgeneratorActivity.class);
	            startActivity(exportarDoc);	
	            
	        }
	       
	            
	        else
	            if(boton_cloud.isChecked()) {
		            	                      	            
	            	// A script already recorded in the database opens the update activity;
	            	// otherwise the first-export activity opens.
	            	if(estaNaNube()){
	            		Intent exportarNube = new Intent(getBaseContext(), CloudExportUpdate.class);
	   	            	startActivity(exportarNube);
	            	}
	            	else{	
	            		 
	            	 Intent exportarNube = new Intent(getBaseContext(), CloudExport.class);
			         startActivity(exportarNube);

		            }           	
		    }
	        
	        else
	            if(boton_latex.isChecked()){
	            	 Intent exportarPDF = new Intent(getBaseContext(), TransformarLatex.class);
	            	 exportarPDF.putExtra("replace",false);
	            	 startActivity(exportarPDF);
	            }
	        else
	            if(boton_celtx.isChecked()) {
	            // Each remaining format opens its own generator activity with no extras.
	            Intent exportarDoc = new Intent(getBaseContext(), CeltxGenerator.class);
	            startActivity(exportarDoc);	
	            
	        }
	            
	        else if(boton_fdx.isChecked()) {
	        	Intent exportarDoc = new Intent(getBaseContext(), FinalDraftGenerator.class);
	            startActivity(exportarDoc);	    		 
            }
	        
	        
	        // This screen closes after any click, even when no option was checked.
	        finish();   
	        }
	    
	    
	     
	  
	    /**
	     * Checks whether the script is already registered as uploaded to the server, so that
	     * the update activity is opened instead of the first export one.
	     * 
	     * @return boolean
	     * 
	     */
	    private boolean estaNaNube() {
	        
	    	boolean chequeo= true;
	    	
	        // Opens escaleta.db at version 1 through a helper that is newly created on every call.
	        helper = new com.solvefen.escaletamanager.BbddHelper(this, "escaleta.db", factory, 1);
	        SQLiteDatabase db = helper.getReadableDatabase();
	                    
	        try{
	                    
	        // stringForQuery throws when the query returns no row, so the catch path is what
	        // reports a script that has not been uploaded; the returned value itself is unused.
	        DatabaseUtils.stringForQuery(db, "select idguion from nubeguion where idguion=?", new String[] { _id });
	                    
	            db.close();
	               
	                    
	        } catch (Exception e) {
	                        
	                  // Any other failure is also treated as not uploaded, and the database is
	                  // closed on both paths.
	                  db.close();
	                   
	                   chequeo=false;
	                    
	                    
	            }
	        return chequeo;
	        }
	    }//FIN DA CLASS

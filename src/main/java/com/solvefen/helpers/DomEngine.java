/*
 * Opens the right editor for one part of a screenplay stored as XML. Each start reads the script
 * title, sequence number and element number from shared preferences, parses the script file with
 * DOM, and copies the attributes of the chosen node into Intent extras. A headereditor extra of
 * "1" selects the heading of a sequence. Otherwise the chosen child of that sequence goes to the
 * dialogue editor when its tag is "dia", and to the description editor for any other tag. The
 * service stops itself after starting an activity or on any failure, so each start does one
 * lookup.
 */
package com.solvefen.helpers;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.solvefen.dialogmanager.EditorDeDescripcion;
import com.solvefen.dialogmanager.EditorDeDialogo;
import com.solvefen.sequencemanager.EditorDeEncabezamento;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomEngine extends Service {
	   private static final String LOGTAG = null;
	   /**
	    * These are filled in onStartCommand on every start and read by lectorDom, so lectorDom
	    * must only run after they are set.
	    */
	   String tituloGuion=null;
	   String no_sec=null;
	   String no_ele=null;
	   String headereditor=null;
	  
	 /**
	  * These are the extra keys for the element editors, and the receiving activities must read
	  * the same keys. Because these fields are public and not final, changing them also changes
	  * the keys written here.
	  */
	 public static String acc="acc";
	 public static String per="per";
	 public static String aco="aco";
	 public static String dia="dia";
	 
	 /**
	  * These are the extra keys for the heading editor. nodi holds the same key as dia, but they
	  * do not clash because the two sets of extras go into different intents.
	  */
	 public static String num="0";
	 public static String inex="ext";
	 public static String lug="casa";
	 public static String nodi="dia";
	 public static String t="t";
	 public static String idsecu="idsecu";
	 
	    @Override
	    public void onCreate() {
	        super.onCreate();
	        
	    }

	   @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        
	       // "1" opens the heading editor for the chosen sequence. Any other value opens the
	       // dialogue or description editor for the chosen element.
	       // A restart by the system brings no intent, and then nothing is opened.
	       headereditor=intent==null ? null : intent.getStringExtra("headereditor");
	        
	        // Each value lives in its own preference file under a key of the same name. A missing
	        // title leads to a file that cannot be parsed, and a missing number fails
	        // Integer.parseInt. Both end in the catch in lectorDom, which only stops the service.
	        SharedPreferences preferences=getSharedPreferences("titulo",0); 
            tituloGuion = preferences.getString("titulo", "oquesexa");
            
            SharedPreferences elemento=getSharedPreferences("elemento",0); 
            no_ele= elemento.getString("elemento", "oquesexa");
            
            SharedPreferences secuencia= getSharedPreferences("no_sec",0); 
            no_sec= secuencia.getString("no_sec", "oquesexa");

            Log.i(LOGTAG, "algo "+tituloGuion+" "+no_ele+" "+no_sec+" "+headereditor);
            
            lectorDom();
	   
	        // All the work has already run synchronously above; super returns the default sticky
	        // start mode.
	        return super.onStartCommand(intent, flags, startId);
	    }
	       
	    private  void lectorDom() {
	    	
	       try {
	        
	       // Scripts are stored one file per title under myScreenplays/scripts on external
	       // storage, with the stored title used unchanged as the file name.
	       File  destinationFile = new File(Environment.getExternalStorageDirectory()+"/myScreenplays/scripts/"+tituloGuion);
	        
	        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
	        DocumentBuilder parser = fact.newDocumentBuilder();
	        Document doc = parser.parse(destinationFile);  // PATH OF OUR XML FILE.
	        
	        // normalize merges adjacent text nodes but keeps the whitespace-only text nodes
	        // between elements, and the element index in the else branch depends on those nodes.
	        doc.getDocumentElement().normalize();
	        
	        if(headereditor.equals("1")){
	        NodeList listNodes = doc.getElementsByTagName("sec");
	        
	        // Sequences are counted from 1 in preferences but indexed from 0 in the document-order
	        // list of every sec tag, so no_sec "3" selects item(2).
	        int NumeroDeSec=Integer.parseInt(no_sec)-1;
	        
	        // An index past the end gives null, and the attribute reads below then throw into the
	        // catch.
	        Node node= listNodes.item(NumeroDeSec);
	         
	        final String numerosec= ((Element) node).getAttribute("numero");
            final String interiorexterior= ((Element) node).getAttribute("intext");
            final String lugar= ((Element) node).getAttribute("lugar");
            final String noitedia = ((Element) node).getAttribute("dianoche");
            final String trans=((Element) node).getAttribute("t"); 
            final String id=((Element) node).getAttribute("id");     
                
             Log.i(LOGTAG, "algo"+trans);
             
                Intent i = new Intent();
	            i.putExtra(num, numerosec);
	            i.putExtra(inex, interiorexterior);
	            i.putExtra(lug, lugar);
	            i.putExtra(nodi, noitedia);
	            i.putExtra(t, trans);
	            i.putExtra(idsecu, id);                    
	            i.setClass(this, EditorDeEncabezamento.class);
	            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
	            // context rather than from an activity.
	            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);       
	            startActivity(i);
	            this.stopSelf();
                }//end of first if
	            
	        else {
	        	

	        NodeList listNodes = doc.getElementsByTagName("sec");
	        
	        int NumeroDeSec=Integer.parseInt(no_sec)-1;
	        // Child nodes alternate between whitespace text and elements, so element k, counted
	        // from 0, sits at index 2k+1; for example, no_ele "2" gives index 5. This holds only
	        // when each element is preceded by exactly one text node.
	        int NumeroDeEle=(Integer.parseInt(no_ele)*2)+1;
	        
	        final Node node= listNodes.item(NumeroDeSec);
	        
	         NodeList list = node.getChildNodes();   
	         
	         Node child=list.item(NumeroDeEle);
	         final String nomeDoChild=child.getNodeName();  
	        	
	         
               // The tag name picks the editor: "dia" carries character, parenthetical and
               // dialogue attributes, and any other tag is treated as carrying a single accion
               // attribute.
               if(nomeDoChild.equals("dia")){//sei tes un dialog entras aqui.
                
                Intent i = new Intent();
                final String personaje= ((Element) child).getAttribute("personaje");
	            final String acotacion= ((Element) child).getAttribute("acotacion");
	            final String dialogo=((Element) child).getAttribute("dialogo");
                         
	            i.putExtra(per, personaje);
	            i.putExtra(aco, acotacion);
	            i.putExtra(dia, dialogo);
	            i.setClass(this, EditorDeDialogo.class);
	            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(i);
	            this.stopSelf();
                }
	           
                else {// si no es un dialog vas aqui. e te lo llevas al editor de DEscripcion
                	
                	 Intent i = new Intent();
                	 final String accion= ((Element) child).getAttribute("accion"); 
                	 i.putExtra(acc, accion);
                	 Log.i(LOGTAG, "algo"+" "+tituloGuion+" "+no_ele+" "+no_sec+" "+headereditor+" "+accion);
                	 
                     i.setClass(this, EditorDeDescripcion.class);
                     i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     startActivity(i);
                     this.stopSelf();
                    
                }
	            
	        	}//end of else
	         
	        } 
	        catch (Exception e) {
	        	// Any failure, from a missing file to a bad number or a null node, stops the
	        	// service without opening an editor.
	        	this.stopSelf();
	        }
				 
	    }//end of lectorDom
			
	/**
	 * Returning null makes this a start-only service that cannot be bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

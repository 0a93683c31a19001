package com.solvefen.cloudengine;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

//clase que recupera o guion da nube e serializao no arquivo local
	public class PorfinSerializarWorksheet {
	private ArrayList<ClaseGuionNube> aGuionNube = new ArrayList<ClaseGuionNube>();
	private String guionlocal;
	private static String LOGTAG;
	String hola="hol2M";
	ClaseGuionNube gnub = null;
	//Aqui realizo todas as accions para que potidamos recuperar o guion da nube //
	public void aoCrear (String xml, String nomeguionlocal){
		guionlocal=nomeguionlocal;
		// The entries of an earlier call are not kept.
		aGuionNube.clear();
		// A malformed feed or local file leaves the local file as it was. Other errors are only
		// printed; serialization still runs with whatever entries were collected before them.
		try {
			parsearXML(xml);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Must follow parsing: opening the output truncates the same local file that parsearXML
		// reads, so reversing the order would lose the local entries.
		serializarGuion();
		//guardR nun arrayList o guion que e necesario gardar no arquivos locales
	}

	private void parsearXML(String xml) throws XmlPullParserException, IOException {
	    XmlPullParserFactory factory = null;
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = null;
		xpp = factory.newPullParser();
		xpp.setInput(new StringReader ( xml ));
		int eventType = xpp.getEventType();
		// Stays -1 until the first entry, so prefixed tags in the feed header are skipped while
		// gnub is still null.
		int nocelda=-1;
        do {
            eventType = xpp.next();
            
            if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();

                if (tag != null && tag.equals("entry")) {
                	// The test always holds here, so every entry gets a fresh object and no field
                	// carries over from the previous one.
                	if (++nocelda >= 0) {
                		//Esto dis que hay que facerlo para que se garden os datos en papeis distintos!
            			gnub = new ClaseGuionNube(null, null, null, null, null, null, null, null, null, null, null);
            		}
                  }
                if (tag != null && tag.equals("item")) {
            		// Only prefixed elements are read; an unprefixed tag of the same name is
            		// skipped. nextToken then moves onto the text inside the element.
            		if(xpp.getPrefix()!=null){
              		  xpp.nextToken();
                    	    if(nocelda>=0){
                   			 // Unlike act, ch, par and dia, this field and the other plain ones
                   			 // store getText unchecked, so an empty element leaves null.
                   			 gnub.item = xpp.getText();
                    	    }
                    }
                  }
                if (tag != null && tag.equals("loc")) {
            		if(xpp.getPrefix()!=null){
              		  xpp.nextToken();
                    	    if(nocelda>=0){
                   			 gnub.loc = xpp.getText();
                    	    }
                    }
                  }
                
                if (tag != null && tag.equals("act")) {
            		if(xpp.getPrefix()!=null){
              		  xpp.nextToken();
                    	    // An empty element gives null text and the field stays null. A newline
                    	    // followed by three tabs becomes one space, e.g. one\n\t\t\ttwo gives
                    	    // one two.
                    	    if(nocelda>=0 && xpp.getText()!= null){
                   			 gnub.act = xpp.getText().replace("\n\t\t\t", " ");

                    	    }
                    }
                  }
                if (tag != null && tag.equals("ch")) {
            		if(xpp.getPrefix()!=null){
              		  xpp.nextToken();
                    	    if(nocelda>=0 && xpp.getText()!=null){
                   			 // Every pair of tabs is removed, e.g. \t\tX gives X.
                   			 gnub.ch = xpp.getText().replace("\t\t", "");

                    	    }
                    }
                  }
                if (tag != null && tag.equals("par")) {
            		if(xpp.getPrefix()!=null){
              		  xpp.nextToken();
                    	    if(nocelda>=0 && xpp.getText()!=null){
                   			 gnub.par = xpp.getText().replace("\t\t", "");

                    	    }
                    }
                  }
                if (tag != null && tag.equals("dia")) {
            		if(xpp.getPrefix()!=null){
              		  xpp.nextToken();
                    	    if(nocelda>=0 && xpp.getText()!=null){
                   			 gnub.dia = xpp.getText().replace("\n\t\t\t", " ");

                    	    }
                    }
                  }
                if (tag != null && tag.equals("ie")) {
            		if(xpp.getPrefix()!=null){
              		  xpp.nextToken();
                    	    if(nocelda>=0){
                   			 gnub.ie = xpp.getText();
                    	    }
                    }
                  }
                if (tag != null && tag.equals("dn")) {
            		if(xpp.getPrefix()!=null){
              		  xpp.nextToken();
                    	    if(nocelda>=0){
                   			 gnub.dn = xpp.getText();
                    	    }
                    }
                  }
                if (tag != null && tag.equals("t")) {
            		if(xpp.getPrefix()!=null){
              		  xpp.nextToken();
                    	    if(nocelda>=0){
                   			 gnub.t = xpp.getText();
                    	    }
                    }
                  }
                if (tag != null && tag.equals("id")) {
            		if(xpp.getPrefix()!=null){
              		  xpp.nextToken();
                    	    if(nocelda>=0){
                   			 gnub.id = xpp.getText();
                    	    }
                    }
                  }
                if (tag != null && tag.equals("n")) {
            		if(xpp.getPrefix()!=null){
              		  xpp.nextToken();
                    	    if(nocelda>=0){
                   			 gnub.n = xpp.getText();
                    	    }
                    }
                  }
            }
            if (eventType == XmlPullParser.END_TAG) {
                String tag = xpp.getName();

                if (tag != null && tag.equals("entry")) {
                        	if(nocelda>=0){
                         		// An entry is added only at its end tag, after all its fields have
                         		// been read.
                         		aGuionNube.add(gnub);
                         	}
                         }
                         
                	}
            
        } while (eventType != XmlPullParser.END_DOCUMENT);
        // serializarGuion needs the guion row and a first scene row from the feed
        if (aGuionNube.size() < 2) throw new XmlPullParserException("No guion and scene rows in the feed");


		// The local screenplay file is myScreenplays/scripts/<guionlocal> under external storage;
		// if it is missing, FileNotFoundException leaves parsearXML.
		File arquivoGuion = new File(Environment.getExternalStorageDirectory()
				+"/myScreenplays/scripts/"+guionlocal);
		 //creo o parser 
	    XmlPullParserFactory factory2 = null;
		factory2 = XmlPullParserFactory.newInstance();
		factory2.setNamespaceAware(true);
		XmlPullParser parser = null;
		parser = factory2.newPullParser();
        FileReader lector = new FileReader(arquivoGuion);
        parser.setInput(lector);
        int entradasNube = aGuionNube.size();
        int contetiquetas=0;
        do {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                contetiquetas++;
                   // One start tag of the local file is skipped for each of the entradasNube
                   // entries that came from the cloud feed; only later sec, acc and dia tags are
                   // appended.
                   if(contetiquetas>entradasNube){
                   //unha secuencia
                   if(tag.equals("sec")){
        		    // Attributes are read by position, matching the order serializarGuion writes
        		    // them: numero, intext, lugar, dianoche, id, t.
        		    ClaseGuionNube gnob = new ClaseGuionNube(null, null, null, null, null, null, null, null, null, null, null);
        		    // Item codes h, a and d mark sequence, action and dialogue; serializarGuion
        		    // switches on them.
        		    gnob.item = "h";
        		    //numero
        		    gnob.n = parser.getAttributeValue(0);
        		    //intexter
        		    gnob.ie = parser.getAttributeValue(1);
        		    //localizacion 
        		    gnob.loc = parser.getAttributeValue(2);
        		    //dianoche
        		    gnob.dn = parser.getAttributeValue(3);
        		    gnob.id = parser.getAttributeValue(4);
        		    //transicion
        		    gnob.t = parser.getAttributeValue(5);
        		    aGuionNube.add(gnob);  
                   }
                   //accion
                   if(tag.equals("acc")){
             		    // Position 0 is accion and position 1 is n, as serializarGuion writes
             		    // them.
             		    ClaseGuionNube gnob = new ClaseGuionNube(null, null, null, null, null, null, null, null, null, null, null);
           		    	gnob.clear();
             		    gnob.item = "a";
             		    //Accion
             		    gnob.act = parser.getAttributeValue(0);
             		  //numero
             		    gnob.n = parser.getAttributeValue(1);

             		    aGuionNube.add(gnob);  
                   }
                   //dia
                   if(tag.equals("dia")){
                	  	    // Positions follow the written order personaje, acotacion, dialogo, n.
                	  	    ClaseGuionNube gnob = new ClaseGuionNube(null, null, null, null, null, null, null, null, null, null, null);
                	  	    
                	  	    gnob.item = "d";
                		    //Personaje
                	  	    gnob.ch = parser.getAttributeValue(0);
                		    //parentesi 
                	  	    gnob.par = parser.getAttributeValue(1);
                		    //Dialogo
                	  	    gnob.dia = parser.getAttributeValue(2);
                		    //numero
                	  	    gnob.n = parser.getAttributeValue(3);
                		    aGuionNube.add(gnob);  
                   }
              
      }
                   
            }
            eventType = parser.next();
            
            

	   } while (eventType != XmlPullParser.END_DOCUMENT);
        lector.close();
            
        }
	



	private void serializarGuion() {
		File newxmlfile = new File(Environment.getExternalStorageDirectory()+"/myScreenplays/scripts/"+guionlocal);

        try{
            // The return value is not needed: FileOutputStream below creates or truncates the file
            // anyway.
            newxmlfile.createNewFile();
        }catch(IOException e){
        }
        //creo unho fileoutputstream aos que se lles pode mandar a informacion que eu queira
        FileOutputStream fileos = null;
        try{
            fileos = new FileOutputStream(newxmlfile);
        }catch(FileNotFoundException e){
        }
        //serializer e o xmlSerializer que manxara o fileoutputstream
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(fileos, "UTF-8");
            //o documento comeza deste xeito en todos os xml
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            //os tags ainda que non teñan textualidade debense pechar ao competo porque senon da erro
            serializer.startTag(null, "guion");
            serializer.attribute(null, "v", "1");
            //mudar o id segundo o array
            serializer.attribute(null, "id", aGuionNube.get(0).getId());
            //serializo unha secuencia mais abaixo meteno no lope
            serializer.startTag(null, "sec");
            //Facemos o primeiro igual porque o prdodo array ten outra estructura diferente
                    serializer.attribute(null, "numero",aGuionNube.get(1).getN());
                    //intexter

                    serializer.attribute(null, "intext",aGuionNube.get(1).getIe());
                    
                    //localizacion
                    serializer.attribute(null, "lugar",StringUtils.defaultString(aGuionNube.get(1).getLoc()));
                    
                    //dianoche
                    serializer.attribute(null, "dianoche",aGuionNube.get(1).getDn());
              
                    //id
                    serializer.attribute(null, "id",aGuionNube.get(1).getId());
                    //transicion
                    serializer.attribute(null, "t",aGuionNube.get(1).getT());
                	// Later sequences are renumbered from 2. For example, headers at entries 1, 4
                	// and 7 give the stored n of entry 1, then 2 and 3.
                	int nosecs=2;
					for( int i=2; i < aGuionNube.size();i++){
                	Log.i("tudqvas", "hola"+aGuionNube.get(i));
	                //este e o numero de secuencia de o xestor secuencia
	                if("h".equals(aGuionNube.get(i).getItem())){
	                    // Each header closes the previous sec before opening its own; the last one
	                    // is closed after the loop.
	                    serializer.endTag(null,"sec");
	                    serializer.startTag(null, "sec");
	                    serializer.attribute(null, "numero",""+nosecs);
	                    //intexter
	
	                    serializer.attribute(null, "intext",aGuionNube.get(i).getIe());
	                    
	                    //localizacion
	                    serializer.attribute(null, "lugar",StringUtils.defaultString(aGuionNube.get(i).getLoc()));
	                    
	                    //dianoche
	                    serializer.attribute(null, "dianoche",aGuionNube.get(i).getDn());
	              
	                    //id
	                    serializer.attribute(null, "id",aGuionNube.get(i).getId());
	                    //transicion
	                    serializer.attribute(null, "t",aGuionNube.get(i).getT());
	                    //sumar un cada vez
	                    nosecs++;
	                }
	
	               //se e accion
	               if("a".equals(aGuionNube.get(i).getItem())){
	                    serializer.startTag(null,"acc");
	                        serializer.attribute(null, "accion", StringUtils.defaultString(aGuionNube.get(i).getAct()));
	                        serializer.attribute(null, "n",aGuionNube.get(i).getN());
	                    //pecho a acción
	                    serializer.endTag(null, "acc");
	                   }
	               //Se e dia
	               if("d".equals(aGuionNube.get(i).getItem())){
	                    serializer.startTag(null,"dia");
	                        serializer.attribute(null, "personaje", StringUtils.defaultString(aGuionNube.get(i).getCh()));
	                        // A missing parenthetical is written as an empty acotacion attribute.
	                        if(aGuionNube.get(i).getPar() == null){
	                            serializer.attribute(null, "acotacion","");
	
	                        }else{
	                            serializer.attribute(null, "acotacion",aGuionNube.get(i).getPar());
	                        }
	                        serializer.attribute(null, "dialogo",StringUtils.defaultString(aGuionNube.get(i).getDia()));
	                        serializer.attribute(null, "n",aGuionNube.get(i).getN());
	
	                    //peche do dia
	                    serializer.endTag(null, "dia");
	           }          
					} //Fin do recorrido pola copia que temos de xestorguion cargada 
 
           serializer.endTag(null, "sec");
//**** Pecho o documento tag
            serializer.endTag(null, "guion");
            //pecho o documento
            serializer.endDocument();
            //flush=lavar
            serializer.flush();
            //pecho
            fileos.close();
 
        } catch (Exception e) {
        }

		
	}
	
}

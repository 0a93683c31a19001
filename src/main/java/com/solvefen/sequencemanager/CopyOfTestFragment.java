/*
 * Shows the sequences of the current script as a list that can be reordered by dragging and
 * shortened by removal, and writes reorders back to the script file. Once the activity is created,
 * the script named by the "titulo" preferences is pull-parsed into aSecuencias, whose lugar values
 * fill the adapter. A drop first moves the adapter item. moverElemento then moves the matching sec
 * element in a DOM copy of the file, renumbers every sec from 1 and saves it. Finally it starts
 * servGenerarPrevTot to rebuild the preview and reloads the list from the saved file.
 */
package com.solvefen.sequencemanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.solvefen.R;
import com.solvefen.helpers.ClaseSecuencia;
import com.solvefen.helpers.guardarCambios;
import com.solvefen.helpers.servGenerarPrevTot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CopyOfTestFragment extends ListFragment {
	protected static String LOGTAG;
	private static final String XML_ENTRADA = "entrada";
	boolean mDualPane;
	int mCurCheckPosition=0;
	/**
	 * Sequences in file order; list positions index into it, and row labels are read from it.
	 */
	private ArrayList<ClaseSecuencia> aSecuencias;
	private IconicAdapter adapter=null;
	public static final String XML_SECUENCIA_NUMERO = "numero";
	public static final String XML_SECUENCIA_LUGAR = "lugar";
	 int numerodesecelexida=0;
	 public static final String XML_GUION = "guion";
	static final String XML_SECUENCIA = "sec";
	static final String XML_ENTRADA_LATIDUD = "latitud";
	static final String XML_ENTRADA_LONGITUD = "longitud";
	static final String XML_ENTRADA_MISION = "mision";
	static final String XML_ENTRADA_DIRECCION = "direccion";
	static String nombramosGuion="titulodoguion";
	 private int scrollpos = 0;
		private int pos = 0;
	 public static String no_sec;
	
	public static CopyOfTestFragment newInstance() {		
	       return new CopyOfTestFragment();
	}
	
	/**
	 * Kept from onCreateView so the adapter can inflate rows; the fragment lifecycle sets it
	 * before onActivityCreated builds the adapter.
	 */
	private LayoutInflater layoutinflater;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		 layoutinflater=inflater;
	    return (inflater.inflate(R.layout.main2, null));
	}
	
	
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
	     super.onActivityCreated(savedInstanceState);	      
	    // Built here because getListView needs the layout inflated in onCreateView.
	    iniciamosListaDeSecuencias();

	 }
	 
	 
	 

	 	/**
	 	 * A missing file or a parser setup error is printed and leaves the list without a new
	 	 * adapter.
	 	 */
	 	private void iniciamosListaDeSecuencias() {
	 		 try {
				obterListaDeSecuencias();
			} catch (FileNotFoundException e) {
				 e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		}

	 	
		

	 	private void obterListaDeSecuencias() throws FileNotFoundException, XmlPullParserException {
	 			
	 			// Adapter and listeners are attached only when the whole file parsed; on failure
	 			// any earlier adapter stays in place.
	 			if(cargaElementosDeSecuencia()){
	 				// The list in the main2 layout must be a TouchListView for this cast and for
	 				// the drag and remove callbacks.
	 				TouchListView tlv=(TouchListView)getListView();
	 		     adapter=new IconicAdapter();
	 		      setListAdapter(adapter);
	 		      	tlv.setDropListener(onDrop);
	 		      	tlv.setRemoveListener(onRemove);
	 			}
			}
	 	
	 	
	 	
	 	
	 	private boolean cargaElementosDeSecuencia() throws XmlPullParserException, FileNotFoundException {
	 			// A fresh list on each call, so a reload after a move replaces the old entries
	 			// instead of adding to them.
	 			aSecuencias = new ArrayList<ClaseSecuencia>();
		 	    boolean bReturn = true;

		 	    
		 	    
		 	    SharedPreferences settings = Secuencias.getContext().getSharedPreferences("titulo", 0);
		            nombramosGuion = settings.getString("titulo", "oquesexa");
			 	    
		 	    File destinationFile = new File(Environment.getExternalStorageDirectory()+"/myScreenplays/scripts/"+nombramosGuion);
		 	    
		 	    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		 	    factory.setNamespaceAware(true);
		 	    XmlPullParser parser = factory.newPullParser();
		 	   // Opened outside the try, so a missing file throws FileNotFoundException to the
		 	   // caller instead of returning false.
		 	   parser.setInput(new FileReader(destinationFile));	
		 	    try {
		 	    	 
		 	        while (parser.next() != XmlPullParser.END_DOCUMENT) {
		 	    
		 	        	
		 	            String name = parser.getName();
		 	            // Reset on every parser event, so attributes from one sec never carry into
		 	            // the next.
		 	            String numero = null;
		 	            String lugar = null;
	 		           
		 	             if(name != null && name.equals(XML_SECUENCIA)){
		 	               // Attributes are matched by name here. getAttributeCount is -1 for an
		 	               // end tag, so a closing sec adds nothing.
		 	               int i = parser.getAttributeCount();
		 		            for(int j=0;j<i;j++){
		 		            	String nomeAtributo = parser.getAttributeName(j);
				 	            String atributo = parser.getAttributeValue(j);
			 	              	if (nomeAtributo != null && nomeAtributo.equals(XML_SECUENCIA_LUGAR))   	{
					 	            	lugar=(atributo);
					 	  
				 	            }else if(nomeAtributo != null && nomeAtributo.equals(XML_SECUENCIA_NUMERO)){
			 	            		
									numero=(atributo);
			 	            	}
		 	                }
		 	            
		 		            
		 		            // A sec is listed only when both its lugar and numero attributes are
		 		            // present, in either order; its label is "SEC. numero lugar".
		 		            if((numero != null)&&(lugar != null)){
		 		            	aSecuencias.add(
							            		new ClaseSecuencia(
											            numero,
							            			lugar,
							            			"SEC. "+numero+" "+lugar,
							            			lugar,
							            			numero,
							            			lugar,
							            			numero,
							            			lugar
							            )
												    )	;	//fin do engadimos os datos ao array		            		          	
		 		            }
		 		        	}
		 	            }
		 	       
				} catch (Exception e) {
					// Secs added before the error stay in aSecuencias, but false stops the adapter
					// from being set.
					Log.e(LOGTAG, e.getMessage(), e);
					bReturn = false;
				}
			
				return bReturn;
			}
	 	
	
		/**
		 * Builds a new list of lugar strings on every call, one for each sequence, in the same
		 * order.
		 */
		private ArrayList<String> obtenerElementosDeSecuencia() {
			 	     ArrayList<String> aListaSecuencias = new ArrayList<String>();
		 	    int i = 0;
		 	   
		 	
	 		     for(i = 0; i < aSecuencias.size(); i++){
	 		    	 aListaSecuencias.add(aSecuencias.get(i).getLugar());
			     }
		 	    
		 	    return aListaSecuencias;
		 	}
	 	
	 	
	 	
	 	
	 	
	 	
		class IconicAdapter extends ArrayAdapter<String> {	     
		      IconicAdapter() {	      
		        super(Secuencias.getContext(), R.layout.row2, obtenerElementosDeSecuencia());
		      }

	
			@Override
		      public View getView(int position, View convertView, ViewGroup parent) {
		    	 
		        View row = convertView;
		          // Reuses a recycled row when one is given and inflates row2 only for new rows.
		          if (row == null) {
		              LayoutInflater inflater = getLayoutInflater();
	
		            row = inflater.inflate(R.layout.row2, parent, false);
		            
		          }
		          

		          TextView label = (TextView) row.findViewById(R.id.label);
		          // Rebuilds the lugar list for every row and shows the entry at this position in
		          // aSecuencias, not the adapter's own item.
		          label.setText(obtenerElementosDeSecuencia().get(position));
		          
		      
		        return (row);
		      }
			 private LayoutInflater getLayoutInflater() {
				        return(layoutinflater);
				      }
		    }
	 	
	 	
		 private TouchListView.DropListener onDrop=new TouchListView.DropListener() {
			    @Override
			    public void drop(int from, int to) {
			      // Moves the string in the adapter first so the row shows at once; moverElemento
			      // then rewrites the file and rebuilds the list from it.
			      String item=adapter.getItem(from);

			      adapter.remove(item);
			      adapter.insert(item, to);
				      Log.i(LOGTAG,"algo "+from+" "+to);
				      moverElemento(from,to);
				      

			    }
			  };	  	
	 	
			  
			  private TouchListView.RemoveListener onRemove=
				      new TouchListView.RemoveListener() {
				    @Override
				    public void remove(int which) {
				      // The entry goes from the adapter and from aSecuencias, which getView reads;
				      // the script file is not changed.
				      adapter.remove(adapter.getItem(which));
				      aSecuencias.remove(which);
				    }
				  };
			
				/**
				 * from and to are list positions used as indexes into all sec elements in document
				 * order, so they match only while every sec in the file was listed.
				 */
				protected void moverElemento(int from,int to) {
		 SharedPreferences settings = Secuencias.getContext().getSharedPreferences("titulo", 0);
         String tituloGuion = settings.getString("titulo", "oquesexa");
		        try {						            
		        	File destinationFile = new File(Environment.getExternalStorageDirectory()+"/myScreenplays/scripts/"+tituloGuion);
				
		        			DocumentBuilderFactory fact=DocumentBuilderFactory.newInstance();				        	
		        			DocumentBuilder builder= fact.newDocumentBuilder();
		        			Document doc=builder.parse(destinationFile);		        			
		        			Element root=doc.getDocumentElement();

		        	 		NodeList listula = doc.getElementsByTagName("sec");
		        	 		
		        	 		Node nodoOrigen =listula.item(from);
		        	 		Node nodoDestino =listula.item(to);
		        	 		//ao baixar, a secuencia vai despois do destino
		        	 		if (from < to && nodoDestino != null) {
		        	 			nodoDestino = nodoDestino.getNextSibling();
		        	 		}
		        	 		// insertBefore moves the existing node rather than copying it, and it
		        	 		// needs the sec elements to be direct children of the root.
		        	 		root.insertBefore(nodoOrigen, nodoDestino);

		        			
		        			
		        			//renumeramos as secuencias
		        			NodeList listanova = doc.getElementsByTagName("sec");
		        			// i+1+"" adds first and then converts, so positions 0, 1 and 2 become
		        			// numero "1", "2" and "3".
		        			for (int i=0;i<listanova.getLength();i++){
		        					
		        				Node node1=listanova.item(i);
		        				((Element)node1).setAttribute("numero", i+1+"");
		        					
		        				
		        			}
		        			

		        			// Saves first, then regenerates the preview from the saved file, then
		        			// rebuilds this list from it.
		        			guardarCambios.guardarCambios(doc,tituloGuion);
		    				Intent serviceDom = new Intent(Secuencias.getContext(), servGenerarPrevTot.class);
			        		Secuencias.getContext().startService(serviceDom);
		    						Preview.recargar();
		        		iniciamosListaDeSecuencias();	
		        		
		        	
		        } catch (Exception e) {
		              // Any failure is only printed, and the adapter keeps the dragged order
		              // whether or not the file was rewritten.
		              System.out.println("XML Pasing Excpetion = " + (e));			              
		        }				
				
			}

			
			
			
			
		 
		 
		  @Override
		  public void onSaveInstanceState(Bundle outState) {
		    super.onSaveInstanceState(outState);
		    outState.putInt("curChoice", mCurCheckPosition);
		  }
		  
		  @Override
		  public void onListItemClick(ListView l, View v, int pos, long id) {
		    showDetails(pos);
		  }
		  
		  private void showDetails(int pos) {
		   
		  }
	
}

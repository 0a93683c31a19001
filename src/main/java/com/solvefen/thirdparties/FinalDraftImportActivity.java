/*
 * Downloads a screenplay in .fdx form from a URL passed in the launching intent and turns it into
 * the app's own XML script file plus database rows. onCreate reads the URL and title and opens the
 * database. The OK button posts an ongoing notification (id 42), starts InitTask and finishes the
 * activity, so the background task keeps using this instance's fields after the screen is gone.
 * The task calls baixarFinalDraft, which saves the file to a fixed temporary path.
 * parsearFinalDraft then walks its Paragraph elements with a pull parser, writing scene, action
 * and dialogue elements through the load helpers and recording locations and characters through
 * BbddHelper.
 */
package com.solvefen.thirdparties;

import android.accounts.Account;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.filemanager.HelpFinalDraft;
import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Fields are shared between the UI thread and InitTask: onCreate and colleSpreadSheets set them
 * up, and the background methods read and update them.
 */
public class FinalDraftImportActivity extends Activity {
	
	/**
	 * Runs the download and conversion off the UI thread; the Context argument is not read. An
	 * IOException from the download, or one rethrown by the conversion, lands here: the
	 * notification is cancelled, the no-connection toast is shown and the database is closed. The
	 * result is always null.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		
		@Override
		protected String doInBackground(Context... params) {
			
			try { 
					  baixarFinalDraft();
				  } catch (IOException e1) {
					 
					  mHandler.removeCallbacks(runable);
					  notificationManager.cancel(42);
					  tostaSenInternet.show();
					  bbdd.close();	
					  e1.printStackTrace();
				  }
			
			return null;
		}
		
	}
	
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	 /**
	  * Address of the file to download, taken from the "urlnova" extra.
	  */
	 private String URL;
	 /**
	  * Title from the "titulo" extra with ".fdx" removed and spaces turned into underscores, so
	  * "My Film.fdx" becomes "My_Film"; it names the output file and keys every database row
	  * written here.
	  */
	 private String titulo;
	 private String chunda;
	 /**
	  * Opened in onCreate and closed either at the end of a successful conversion or in InitTask's
	  * failure branch.
	  */
	 private SQLiteDatabase bbdd;
	 private BbddHelper helper;
	 private static final String tag = "dosgoogledocsactivity";
	 private static String LOGTAG ;
	 private ProgressDialog mProgressDialog;
	 private Toast tostaFeito;
	 private Toast tostaSenInternet;
	 private Toast tostaEspera;
	 private int progress = 0;
	 protected NotificationManager notificationManager;
	 /**
	  * Created in colleSpreadSheets before InitTask starts, then updated from the background task.
	  */
	 protected Notification notification;
	 final Handler mHandler = new Handler();
	 private Runnable runable;
	 /**
	  * Element whose start and end tags bound each unit the load helpers read.
	  */
	 private String XML_ELEMENT_TAG = "Paragraph";
	 private String XML_MY_ATTR;
	 private ProgressBar mProgress; 
	 private Button button1;
	 String token;
	 
	 private Account account;
	private Button startBtn;
    private StringBuilder sbacc;
	 
	private static final String XML_ITEM_TAG = "span";
	/**
	 * State carried across paragraphs: a Character or Parenthetical paragraph only stores its text
	 * here, and the next Dialogue paragraph uses it.
	 */
	private String personaje = "";
	private String acotacion = "";
	private String dialogo = "";
	
	private boolean transicion = false;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
            
            super.onCreate(savedInstanceState);
            setContentView(R.layout.confirmescaleta);
            
            // Requires the extras bundle and the title extra; if the title is missing, the replace
            // call throws.
            URL = getIntent().getExtras().getString("urlnova");
            titulo = getIntent().getExtras().getString("titulo").replace(".fdx", "").replace(" ", "_");
           
            tostaFeito = Toast.makeText(this, getText(R.string.done), Toast.LENGTH_SHORT);
            tostaSenInternet = Toast.makeText(this, getText(R.string.nointernet), Toast.LENGTH_SHORT);
            tostaEspera = Toast.makeText(this, getText(R.string.pleasewait), Toast.LENGTH_SHORT);
            
            button1 = (Button)findViewById(R.id.ok);
            
    		helper = new BbddHelper(this, null, null, 0);
    		bbdd = helper.getWritableDatabase();
    		setTitle(titulo.toUpperCase().replace("_", " "));
    		
    		 button1.setOnClickListener(new View.OnClickListener() {
                 
                 @Override
                 public void onClick(View v) {
                 	colleSpreadSheets();
          
                 }
         });
  
    }
	
	/**
	 * Shows the progress notification, starts the background task and closes this screen at once.
	 * The content view uses the download_progress layout, and tapping it opens HelpFinalDraft. Id
	 * 42 is reused by every later update and by the cancel on success or failure.
	 */
	protected void colleSpreadSheets(){
		
		final Intent intent = new Intent(this, HelpFinalDraft.class);
        final PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		tostaEspera.show();
		 notification = new Notification(android.R.drawable.stat_sys_download, getString(R.string.downloadfile), System.currentTimeMillis());
		
		
		// The ongoing flag keeps the notification from being cleared while the task runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
	    notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.download_progress);
	    
	    
	    notification.contentIntent = contentIntent;
		notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_menu_save);
		notification.contentView.setTextViewText(R.id.status_text, getString(R.string.downloadfile));
		
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		 notificationManager.notify(42, notification);
		 
		InitTask initTask = new InitTask();
		initTask.execute (new Context[]{ this });
		// finish() only closes the screen; the task already started keeps running and still uses
		// this activity's database, toasts and notification.
		finish();
		
	}
	
	
/**
 * Fetches URL and streams the body to myScreenplays/uno.fdx on external storage, overwriting any
 * earlier download, then updates the notification and converts the file. Network and file errors
 * propagate as IOException to InitTask. An XmlPullParserException thrown outside the conversion's
 * own catch is only printed.
 */
public void baixarFinalDraft() throws IOException {
		
		
		
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		
		// Every request gets GData version 3 headers, gzip and an Authorization header built from
		// the "token" entry in MyPrefs, which is read again for each request; if that entry is
		// absent the header reads "Bearer null".
		HttpRequestFactory wiseRequestFactory = transport.createRequestFactory(new HttpRequestInitializer() {

            public void initialize(HttpRequest req) throws IOException {

                GoogleHeaders headers = new GoogleHeaders();
                headers.gdataVersion = "3";
                headers.setApplicationName("dosgoogledocs");
                
        		SharedPreferences prefs = getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
        	
        		String tokenp = prefs.getString("token", null);        		
        		headers.setAuthorization("Bearer " + tokenp);
                
                req.setEnableGZipContent(true);
                req.setHeaders(headers);

            }
    });	
	
		WiseUrl url = new WiseUrl(URL);
		
		HttpResponse response = wiseRequestFactory.buildGetRequest(url).execute();
		// The content length is only logged and does not drive any progress display.
		String tamano = response.getHeaders().getContentLength();
		Log.i(LOGTAG, "contentH " + tamano);
		InputStream entrada = response.getContent();
					
		File newTextFile = new File(Environment.getExternalStorageDirectory() + "/myScreenplays/uno.fdx");
				
		
			OutputStream out = new FileOutputStream(newTextFile);
			
			// Copies in 1 KB chunks; read on a non-empty buffer returns -1 at end of stream rather
			// than 0, so the loop stops only when the body is exhausted.
			byte buf[]=new byte[1024];
			int len;
		    while((len=entrada.read(buf))>0)
		    	
		    out.write(buf,0,len);
		    	
		    
		    
			out.close();
			entrada.close();
			
			
			notification.contentView.setTextViewText(R.id.status_text, getString(R.string.transformation));
		    notificationManager.notify(42, notification);
		
			try {
			parsearFinalDraft();
			} catch (XmlPullParserException e) {

				e.printStackTrace();
			}

		}

	/**
	 * Converts uno.fdx into scripts/<titulo> as a guion document and writes the matching database
	 * rows. Each Paragraph start tag is dispatched on its Type attribute. The load helpers consume
	 * the paragraph up to its end tag, so the loop's next() continues after it. elementos numbers
	 * the acc and dia items within the current scene; entries counts scenes from 0.
	 */
	private void parsearFinalDraft() throws XmlPullParserException, IOException{
		
		
		File scriptsDir = new File(Environment.getExternalStorageDirectory() + "/myScreenplays/scripts");
		File newxmlfile = new File(scriptsDir, titulo);
		// Rejects a title that resolves outside the scripts directory, for example one containing
		// "../", before anything is deleted or written.
		if (!newxmlfile.getCanonicalPath().startsWith(scriptsDir.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid title: " + titulo);
		}
		
	
		
		// Re-importing a title replaces it: old rows for this title in escaleta, nubeguion and
		// objetivo are removed before the new ones are inserted below.
		if(newxmlfile.exists()){
   		 
 			String[] whereArgs = new String [] {titulo};
 			bbdd.delete("escaleta", 
 			    	    "titulo = ?",
 			    	     whereArgs);
 			
 			bbdd.delete("nubeguion", 
 	    	    "titulo = ?",
 	    	     whereArgs);
 			bbdd.delete("objetivo", 
 	    	    "titulo = ?",
 	    	     whereArgs);
 			   	}
        // A failure here is ignored; opening the FileOutputStream below creates the file if needed
        // and raises any real error.
        try {
                newxmlfile.createNewFile();
        } catch (IOException e) {
               
        }
        FileOutputStream fileos = null;        
        try{
                fileos = new FileOutputStream(newxmlfile);
        }catch(FileNotFoundException e){
               throw e;
        }

	
		File arquivoFdx = new File(Environment.getExternalStorageDirectory() + "/myScreenplays/uno.fdx");
		
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);

		XmlPullParser xpp = factory.newPullParser();
		
	
		xpp.setInput(new FileReader(arquivoFdx));

		String name;
		XmlSerializer serializer = Xml.newSerializer();

		int eventType = xpp.getEventType();
		// Both counters start at -1 so the first increment yields 0: entries is the zero-based
		// scene index, and elementos is the index of the latest acc or dia in its scene.
		int elementos = -1;
		int entries = -1;
		
		
		
				
		
		
	try {
            serializer.setOutput(fileos, "UTF-8");
            // Declares the document standalone, with UTF-8 output and indentation.
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "guion");
            serializer.attribute(null, "v", "1");
          
            String _id;
            
            
            
            
            // One id keys the guion root, its escaleta and objetivo rows, and the locations and
            // characters stored for this script.
            _id = BbddHelper.getID();
            serializer.attribute(null, "id", _id);
            insTitBbdd(_id);
           
         
           HashSet<String> person = new HashSet<String>();
                
                do {
                
                	name = xpp.getName();
                   
                    if (name != null){
                    	if(name.equals(XML_ELEMENT_TAG)){
                    		// getAttributeCount returns -1 on an end tag, so only Paragraph start
                    		// tags that carry attributes get past this test.
                    		if (xpp.getAttributeCount() > 0){
                    		String nome = xpp.getAttributeValue(null, "Type");
                    		xpp.getAttributeName(0);
                    		
                    		// Action, General and an empty Type count as plain action. Text of one
                    		// character or less is dropped without using up a number.
                    		if (nome != null && (nome.equals("Action")||nome.equals("") || nome.equals("General"))){
                    			String accion = loadAction(xpp);
                    		if(accion.length() > 1){
                    			
                    			Log.i(LOGTAG, "caiaqui " + accion);
                    			elementos++;
                                serializer.startTag(null, "acc");
                                serializer.attribute(null, "accion", accion);
                                serializer.attribute(null, "n", "" + elementos);
                                serializer.endTag(null, "acc");
                    		}} else if(nome != null && (nome.equals("Shot"))){
								elementos++;
								
								String accion = loadAction(xpp);
								 serializer.startTag(null, "acc");
	                                serializer.attribute(null, "accion", accion.toUpperCase());
	                                serializer.attribute(null, "n", ""+ elementos);
	                                serializer.endTag(null, "acc");
                    			} else if (nome != null && nome.equals("Character")) {
                    			personaje = loadChar(xpp);
                    			
							} else if (nome != null && nome.equals("Parenthetical")) {
								acotacion = loadPar(xpp);
								
							} else if (nome !=null && nome.equals("Dialogue")){
								elementos++;
								dialogo = loadDia(xpp);
								serializer.startTag(null, "dia");
		                         serializer.attribute(null, "personaje", personaje);
		                         // The character set gets the trimmed, uppercased name without
		                         // "(V.O.)", so "Ana (V.O.)\n" counts as "ANA". The dia attribute
		                         // keeps the raw text with its newline.
		                         person.add(personaje.replace("(V.O.)", "").trim().toUpperCase());
		                        
		                         if(acotacion!=null) {serializer.attribute(null, "acotacion", acotacion);}
		                         else {serializer.attribute(null, "acotacion", "");}
		                         serializer.attribute(null, "dialogo", dialogo);
		                         serializer.attribute(null, "n", ""+ elementos);
		                         serializer.endTag(null, "dia");
		                         // Resetting acotacion means a parenthetical applies only to the
		                         // next Dialogue paragraph. personaje is kept, so consecutive
		                         // Dialogue paragraphs share the last Character.
		                         acotacion = null;
		                         
							} else if (nome != null && nome.equals("Scene Heading")){
								entries++;
								String header = loadHeader(xpp).trim();
								String ie;
								String dn;
								String lugar;
								String _idsec;
								
								
								
								// The heading is interior unless it starts with the imp_tag_i
								// resource string, and day unless it ends with imp_tag_n. Both
								// tests run on the uppercased, trimmed heading.
								if (header.startsWith(getString(R.string.imp_tag_i))) { ie = "i";} else {ie = "e";}
								if (header.endsWith(getString(R.string.imp_tag_n))) {dn = "n";} else {dn = "d";}
								
								
									if (header.length() < 1) {lugar = "empty header";}	
									else {lugar = elaboraLugar(header);}
									
									// Each heading's place is recorded as a location for this
									// script with double quotes removed.
									helper.insertarLocalizacions(lugar.replace("\"", ""), "1", _id);
								
							
								
                       		// A sec stays open after its heading so later paragraphs nest inside
                       		// it. It is closed when the next heading arrives or after the loop.
                       		// Paragraphs before the first heading are written directly under
                       		// guion.
                       		if (entries>0){serializer.endTag(null, "sec");}
                       		
                            _idsec = BbddHelper.getID();
                        serializer.startTag(null, "sec");
                      
                        // numero is one-based: the third heading has entries 2 and numero "3".
                        String numerosecuencia = ""+(entries+1);
                            serializer.attribute(null, "numero", numerosecuencia);
                            serializer.attribute(null, "intext", ie);
                            serializer.attribute(null, "lugar", lugar);
                            serializer.attribute(null, "dianoche", dn);
                            serializer.attribute(null, "id", _idsec);
                            serializer.attribute(null, "t", "0");
                            
                            // Restarts item numbering so the first acc or dia in each scene gets
                            // n="0".
                            elementos = -1;
                            
							} else if(nome!= null && (nome.equals("Transition"))){
								elementos++;
									
									
									
									
									String accion = loadAction(xpp);
									 serializer.startTag(null, "acc");
									 serializer.attribute(null, "accion", accion.toUpperCase());
									 serializer.attribute(null, "n", ""+ elementos);
									 serializer.endTag(null, "acc");
									
									
                    			
                    		}
                    	}
                    	}
                    }
                eventType = xpp.next();
                
            
                
               
                
               
                
            } while (eventType != XmlPullParser.END_DOCUMENT);
                
                
                 // Closes the sec opened by the last scene heading, if there was one, before guion
                 // is closed.
                 if (entries >= 0) {serializer.endTag(null, "sec");}
                serializer.endTag(null, "guion");
               
                serializer.endDocument();
                
                serializer.flush();
                
                
                fileos.close();
                
                // The set drops duplicate character names before they are stored; its order is not
                // defined.
                String[] arrayperson = new String[person.size()];
                person.toArray(arrayperson);
                helper.insertarPersoeiros(arrayperson,null,_id);
                
               
               
        } catch (Exception e) {
               // The task's failure branch removes the notification and tells the user.
               fileos.close();
               throw new IOException(e);
        }

        if (transicion == true) {replaceTransicions();}
        
        notification.contentView.setTextViewText(R.id.status_text, getString(R.string.done));
	    notification.contentView.setProgressBar(R.id.status_progress, 100, 100, false);
	    notificationManager.notify(42, notification);
	    // The final progress update is posted and then cancelled right away, so on success the
	    // notification disappears and the toast informs the user.
	    notificationManager.cancel(42);
                
        bbdd.close();
        tostaFeito.show();
	}



	/**
	 * Registers the script under _id: an escaleta row with the title and an empty URL, and an
	 * objetivo row linking the title to the same id with the fixed values 120 and 23. Clearing the
	 * ContentValues between inserts keeps _id and URL out of the second row.
	 */
	private void insTitBbdd(String _id) {
		
        ContentValues cvs = new ContentValues();
        cvs.put("_id", _id);
        cvs.put("titulo", titulo);
        cvs.put("URL", "");
        bbdd.insert("escaleta", null, cvs);
        cvs.clear();
        
    cvs.put("titulo", titulo);
    cvs.put("idguion", _id);
    cvs.put("objetivo", 120);
    cvs.put("defecto", 23);
      bbdd.insert("objetivo", null, cvs);
      cvs.clear();
      
       
	}
	

	

	/**
	 * Rewrites the fixed file scripts/wizar, folding each t="0" transp="N" pair, for N from 1 to
	 * 6, into t="N". Lines are rejoined with \r\n, so line endings become CRLF and a final newline
	 * is added. An IOException is printed and swallowed.
	 */
	private void replaceTransicions() {
		try {
	        File file = new File(Environment.getExternalStorageDirectory() + "/myScreenplays/scripts/wizar");
	 
	        BufferedReader reader = new BufferedReader(new FileReader(file));
	        String line = "", oldtext = "";
	        while ((line = reader.readLine()) != null) {
	            oldtext += line + "\r\n";
	        }
	        reader.close();
	        String newtext = oldtext
	        		.replaceAll("t=\"0\" transp=\"5\"", "t=\"5\"")
	        		.replaceAll("t=\"0\" transp=\"4\"", "t=\"4\"")
	        		.replaceAll("t=\"0\" transp=\"3\"", "t=\"3\"")
	        		.replaceAll("t=\"0\" transp=\"2\"", "t=\"2\"")
	        		.replaceAll("t=\"0\" transp=\"1\"", "t=\"1\"")
	        		.replaceAll("t=\"0\" transp=\"6\"", "t=\"6\"");

	        
	 
	        FileWriter writer = new FileWriter(Environment.getExternalStorageDirectory() + "/myScreenplays/scripts/wizar");
	        writer.write(newtext);
	        writer.close();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    }
		
	}
	


	/**
	 * Maps a transition line to a code by comparing its uppercased, colon-free text with resource
	 * strings. Prefixes imp_trans1 to imp_trans4 give "1" to "4". imp_trans5 gives "5" if the text
	 * also ends with imp_trans6, otherwise "6". The first matching prefix wins, and no match
	 * returns null.
	 */
	private String elaborarTransicion(String header) {
		String trans = header.toUpperCase().replace(":", "").trim();
		String num = null;
		if (trans.startsWith(getString(R.string.imp_trans1))){num = "1";} 
		else if (trans.startsWith(getString(R.string.imp_trans2))){num = "2";}
		else if (trans.startsWith(getString(R.string.imp_trans3))){num = "3";}
		else if (trans.startsWith(getString(R.string.imp_trans4))){num = "4";}
		else if (trans.startsWith(getString(R.string.imp_trans5))){
			if (trans.endsWith(getString(R.string.imp_trans6))){num = "5";}   
			else {num = "6";}} 
		return num;
		 
	}

	/**
	 * Keeps the text between the first and last space after dots and dashes become spaces. For
	 * "INT. KITCHEN - NIGHT" this gives "INT  KITCHEN   NIGHT"; the substring from index 3 to 14
	 * trims to "KITCHEN". A heading with no space, or only one word on each side, such as "INT
	 * KITCHEN", yields "check header format".
	 */
	private String elaboraLugar(String header) {
	
		String lugar = header;
	
		lugar = lugar.replace(".", " ").replace("-", " ").trim();
		if (lugar.contains(" ")){
			int quitoie = lugar.indexOf(" ");
			int quitodn = lugar.lastIndexOf(" ");
			lugar = lugar.substring(quitoie, quitodn);
		}
		else {lugar = "check header format";}
		lugar = lugar.trim(); 
		if (lugar.length() == 0){lugar = "check header format";}
		return lugar;
	}
	


	/**
	 * Expects the parser on a Paragraph start tag. It advances event by event to the matching end
	 * tag, appending whatever quitamosSceneProperties extracts, and leaves the parser on that end
	 * tag; on any other event it returns an empty string. Cleanup trims the text, turns tabs into
	 * spaces and double quotes into single ones, collapses runs of spaces, and removes a space
	 * before . , and ', so "He  sits , \"ok\" ." becomes "He sits,'ok'.".
	 */
	private String loadAction(XmlPullParser xpp) throws XmlPullParserException, IOException {
		
		
		
		StringBuilder sb = new StringBuilder();
		
		
		if(xpp.getEventType() == XmlPullParser.START_TAG){
			if (XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0){
				int type = xpp.next();
				while(!(type == XmlPullParser.END_TAG && XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0)){
					
											
					sb.append(quitamosSceneProperties(xpp));
					type = xpp.next();
				}
				
				Log.i(LOGTAG, "acc " + sb);
			}
		}
		
		
		String accion = sb.toString().trim()
					.replaceAll("\t+", " ")
					.replace("\"", "'")
					.replaceAll(" +", " ")
					.replace(" .", ".")
					.replace(" ,", ",")
					.replace(" '", "'")
	 ;
				
		return accion;
	}
	
	
	
	
	
	/**
	 * Same walk as loadAction without the quote replacement. The result ends with a newline, which
	 * the dia attribute keeps.
	 */
	private String loadChar(XmlPullParser xpp) throws XmlPullParserException, IOException {
		
		
		
		StringBuilder sb = new StringBuilder();
		
		
		if(xpp.getEventType() == XmlPullParser.START_TAG){
			if (XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0){
				int type = xpp.next();
				while(!(type == XmlPullParser.END_TAG && XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0)){
					
											
					sb.append(quitamosSceneProperties(xpp));
					type = xpp.next();
				}
				
				Log.i(LOGTAG, "char " + sb);
			}
		}
		
		
		String personaxe = sb.toString().trim()
					.replaceAll("\t+", " ")
				
					.replaceAll(" +", " ")
					.replace(" .", ".")
					.replace(" ,", ",")
					.replace(" '", "'")
					;
				
		return personaxe + "\n" ;
	}
	
	/**
	 * Same walk and cleanup as loadChar, but the result has no trailing newline.
	 */
	private String loadDia(XmlPullParser xpp) throws XmlPullParserException, IOException {
		
		
		
		StringBuilder sb = new StringBuilder();
		
		
		if(xpp.getEventType() == XmlPullParser.START_TAG){
			if (XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0){
				int type = xpp.next();
				while(!(type == XmlPullParser.END_TAG && XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0)){
					
											
					sb.append(quitamosSceneProperties(xpp));
					
					type = xpp.next();
				}
				
				Log.i(LOGTAG, "dia " + sb);
			}
		}
		
		
		String dialogo = sb.toString().trim()
					.replaceAll("\t+", " ")
					.replaceAll(" +", " ")
					.replace(" .", ".")
					.replace(" ,", ",")
					.replace(" '", "'")
					;
				
		return dialogo ;
	}
	
	
	/**
	 * Same walk as loadChar, and also removes the space just inside the parentheses, so "( softly
	 * )" becomes "(softly)". The result ends with a newline.
	 */
	private String loadPar(XmlPullParser xpp) throws XmlPullParserException, IOException {
		
		
		
		StringBuilder sb = new StringBuilder();
		
		
		if(xpp.getEventType() == XmlPullParser.START_TAG){
			if (XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0){
				int type = xpp.next();
				while(!(type == XmlPullParser.END_TAG && XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0)){
					
											
					sb.append(quitamosSceneProperties(xpp));
					type = xpp.next();
				}
				
				Log.i(LOGTAG, "par " + sb);
			}
		}
		
		
		String paren = sb.toString().trim()
					.replaceAll("\t+", " ")
			
					.replaceAll(" +", " ")
					.replace(" .", ".")
					.replace(" ,", ",")
					.replace(" '", "'")
					.replace("( ", "(")
					.replace(" )", ")")
					;
				
		return paren + "\n" ;
	}
	
	
	
	
	
	
	/**
	 * Same walk, with no whitespace cleanup: the raw text is only uppercased, and the caller trims
	 * it.
	 */
	private String loadHeader(XmlPullParser xpp) throws XmlPullParserException, IOException {
		
		
		
		StringBuilder sb = new StringBuilder();
		
		
		if(xpp.getEventType() == XmlPullParser.START_TAG){
			if (XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0){
				int type = xpp.next();
				while(!(type == XmlPullParser.END_TAG && XML_ELEMENT_TAG.compareTo(xpp.getName()) == 0)){
					
											
					sb.append(quitamosSceneProperties(xpp));
					type = xpp.next();
				}
				
				Log.i(LOGTAG, "header " + sb);
			}
		}
		return sb.toString().toUpperCase();
	}
	
	
	
	
	
	/**
	 * Looks only at the current event. For a Text, SceneProperties or ScriptNote start tag it
	 * advances to that element's end tag and leaves the parser there, so the caller's next() moves
	 * past it. Any other event returns an empty string without moving the parser. Newlines inside
	 * Text become spaces.
	 */
	private String quitamosSceneProperties(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// returns the text of a Text element; SceneProperties and ScriptNote elements are skipped
		
		StringBuilder sb = new StringBuilder();
		
			int type = xpp.getEventType();
			
			if (type == XmlPullParser.START_TAG && "SceneProperties".compareTo(xpp.getName()) == 0){
				type = xpp.next();
				while(!(type == XmlPullParser.END_TAG && "SceneProperties".compareTo(xpp.getName()) == 0)){
					
					type = xpp.next();
				}
				
			}				
			
			else if (type == XmlPullParser.START_TAG && "Text".compareTo(xpp.getName()) == 0){
				type = xpp.next();
				
								
									
									while(!(type == XmlPullParser.END_TAG && "Text".compareTo(xpp.getName()) == 0)){
									
									if (type == XmlPullParser.TEXT ){
									
									sb.append(xpp.getText()
											.replace("\n", " "));}
									
										type = xpp.next();
									}
			}
			else if (type == XmlPullParser.START_TAG && "ScriptNote".compareTo(xpp.getName()) == 0){
				type = xpp.next();
				while(!(type == XmlPullParser.END_TAG && "ScriptNote".compareTo(xpp.getName()) == 0)){
					
				
					type = xpp.next();
				}
				
			}
			
		
		return sb.toString();
		}
	
	
	static class WiseUrl extends GenericUrl {

	    @Key
	    String sq;

	    @Key
	    String fields;

	    @Key
	    String orderby;

	    @Key
	    String title;

	    @Key("title-exact")
	    Boolean title_exact;

	    @Key
	    Boolean reverse;

	    WiseUrl(String encodedUrl) {
	        super(encodedUrl);
	    }
	}
	
}

/*
 * Shows statistics for the script whose id is stored under "_id" in shared preferences.
 * onCreateView opens the database helper, reads that id, starts a CursorLoader on the content
 * provider and records whether the script row exists. onResume then calls cargarLayout, which
 * builds a ClaseStats from the stored title and fills in counts, percentages, an estimated page
 * length and progress toward a page target read from the objetivo table. Tapping the target area
 * opens TargetSelect, and the next onResume redraws with any new target. The static fragment and
 * loaderCallbacks fields let the static recargarLoader restart the loader from outside an
 * instance.
 */
package com.solvefen.sequencemanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;
import com.solvefen.escaletamanager.ProvedorContidos;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class Stats extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{   
    /**
     * Loader id shared by initLoader in onCreateView and restartLoader in recargarLoader.
     */
    private static final int     SECUENCIAS_LOADER            = 1;
    private ClaseStats objectStats;
    private BbddHelper helper;
    private SimpleCursorAdapter adapter;
    private static LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    private String _id;
    private static ListView lv;
    private static String LOGTAG;
    private SQLiteDatabase.CursorFactory factory;
    private boolean existenaBbdd;
    /**
     * Holds the instance most recently built by newInstance, which is the one recargarLoader acts
     * on.
     */
    private static Stats fragment;
    /**
     * The container passed to onCreateView; cargarLayout looks up every statistics view among its
     * descendants, so onCreateView must have run first.
     */
    private View containder;
    private ProgressBar mProgress;
    /**
     * Page target, 120 until tenObjetivo reads a stored one; a stored 0 becomes 1.
     */
    private int objetivo=120;
	/**
	 * The target expressed in script lines, at 58 lines per page.
	 */
	private int lineas;
    
    public static Stats newInstance()
    {
       fragment = new Stats();
       return fragment;
    }
    	
    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so the statistics are recalculated after returning from
        // TargetSelect.
        cargarLayout();
    }

    public void onPause()
    {
    	super.onPause();
    	Log.e(LOGTAG,"on Pause ");
    	 // Stores this instance as the callbacks that recargarLoader passes to restartLoader.
    	 loaderCallbacks=this;
    }
         
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        
        helper                      = new BbddHelper( getActivity(), "escaleta.db", factory, 1 );
        SharedPreferences settings      = getActivity().getApplicationContext().getSharedPreferences("_id", 0);
        // "001" is used when no script id has been saved.
        _id = settings.getString("_id","001");
        
       loaderCallbacks=this;
        // The loader's query is built from _id, so _id has to be read first, as it is just above.
        getLoaderManager().initLoader(SECUENCIAS_LOADER, null, loaderCallbacks);
     
        
        // Opens the database, so it has to follow the helper creation; it also creates the static
        // ListView.
        existenaBbdd=existenaBbdd();
        containder=container;
        // Inflated with a null parent, so layout params from the container are not applied.
        return inflater.inflate(R.layout.statslayout, null);
    }
    private Cursor getAccions(){
    
    	return null;
    }
    @Override
    public void onActivityCreated(Bundle savedState)
    {
               super.onActivityCreated(savedState);  
    }
    
    private void cargarLayout(){
    	boolean mostrarLista=false;
    	if(mostrarLista){
    	String[] columnas = new String[] {"orden","accion","int_ext","dia_noche","localizacion","personaxes"};
    	int[] textonolayout = new int[] {R.id.orden,R.id.accion,R.id.intext,R.id.dianoite, R.id.localizacion,R.id.personaxes};
    	
        adapter=new SimpleCursorAdapter(getActivity().getApplicationContext(),R.layout.contentlayout, null, columnas, textonolayout,SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        GradientDrawable rainbowDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]
                { 0, 0xF3863000, 0 });
       
        lv.setDivider(rainbowDrawable);
        lv.setDividerHeight(5);
        
        lv.setAdapter(adapter);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3)
            {
                recargarLoader();
            }
            });
        }else{
        	
        	// This is the branch that runs, because mostrarLista is set to false just above.
        	TextView tituloText = (TextView) containder.findViewById(R.id.titulodoguion);
    		
    		SharedPreferences settings = Secuencias.getContext().getSharedPreferences("titulo", 0);
    		// Underscores in the stored title are shown as spaces; GenerarStats receives the raw
    		// title.
    		tituloText.setText(settings.getString("titulo","oquesexa").replace("_", " "));
    		
    	// On any of these exceptions the trace is only printed, and objectStats keeps whatever it
    	// held before. With nothing loaded yet, the page keeps its layout text.
    	try {
    			objectStats = GenerarStats.generadorStats(settings.getString("titulo","oquesexa"));
    			
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (XmlPullParserException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	// Without stats nothing below can be computed, so the views keep their layout text.
    	if (objectStats == null) return;
    	
    	
    	
    	TextView nosequences = (TextView) containder.findViewById(R.id.no_secuences);
    			nosequences.setText(objectStats.getNo_sequences()+"");
    	TextView nolocations = (TextView) containder.findViewById(R.id.no_locations);
				nolocations.setText(objectStats.getNo_locations()+"");
		TextView nointshots = (TextView) containder.findViewById(R.id.no_int_shots);
				nointshots.setText(objectStats.getNo_int_shots()+"");
		TextView noextshots = (TextView) containder.findViewById(R.id.no_ext_shots);
				noextshots.setText(objectStats.getNo_ext_shots()+"");
		TextView nodayshots = (TextView) containder.findViewById(R.id.no_day_shots);
				nodayshots.setText(objectStats.getNo_day_shots()+"");
		TextView nonightshots = (TextView) containder.findViewById(R.id.no_night_shots);
				nonightshots.setText(objectStats.getNo_night_shots()+"");
				// When the script row exists, the character count is the number of distinct
				// idpersonaje values in apariciones for this script, not the parsed count.
				if (existenaBbdd) {				
				TextView npersj = (TextView) containder.findViewById(R.id.no_characters);
				SQLiteDatabase db               = helper.getReadableDatabase();
 	               
				npersj.setText(DatabaseUtils.stringForQuery(db,"select count(distinct idpersonaje) from apariciones where idguion="+_id, null));
					           
				db.close();
				}else{
					TextView npersj = (TextView) containder.findViewById(R.id.no_characters);
			npersj.setText(objectStats.getNo_characters()+"");
				}
					
				//CALCULOS.
				
				TextView percentint = (TextView) containder.findViewById(R.id.percent_int_shots);
				int numerodesecu = objectStats.getNo_sequences();
				// With zero sequences the percentage views keep their layout text. Integer
				// division truncates: 7 interior shots out of 20 sequences gives 700/20 = 35%.
				if (numerodesecu!=0){
				percentint.setText(objectStats.getNo_int_shots()*100/numerodesecu+"%");
				TextView percentext = (TextView) containder.findViewById(R.id.percent_ext_shots);
				percentext.setText(objectStats.getNo_ext_shots()*100/numerodesecu+"%");
				TextView percentday = (TextView) containder.findViewById(R.id.percent_day_shots);
				percentday.setText(objectStats.getNo_day_shots()*100/numerodesecu+"%");
				TextView percentnight = (TextView) containder.findViewById(R.id.percent_night_shots);
				percentnight.setText(objectStats.getNo_night_shots()*100/numerodesecu+"%");
				}
				
				//CALCULO Duración y progreso.
				
				int follas = objectStats.getNo_de_lineas()/58;
				// follas is whole pages at 58 lines each, and the remainder picks a fraction
				// string. For example, 150 lines gives 2 pages and remainder 34, so the half
				// string is used; 110 lines gives 1 page and remainder 52, which rounds up to 2
				// pages and keeps the elong string.
				int resto = objectStats.getNo_de_lineas()%58;
				String porcion =  getString(R.string.elong);
				
				// A remainder of 0 keeps the elong string with the whole page count.
				if(resto > 0){
					if(resto < 20){	
						porcion = getString(R.string.ecuarto);
					}else if(resto >= 20 && resto <=36){
						porcion =  getString(R.string.emedio);
					}else
					if(resto > 36 && resto <=50){
						porcion = getString(R.string.etrescuartos);
					}else if(resto > 50){
						follas++;
					}
				}
				
				Resources res = getResources();
				// The plural form of the page word is chosen from the page count.
				String paxs = res.getQuantityString(R.plurals.paginas, follas,follas);
				TextView nopagjs = (TextView) containder.findViewById(R.id.lonxitude);
				nopagjs.setText(getString(R.string.lonxitude,follas,paxs,porcion));
					// Must run before lineas is computed, since it loads objetivo; on failure the
					// earlier value stays in use.
					boolean tenobjetivo=tenObjetivo();
					lineas =objetivo*58;
					TextView percentcomplete = (TextView) containder.findViewById(R.id.percent_complete);
						// Integer percent of the target: 150 lines against 120 pages (6960 lines)
						// gives 15000/6960 = 2%.
						percentcomplete.setText(getString(R.string.havecompleted,((objectStats.getNo_de_lineas()*100)/lineas)+"%"));
					TextView currtarg= (TextView) containder.findViewById(R.id.currentarget);
							String tgt = res.getQuantityString(R.plurals.paginas, objetivo,objetivo);
							currtarg.setText(getString(R.string.currenttarget,objetivo,tgt));	
					// Uses the same formula as the text above, so the bar and the text agree.
					recargarProgreso();
					
					
					LinearLayout linear_tv_layout =  ( LinearLayout )containder.findViewById(R.id.linearLayout3);
					linear_tv_layout.setOnClickListener( new View.OnClickListener()
					{
					    @Override
					    public void onClick( View v )
					    {
					        Intent i = new Intent( Secuencias.getContext(), TargetSelect.class );
					        // Passes whether a target was found, and its value, so TargetSelect
					        // can prefill its field.
					        i.putExtra("tenobxetivo", tenobjetivo);
					        i.putExtra("objetivo", objetivo);
					        
					        startActivity(i);
					    }
					} );
        }
    }

	/**
	 * Sets the bar on a 0–100 scale to the percent of target lines written; tenObjetivo turns a
	 * stored 0 into 1 before this divides by objetivo*58.
	 */
	private void recargarProgreso() {
		mProgress = (ProgressBar) containder.findViewById(R.id.progressBar1);
        mProgress.setMax(100);
        // Progress Status
        mProgress.setProgress((objectStats.getNo_de_lineas()*100)/(objetivo*58));
	}

	/**
	 * Reads the page target for the current script into objetivo and reports whether that worked.
	 * Any exception, such as no row for the script or text that is not an integer, returns false
	 * and leaves objetivo at its previous value. The database is closed in both paths, so each
	 * call releases the handle it opened.
	 */
	private boolean tenObjetivo() {
		boolean result = true;
		SQLiteDatabase db  = helper.getReadableDatabase();
		
			try{
				objetivo = Integer.parseInt((DatabaseUtils.stringForQuery(db,"select objetivo from objetivo where idguion="+_id, null)));
				// Turning 0 into 1 keeps the divisions by objetivo*58 in cargarLayout and
				// recargarProgreso from dividing by zero.
				if(objetivo==0){
					objetivo=1;
				}
			db.close();
		}catch(Exception e){
			db.close();
			result = false;
			
		}
		
		
		return result;
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		Uri secuenciasUri = ProvedorContidos.CONTENT_URI;
        // id is aliased to _id because SimpleCursorAdapter requires a column with that name.
        String[] projection = {"id as _id",
        		"orden",
                "int_ext",
                "dia_noche",
                "accion",
               "escaleta",
               "localizacion","personaxes"};
        
        String selectionClause = "escaleta=" + _id;
        
        String[] args = null;
        return new CursorLoader(getActivity(),
        		secuenciasUri,
                projection,
                selectionClause,
                args,
                "orden");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}
	
	/**
	 * Acts on the fragment saved by newInstance and the callbacks last stored in loaderCallbacks.
	 */
	public static void recargarLoader(){
		fragment.getLoaderManager().restartLoader(SECUENCIAS_LOADER, null, loaderCallbacks);
	}
	

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Reports whether the escaleta table has a row with the current _id. A query exception,
	 * including no matching row, gives false, and the database is closed in both paths. It also
	 * creates the static ListView used by the list branch of cargarLayout.
	 */
	private boolean existenaBbdd(){
	    	boolean result = true;
	    	
	    	SQLiteDatabase db               = helper.getReadableDatabase();
	    	
	      		try {
		      		lv = new ListView(getActivity().getApplicationContext());
		      		DatabaseUtils.stringForQuery(db,"select rowid from escaleta where _id="+_id, null);
		        	db.close();
	      		} catch (Exception e) {
	      			db.close();
	      			
	      			result = false;
	      			
	      		}
	      	
		
		return result;
	    	
	    }
	
	 @Override
	    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	    }
}

/*
 * Shows the screenplay files found in the myScreenplays/scripts folder on external storage as a
 * list, with an extra footer row that starts a new screenplay, and routes taps, long presses and
 * menu choices to other screens. onCreate checks that storage is mounted, runs the first-run and
 * version check, then builds the list. onResume rebuilds the list so that changes made on other
 * screens appear. The chosen file name is kept in the static tituloPulsado, which also serves as
 * the Intent extra key. Some actions also save that name under "titulo" in the shared preferences
 * of the same name before starting the next screen.
 */
package com.solvefen.filemanager;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvefen.R;
import com.solvefen.helpers.ExportarEnviar;
import com.solvefen.sequencemanager.Secuencias;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MyScreenplaysActivity extends ListActivity {

	/**
	 * Raw file names, sorted alphabetically; positions match the list rows and nomesMostrados.
	 */
	private ArrayList<String> item;
	/**
	 * Display names: the same entries as item, with underscores shown as spaces.
	 */
	private ArrayList<String> nomesMostrados;
	/**
	 * Number of files, which is also the list position of the footer row, since the footer follows
	 * every file row.
	 */
	private int itemsize;
	/**
	 * Array sized to the file count; item is copied into it on each tap so a name can be looked up
	 * by position.
	 */
	private String[] ListaArchivos;
	/**
	 * Last chosen file name. It is static so other activities read the same value, and it is used
	 * both as the extra key and as its value, e.g. putExtra("My_Film", "My_Film").
	 */
	public static String tituloPulsado = "titulopulsado";
	/**
	 * Set in onCreate and returned by getContext; it holds the most recently created instance.
	 */
	private static Context mContext;
	private static final String LOGTAG = null;
	/**
	 * True when external storage was mounted at creation; onResume reloads the list only in that
	 * case.
	 */
	private boolean sd;
	/**
	 * Extra key used by mostrarGuionDuplicar and read back by PropiedadesDeGuion through the same
	 * constant, so both sides agree on it.
	 */
	public final static String duplicar = null;
	/**
	 * Platform API level, compared against GINGERBREAD_MR1 and ICE_CREAM_SANDWICH to choose the
	 * action bar.
	 */
	private int verand;

	/**
	 *  Este método es la entrada a la app.
	 *  Comprueba si hay SD inicializada o nó.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		verand = android.os.Build.VERSION.SDK_INT;
		mContext = this;
		sd = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		if (sd) {
			firstRunCheck();
			listaDeGuions();
			// The ad view is looked up only after listaDeGuions has installed the main layout,
			// which holds it.
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(new AdRequest());
		} else {
			noSD();
		}
	}

	/**
	 * Si no hay SD lo mostramos.
	 */
	private void noSD() {
		setContentView(R.layout.main);
		// API 10 and below have no native action bar, so the bundled widget in the layout is
		// filled instead. From API 14 the native home button is made clickable, and
		// onOptionsItemSelected opens AcercaDe for it.
		if(verand <= Build.VERSION_CODES.GINGERBREAD_MR1){
			barradeAccion.barraDeAccion(this, findViewById(R.id.actionbar));
		} else {
			ActionBar actionBar = this.getActionBar();
			if(verand >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				actionBar.setHomeButtonEnabled(true);
			}
		}
		// The list is empty here, so the empty view carries the no-storage message.
		TextView vacio = (TextView) findViewById(android.R.id.empty);
		vacio.setText(R.string.noSD);
	}

	/**
	 * Al volver refrescamos la lista.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (sd) {
			listaDeGuions();
		}
	}

	/**
	 * Chequear que no es la primera ejecución.
	 */
	private void firstRunCheck() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Set by firstTime.firstRun once it has finished.
		boolean primeiraVezFeita = prefs.getBoolean("primeiravez", false);
		// Current data version. When the stored value differs, e.g. a stored 6 or 0 against 7, the
		// new value is saved and AcercaDe is shown once.
		int verdatabase = 7;	
		int verdavvieja = prefs.getInt("version", 0);
		if (primeiraVezFeita) {
			if (verdavvieja != verdatabase) {
				SharedPreferences prefsVersion = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor edit = prefsVersion.edit();
				edit.putInt("version", verdatabase);
				edit.commit();
				Intent intentAcercaDe = new Intent(this, AcercaDe.class);
				startActivity(intentAcercaDe);
			}
			listaDeGuions();
		} else {
			// First launch copies the sample screenplay and creates its rows; onCreate builds the
			// list afterwards.
			firstTime.firstRun(this, getAssets());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Returns the context of the last created instance, or null before any onCreate.
	 */
	public static Context getContext() {
		return mContext;
	}

	/**
	 * Carga la lista de guiones del directorio de scripts.
	 */
	private void listaDeGuions() {
		// Installing the layout again gives a fresh list view on each call, so the footer below is
		// added to that new list only once.
		setContentView(R.layout.main);
		LayoutInflater inflater = getLayoutInflater();
		View addNew = inflater.inflate(R.layout.rowadd, null);
		ListView lv = getListView();
		// The footer is added before getDir sets the adapter; older platforms accept footers only
		// before an adapter is set. Its position equals the file count.
		lv.addFooterView(addNew);
		if(this.verand <= Build.VERSION_CODES.GINGERBREAD_MR1){
			barradeAccion.barraDeAccion(this, findViewById(R.id.actionbar));
		} else {
			ActionBar actionBar = this.getActionBar();
			if(verand >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				actionBar.setHomeButtonEnabled(true);
			}
		}
		File f = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "myScreenplays" + File.separator
				+ "scripts");
		getDir(f.getAbsolutePath());
		lv = getListView();
		registerForContextMenu(lv);
		// Read after getDir, so the footer check matches the list just loaded.
		itemsize = item.size();

		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Footer row: with three files its position is 3, so it opens the new screenplay
				// screen.
				if (pos == itemsize) {
					mostrarCrearNuevoGuion();
				} else {
					// Copies the sorted names into the equally sized array, then looks up the raw
					// name, with underscores, by row position.
					item.toArray(ListaArchivos);
					tituloPulsado = ListaArchivos[pos];
					// The title is saved under "titulo" and "paraofondo" is set to true; both are
					// committed before Secuencias is started.
					SharedPreferences settings = getSharedPreferences(
							"titulo", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("titulo", tituloPulsado);
					editor.commit();
					final Intent intentoSecuencias = new Intent(
							getBaseContext(), Secuencias.class);
					final SharedPreferences paraofondo = getSharedPreferences(
							"paraofondo", 0);
					final SharedPreferences.Editor irofondo = paraofondo
							.edit();
					irofondo.putBoolean("paraofondo", true);
					irofondo.commit();
					startActivity(intentoSecuencias);
				}
			}
		});
	}

	/**
	 * @param dirPath
	 * 
	 *     <p>
	 *     Using an ArrayList meets our needs here!
	 */
	private void getDir(String dirPath) {
		// Both lists are rebuilt from scratch on every call, from every entry the folder holds.
		item = new ArrayList<String>();
		nomesMostrados = new ArrayList<String>();
		File f = new File(dirPath);
		File[] files = f.listFiles();
		// listFiles gives null when the folder is missing or unreadable: an empty list then
		if (files == null) {
			files = new File[0];
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			item.add(file.getName());
		}
		Collections.sort(item);
		// nomesMostrados sigue el mismo orden que item para que las posiciones coincidan
		for (String nombre : item) {
			nomesMostrados.add(nombre.replace("_", " "));
		}
		// Sized to the entry count so that item.toArray fills it exactly instead of allocating a
		// new array.
		ListaArchivos = new String[files.length];
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.row, nomesMostrados);
		this.setListAdapter(adapter);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// A long press on the footer opens the new screenplay screen instead of building a menu.
    	// For a file row, the menu header shows its name with spaces in upper case, e.g. My_Film
    	// becomes MY FILM.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info.position == itemsize) {
			mostrarCrearNuevoGuion();
		} else {
	    	
	    	item.toArray(ListaArchivos);
	    	tituloPulsado = ListaArchivos[info.position];
	    	menu.setHeaderTitle((tituloPulsado).replace( "_" , " ").toUpperCase());
	    	
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.context_menu_main, menu);
	        super.onCreateContextMenu(menu, v, menuInfo);

        } 

    }
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each action reads tituloPulsado, which was set when the menu was built.
        boolean returnValue = true;

        switch (item.getItemId()) {
        	case R.id.guion_duplicar:
        		mostrarGuionDuplicar();
                break;
            case R.id.guion_importar:
            	// The import entry has no action.
            	chamarOutroContextMenu();
                break;
            case R.id.guion_propiedades:
                mostrarPropiedadesDeGuion();
                break;
            case R.id.guion_exportar:
                mostrarExportarEnviar();
                break;
            case R.id.guion_eliminar:
                mostrarConfirmarEliminacion();
            	break;
            case R.id.replace:
            	chamarReplaceScript();
            	break;
            case R.id.merge:
            	chamarMergeScript();
            	break;
            case R.id.treatment:
            	chamarTreatmentScript();
            	break;
            default:
                returnValue = super.onContextItemSelected(item);
                break;
        }

        return returnValue;
    }

	/**
	 * Help para Tratamientos.
	 */
    
    private void chamarTreatmentScript() {
            	    	
    	// Only the extra is set here; unlike replace and merge, the "titulo" preference is not
    	// written.
    	Intent intentoAxuda = new Intent(getBaseContext(),
				HelpTreatment.class);
    	intentoAxuda.putExtra(tituloPulsado, tituloPulsado);
		startActivity(intentoAxuda);
		
	}

    /**
     * Help para Replace.
     */
	private void chamarReplaceScript() {
    	// The title goes both into the "titulo" preference and into the extra before the help
    	// screen starts.
    	SharedPreferences settings = getSharedPreferences(
				"titulo", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("titulo", tituloPulsado);
		editor.commit();
		Intent intentoAxuda = new Intent(getBaseContext(),
				HelpReplace.class);
		intentoAxuda.putExtra(tituloPulsado, tituloPulsado);
		startActivity(intentoAxuda);
		
	}

	/**
     * Help para Merge.
     */
	private void chamarMergeScript() {
    	SharedPreferences settings = getSharedPreferences(
				"titulo", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("titulo", tituloPulsado);
		editor.commit();
		Intent intentoAxuda = new Intent(getBaseContext(),
				HelpMerge.class);
		intentoAxuda.putExtra(tituloPulsado, tituloPulsado);
		startActivity(intentoAxuda);
		
	}

	// Sin acción.
	private void chamarOutroContextMenu() {
   	 }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
            case R.id.configuracion:
                mostrarSettings();
                break;
            case R.id.novoguion:
                mostrarCrearNuevoGuion();
            	break;
            // The home button of the native action bar opens AcercaDe.
            case android.R.id.home:
				Intent acercade = new Intent(getBaseContext(),
						AcercaDe.class);
				startActivity(acercade);
				break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }
	
    private void mostrarSettings() {
        final Intent settingsActivity = new Intent(getBaseContext(),
                Settings.class);
        startActivity(settingsActivity);
    }

    private void mostrarConfirmarEliminacion() {
        Intent confirmarEliminacion = new Intent(getBaseContext(),
                ConfirmarEliminacion.class);
        // The extra key and value are both the current title, which PropiedadesDeGuion reads back
        // through the same static field. Any value other than new, with no duplicar extra, puts
        // that screen in rename mode.
        confirmarEliminacion.putExtra(tituloPulsado, tituloPulsado);
        startActivity(confirmarEliminacion);
    }

    private void mostrarGuionDuplicar() {
        Intent propiedadesDeGuion = new Intent(getBaseContext(),
                PropiedadesDeGuion.class);
        propiedadesDeGuion.putExtra(tituloPulsado, tituloPulsado);
        // A non-null value under duplicar selects copy mode.
        propiedadesDeGuion.putExtra(duplicar, "dupe");
        startActivity(propiedadesDeGuion);
    }
    
    private void mostrarPropiedadesDeGuion() {
        Intent propiedadesDeGuion = new Intent(getBaseContext(),
                PropiedadesDeGuion.class);
        propiedadesDeGuion.putExtra(tituloPulsado, tituloPulsado);
        startActivity(propiedadesDeGuion);
    }

    private void mostrarExportarEnviar() {
        // ExportarEnviar gets no extras; the title is passed only through the "titulo" preference.
        SharedPreferences settings = getSharedPreferences(
                "titulo", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("titulo", tituloPulsado);
        editor.commit();
        Intent intentExportarEnviar = new Intent(getBaseContext(),
                ExportarEnviar.class);
        startActivity(intentExportarEnviar);
    }

    private void mostrarCrearNuevoGuion() {
		Intent propiedadesDeGuion = new Intent(getBaseContext(),
				PropiedadesDeGuion.class);
		// The value new under the title key selects new-screenplay mode in PropiedadesDeGuion.
		propiedadesDeGuion.putExtra(tituloPulsado, "new");
		startActivity(propiedadesDeGuion);
	}
}

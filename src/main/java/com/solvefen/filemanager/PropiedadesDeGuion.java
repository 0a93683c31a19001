/*
 * Creates, copies or renames a screenplay file in the myScreenplays/scripts folder and keeps its
 * database rows in step. onCreate reads the title passed under the key
 * MyScreenplaysActivity.tituloPulsado. The value new selects creation from a template asset, a
 * value under the duplicar key selects copying, and anything else selects renaming. Each mode
 * fills the same editor layout and wires its OK button, and names typed with spaces are stored
 * with underscores. In new mode the second button opens a context menu of import sources, each of
 * which starts a help screen and closes this one.
 */
package com.solvefen.filemanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PropiedadesDeGuion extends Activity {

    /**
     * Opens escaleta.db at version 1; each OK handler gets a writable database from it and closes
     * it afterwards.
     */
    private BbddHelper bbddhelper2;
    /**
     * Never assigned, so the helper gets a null cursor factory, which means the default one.
     */
    private SQLiteDatabase.CursorFactory factory;

    /**
     * Se activa a partir del contextMenu. 3 tipos de PropiedadesDeGuion.
     * new copy rename
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.title_editor);
        bbddhelper2 = new BbddHelper(this, "escaleta.db", factory, 1);
        Bundle extras = getIntent().getExtras();
        final String nombramosGuion = extras
                .getString(MyScreenplaysActivity.tituloPulsado);
        // Null unless MyScreenplaysActivity.mostrarGuionDuplicar put "dupe" under this key.
        final String dupe = extras.getString(MyScreenplaysActivity.duplicar);
        // Son tres posibles estados: new, copy, rename
        if (nombramosGuion.equals("new")) {
            TextView title = (TextView) findViewById(R.id.textView1);
            title.setText(R.string.new_screenplay);
            final Button button = (Button) findViewById(R.id.ok);
            final EditText edittext = (EditText) findViewById(R.id.title);
            // Este botón abre otro ContextMenu.
            final Button boton = (Button) findViewById(R.id.button1);
            boton.setText(R.string.context_menu_import);
            boton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The button registers itself only when clicked, then opens the menu at once;
                    // onCreateContextMenu fills it with the sources.
                    registerForContextMenu(v);
                    openContextMenu(v);
                }
            });
            edittext.setHint(R.string.new_scrp_hint);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Spaces become underscores, e.g. "My Film" is saved as My_Film.
                    String novoNome = edittext.getText().toString()
                            .replace(" ", "_");
                    AssetManager am = getAssets();
                    InputStream in;
                    OutputStream f;
                    try {
                        // The template named by R.string.nome_template is streamed into the new
                        // file in 1 KB chunks until read returns 0 or less.
                        File destinationFile = new File(Environment
                                .getExternalStorageDirectory()
                                + "/myScreenplays/scripts/" + novoNome);
                        in = am.open(getString(R.string.nome_template));
                        f = new FileOutputStream(destinationFile);
                        byte[] buffer = new byte[1024];
                        int len1 = 0;
                        while ((len1 = in.read(buffer)) > 0) {
                            f.write(buffer, 0, len1);
                        }
                        f.close();
                        // Two rows are written after the file: one in escaleta with the new ID and
                        // an empty URL, and one in objetivo linking title and ID with the values
                        // 120 and 23.
                        SQLiteDatabase bbdd = bbddhelper2.getWritableDatabase();
                        String idGuion = AdxudicarIDs
                                .generamosIds(novoNome);

                        ContentValues cv = new ContentValues();
                        cv.put("_id", idGuion);
                        cv.put("titulo", novoNome);
                        cv.put("URL", "");
                        bbdd.insert("escaleta", null, cv);
                        // clear lets the same ContentValues carry the second row without columns
                        // left over from the first.
                        cv.clear();

                        cv.put("titulo", novoNome);
                        cv.put("idguion", idGuion);
                        int objetivoEscaletaporPaxina = 120;
                        cv.put("objetivo", objetivoEscaletaporPaxina);
                        int objetivoDefectoporDia = 23;
                        cv.put("defecto", objetivoDefectoporDia);
                        bbdd.insert("objetivo", null, cv);
                        bbdd.close();

                    } catch (Exception e) {
                        Log.d("CopyFileFromAssetsToSD", e.getMessage());
                    }
                    finish();
                }
            });
        } else if (dupe != null) {
            TextView title = (TextView) findViewById(R.id.textView1);
            title.setText(R.string.copy_screenplay);
            final Button button = (Button) findViewById(R.id.ok);
            final EditText edittext = (EditText) findViewById(R.id.title);
            // The field is pre-filled with cc. and the readable name, e.g. My_Film shows as "cc.
            // My Film" and is saved as cc._My_Film unless edited.
            edittext.setText("cc. " + nombramosGuion.replace("_", " "));
            edittext.setSelectAllOnFocus(true);
            final Button boton = (Button) findViewById(R.id.button1);
            // In copy and rename modes the second button just closes the screen.
            boton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String novoNome = edittext.getText().toString()
                            .replace(" ", "_");
                    try {
                        File src = new File(Environment
                                .getExternalStorageDirectory()
                                + "/myScreenplays/scripts/" + nombramosGuion);
                        File dst = new File(Environment
                                .getExternalStorageDirectory()
                                + "/myScreenplays/scripts/" + novoNome);
                        // The source file is copied byte for byte in 1 KB chunks under the new
                        // name.
                        InputStream in = new FileInputStream(src);
                        OutputStream out = new FileOutputStream(dst);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        out.close();

                        // The duplis preference is set to 1 and committed before generamosIdsDupli
                        // creates the ID for the copy.
                        int duplis = 1;
                        SharedPreferences settings = getSharedPreferences(
                                "duplis", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("duplis", duplis);
                        editor.commit();
                        String idGuion = AdxudicarIDs
                                .generamosIdsDupli(novoNome);
                        SQLiteDatabase bbdd = bbddhelper2.getWritableDatabase();
                        ContentValues cv = new ContentValues();

                        cv.put("_id", idGuion);
                        cv.put("titulo", novoNome);
                        cv.put("URL", "");

                        // The copy gets the same two rows as a new screenplay: one in escaleta
                        // with its own ID, and one in objetivo with 120 and 23. The source's rows
                        // are left as they were.
                        bbdd.insert("escaleta", null, cv);
                        cv.clear();

                        cv.put("titulo", novoNome);
                        cv.put("idguion", idGuion);
                        int objetivoEscaletaporPaxina = 120;
                        cv.put("objetivo", objetivoEscaletaporPaxina);
                        int objetivoDefectoporDia = 23;
                        cv.put("defecto", objetivoDefectoporDia);
                        bbdd.insert("objetivo", null, cv);
                        bbdd.close();

                    } catch (Exception e) {
                        Log.d("CopyFileFromAssetsToSD", e.getMessage());
                    }
                    finish();
                }
            });
        } else {
            TextView title = (TextView) findViewById(R.id.textView1);
            title.setText(R.string.rename_screenplay);
            final Button button = (Button) findViewById(R.id.ok);
            final EditText edittext = (EditText) findViewById(R.id.title);
            edittext.setText(nombramosGuion.replace("_", " "));
            edittext.setSelectAllOnFocus(true);
            final Button boton = (Button) findViewById(R.id.button1);
            boton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The field is looked up again here; it is the same view as edittext above.
                    EditText edittext = (EditText) findViewById(R.id.title);
                    String novoNome = edittext.getText().toString()
                            .replace(" ", "_");
                    File sdc = Environment.getExternalStorageDirectory();
                    String path = "/myScreenplays/scripts/";
                    File file = new File(sdc, path);
                    File from = new File(file, nombramosGuion);
                    File to = new File(file, novoNome);
                    // The file is renamed first, and rows are changed only when that succeeds, so
                    // file and rows keep the same title.
                    if (!from.renameTo(to)) {
                        // The file keeps its name, so its rows keep theirs too.
                        finish();
                        return;
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("titulo", novoNome);
                    // Rows are matched by the old title, and only their titulo column changes, so
                    // IDs stay the same.
                    String[] titulo = new String[] { nombramosGuion };
                    SQLiteDatabase bbdd = bbddhelper2.getWritableDatabase();
                    // A failure on escaleta is swallowed, so the nubeguion and objetivo updates
                    // still run.
                    try {

                        bbdd.update("escaleta", cv, "titulo = ?", titulo);}
                    catch (Exception e) {

                        // Se ignora el error.
                    }
                    
                    // Rows in nubeguion and objetivo that carry the old title get the new one as
                    // well.
                    bbdd.update("nubeguion", cv, "titulo = ?", titulo);
                    bbdd.update("objetivo", cv, "titulo = ?", titulo);


                    cv.clear();
                    bbdd.close();
                    finish();
                }
            });
        }
    }

    // ContextMenu para crear un guión nuevo a partir de otra fuente.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The header and the source entries come from context_menu_new.
        menu.setHeaderTitle("CreateNewFrom");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_menu_new, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue = true;

        // Each source starts its own help screen; returnValue stays true for the handled entries.
        switch (item.getItemId()) {
            case R.id.celtx:
                metodoCeltx();
                break;
            case R.id.finaldraft:
                metodoFinalDraft();
                break;
            case R.id.template:
                metodoPlantilla();
                break;
            case R.id.script:
                metodoGuiondaNube();
                break;
            default:
                returnValue = super.onContextItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * Pantallas de ayuda para cada origen.
     */
    private void metodoFinalDraft() {
        Intent intentoAxuda = new Intent(getBaseContext(),
                HelpFinalDraft.class);
        startActivity(intentoAxuda);
        // Closing this screen as well means going back from the help returns to the list, not to
        // the empty form.
        finish();
    }

    private void metodoCeltx() {
        Intent intentoAxuda = new Intent(getBaseContext(), HelpCeltx.class);
        startActivity(intentoAxuda);
        finish();
    }

    private void metodoGuiondaNube() {
        Intent intentoAxuda = new Intent(getBaseContext(),
                HelpNewScript.class);
        startActivity(intentoAxuda);
        finish();
    }

    private void metodoPlantilla() {
        Intent intentoPlantillas = new Intent(getBaseContext(),
                HelpPlantilla.class);
        startActivity(intentoPlantillas);
        finish();
    }
}

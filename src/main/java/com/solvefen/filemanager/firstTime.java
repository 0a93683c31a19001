/*
 * Prepares the app on its first launch. It creates the scripts folder, copies a sample screenplay
 * from the assets into it, and adds the sample's escaleta and objetivo rows plus the helper's
 * dummy data. It then marks the work done in the default preferences.
 */
package com.solvefen.filemanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class firstTime {
    private static BbddHelper bbddhelper2;
    private static SQLiteDatabase.CursorFactory factory;

    public static void firstRun(Context context, AssetManager asset) {
        // Recreated on every call with the given context.
        bbddhelper2 = new BbddHelper(context, "escaleta.db", factory, 1);
        // Lo primeiro que debo facer es copiar o template
        // Creo o cartafol
        File folder = new File(Environment.getExternalStorageDirectory()
                + File.separator + "myScreenplays" + File.separator
                + "scripts");
        // mkdirs also creates every missing parent, and does nothing if the folder already exists.
        folder.mkdirs();
        InputStream in;
        OutputStream f;

        try {
            // The sample's file name comes from a string resource, and it also becomes the title
            // in its rows.
            String outFile = context.getString(R.string.sampleName);
            File destinationFile = new File(Environment
                    .getExternalStorageDirectory()
                    + "/myScreenplays/scripts/" + outFile);
            in = asset.open(context.getString(R.string.sampleAsset));
            f = new FileOutputStream(destinationFile);
            byte[] buffer = new byte[1024];
            int len1 = 0;
            while ((len1 = in.read(buffer)) > 0) {
                f.write(buffer, 0, len1);
            }
            f.close();
            in.close();
            // Creamos a primeira entrada na Bbdd
            // Creamos o id do guión
            String idGuion = AdxudicarIDs.generamosIds(outFile);
            idGuion = AdxudicarIDs.generamosIds(outFile);
            ContentValues cv = new ContentValues();
            cv.put("_id", idGuion);
            cv.put("titulo", outFile);
            cv.put("URL", "");

            bbddhelper2.getWritableDatabase().insert("escaleta", null, cv);
            cv.clear();
            // The helper is closed after each insert and reopened by the next getWritableDatabase
            // call.
            bbddhelper2.close();
            cv.put("titulo", outFile);
            cv.put("idguion", idGuion);
            int objetivoEscaletaporPaxina = 120;
            cv.put("objetivo", objetivoEscaletaporPaxina);
            int objetivoDefectoporDia = 23;
            cv.put("defecto", objetivoDefectoporDia);
            // The objetivo row reuses the ID from escaleta, with the defaults 120 and 23.
            bbddhelper2.getWritableDatabase().insert("objetivo", null, cv);
            bbddhelper2.close();
            bbddhelper2.insertarDummy();
        } catch (Exception e) {
            Log.d("CopyFileFromAssetsToSD", e.getMessage());
        }

        // indicamos que xa se realizo
        final SharedPreferences segundavez = PreferenceManager
                .getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = segundavez.edit();
        edit.putBoolean("primeiravez", true);
        edit.commit();
    }
}

package com.solvefen.filemanager;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;

import java.io.File;

/**
 * 
 *         Activity de confirmación previa a eliminación dun guión para o
 *         usuario, de xeito que non poda eliminar por accidente un guión
 *         de todo o traballo invertido en el.
 */
public class ConfirmarEliminacion extends Activity {

	private SQLiteDatabase.CursorFactory factory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		// The extra carries the raw file name. Underscores become spaces only for display; the
		// deletes below use the name unchanged.
		final String nombramosGuion = extras.getString(MyScreenplaysActivity.tituloPulsado);
		setContentView(R.layout.confirma_eliminacion);

		TextView confirmar = (TextView) findViewById(R.id.conf_elim);
		confirmar.setText(getString(R.string.eliminacion_confirm) + "\n" + nombramosGuion.replace("_", " "));

		Button button = (Button) findViewById(R.id.ok);

		final BbddHelper bbddhelper2 = new BbddHelper(this, "escaleta.db", factory, 1);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Eliminamos o ficheiro do guión
				File destinationFile = new File(Environment.getExternalStorageDirectory() + "/myScreenplays/scripts/" + nombramosGuion);
				// The file goes first, then every row with the same title in escaleta, nubeguion
				// and objetivo.
				destinationFile.delete();
				// In local treatments BBDD
				String[] titulo = { nombramosGuion };
				bbddhelper2.getWritableDatabase().delete("escaleta", "titulo = ?", titulo);
				// and from da nube de idguions duplicados
				bbddhelper2.getWritableDatabase().delete("nubeguion", "titulo = ?", titulo);
				// Objetives table
				bbddhelper2.getWritableDatabase().delete("objetivo", "titulo = ?", titulo);
				// The helper returns the same open database on each call, so this single close
				// covers all three deletes.
				bbddhelper2.getWritableDatabase().close();
				ConfirmarEliminacion.this.finish();
			}
		});

	}
}

package com.solvefen.filemanager;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;

/**
 * 
 * Activity de confirmación previa a eliminación de escaleta para o usuario, de
 * xeito que non poda eliminar por accidente unha escaleta de todo o traballo
 * invertido en ela.
 */
public class ConfirmarEliminacionEscaleta extends Activity {

	private SQLiteDatabase.CursorFactory factory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.confirma_eliminacion);
		Uri data = getIntent().getData();
		// The title arrives as the host part of the intent's data URI, not as an extra.
		final String nombramosGuion = data.getHost();

		TextView confirmar = (TextView) findViewById(R.id.conf_elim);
		// It is shown with spaces and in upper case, while the delete below matches the stored
		// title exactly.
		confirmar.setText(getString(R.string.eliminacion_escaleta_confirm, nombramosGuion.replace("_", " ").toUpperCase()));


		Button button = (Button) findViewById(R.id.ok);

		final BbddHelper bbddhelper2 = new BbddHelper(this, "escaleta.db", factory, 1);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Eliminamos da BBDD local de tratamentos esa fila
				String[] titulo = { nombramosGuion };
				// Only the escaleta row is deleted here; its secuencias, rlocsec and apariciones rows
				// go with it (ON DELETE CASCADE). The script file stays as it is.
				bbddhelper2.getWritableDatabase().delete("escaleta", "titulo = ?", titulo);
				bbddhelper2.getWritableDatabase().close();
				Toast.makeText(ConfirmarEliminacionEscaleta.this, getText(R.string.done), Toast.LENGTH_LONG).show();

				ConfirmarEliminacionEscaleta.this.finish();

			}

		});
	}
}

/*
 * Lets the user set a page target for the current script. onCreate reads the script id and title
 * from shared preferences, opens a writable database and prefills the field with the target passed
 * by Stats. The OK button writes the title, idguion and entered target into the objetivo table. If
 * the insert raises a constraint exception, it updates the row for this idguion instead. It then
 * finishes, so Stats rereads the target on resume.
 */
package com.solvefen.sequencemanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;

public class TargetSelect extends Activity {
	protected static final String LOGTAG = null;
	private SQLiteDatabase db;
	private BbddHelper helper;
	private SQLiteDatabase.CursorFactory factory;
	private  int obxetivo;
	private boolean tenobxetivo;
	private String title;
	private String idGuion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.targetselect);
		SharedPreferences settingsid = getSharedPreferences("_id", 0);
		idGuion = settingsid.getString("_id","001");
		SharedPreferences settingstitle = getSharedPreferences("titulo", 0);
		title = settingstitle.getString("titulo","oquesexa");
		
		helper = new BbddHelper( this, "escaleta.db", factory, 1 );
		db = helper.getWritableDatabase();
		Bundle extras   = getIntent().getExtras();
		// Expects the launching intent to carry extras, as the click handler in Stats supplies.
		tenobxetivo = extras.getBoolean("tenobxetivo");
		obxetivo = extras.getInt("objetivo");
		
		
		
		final Button button = (Button) findViewById(R.id.ok);
		final EditText editobx = (EditText) findViewById(R.id.tgt);
		editobx.setText(obxetivo+"");
		editobx.setSelectAllOnFocus(true);
		
		
		button.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v){
		  
		  // Create a container for the data
		  ContentValues values = new ContentValues();
		  
		  values.put("titulo", title);
		  values.put("idguion", idGuion);
		  // Stored as the raw text of the field; Stats parses it with Integer.parseInt, so
		  // non-numeric text makes Stats treat the script as having no target.
		  values.put("objetivo",editobx.getText().toString());
		  
		  
		  try{
		  db.insertOrThrow("objetivo", null, values);
          db.close();
		  } catch (SQLiteConstraintException e){
			  Log.e(LOGTAG, "This code doesn't show");
			  values.put("objetivo",editobx.getText().toString());
			  String[] args = new String[] {idGuion};
			  // Updates every objetivo row whose idguion matches, using a bound argument.
			  db.update("objetivo", values, "idguion=?", args);
		  }
		  
		  finish();
      
        }
    });

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}

}

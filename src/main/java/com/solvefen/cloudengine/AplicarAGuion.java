/*
 * Activity that registers its linlayout view for a context menu and opens that menu at once in
 * onCreate, so it appears without a long press. The menu holds a header and three fixed sample
 * entries.
 */
package com.solvefen.cloudengine;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.solvefen.R;

public class AplicarAGuion extends Activity{
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.aplicaraguion);
		
		final View capa = findViewById(R.id.linlayout);
		
		registerForContextMenu(capa);
		openContextMenu(capa);
	}
@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info =
		        (AdapterView.AdapterContextMenuInfo) menuInfo;
		 
		menu.setHeaderTitle("Sample menu");
		menu.add(0, 0, 0, "First menu item");	     
		menu.add(0, 1, 0, "Details on ");
		menu.add(0, 1, 0, "More about ");
	}

	}

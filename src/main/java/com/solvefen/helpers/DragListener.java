package com.solvefen.helpers;

import android.view.View;
import android.widget.ListView;

/**
 * The interface general model for working with the drag function. Specifies the operations to
 * undertake during the displacement of the items, and in the beginning and end times.
 * 
 *
 */

public interface DragListener {
	
	/**
	 * Updates the location of the item when is being dragged by its position 
	 * in the list.
	 * 
	 * @param x Horizontal axis coordinate of the element.
	 * 
	 * @param y Vertical axis coordinate of the element.
	 * 
	 */	
	
	public void onDrag(int x, int y, ListView listView);
	
	/**
	 * Updates the initial status of the element dragged by its position
	 * on the list.
	 * 
	 * @param v Selected view.
	 * 
	 */	
	
	public void onStartDrag(View v);
	
	/**
	 * Updates the status of the element dragged by its position at the end of the motion.
	 * 
	 * @param v Selected view.
	 * 
	 */	
	
	public void onStopDrag(View v);

}

package com.solvefen.helpers;

/**
 * The interface general model for working with the drop function. 
 * Specifies the operations to undertake in the moment of the drop cancellation,
 * after the displacement of the items.
 * 
 *
 */

public interface DropListener {
    
	/**
	 * Drop one element from initial position to another.
	 * 
	 * @param from Value of the former position of the element.
	 * 
	 * @param to Destination and taken position.
	 * 
	 */		
	
	public void onDrop(int from, int to);
}

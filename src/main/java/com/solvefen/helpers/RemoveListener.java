package com.solvefen.helpers;

/**
 * The interface general model for working with the remove function. 
 * Specifies the operations to undertake in the moment of the removal of an element.
 * 
 *
 */

public interface RemoveListener {  
    
	/**
	 * Remove one element of the script.
	 * 
	 * @param position Value of the position of the element to be removed.
	 * 
	 */	
	
	public void onRemove(int position); 
}

package com.solvefen.helpers;

/**
 * This class defines the basic elements of sequence. 
 * Offers the basic methods for working with this kind of elements.
 * 
 * 
 */


public class ClaseSecuencia {
	
	/**
	 * String number of the sequence element.
	 * 
	 */
	
	String numero;
	
	/**
	 * String interior / exterior indicator of the element sequence.
	 * 
	 */
	
	String intext;
	
	/**
	 * String location of the sequence element.
	 * 
	 */
	
	String lugar;
	
	/**
	 * String of day / night indicator of the sequence element.
	 * 
	 */
	
	String dianoche;
	
	/**
	 * String action element of the sequence element.
	 * 
	 */
	
	String accion;
	
	/**
	 * These three fields are only filled for a dialogue element.
	 */
	String personaje;//referida a incluir un dialogo
	
	String acotacion;//referida a incluir un dialogo
	
	String dialogo;//referida a incluir un dialogo
	
	/**
	 * Constructor for the ClaseSecuencia class.
	 * 
	 */
	
	public ClaseSecuencia(String pNumero, String pIntExt, String pLugar,
			String pDiaNoche, String pAccion,String pPersonaje,
			String pAcotacion, String pDialogo) {
		
		// Values are stored as passed, with no checks. Any of them may be null, and toString then
		// prints the text null in that slot.
		this.numero = pNumero;
		
		this.intext = pIntExt;
		
		this.lugar = pLugar;
		
		this.dianoche = pDiaNoche;
		
		this.accion = pAccion;
		
		this.personaje = pPersonaje;
		
		this.acotacion = pAcotacion;
		
		this.dialogo = pDialogo;
	}
	
	/**
	 * Getter for the value of the number of the sequence element.
	 * 
	 * @return Returns the value of the number of the sequence element.
	 * 
	 */
		
	public String getNumero(){
		return numero;
	}
	
	/**
	 * Getter for the value of the interior / exterior indicator of the sequence element.
	 * 
	 * @return Returns the interior / exterior indicator of the sequence element
	 * 
	 */
		
	public String getIntExt(){
		return intext;
	}
	
	/**
	 * Getter for the value of location of the sequence element.
	 * 
	 * @return Returns the value of the location of the sequence element
	 * 
	 */
		
	public String getLugar(){
		return lugar;
	}
	
	/**
	 * Getter for the value of day/night indicator of the sequence element.
	 * 
	 * @return Returns the value of the day/night indicator of the sequence element
	 * 
	 */
		
	public String getDiaNoche(){
		return dianoche;
	}
	/**
	 * Getter for the value of the action element of the sequence element.
	 * 
	 * @return Returns the value of the action element of the sequence element
	 * 
	 */
		
	public String getAccion(){
		return accion;
	}
	
	/**
	 * Getter for the value of the character element of the sequence element.
	 * 
	 * @return Returns the value of the character element of the sequence element
	 * 
	 */
	
	public String getPersonaje(){
		return personaje;
	}
	
	/**
	 * Getter for the value of the parenthetical element of the sequence element.
	 * 
	 * @return Returns the value of the parenthetical element of the sequence element
	 * 
	 */
	
	public String getAcotacion(){
		return acotacion;
	}
	/**
	 * Getter for the value of the dialog element of the sequence element.
	 * 
	 * @return Returns the value of the dialog element of the sequence element
	 * 
	 */
	
	public String getDialogo(){
		return dialogo;
	}
	
	/**
	 * Overrides the toString function of the object class.
	 * 
	 * @return Returns the values assembled of the object class.
	 * 
	 */
	
	@Override
	public String toString() {
		// Fields are joined with single spaces in constructor order. A value can be empty or
		// contain spaces itself, so this text cannot be split back into its fields reliably.
		return numero + " " + intext + " " + lugar + " " + dianoche + " " + accion + " " + personaje + " " + acotacion + " " + dialogo ;
	}
}

/*
 * Holds nine strings, estilo1 to estilo9, each with a plain getter and setter; nothing in the
 * class reads, checks or combines them.
 */
package com.solvefen.thirdparties;

public class ClaseCeltx {

	/**
	 * The fields are public, so code can set them without the setters; every field is null until
	 * assigned.
	 */
	public String estilo1;
	public String estilo2;
	public String estilo3;
	public String estilo4;
	public String estilo5;
	public String estilo6;
	public String estilo7;
	public String estilo8;
	public String estilo9;
	
	
    public String getEstilo1() {
		return estilo1;
	}
	/**
	 * Each setter stores the given reference as it is, null included, and returns nothing.
	 */
	public void setEstilo1(String estillo1) {
		this.estilo1 = estillo1;
	}
	public String getEstilo2() {
		return estilo2;
	}
	public void setEstilo2(String estillo2) {
		this.estilo2 = estillo2;
	}
	public String getEstilo3() {
		return estilo3;
	}
	public void setEstilo3(String estillo3) {
		this.estilo3 = estillo3;
	}
	public String getEstilo4() {
		return estilo4;
	}
	public void setEstilo4(String estillo4) {
		this.estilo4 = estillo4;
	}
	public String getEstilo5() {
		return estilo5;
	}
	public void setEstilo5(String estillo5) {
		this.estilo5 = estillo5;
	}
	public String getEstilo6() {
		return estilo6;
	}
	public void setEstilo6(String estillo6) {
		this.estilo6 = estillo6;
	}
	public String getEstilo7() {
		return estilo7;
	}
	public void setEstilo7(String estillo7) {
		this.estilo7 = estillo7;
	}
	public String getEstilo8() {
		return estilo8;
	}
	public void setEstilo8(String estillo8) {
		this.estilo8 = estillo8;
	}
	public String getEstilo9() {
		return estilo9;
	}
	public void setEstilo9(String estillo9) {
		this.estilo9 = estillo9;
	}
}

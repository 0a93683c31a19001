/*
 * Holds up to ten header strings as a plain mutable bean. Each cabeceraN field has a getter and
 * setter that only read or assign it, with no checks, and toString prints all ten in order.
 */
package com.solvefen.helpers;

/**
 * Objeto con los titulos de los documentos
 */
public class objetoLaTex {
	
	/**
	 * The fields are public, so callers can assign them directly as well as through the setters;
	 * nothing keeps the two routes in step because both touch the same field.
	 */
	public String cabecera1;
	public String cabecera2;
	public String cabecera3;
	public String cabecera4;
	public String cabecera5;
	public String cabecera6;
	public String cabecera7;
	public String cabecera8;
	public String cabecera9;
	public String cabecera10;
	
	/**
	 * Adds nothing beyond Java's field defaults, so every header stays null until it is set.
	 */
	public objetoLaTex(){
		
	};
	
	
	public String getCabecera1() {
		return cabecera1;
	}
	public void setCabecera1(String cabecera1) {
		this.cabecera1 = cabecera1;
	}
	public String getCabecera2() {
		return cabecera2;
	}
	public void setCabecera2(String cabecera2) {
		this.cabecera2 = cabecera2;
	}
	public String getCabecera3() {
		return cabecera3;
	}
	public void setCabecera3(String cabecera3) {
		this.cabecera3 = cabecera3;
	}
	public String getCabecera4() {
		return cabecera4;
	}
	public void setCabecera4(String cabecera4) {
		this.cabecera4 = cabecera4;
	}
	public String getCabecera5() {
		return cabecera5;
	}
	public void setCabecera5(String cabecera5) {
		this.cabecera5 = cabecera5;
	}
	public String getCabecera6() {
		return cabecera6;
	}
	public void setCabecera6(String cabecera6) {
		this.cabecera6 = cabecera6;
	}
	public String getCabecera7() {
		return cabecera7;
	}
	public void setCabecera7(String cabecera7) {
		this.cabecera7 = cabecera7;
	}
	public String getCabecera8() {
		return cabecera8;
	}
	public void setCabecera8(String cabecera8) {
		this.cabecera8 = cabecera8;
	}
	public String getCabecera9() {
		return cabecera9;
	}
	public void setCabecera9(String cabecera9) {
		this.cabecera9 = cabecera9;
	}
	public String getCabecera10() {
		return cabecera10;
	}
	public void setCabecera10(String cabecera10) {
		this.cabecera10 = cabecera10;
	}

	@Override
	public String toString() {
		// Unset headers print as the text null, for example "cabecera2=null" when only cabecera1
		// has been set.
		return "objetoLaTex [cabecera1=" + cabecera1 + ", cabecera2="
				+ cabecera2 + ", cabecera3=" + cabecera3 + ", cabecera4="
				+ cabecera4 + ", cabecera5=" + cabecera5 + ", cabecera6="
				+ cabecera6 + ", cabecera7=" + cabecera7 + ", cabecera8="
				+ cabecera8 + ", cabecera9=" + cabecera9 + ", cabecera10="
				+ cabecera10 + "]";
	};
  
}

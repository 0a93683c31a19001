/*
 * Holds eleven independent strings, each with a plain getter and setter and no logic, so a field
 * reads null until its setter runs. Nothing here joins, orders or checks them; the code that reads
 * the pieces decides how they combine.
 */
package com.solvefen.helpers;

/**
 * The eleven pieces of the RTF export, read from res/xml/rtf.xml.
 */
public class RtfObject {

	/**
	 * The numbers 1 to 11 only tell the fields apart here; the code that reads them sets any order
	 * in which they are written out.
	 */
	private String cabecera1;
	private String cabecera2;
	private String cabecera3;
	private String cabecera4;
	private String cabecera5;
	private String cabecera6;
	private String cabecera7;
	private String cabecera8;
	private String cabecera9;
	private String cabecera10;
	private String cabecera11;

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

	public String getCabecera11() {
		return cabecera11;
	}

	public void setCabecera11(String cabecera11) {
		this.cabecera11 = cabecera11;
	}

}

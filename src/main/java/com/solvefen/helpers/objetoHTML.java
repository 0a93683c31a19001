/*
 * Holds five independent style strings with plain getters and setters and no logic. Each reads
 * null until set, and nothing here checks or combines them.
 */
package com.solvefen.helpers;

/**
 * The five CSS styles of the HTML previews and export, read from res/xml/exp_html.xml.
 */
public class objetoHTML {

	private String estilo1;
	private String estilo2;
	private String estilo3;
	private String estilo4;
	private String estilo5;

	public String getEstilo1() {
		return estilo1;
	}

	public void setEstilo1(String estilo1) {
		this.estilo1 = estilo1;
	}

	public String getEstilo2() {
		return estilo2;
	}

	public void setEstilo2(String estilo2) {
		this.estilo2 = estilo2;
	}

	public String getEstilo3() {
		return estilo3;
	}

	public void setEstilo3(String estilo3) {
		this.estilo3 = estilo3;
	}

	public String getEstilo4() {
		return estilo4;
	}

	public void setEstilo4(String estilo4) {
		this.estilo4 = estilo4;
	}

	public String getEstilo5() {
		return estilo5;
	}

	public void setEstilo5(String estilo5) {
		this.estilo5 = estilo5;
	}

}

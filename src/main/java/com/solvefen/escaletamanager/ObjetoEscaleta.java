/*
 * Carries the fields of one treatment row and, through the inner ObjetoGuion, of one screenplay
 * scene, so the two can be compared field by field. ObjetoEscaleta is fixed at construction, while
 * ObjetoGuion is filled through setters. Both split their character string with the shared
 * separar.
 */
package com.solvefen.escaletamanager;

/**
 * One row of a treatment, and (ObjetoGuion) one scene of the screenplay, as the merge compares
 * them. Characters are kept in the "ANA, LUIS" form.
 */
public class ObjetoEscaleta {

	private String intext;
	private String lugar;
	private String dianoche;
	private String accion;
	private String personajes;

	public ObjetoEscaleta(String intext, String lugar, String dianoche, String accion,
			String personajes) {
		this.intext = intext;
		this.lugar = lugar;
		this.dianoche = dianoche;
		this.accion = accion;
		this.personajes = personajes;
	}

	public String getIntext() {
		return intext;
	}

	public String getLugar() {
		return lugar;
	}

	public String getDianoche() {
		return dianoche;
	}

	public String getAccion() {
		return accion;
	}

	public String getPersonajes() {
		return personajes;
	}

	public String[] personajesToArray() {
		return separar(personajes);
	}

	/**
	 * Splits on commas and trims each name, so "ANA, LUIS" gives ["ANA", "LUIS"]. Null or blank
	 * input gives an empty array, never null. split drops trailing empty pieces, but a piece made
	 * only of spaces stays and trims to an empty string, so "ANA, " gives ["ANA", ""].
	 */
	static String[] separar(String personajes) {
		if (personajes == null || personajes.trim().length() == 0) {
			return new String[0];
		}
		String[] nomes = personajes.split(",");
		for (int i = 0; i < nomes.length; i++) {
			nomes[i] = nomes[i].trim();
		}
		return nomes;
	}

	/**
	 * Not static, so an instance needs an enclosing ObjetoEscaleta (outer.new ObjetoGuion()).
	 * Every field is null until its setter runs.
	 */
	public class ObjetoGuion {

		private String orden;
		private String intext;
		private String lugar;
		private String dianoche;
		private String secid;
		private String personajes;

		public String getOrden() {
			return orden;
		}

		public void setOrden(String orden) {
			this.orden = orden;
		}

		public String getIntext() {
			return intext;
		}

		public void setIntext(String intext) {
			this.intext = intext;
		}

		public String getLugar() {
			return lugar;
		}

		public void setLugar(String lugar) {
			this.lugar = lugar;
		}

		public String getDianoche() {
			return dianoche;
		}

		public void setDianoche(String dianoche) {
			this.dianoche = dianoche;
		}

		public String getSecid() {
			return secid;
		}

		public void setSecid(String secid) {
			this.secid = secid;
		}

		public String getPersonajes() {
			return personajes;
		}

		public void setPersonajes(String personajes) {
			this.personajes = personajes;
		}

		public String[] personajesToArray() {
			return separar(personajes);
		}
	}
}

/*
 * Plain holder for one screenplay element, with eleven string fields and their getters and
 * setters, a toString that prints them all, and clear. The item code tells the kind:
 * ClipboardDomEngine builds "d" for dialogue, filling ch, par and dia, and "a" for action, filling
 * act, with the other fields left null.
 */
package com.solvefen.cloudengine;

public class ClaseGuionNube {
	String item;
	String loc;
	String act;
	String ch;
	String par;
	String dia;
	String ie;
	String dn;
	String t;
	String id;
	String n;

	/**
	 * Arguments map to fields in declaration order; the last five fill ie, dn, t, id and n.
	 */
	public ClaseGuionNube(String i, String l, String a, String c, String p,
			String d, String interiorExterior, String dayNight,
			String transition, String id, String number) {
		item = i;
		loc = l;
		act = a;
		ch = c;
		par = p;
		dia = d;
		this.ie = interiorExterior;
		this.dn = dayNight;
		this.t = transition;
		this.id = id;
		this.n = number;

	}

	@Override
	public String toString() {
		return String
				.format("ClaseGuionNube [item=%s, loc=%s, act=%s, ch=%s, par=%s, dia=%s, ie=%s, dn=%s, t=%s, id=%s, n=%s]",
						item, loc, act, ch, par, dia, ie,
						dn, t, id, n);
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getLoc() {
		return loc;
	}

	public void setLoc(String loc) {
		this.loc = loc;
	}

	public String getAct() {
		return act;
	}

	public void setAct(String act) {
		this.act = act;
	}

	public String getCh() {
		return ch;
	}

	public void setCh(String ch) {
		this.ch = ch;
	}

	public String getPar() {
		return par;
	}

	public void setPar(String par) {
		this.par = par;
	}

	public String getDia() {
		return dia;
	}

	public void setDia(String dia) {
		this.dia = dia;
	}

	public String getIe() {
		return ie;
	}

	public void setIe(String ie) {
		this.ie = ie;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getN() {
		return n;
	}

	public void setN(String n) {
		this.n = n;
	}

	/**
	 * Nulls every field so one instance can be reused for another element.
	 */
	public void clear() {
		item = null;
		loc = null;
		act = null;
		ch = null;
		par = null;
		dia = null;
		ie = null;
		dn = null;
		t = null;
		id = null;
		n = null;
	}
}

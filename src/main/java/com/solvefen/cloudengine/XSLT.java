package com.solvefen.cloudengine;

import android.content.res.AssetManager;

import org.xmlpull.v1.XmlPullParserException;

// SKELETON: to be written (cloud issue).
public class XSLT {

	public String obterTitulo(String entryXml) throws XmlPullParserException {
		return null;
	}

	public void crearGuion(String listXml, String titulo, AssetManager am) {
	}
}

/*
 * Reuses CloudExport's screen and task but replaces subir. Instead of creating a spreadsheet, it
 * looks up the stored worksheet feed and key for this screenplay id, deletes every existing list
 * row, then posts one Atom entry for each row RecopilarSync returns. The returned key goes to the
 * same permission grants as a first upload.
 */
package com.solvefen.cloudengine;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Button;

import com.solvefen.R;
import com.solvefen.escaletamanager.BbddHelper;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Update of a screenplay already in the cloud (it has a nubeguion row): the rows of its
 * spreadsheet become the screenplay's current rows, as RecopilarSync collects them.
 */
public class CloudExportUpdate extends CloudExport {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The parent's onCreate may finish early when there is no connection, but its layout is
		// already set, so the button is relabelled either way.
		super.onCreate(savedInstanceState);
		((Button) findViewById(R.id.ok)).setText(R.string.update);
	}

	@Override
	protected String subir() throws Exception {
		SQLiteDatabase db = new BbddHelper(this, "escaleta.db", null, 1).getReadableDatabase();
		// Both addresses come from the row that CloudExport.subir inserted. With no such row,
		// stringForQuery throws and the task reports notdone.
		String urlWS = DatabaseUtils.stringForQuery(db, "select urlWS from nubeguion where idguion=?", new String[] { _id });
		String urlDL = DatabaseUtils.stringForQuery(db, "select urlDL from nubeguion where idguion=?", new String[] { _id });
		db.close();
		HttpRequestFactory factoria = factoria();

		// The old rows go, each by its edit link
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(new GuionSps().spsGuionCompleto(urlWS, false)));
		for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("link")
					&& "edit".equals(xpp.getAttributeValue(null, "rel"))) {
				factoria.buildDeleteRequest(new GenericUrl(xpp.getAttributeValue(null, "href"))).execute().ignore();
			}
		}
		// then the screenplay's rows are added in order
		GenericUrl feed = new GenericUrl(OrixeNube.url("https://spreadsheets.google.com/feeds/list/" + urlDL
				+ "/od6/private/full"));
		// Posting in collection order keeps the spreadsheet rows in the screenplay's order.
		for (ClaseGuionNube fila : new RecopilarSync().recopilarSync(tituloGuion)) {
			factoria.buildPostRequest(feed, ByteArrayContent.fromString("application/atom+xml", entrada(fila)))
					.execute().ignore();
		}
		return urlDL;
	}

	/** A list feed entry with one gsx cell per column GenerarCsv writes. */
	private static String entrada(ClaseGuionNube fila) {
		// columnas and valores must stay parallel: position i pairs a gsx tag with its field, e.g.
		// index 2 writes fila.act inside gsx:act.
		String[] columnas = { "item", "loc", "act", "ch", "par", "dia", "ie", "dn", "t", "id", "n" };
		String[] valores = { fila.item, fila.loc, fila.act, fila.ch, fila.par, fila.dia, fila.ie, fila.dn, fila.t,
				fila.id, fila.n };
		StringBuilder xml = new StringBuilder("<entry xmlns=\"http://www.w3.org/2005/Atom\""
				+ " xmlns:gsx=\"http://schemas.google.com/spreadsheets/2006/extended\">");
		for (int i = 0; i < columnas.length; i++) {
			// Values are escaped so that characters such as < or & in the text do not break the
			// entry.
			xml.append("<gsx:" + columnas[i] + ">" + XestorPermisos.escaparXML(valores[i]) + "</gsx:" + columnas[i] + ">");
		}
		return xml.append("</entry>").toString();
	}
}

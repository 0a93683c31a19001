/*
 * Asks the Google spreadsheets feed for spreadsheets matching a title, exactly or not, and
 * pull-parses the returned Atom XML into three parallel arrays: entry titles, content attribute
 * values and alternate link values. Each request's initializer reads the bearer token from the
 * MyPrefs preferences of ListaFollasNube's context as the request is built. The arrays are sized
 * by the feed's totalResults and filled by entry position, so index i of every array describes the
 * same entry. They come back as a list in the order titles, contents, links.
 */
package com.solvefen.cloudengine;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AuxSpreadsheetNube {

	private static String LOGTAG;
	private String TAG;

	private String[] titles = null;
	private String[] contents = null;
	private String[] links = null;

	public List<String[]> xestorFollas(String title,final String token, Boolean exact) throws IOException, XmlPullParserException {
		HttpTransport transport = AndroidHttp.newCompatibleTransport();

		HttpRequestFactory wiseRequestFactory = transport
				.createRequestFactory(new HttpRequestInitializer() {
					@Override
					public void initialize(HttpRequest req) throws IOException {
						GoogleHeaders headers = new GoogleHeaders();
						headers.gdataVersion = "3";
						headers.setApplicationName("dosgoogledocs");

						// o token lese das preferencias gardadas
						SharedPreferences garda = ListaFollasNube.getContext().getSharedPreferences(
								"MyPrefs", Context.MODE_PRIVATE);
						String tokenp = (garda.getString("token", null));

						headers.setAuthorization("Bearer " + tokenp);

						req.setEnableGZipContent(true);
						req.setHeaders(headers);
					}
				});
		/* Aquí se rellenan os campos da url */
		WiseUrl url = new WiseUrl(OrixeNube.url(
				"https://spreadsheets.google.com/feeds/spreadsheets/private/full"));
		url.title = title;
		url.title_exact = exact;

		HttpResponse response = wiseRequestFactory.buildGetRequest(url)
				.execute();

	
		String feed = response.parseAsString();

		
		List<String[]> list=new ArrayList<String[]>();		

		/* La clave consiste en buscar las referencias a las hojas dentro de xml */

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(feed));

		int eventType = xpp.getEventType();

		// Variables auxiliares

		int entries = -1;

		// next is called before testing, so the initial START_DOCUMENT event is passed over, and
		// the loop stops at END_DOCUMENT.
		do {
			eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();//el nombre deste elemento
				
				if(tag!=null && tag.equals("totalResults")){
					// nextToken moves to the text inside the tag: <totalResults>3</totalResults>
					// gives arrays of length 3.
					xpp.nextToken(); // pa avanzar ata o texto
					int resultados=Integer.parseInt(xpp.getText());
					//Obtemos o número de entradas
					
					titles=new String[resultados];
					contents=new String[resultados];
					links=new String[resultados];
					
					
				}				
					
				
				if (tag != null && tag.equals("entry")) {
					entries++;
				}

				// The feed's own title comes before any entry, while entries is still -1, so only
				// entry titles are stored; the first entry raises the count to 0.
				if (tag != null && tag.equals("title")) {
					xpp.nextToken(); // pa avanzar ata o texto dentro da
										// etiqueta title
					if (entries >= 0) {
						titles[entries] = xpp.getText();
						
					}

				}

				if (tag != null && tag.equals("content")) {
					// Attributes are read by position: here the content tag's second attribute,
					// and below the link's first and third.
					contents[entries] = xpp.getAttributeValue(1);
					// Tras return aparecele a url á entrada en cuestion
				}

				if (tag != null
						&& tag.equals("link")
						&& (xpp.getAttributeValue(0)).equals("alternate")
						&& entries >= 0) {
					links[entries] = xpp.getAttributeValue(2);
				}

			}
		} while (eventType != XmlPullParser.END_DOCUMENT);
		
		list.add(titles);		
		list.add(contents);	
		list.add(links);

		return list;

	}

	// The Java API for Google Data does allow us to construct our own types for
	// parameters.
	static class WiseUrl extends GenericUrl {
		@Key
		String orderby;

		@Key
		Boolean reverse;

		@Key
		String sq;

		@Key
		String fields;

		@Key
		String title;
		
		@Key("title-exact")
		Boolean title_exact;

		WiseUrl(String url) {
			super(url);
		}
	}
}

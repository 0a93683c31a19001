package com.solvefen.cloudengine;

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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fetches the spreadsheets feed for a title and returns a content source and an alternate link.
 */
public class BbDdNube {

	/**
	 * urls[0] holds the content source and urls[1] the link. The array belongs to the instance and
	 * is reused across calls.
	 */
	private String[] urls = new String[2];
	/** The worksheet feed of the screenplay's own cloud copy: its entry is passed over, if set. */
	public String copia;

	public String[] xestorFollas(BbDdNube xestorFollas, String title,
			final String token, Boolean exact) throws IOException,
			XmlPullParserException {
		HttpTransport transport = AndroidHttp.newCompatibleTransport();

		HttpRequestFactory wiseRequestFactory = transport
				.createRequestFactory(new HttpRequestInitializer() {
					@Override
					public void initialize(HttpRequest req) throws IOException {
						GoogleHeaders headers = new GoogleHeaders();
						headers.gdataVersion = "3";
						headers.setApplicationName("dosgoogledocs");
						// Unlike the spreadsheet list helper, the token comes from the argument
						// rather than from preferences.
						headers.setAuthorization("Bearer " + token);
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

		/* La clave consiste en buscar las referencias a las hojas dentro de xml */

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(feed));

		int eventType = xpp.getEventType();

		// Polo de agora, apanhamos o contents e o link á hoja

		boolean end = false; // para

		int entries = -1;

		do {
			eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if (tag != null && tag.equals("entry")) {
					entries++;
				}

				if (tag != null && tag.equals("content")) {
					// Overwritten at every content element, so the last one seen before the
					// stopping link wins.
					urls[0] = xpp.getAttributeValue(1);
				}

				if (tag != null && tag.equals("link") && (xpp.getAttributeValue(0)).equals("alternate")
						&& copia != null && copia.equals(urls[0])) {
					urls[0] = null;
				} else if (tag != null
						&& tag.equals("link")
						&& (xpp.getAttributeValue(0)).equals("alternate")
						&& entries >= 0) {
					urls[1] = xpp.getAttributeValue(2);

					// Parsing stops at the first alternate link inside an entry, so only that
					// entry is read.
					end = true;
				}

			}
			// sen ningunha folla co título, remata co documento
		} while (!end && eventType != XmlPullParser.END_DOCUMENT);

		return urls;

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

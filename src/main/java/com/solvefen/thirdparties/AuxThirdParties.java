/*
 * Queries a documents feed over HTTP and pulls three string arrays out of the returned Atom XML.
 * xestorFollas builds a request factory whose initializer adds the GData version header, an
 * application name, gzip and a Bearer authorization read from stored preferences. It sends one GET
 * for the query URL and then walks the whole response with a pull parser. The results are also
 * kept in the instance fields, so each call overwrites what the previous call left there.
 */
package com.solvefen.thirdparties;

import android.content.Context;

import com.solvefen.cloudengine.OrixeNube;
import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AuxThirdParties {
	
	@SuppressWarnings("unused")
	private String TAG;
	@SuppressWarnings("unused")
	private static String LOGTAG;

	private String[] entryTitles = null;
    private String[] entryLinks = null;
    
    private String[] alternateLink=null;
    
	
	/**
	 * Returns a list of exactly three arrays in fixed order: entry titles, content source URLs,
	 * and a one-element array holding the alternate link, which stays null if none was seen.
	 * Callers read the list by position.
	 */
	public List<String[]> xestorFollas(String dato, final String token, Boolean teste, final Context context) throws IOException, XmlPullParserException {
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		HttpRequestFactory wiseRequestFactory = transport.createRequestFactory(new HttpRequestInitializer() {

			@Override
			public void initialize(HttpRequest request) throws IOException {
				GoogleHeaders headers = new GoogleHeaders();
				headers.gdataVersion = "3";
				headers.setApplicationName("dosgoogledocs");
				// The token is read inside initialize, so the MyPrefs store is consulted each time
				// a request is built; if no token is stored, the concatenation yields the header
				// value "Bearer null".
				String tokenp = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("token", null);
				headers.setAuthorization("Bearer " + tokenp);
				request.setEnableGZipContent(true);
				request.setHeaders(headers);
			}
		});

		WiseUrl url = new WiseUrl(OrixeNube.url("https://docs.google.com/feeds/default/private/full?q=" + dato));
		HttpRequest request = wiseRequestFactory.buildGetRequest(url);
		String feed = request.execute().parseAsString();
		// Parsing the feed: entry titles, content sources and the alternate link
		List<String[]> list=new ArrayList<String[]>();
        List<String> entradas=new ArrayList<String>();
        List<String> enlaces=new ArrayList<String>();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(feed));
        int eventType = xpp.getEventType();
        int ccount = 0;
        // contador starts at -1 and becomes 0 at the first entry, so the feed-level title that
        // comes before any entry is skipped and only entry titles are collected.
        int contador = -1;
        	alternateLink=new String[1];
        do{
        	eventType = xpp.next();
        	
        	if(eventType == XmlPullParser.START_TAG) {
        		String tag = xpp.getName();
        		if(tag!=null && tag.equals("entry")){
        			contador++;
        		}
        		if(tag!=null && tag.equals("title")){
                	xpp.nextToken();
                	if(contador>=0){
                		entradas.add(xpp.getText());
                	}
                }
        		if(tag!=null && tag.equals("content")){
                	// The source URL is taken by attribute position, not by name, so this relies
                	// on src being the second attribute of each content element.
                	String src = xpp.getAttributeValue(1);
                	enlaces.add(src);
        		}
        			if(tag!=null && tag.equals("link")){
        				if(xpp.getAttributeValue(0).equals("alternate")){
        					// ccount stays 0, so every alternate link writes to the same slot and
        					// the last one in the feed is the one returned.
        					alternateLink[ccount] = xpp.getAttributeValue(2);
        				}
        			}
        	}
        } while (eventType!=XmlPullParser.END_DOCUMENT);
        entryTitles = new String[entradas.size()];
        entradas.toArray(entryTitles);
        
        entryLinks = new String[enlaces.size()];
        enlaces.toArray(entryLinks);
        list.add(entryTitles);
        list.add(entryLinks);
        	list.add(alternateLink);
        return list;
	}

	static class WiseUrl extends GenericUrl {

		@Key
		String orderby;
		@Key
		String sq;
		@Key
		String title;
		@Key("title-exact")
		Boolean title_exact;
		@Key
		Boolean reverse;
		@Key
		String fields;

		WiseUrl(String encodedUrl) {
			super(encodedUrl);
		}
	}
	

}

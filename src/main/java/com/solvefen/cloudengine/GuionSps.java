/*
 * Downloads one spreadsheet feed as a string for the screenplay classes. Each request built here
 * gets a GData version 3 header, an application name, gzip and a Bearer token, read from the
 * MyPrefs preferences at request time. The spreadsheet key is taken from the keyword URL. The
 * title flag selects between the worksheet list feed and the spreadsheet entry feed.
 */
package com.solvefen.cloudengine;

import android.content.Context;

import com.solvefen.filemanager.MyScreenplaysActivity;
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

/** Clase para descargar la información del guión*/
public class GuionSps {
    private String TAG = "logaendo";
    private static String LOGTAG;
    private WiseUrl url;
    private String accion;
	private String intext;
	private String lugar;
	private String personajes;
	private String dianoche;

	/** Metodo para descargar un archivo.sps */
	public String spsGuionCompleto(String keyword, boolean title) throws IOException {
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		// The initializer runs for each request, so a token stored after a refresh is used on the
		// next call.
		HttpRequestFactory wiseRequestFactory = transport.createRequestFactory(new HttpRequestInitializer(){
           @Override
           public void initialize(HttpRequest req) throws IOException {
               GoogleHeaders headers = new GoogleHeaders();
               headers.gdataVersion = "3";
               headers.setApplicationName("dosgoogledocs");
               String tokenp = MyScreenplaysActivity.getContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("token", null);
  
               headers.setAuthorization("Bearer " + tokenp );
               req.setEnableGZipContent(true);
               req.setHeaders(headers);
               }
           });
		WiseUrl urld = new WiseUrl(keyword);
		
		if(title==false){
		// getPathParts starts with an empty part for the leading slash, so for a path /a/b/c/d
		// index 3 picks c; a path with fewer than three segments throws.
		url = new WiseUrl(OrixeNube.url("https://spreadsheets.google.com/feeds/list/"+
			urld.getPathParts().get(3) +
			"/od6/private/full"));
			}
		else
		{
			url = new WiseUrl(OrixeNube.url("https://spreadsheets.google.com/feeds/spreadsheets/private/full/" +
					urld.getPathParts().get(3)));
		}
		// A non-success status throws HttpResponseException, which callers use to detect a 401.
		HttpResponse response = wiseRequestFactory.buildGetRequest(url).execute();
		return response.parseAsString();
		
	}

	/**
	 * Feed URL carrying the structured query parameters of the spreadsheets
	 * API.
	 */
	static class WiseUrl extends GenericUrl {
		@Key
		String orderby;

		@Key
		Boolean reverse;

		@Key
		String sq;

		@Key("title-exact")
		Boolean title_exact;

		@Key
		String title;

		@Key
		String fields;

		WiseUrl(String url) {
			super(url);
	
		}
	}
}

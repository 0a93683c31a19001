/*
 * Grants a user write access to a spreadsheet by posting an Atom access-rule entry to the Google
 * Docs ACL feed for that spreadsheet, then returns the response body as text. Each call builds its
 * own transport and request factory, and the factory's initializer adds the GData version,
 * application name and bearer token headers to every request.
 */
package com.solvefen.cloudengine;

import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;

public class XestorPermisos  {


	public String concederEscritura(XestorPermisos permisos, String token,String urlDL,String shared) throws IOException {
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		
		HttpRequestFactory factoria = transport
				.createRequestFactory(new HttpRequestInitializer() {

					public void initialize(HttpRequest req) throws IOException {

						GoogleHeaders headers = new GoogleHeaders();
						headers.gdataVersion = "3";
						headers.setApplicationName("dosgoogledocs");

						// The token is captured by the initializer and sent as given, so it must
						// already be a usable OAuth access token.
						headers.setAuthorization("Bearer " + token);
						req.setEnableGZipContent(true);
						req.setHeaders(headers);

					}
				});

		// urlDL is appended straight after the encoded prefix "spreadsheet%3A", so it is expected
		// to be the spreadsheet's key alone.
		WiseUrl url = new WiseUrl(OrixeNube.url("https://docs.google.com/feeds/default/private/full/spreadsheet%3A" + urlDL +
		 "/acl"));
		
		HttpRequest request = factoria.buildPostRequest(url, ByteArrayContent.fromString("application/atom+xml",crearXML(shared)));
	
		HttpResponse response = request.execute();
		return response.parseAsString();
			
	}
	
	private String crearXML(String shared){
		
		return "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:gAcl='http://schemas.google.com/acl/2007'><category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/acl/2007#accessRule'/> " +
							 "<gAcl:role value='writer'/><gAcl:scope type='user' value='" + escaparXML(shared) + "'/></entry>"; 
		
	}

	// Escapes the characters that would break out of an XML attribute value
	static String escaparXML(String valor){
		// A null value stays null, and crearXML would then put the text null into the scope value.
		if (valor == null) {
			return null;
		}
		// "&" must be replaced first. Otherwise the "&" of the entities just added would become
		// "&amp;". For example, "a<b" becomes "a&lt;b".
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	static class WiseUrl extends GenericUrl {
		
		WiseUrl(String url) {
			super(url);

		}

		@Key
		String fields;
		@Key("title-exact")
		Boolean title_exact;
		@Key
		Boolean reverse;
		@Key
		String sq;
		@Key
		String orderby;
		@Key
		String title;
	}
	


}

/*
 * Small working stand-in for the online spreadsheet and document-list feeds that the cloud
 * classes use (GData version 3 shapes, only the requests the app sends): it keeps spreadsheets
 * (the rows of worksheet od6), uploaded documents and sharing rules in memory, and answers only
 * the bearer tokens it was given (401 otherwise). Run on this machine:
 *   java -cp target/classes cloudserver.ServidorNube PORT TOKEN...
 * and point the app's "cloud_origin" setting at http://127.0.0.1:PORT. Tests start it in-process.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServidorNube implements HttpHandler {

	static final String ATOM = "http://www.w3.org/2005/Atom";
	static final String GSX = "http://schemas.google.com/spreadsheets/2006/extended";
	static final String ACL = "http://schemas.google.com/acl/2007";
	static final String NS = " xmlns=\"" + ATOM + "\" xmlns:openSearch=\"http://a9.com/-/spec/opensearchrss/1.0/\""
			+ " xmlns:gsx=\"" + GSX + "\" xmlns:gAcl=\"" + ACL + "\"";
	static final String ATOM_XML = "application/atom+xml; charset=UTF-8";

	/** One row of worksheet od6: its cells by column name. */
	public static class Fila extends LinkedHashMap<String, String> {
		public final String id;
		int version = 1;

		Fila(String id) {
			this.id = id;
		}
	}

	/** A spreadsheet: title, the columns and rows of worksheet od6, and its sharing rules. */
	public static class Folla {
		public final String clave;
		public final String titulo;
		public final List<String> columnas = new ArrayList<String>();
		public final List<Fila> filas = new ArrayList<Fila>();
		/** Role by the address it was given to, e.g. writer. */
		public final Map<String, String> permisos = new LinkedHashMap<String, String>();
		long cambio;

		Folla(String clave, String titulo) {
			this.clave = clave;
			this.titulo = titulo;
		}
	}

	/** An uploaded file that is not a spreadsheet. */
	public static class Documento {
		public final String id, titulo, tipo;
		public final byte[] datos;

		Documento(String id, String titulo, String tipo, byte[] datos) {
			this.id = id;
			this.titulo = titulo;
			this.tipo = tipo;
			this.datos = datos;
		}
	}

	private final HttpServer servidor;
	/**
	 * Downloads are answered on a plain socket of their own: the JDK server writes its length
	 * header as "Content-length", and the client library reads only "Content-Length".
	 */
	private final ServerSocket descargas;
	private final Set<String> tokens = new HashSet<String>();
	private final Map<String, Folla> follas = new LinkedHashMap<String, Folla>();
	private final Map<String, Documento> documentos = new LinkedHashMap<String, Documento>();
	private int contador;

	public ServidorNube(int porto) throws IOException {
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porto), 0);
		servidor.createContext("/", this);
		descargas = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		ServidorNube s = new ServidorNube(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			s.darToken(args[i]);
		}
		s.start();
		System.out.println("Cloud feeds on http://127.0.0.1:" + s.porto());
	}

	public void start() {
		servidor.start();
		Thread t = new Thread(() -> {
			while (!descargas.isClosed()) {
				try (Socket s = descargas.accept()) {
					descargar(s);
				} catch (IOException e) {
					// closed, or the client went away
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		servidor.stop(0);
		try {
			descargas.close();
		} catch (IOException e) {
		}
	}

	public int porto() {
		return servidor.getAddress().getPort();
	}

	/** The sign-in service handed this token out: it is accepted from now on. */
	public synchronized void darToken(String token) {
		tokens.add(token);
	}

	/** The token has expired: requests carrying it get 401. */
	public synchronized void retirarToken(String token) {
		tokens.remove(token);
	}

	/** The most recently changed spreadsheet with this title, or null. */
	public synchronized Folla folla(String titulo) {
		List<Folla> l = buscarFollas(titulo, true);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Makes a spreadsheet from CSV: the first line names the columns, each other line is a row. */
	public synchronized Folla crearFolla(String titulo, String csv) {
		Folla f = new Folla("0Ak" + (++contador) + Long.toHexString(System.nanoTime() & 0xffffff), titulo);
		List<List<String>> linas = lerCsv(csv);
		for (String c : linas.get(0)) {
			// Column names as the list feed shows them: lower case, letters and digits only
			f.columnas.add(c.toLowerCase().replaceAll("[^a-z0-9]", ""));
		}
		for (List<String> lina : linas.subList(1, linas.size())) {
			Fila fila = novaFila(f);
			for (int i = 0; i < f.columnas.size(); i++) {
				fila.put(f.columnas.get(i), i < lina.size() ? lina.get(i) : "");
			}
		}
		follas.put(f.clave, f);
		return f;
	}

	public synchronized String engadirDocumento(String titulo, String tipo, byte[] datos) {
		String id = "doc" + (++contador);
		documentos.put(id, new Documento(id, titulo, tipo, datos));
		return id;
	}

	private Fila novaFila(Folla f) {
		Fila fila = new Fila("r" + (++contador));
		f.filas.add(fila);
		f.cambio = ++contador;
		return fila;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int estado = 200;
		String tipo = ATOM_XML;
		String corpo;
		byte[] datos = null;
		try {
			synchronized (this) {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				String metodo = ex.getRequestMethod();
				String[] p = ex.getRequestURI().getRawPath().split("/");
				for (int i = 0; i < p.length; i++) {
					p[i] = decodificar(p[i]);
				}
				Map<String, String> q = consulta(ex.getRequestURI().getRawQuery());
				String h = "http://" + ex.getRequestHeaders().getFirst("Host");
				String ruta = String.join("/", p);
				if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
					estado = 401;
					tipo = "text/html";
					corpo = "Token invalid";
				} else if (metodo.equals("GET") && ruta.equals("/feeds/spreadsheets/private/full")) {
					boolean exacto = "true".equals(q.get("title-exact"));
					List<Folla> l = buscarFollas(q.containsKey("title") ? q.get("title") : "", exacto);
					StringBuilder e = new StringBuilder();
					for (Folla f : l) {
						e.append(entradaFolla(h, f));
					}
					// Every feed is sent whole and always reports startIndex 1; start-index and
					// max-results queries are ignored, whereas the real feeds page through long
					// results.
					corpo = feed(h + ruta, "Available Spreadsheets", l.size(), e);
				} else if (metodo.equals("GET") && p.length == 6 && ruta.startsWith("/feeds/spreadsheets/private/full/")
						&& follas.containsKey(p[5])) {
					corpo = soa(entradaFolla(h, follas.get(p[5])));
				} else if (p.length >= 7 && p[2].equals("list") && follas.containsKey(p[3])
						&& ruta.startsWith("/feeds/list/" + p[3] + "/od6/private/full")) {
					Folla f = follas.get(p[3]);
					String base = h + "/feeds/list/" + f.clave + "/od6/private/full";
					if (metodo.equals("GET") && p.length == 7) {
						StringBuilder e = new StringBuilder();
						for (Fila fila : f.filas) {
							e.append(entradaFila(base, fila));
						}
						corpo = feed(base, f.titulo, f.filas.size(), e);
					} else if (metodo.equals("POST") && p.length == 7) {
						Document d = xml(ler(ex));
						Fila fila = novaFila(f);
						for (String c : f.columnas) {
							NodeList n = d.getElementsByTagNameNS(GSX, c);
							fila.put(c, n.getLength() > 0 ? n.item(0).getTextContent() : "");
						}
						estado = 201;
						corpo = soa(entradaFila(base, fila));
					} else if (metodo.equals("DELETE") && p.length >= 8 && f.filas.removeIf(x -> x.id.equals(p[7]))) {
						f.cambio = ++contador;
						corpo = "";
					} else {
						estado = 404;
						corpo = "Not found";
					}
				} else if (metodo.equals("POST") && ruta.equals("/feeds/default/private/full")) {
					// Upload: a CSV becomes a spreadsheet, anything else is kept as a document
					String slug = ex.getRequestHeaders().getFirst("Slug");
					String titulo = slug == null ? "Untitled" : decodificar(slug);
					String ct = ex.getRequestHeaders().getFirst("Content-Type");
					byte[] b = ler(ex);
					estado = 201;
					if (ct != null && ct.startsWith("text/csv")) {
						Folla f = crearFolla(titulo, new String(b, StandardCharsets.UTF_8));
						corpo = soa("<entry><id>" + h + "/feeds/default/private/full/spreadsheet%3A" + f.clave + "</id>"
								+ "<title type=\"text\">" + esc(titulo) + "</title>"
								+ "<link rel=\"alternate\" type=\"text/html\" href=\"" + h + "/ccc?key=" + f.clave + "\"/></entry>");
					} else {
						corpo = soa(entradaDocumento(h, documentos.get(engadirDocumento(titulo, ct, b))));
					}
				} else if (metodo.equals("GET") && ruta.equals("/feeds/default/private/full")) {
					// Search: the documents whose title holds the words of q
					String busca = q.containsKey("q") ? q.get("q").toLowerCase() : "";
					StringBuilder e = new StringBuilder();
					int n = 0;
					for (Documento d : documentos.values()) {
						if (d.titulo.toLowerCase().contains(busca)) {
							e.append(entradaDocumento(h, d));
							n++;
						}
					}
					corpo = feed(h + ruta, "Available Documents", n, e);
				} else if (metodo.equals("POST") && p.length == 7 && p[5].startsWith("spreadsheet:") && p[6].equals("acl")
						&& follas.containsKey(p[5].substring(12))) {
					Document d = xml(ler(ex));
					String papel = ((Element) d.getElementsByTagNameNS(ACL, "role").item(0)).getAttribute("value");
					Element ambito = (Element) d.getElementsByTagNameNS(ACL, "scope").item(0);
					String enderezo = ambito.getAttribute("value");
					// The real sharing feed also takes group, domain and default scopes. Here any
					// scope other than a user whose address has exactly one @ gets 400.
					if (!ambito.getAttribute("type").equals("user") || !enderezo.matches("[^@\\s]+@[^@\\s]+")) {
						estado = 400;
						tipo = "text/html";
						corpo = "Invalid scope";
					} else {
						follas.get(p[5].substring(12)).permisos.put(enderezo, papel);
						estado = 201;
						corpo = soa("<entry><id>" + h + ex.getRequestURI().getRawPath() + "/user%3A" + URLEncoder.encode(enderezo, "UTF-8")
								+ "</id><gAcl:role value=\"" + esc(papel) + "\"/><gAcl:scope type=\"user\" value=\"" + esc(enderezo)
								+ "\"/></entry>");
					}
				} else {
					estado = 404;
					tipo = "text/html";
					corpo = "Not found";
				}
			}
		} catch (Exception e) {
			estado = 400;
			tipo = "text/html";
			corpo = "Bad request: " + e;
		}
		if (datos == null) {
			datos = corpo.getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, datos.length == 0 ? -1 : datos.length);
		OutputStream os = ex.getResponseBody();
		os.write(datos);
		os.close();
	}

	/** Newest change first, as the feed lists them; exact matches the whole title, else a part. */
	private List<Folla> buscarFollas(String titulo, boolean exacto) {
		List<Folla> l = new ArrayList<Folla>();
		for (Folla f : follas.values()) {
			if (exacto ? f.titulo.equalsIgnoreCase(titulo) : f.titulo.toLowerCase().contains(titulo.toLowerCase())) {
				l.add(f);
			}
		}
		l.sort((a, b) -> Long.compare(b.cambio, a.cambio));
		return l;
	}

	private static String feed(String id, String titulo, int total, CharSequence entradas) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed" + NS + "><id>" + esc(id) + "</id><title type=\"text\">"
				+ esc(titulo) + "</title><openSearch:totalResults>" + total
				+ "</openSearch:totalResults><openSearch:startIndex>1</openSearch:startIndex>" + entradas + "</feed>";
	}

	/** A single entry as a document of its own. */
	private static String soa(String entrada) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + entrada.replaceFirst("<entry>", "<entry" + NS + ">");
	}

	private static String entradaFolla(String h, Folla f) {
		String self = h + "/feeds/spreadsheets/private/full/" + f.clave;
		return "<entry><id>" + self + "</id><title type=\"text\">" + esc(f.titulo) + "</title>"
				+ "<content type=\"application/atom+xml;type=feed\" src=\"" + h + "/feeds/worksheets/" + f.clave + "/private/full\"/>"
				+ "<link rel=\"alternate\" type=\"text/html\" href=\"" + h + "/ccc?key=" + f.clave + "\"/>"
				+ "<link rel=\"self\" type=\"application/atom+xml\" href=\"" + self + "\"/></entry>";
	}

	private static String entradaFila(String base, Fila fila) {
		StringBuilder e = new StringBuilder("<entry><id>" + base + "/" + fila.id + "</id>");
		e.append("<link rel=\"self\" type=\"application/atom+xml\" href=\"" + base + "/" + fila.id + "\"/>");
		e.append("<link rel=\"edit\" type=\"application/atom+xml\" href=\"" + base + "/" + fila.id + "/" + fila.version + "\"/>");
		for (Map.Entry<String, String> c : fila.entrySet()) {
			e.append("<gsx:" + c.getKey() + ">" + esc(c.getValue()) + "</gsx:" + c.getKey() + ">");
		}
		return e.append("</entry>").toString();
	}

	/** GET /feeds/download/documents/ID with a token it was given: the document's bytes. */
	private void descargar(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		String[] pedido = in.readLine().split(" ");
		String auth = null;
		for (String l; (l = in.readLine()) != null && l.length() > 0;) {
			if (l.regionMatches(true, 0, "Authorization:", 0, 14)) {
				auth = l.substring(14).trim();
			}
		}
		String estado = "200 OK", tipo = "text/html";
		byte[] datos;
		synchronized (this) {
			Documento d = documentos.get(pedido[1].substring(pedido[1].lastIndexOf('/') + 1));
			if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
				estado = "401 Unauthorized";
				datos = "Token invalid".getBytes(StandardCharsets.UTF_8);
			} else if (!pedido[0].equals("GET") || !pedido[1].startsWith("/feeds/download/documents/") || d == null) {
				estado = "404 Not Found";
				datos = "Not found".getBytes(StandardCharsets.UTF_8);
			} else {
				tipo = d.tipo;
				datos = d.datos;
			}
		}
		OutputStream out = s.getOutputStream();
		out.write(("HTTP/1.1 " + estado + "\r\nContent-Type: " + tipo + "\r\nContent-Length: " + datos.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(datos);
		out.flush();
	}

	private String entradaDocumento(String h, Documento d) {
		return "<entry><id>" + h + "/feeds/default/private/full/document%3A" + d.id + "</id><title type=\"text\">"
				+ esc(d.titulo) + "</title><content type=\"" + esc(d.tipo) + "\" src=\"http://127.0.0.1:" + descargas.getLocalPort()
				+ "/feeds/download/documents/"
				+ d.id + "\"/><link rel=\"alternate\" type=\"text/html\" href=\"" + h + "/Doc?docid=" + d.id + "\"/></entry>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String decodificar(String s) throws IOException {
		return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
	}

	private static Map<String, String> consulta(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String par : raw.split("&")) {
				int i = par.indexOf('=');
				q.put(URLDecoder.decode(i < 0 ? par : par.substring(0, i), "UTF-8"),
						i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), "UTF-8"));
			}
		}
		return q;
	}

	/** The request body, unzipped when the client sent it gzip-encoded. */
	private static byte[] ler(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	private static Document xml(byte[] b) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(b));
	}

	/** CSV lines: fields split on commas, quoted fields may hold commas, newlines and "" for a quote. */
	static List<List<String>> lerCsv(String csv) {
		List<List<String>> linas = new ArrayList<List<String>>();
		List<String> lina = new ArrayList<String>();
		StringBuilder campo = new StringBuilder();
		boolean entreAspas = false;
		for (int i = 0; i < csv.length(); i++) {
			char c = csv.charAt(i);
			if (entreAspas) {
				if (c == '"' && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
					campo.append('"');
					i++;
				} else if (c == '"') {
					entreAspas = false;
				} else {
					campo.append(c);
				}
			} else if (c == '"') {
				entreAspas = true;
			} else if (c == ',') {
				lina.add(campo.toString());
				campo.setLength(0);
			} else if (c == '\n') {
				lina.add(campo.toString());
				campo.setLength(0);
				linas.add(lina);
				lina = new ArrayList<String>();
			} else if (c != '\r') {
				campo.append(c);
			}
		}
		if (campo.length() > 0 || !lina.isEmpty()) {
			lina.add(campo.toString());
			linas.add(lina);
		}
		return linas;
	}
}

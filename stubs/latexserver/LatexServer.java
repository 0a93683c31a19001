/*
 * Stand-in for the online LaTeX service that TransformarLatex posts the screenplay's source to
 * (the "latex_url" setting points the app at it). It takes the same form post (fields pdf,
 * preklad, pruchod, .cgifields and pole, the source) and answers with a PDF of the posted
 * text, set line by line in Courier. It runs no LaTeX: no served package compiles the class the
 * source uses. Start: java -cp target/classes latexserver.LatexServer [port] (8081 by default),
 * then set latex_url to http://127.0.0.1:8081/en/.
 */
package latexserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LatexServer {

	// A4 in points, Courier 10 on 12 leading: 80 characters a line, 60 lines a page.
	private static final int ANCHO = 80;
	private static final int LINHAS = 60;

	/** Starts the service on the loopback address; port 0 takes a free one. */
	public static HttpServer arrancar(int porto) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porto), 0);
		servidor.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> campos = "POST".equals(ex.getRequestMethod())
						? formulario(new String(ler(ex.getRequestBody()), StandardCharsets.US_ASCII)) : null;
				// Only pole is read; pdf, preklad, pruchod and .cgifields are accepted and
				// ignored, and any text in pole, even source that would not compile, gets a 200
				// with a PDF, so the app never sees a LaTeX error from this stub.
				if (campos == null || campos.get("pole") == null) {
					responder(ex, 400, "text/plain", "POST the LaTeX source in the field pole\n".getBytes(StandardCharsets.US_ASCII));
				} else {
					responder(ex, 200, "application/pdf", pdf(campos.get("pole")));
				}
			}
		});
		servidor.start();
		return servidor;
	}

	public static void main(String[] args) throws IOException {
		int porto = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		arrancar(porto);
		System.out.println("LaTeX service on http://127.0.0.1:" + porto + "/en/");
	}

	/** The fields of an application/x-www-form-urlencoded body. */
	static Map<String, String> formulario(String corpo) throws IOException {
		Map<String, String> campos = new HashMap<String, String>();
		for (String par : corpo.split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) {
				campos.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"),
						URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
			}
		}
		return campos;
	}

	/** A PDF with the text's lines, wrapped at ANCHO characters, LINHAS to a page. */
	static byte[] pdf(String texto) {
		List<String> linhas = new ArrayList<String>();
		for (String linha : texto.replace("\r", "").split("\n", -1)) {
			do {
				// Long lines are cut every 80 characters, even mid-word, rather than filled into
				// paragraphs as LaTeX would, and an empty input line still gives one empty output
				// line, since the do loop runs once.
				int fin = Math.min(ANCHO, linha.length());
				linhas.add(linha.substring(0, fin));
				linha = linha.substring(fin);
			} while (linha.length() > 0);
		}
		int paxinas = Math.max(1, (linhas.size() + LINHAS - 1) / LINHAS);
		// Objects: 1 catalog, 2 page tree, 3 font, then a page and its content for each page.
		List<byte[]> obxectos = new ArrayList<byte[]>();
		StringBuilder fillos = new StringBuilder();
		for (int p = 0; p < paxinas; p++) {
			fillos.append(4 + 2 * p).append(" 0 R ");
		}
		obxectos.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
		obxectos.add(ascii("<< /Type /Pages /Kids [ " + fillos + "] /Count " + paxinas + " >>"));
		obxectos.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>"));
		Charset ansi = Charset.forName("windows-1252");
		for (int p = 0; p < paxinas; p++) {
			ByteArrayOutputStream fluxo = new ByteArrayOutputStream();
			escribir(fluxo, ascii("BT /F1 10 Tf 12 TL 56 786 Td\n"));
			for (int l = p * LINHAS; l < Math.min(linhas.size(), (p + 1) * LINHAS); l++) {
				String linha = linhas.get(l).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
				escribir(fluxo, ascii("("));
				// Characters that windows-1252 cannot map, which the Courier WinAnsiEncoding font
				// also lacks, come out as question marks, because getBytes replaces them.
				escribir(fluxo, linha.getBytes(ansi));
				escribir(fluxo, ascii(") Tj T*\n"));
			}
			escribir(fluxo, ascii("ET\n"));
			obxectos.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * p) + " 0 R >>"));
			ByteArrayOutputStream contido = new ByteArrayOutputStream();
			escribir(contido, ascii("<< /Length " + fluxo.size() + " >>\nstream\n"));
			escribir(contido, fluxo.toByteArray());
			escribir(contido, ascii("endstream"));
			obxectos.add(contido.toByteArray());
		}
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		escribir(saida, ascii("%PDF-1.4\n"));
		StringBuilder xref = new StringBuilder("xref\n0 " + (obxectos.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < obxectos.size(); i++) {
			xref.append(String.format("%010d 00000 n \n", saida.size()));
			escribir(saida, ascii((i + 1) + " 0 obj\n"));
			escribir(saida, obxectos.get(i));
			escribir(saida, ascii("\nendobj\n"));
		}
		int inicioXref = saida.size();
		escribir(saida, ascii(xref + "trailer\n<< /Size " + (obxectos.size() + 1) + " /Root 1 0 R >>\nstartxref\n"
				+ inicioXref + "\n%%EOF\n"));
		return saida.toByteArray();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static void escribir(ByteArrayOutputStream saida, byte[] bytes) {
		saida.write(bytes, 0, bytes.length);
	}

	private static byte[] ler(InputStream entrada) throws IOException {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int lidos;
		while ((lidos = entrada.read(buffer)) > 0) {
			saida.write(buffer, 0, lidos);
		}
		return saida.toByteArray();
	}

	private static void responder(HttpExchange ex, int estado, String tipo, byte[] corpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, corpo.length);
		OutputStream saida = ex.getResponseBody();
		saida.write(corpo);
		saida.close();
	}
}

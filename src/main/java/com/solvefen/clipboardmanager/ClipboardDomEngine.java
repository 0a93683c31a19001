/*
 * Copies one element of a screenplay XML file into the app-wide clipboard, or opens the
 * scene-heading editor for one scene, each time the service is started. onStartCommand reads the
 * script title, the scene number and the element number from three preference files, and the
 * "headereditor" extra, into fields, then calls lectorDom. lectorDom parses the script from
 * external storage. With headereditor "1", the chosen sec element's attributes go to
 * EditorDeEncabezamento as intent extras; otherwise the chosen child of that sec becomes a
 * ClaseGuionNube in the ClipBoardStorage application. Every path ends in stopSelf, so one start
 * does one job.
 */
package com.solvefen.clipboardmanager;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.solvefen.cloudengine.ClaseGuionNube;
import com.solvefen.helpers.guardarCambios;
import com.solvefen.sequencemanager.EditorDeEncabezamento;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClipboardDomEngine extends Service {
	private static final String LOGTAG = null;
	String item;
	String loc;
	String act;
	String ch;
	String par;
	String ie;
	String dn;
	String id;
	String n;
	public static String acc = "acc";
	public static String per = "per";
	public static String aco = "aco";
	public static String dia = "dia";
	/**
	 * num through idsecu are the names under which lectorDom sends the scene heading, so each
	 * value travels under the field's value: the scene number under "0", interior/exterior under
	 * "ext", and so on.
	 */
	public static String num = "0";
	public static String inex = "ext";
	public static String lug = "casa";
	public static String nodi = "dia";
	public static String t = "t";
	public static String idsecu = "idsecu";
	ClipBoardStorage mApplication;
	/**
	 * Filled by onStartCommand on every start and read by lectorDom, which must run after they are
	 * set.
	 */
	String tituloGuion = null;
	String no_sec = null;
	String no_ele = null;
	String headereditor = null;
	private Boolean cortar;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The app's Application object must be a ClipBoardStorage or this cast throws; lectorDom
		// uses it as the shared clipboard.
		mApplication = (ClipBoardStorage) getApplicationContext();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// captura elemento

		// A restart by the system brings no intent: nothing is copied or opened.
		headereditor = intent == null ? null : intent.getStringExtra("headereditor");
		cortar = false;

		// Each value lives in its own private preference file under a key of the same name. When
		// unset, the default "oquesexa" leads to a missing file or a failed number parse, both
		// swallowed in lectorDom.
		SharedPreferences settings = getSharedPreferences("titulo", 0);
		tituloGuion = settings.getString("titulo", "oquesexa");

		SharedPreferences settings2 = getSharedPreferences("elemento", 0);
		no_ele = settings2.getString("elemento", "oquesexa");

		SharedPreferences settings3 = getSharedPreferences("no_sec", 0);
		no_sec = settings3.getString("no_sec", "oquesexa");

		Log.i(LOGTAG, "algo " + tituloGuion + " " + no_ele + " " + no_sec
				+ " " + headereditor + " " + cortar);

		lectorDom();

		return super.onStartCommand(intent, flags, startId);

	}

	private void lectorDom() {
		// Any exception here, such as a missing file, a non-numeric index or an out-of-range node,
		// is swallowed. Nothing is copied or opened, and the service stops.
		try {

			File file = new File(
					android.os.Environment.getExternalStorageDirectory()
							+ "/myScreenplays/scripts/" + tituloGuion);

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			Document document = documentBuilder.parse(file);
			// normalize merges adjacent text nodes and drops empty ones, which fixes the child
			// positions that the element index below relies on.
			document.getDocumentElement().normalize();

			if (headereditor.equals("1")) {

				NodeList listula = document.getElementsByTagName("sec");
				// no_sec is 1-based: "3" selects the third sec element in document order, at index
				// 2.
				int numDeSec = Integer.parseInt(no_sec) - 1;

				Node nodulo = listula.item(numDeSec);

				String numerosec = ((Element) nodulo).getAttribute("numero");
				String interiorexterior = ((Element) nodulo)
						.getAttribute("intext");
				String lugar = ((Element) nodulo).getAttribute("lugar");
				String noitedia = ((Element) nodulo).getAttribute("dianoche");
												
				String trans = ((Element) nodulo).getAttribute("t");
				String id = ((Element) nodulo).getAttribute("id");
				
				Log.i(LOGTAG, "algo" + trans);
				
								
				Intent i1 = new Intent();
				i1.putExtra(ClipboardDomEngine.num, numerosec);
				i1.putExtra(ClipboardDomEngine.inex, interiorexterior);
				i1.putExtra(ClipboardDomEngine.lug, lugar);
				i1.putExtra(ClipboardDomEngine.nodi, noitedia);
				i1.putExtra(ClipboardDomEngine.t, trans);
				i1.putExtra(ClipboardDomEngine.idsecu, id);
				
				i1.setClass(this, EditorDeEncabezamento.class);
				// A Service has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i1);

				this.stopSelf();
			} else {

				NodeList listula = document.getElementsByTagName("sec");
				// recogemos a secuencia xa elixida
				int numDeSec = Integer.parseInt(no_sec) - 1;

				// recogemos el elemento que no*2 fai referencia ao no_elemento
				int numDeEle = 1 + 2 * Integer.parseInt(no_ele);

				// The element index counts every child node of the sec: no_ele "2" gives 1 + 2*2 =
				// 5, the sixth child. A child that is not an element makes the cast below throw,
				// which ends the service with nothing copied.
				NodeList childlist = listula.item(numDeSec).getChildNodes();
				Node child = childlist.item(numDeEle);
				String nomeDoChild = ((Element) child).getNodeName();

				// comprobamos que tipo de nodulo estamos a copiar
				if (nomeDoChild.equals("dia")) {
					// For dialogue, the character name loses its line breaks and the parenthetical
					// loses its brackets and line breaks, while the dialogue text is copied
					// unchanged.
					String personaje = ((Element) child)
							.getAttribute("personaje");
					String acotacion = ((Element) child)
							.getAttribute("acotacion");
					String dialogo = ((Element) child).getAttribute("dialogo");

					mApplication.limpiarClipBoard();
					// In ClaseGuionNube's argument order this sets item "d", ch, par and dia, and
					// leaves every other field null.
					mApplication.engadirAoClipBoard(new ClaseGuionNube("d", null,
							null, personaje.replace("\n", ""), acotacion
									.replace("(", "").replace(")", "")
									.replace("\n", ""), dialogo, null, null,
							null, null, null));

					/**** codigo para cortar no Dom Engine ****/

					if (cortar == true) {
						child.getParentNode().removeChild(child);

						NodeList Novochildlist = listula.item(numDeSec)
								.getChildNodes();
						Node no = Novochildlist.item(0);
						int numFillos = Novochildlist.getLength();
						int a = 0;
						for (int i = 0; i < numFillos; i++) {
							if (no.hasAttributes()) {
								((Element) no).setAttribute("n", a + "");
								a++;
							}
							no = no.getNextSibling();
						}

						guardarCambios.guardarCambios(document, tituloGuion);

					}

					this.stopSelf();
				} else { // importamos aquí accion

					// Any child not named dia is handled as an action. getAttribute returns an
					// empty string when accion is absent, so such an element copies as an empty
					// action.
					String accion = ((Element) child).getAttribute("accion");

					mApplication.limpiarClipBoard();
					mApplication.engadirAoClipBoard(new ClaseGuionNube("a", null,
							accion, null, null, null, null, null, null, null,
							null));

					/**** codigo para cortar no Dom Engine ****/

					// recargamos os nos de nome elemento
					if (cortar == true) {

						child.getParentNode().removeChild(child);

						NodeList Novochildlist = listula.item(numDeSec)
								.getChildNodes();
						Node no = Novochildlist.item(0);
						int numFillos = Novochildlist.getLength();
						int a = 0;
						for (int i = 0; i < numFillos; i++) {
							if (no.hasAttributes()) {
								((Element) no).setAttribute("n", a + "");
								a++;
							}
							no = no.getNextSibling();
						}
						
												
						guardarCambios.guardarCambios(document, tituloGuion);

					}

					this.stopSelf();
				}

			}

		} catch (Exception e) {
			// nada seleccionado: non se fai nada
			this.stopSelf();
		}

	}


}

/*
 * Drives the app's settings, About screen and help pages through Robolectric, starting each time
 * from the screenplay list that AppTestSupport.startApp opens. Each test follows the app's own
 * path. A menu or button on one screen yields an Intent, which the test takes from the shadow's
 * started-activity queue and passes to Robolectric.buildActivity to create the next screen. The
 * type and helpFromNewScreen helpers wrap the two multi-step interactions: typing into a
 * preference dialog, and picking from the new-screenplay screen's menu. With those wrapped, the
 * tests only assert on what each screen shows or starts.
 */
package com.solvefen.filemanager;

import static com.solvefen.filemanager.MyScreenplaysActivityTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvefen.AppTestSupport;
import com.solvefen.R;
import com.solvefen.cloudengine.ListaFollasNube;
import com.solvefen.helpers.ExportarEnviar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Settings, About, the help pages of the new-screenplay screen and the replace help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest {

	/** Taps the preference key, types value in its dialog and taps OK. */
	private static void type(Settings settings, String key, String value) {
		// The preference is found by key and then matched by identity against the list adapter's
		// items, because its dialog only opens through a click on the row that shows it.
		EditTextPreference pref = (EditTextPreference) settings.findPreference(key);
		ListView lv = settings.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) == pref) {
				// Clicking the row opens the EditTextPreference dialog; without this click,
				// getDialog below would have no dialog whose OK button could be pressed.
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
			}
		}
		// The text goes into the dialog's own EditText, so the value is stored only when the
		// positive button is pressed.
		pref.getEditText().setText(value);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the OK click posted, so the stored value can be
		// read once type returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void valuesTypedInSettingsShowOnTheTitlePageOfAnExport() throws Exception {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		// The settings menu item only queues an Intent here; the test then builds that Intent into
		// a real Settings activity.
		shadowOf(app.get()).clickMenuItem(R.id.configuracion);
		Intent intent = shadowOf(app.get()).getNextStartedActivity();
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		type(settings, "editNamePref", "Ana Autora");
		type(settings, "editEmailPref", "ana@example.org");
		// The typed name must reach the default shared preferences under the same key, since the
		// export below has to show it on the title page.
		assertEquals("Ana Autora", PreferenceManager.getDefaultSharedPreferences(app.get()).getString("editNamePref", null));

		String nome = app.get().getString(R.string.sampleName);
		// Exporting the sample screenplay from its context menu gives the export screen's Intent.
		intent = AppTestSupport.contextMenu(app, nome, R.id.guion_exportar);
		Activity exportar = Robolectric.buildActivity(ExportarEnviar.class, intent).setup().get();
		((RadioButton) exportar.findViewById(R.id.html)).setChecked(true);
		exportar.findViewById(R.id.ok).performClick();
		// The export writes into the myScreenplays folder on external storage; the title page must
		// carry both values typed into Settings.
		String html = read(new File(Environment.getExternalStorageDirectory(), "myScreenplays/Sample Screenplay.html"));
		assertTrue(html, html.contains("Ana Autora"));
		assertTrue(html, html.contains("ana@example.org"));
	}

	@Test
	public void homeOpensAboutAndItsButtonClosesIt() {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		// The action bar's home item starts the About screen.
		shadowOf(app.get()).clickMenuItem(android.R.id.home);
		Intent intent = shadowOf(app.get()).getNextStartedActivity();
		Activity about = Robolectric.buildActivity(AcercaDe.class, intent).setup().get();
		String texto = ((TextView) about.findViewById(R.id.website)).getText().toString();
		// The website text must start with the app's tagline and name the scripts folder path.
		assertTrue(texto, texto.startsWith("Screenwriting on your phone"));
		assertTrue(texto, texto.contains("myScreenplays/scripts"));
		// The button finishes the activity, which isFinishing reports without the activity being
		// destroyed.
		about.findViewById(R.id.button1).performClick();
		assertTrue(about.isFinishing());
	}

	/** Opens the new-screenplay screen from the list and picks itemId from its button's menu. */
	private static Intent helpFromNewScreen(ActivityController<MyScreenplaysActivity> app, int itemId) {
		// Each call starts again from the list's new-screenplay menu item, so one app instance can
		// open several help pages in turn.
		shadowOf(app.get()).clickMenuItem(R.id.novoguion);
		Activity props = Robolectric.buildActivity(PropiedadesDeGuion.class, shadowOf(app.get()).getNextStartedActivity()).setup().get();
		Button boton = (Button) props.findViewById(R.id.button1);
		// The screen's first button must carry the import label before its menu is used.
		assertEquals(props.getString(R.string.context_menu_import), boton.getText().toString());
		boton.performClick();
		// Tapping the button shows a dialog menu; the latest dialog is taken as that menu and its
		// title is checked.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("CreateNewFrom", shadowOf(menu).getTitle().toString());
		AppTestSupport.pickMenuItem(menu, itemId);
		// Picking an item must close the new-screenplay screen and start one help page, whose
		// Intent is returned.
		assertTrue(props.isFinishing());
		return shadowOf(props).getNextStartedActivity();
	}

	@Test
	public void theNewScreenMenuOpensEachHelpPage() {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		// The three arrays are parallel: the menu item at index i must start the page class and
		// show the title at the same index.
		int[] items = { R.id.template, R.id.script, R.id.celtx, R.id.finaldraft };
		Class<?>[] paxinas = { HelpPlantilla.class, HelpNewScript.class, HelpCeltx.class, HelpFinalDraft.class };
		String[] titulos = { "New screenplay from the template", "New screenplay from the cloud",
				"New screenplay from a Celtx project", "New screenplay from a Final Draft file" };
		for (int i = 0; i < items.length; i++) {
			Intent intent = helpFromNewScreen(app, items[i]);
			// The started Intent must name the expected help class before that class is built from
			// it.
			assertEquals(paxinas[i].getName(), intent.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Activity help = Robolectric.buildActivity((Class<Activity>) paxinas[i], intent).setup().get();
			String texto = ((TextView) help.findViewById(R.id.about)).getText().toString();
			assertTrue(texto, texto.startsWith(titulos[i]));
			// The format arguments are filled in.
			assertTrue(texto, texto.contains(" spreadsheet ") && texto.contains(" form ") && !texto.contains("%"));
		}
	}

	@Test
	public void theNewScriptHelpLinkOpensTheSpreadsheetListForANewScreenplay() {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		// Only the cloud item is used here, because its page is the one that holds a link.
		Intent intent = helpFromNewScreen(app, R.id.script);
		Activity help = Robolectric.buildActivity(HelpNewScript.class, intent).setup().get();
		TextView texto = (TextView) help.findViewById(R.id.about);
		// The help text is a Spanned with exactly one URLSpan, the link the test taps.
		URLSpan[] links = ((Spanned) texto.getText()).getSpans(0, texto.getText().length(), URLSpan.class);
		assertEquals(1, links.length);
		// URLSpan.onClick starts an activity for the span's URL; the shadow queues that Intent
		// instead of running it.
		links[0].onClick(texto);
		Intent ver = shadowOf(help).getNextStartedActivity();
		assertEquals("com.solvefen://2", ver.getDataString());
		// The package manager must resolve the link to the cloud spreadsheet list, and the URI's
		// authority must parse as the integer 2.
		ResolveInfo destino = help.getPackageManager().resolveActivity(ver, 0);
		assertEquals(ListaFollasNube.class.getName(), destino.activityInfo.name);
		assertEquals(2, Integer.parseInt(ver.getData().getAuthority()));
	}

	@Test
	public void theReplaceHelpOpensOnAWifiOnlyDeviceWithTheWifiOff() {
		ActivityController<MyScreenplaysActivity> app = AppTestSupport.startApp();
		// Mobile info set to null and Wi-Fi set to a disconnected network leave the device with no
		// connection at all.
		ConnectivityManager cm = (ConnectivityManager) app.get().getSystemService(Activity.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		// Even offline, the replace item of the context menu must start the replace help page, and
		// that page must show its title.
		Intent intent = AppTestSupport.contextMenu(app, app.get().getString(R.string.sampleName), R.id.replace);
		Activity help = Robolectric.buildActivity(HelpReplace.class, intent).setup().get();
		String texto = ((TextView) help.findViewById(R.id.about)).getText().toString();
		assertTrue(texto, texto.startsWith("Replace from the cloud"));
	}
}

/*
 * Drives the app in Robolectric tests through its own screens: it mounts storage, starts the
 * launcher list, taps or long-presses rows by their shown title and picks context menu items.
 * Started activities are read back as intents from the shadow. Robolectric only records started
 * services, so runStartedServices runs them by hand. Screenplay titles turn spaces into
 * underscores for file names and back again for list rows, so the helpers accept either form.
 */
package com.solvefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvefen.filemanager.MyScreenplaysActivity;
import com.solvefen.filemanager.PropiedadesDeGuion;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Shared test helper: opens the app the way a user does (storage mounted, launcher screen) and
 * makes screenplays through the app's own new-screenplay screen.
 */
public class AppTestSupport {
	/** External storage mounted; Robolectric reports it removed otherwise. */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Opens the app at its launcher screen with storage mounted (the first run copies the sample). */
	public static ActivityController<MyScreenplaysActivity> startApp() {
		mountStorage();
		return Robolectric.buildActivity(MyScreenplaysActivity.class).setup();
	}

	/**
	 * Makes a screenplay titled title as a user does: taps the list's footer row, types the title
	 * in PropiedadesDeGuion and taps OK, then comes back to the list. Returns the file name
	 * (spaces as underscores).
	 */
	public static String newScreenplay(ActivityController<MyScreenplaysActivity> app, String title) {
		ListView lv = app.get().getListView();
		// The last row is the footer that starts a new screenplay; the titles sit above it.
		int footer = lv.getCount() - 1;
		lv.performItemClick(lv.getAdapter().getView(footer, null, lv), footer, footer);
		Intent intent = shadowOf(app.get()).getNextStartedActivity();
		// The list is paused while the properties screen runs and resumed afterwards, as when a
		// user comes back to it.
		app.pause();
		PropiedadesDeGuion props = Robolectric.buildActivity(PropiedadesDeGuion.class, intent).setup().get();
		((EditText) props.findViewById(R.id.title)).setText(title);
		props.findViewById(R.id.ok).performClick();
		app.resume();
		return title.replace(" ", "_");
	}

	/** Taps the list row that shows title (underscores as spaces) and returns the intent it starts. */
	public static Intent openScreenplay(ActivityController<MyScreenplaysActivity> app, String title) {
		ListView lv = app.get().getListView();
		int pos = position(lv, title);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		return shadowOf(app.get()).getNextStartedActivity();
	}

	/** Long-presses the list row that shows title and returns the context menu dialog it opens. */
	public static AlertDialog longPress(ActivityController<MyScreenplaysActivity> app, String title) {
		ListView lv = app.get().getListView();
		int pos = position(lv, title);
		// Running pending main-thread work first lays the list out so it has child views;
		// getChildAt returns null for a list with none.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts visible children only, hence the offset by the first visible position.
		lv.showContextMenuForChild(lv.getChildAt(pos - lv.getFirstVisiblePosition()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Long-presses the row that shows title, picks the context menu item itemId (opening its
	 * submenu first when it sits in one) and returns the intent that starts, or null.
	 */
	public static Intent contextMenu(ActivityController<MyScreenplaysActivity> app, String title, int itemId) {
		pickMenuItem(longPress(app, title), itemId);
		return shadowOf(app.get()).getNextStartedActivity();
	}

	/** Picks the item itemId of an open menu dialog (a context menu), through its submenu if need be. */
	public static void pickMenuItem(AlertDialog menu, int itemId) {
		ListView lv = menu.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			MenuItem item = (MenuItem) lv.getAdapter().getItem(i);
			if (item.getItemId() == itemId) {
				shadowOf(lv).performItemClick(i);
				return;
			}
			// An item inside a submenu is reached by opening the submenu, which shows a new
			// dialog, then searching that dialog recursively.
			if (item.hasSubMenu() && item.getSubMenu().findItem(itemId) != null) {
				shadowOf(lv).performItemClick(i);
				pickMenuItem((AlertDialog) ShadowDialog.getLatestDialog(), itemId);
				return;
			}
		}
		// Fails the test when neither the menu nor any of its submenus holds itemId.
		throw new AssertionError("no such menu item");
	}

	private static int position(ListView lv, String title) {
		ListAdapter adapter = lv.getAdapter();
		String shown = title.replace("_", " ");
		// Stops one row short to skip the footer. Rows are compared with the title's underscores
		// turned back into spaces, so "Rain_Check" matches the row "Rain Check".
		for (int i = 0; i < adapter.getCount() - 1; i++) {
			if (shown.equals(adapter.getItem(i))) {
				return i;
			}
		}
		throw new AssertionError("not listed: " + shown);
	}

	/** Runs the services started so far, as the system would, and then the main looper. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent s;
		// Keeps taking intents until none remain, so a service that starts another during
		// startCommand also gets run.
		while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The service class is loaded by the intent's component name; startCommand passes
			// flags 0 and start id 1.
			Robolectric.buildService((Class<? extends Service>) Class.forName(s.getComponent().getClassName()), s)
					.create().startCommand(0, 1);
		}
		// Idles again so main-thread work posted by the services runs before the caller checks
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screenplay file fileName in myScreenplays/scripts. */
	public static File scriptFile(String fileName) {
		return new File(Environment.getExternalStorageDirectory(), "myScreenplays/scripts/" + fileName);
	}
}

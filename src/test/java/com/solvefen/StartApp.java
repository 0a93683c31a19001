/*
 * A single test that launches the list screen through AppTestSupport and prints each listed title
 * except the footer row. It then draws the window's decor view into a bitmap and saves it as a PNG
 * under target. NATIVE graphics mode makes Robolectric render real pixels instead of a blank
 * canvas.
 */
package com.solvefen;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.solvefen.filemanager.MyScreenplaysActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -q test -Dtest=StartApp): opens the app as a user does, with storage
 * mounted, prints the titles its list shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MyScreenplaysActivity lista = AppTestSupport.startApp().get();
		// Runs pending main-thread work so the list and window are laid out before they are read
		// and drawn.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter titulos = lista.getListView().getAdapter();
		System.out.println("Screenplays:");
		for (int i = 0; i < titulos.getCount() - 1; i++) {
			System.out.println("  " + titulos.getItem(i));
		}
		View pantalla = lista.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
		pantalla.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}

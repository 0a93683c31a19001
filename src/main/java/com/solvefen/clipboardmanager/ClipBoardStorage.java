/*
 * Keeps the clipboard as one in-memory list on the Application object, so every activity that
 * casts getApplicationContext() to this class reads and fills the same entries.
 */
package com.solvefen.clipboardmanager;

import android.app.Application;

import com.solvefen.cloudengine.ClaseGuionNube;

import java.util.ArrayList;

/**
 * The application: it keeps the clipboard of copied scenes, actions and dialogue. Entry 0 tells
 * the kind: "h" a scene (its heading, then its elements), "a" an action, "d" a dialogue.
 */
public class ClipBoardStorage extends Application {

	private final ArrayList<ClaseGuionNube> clipBoard = new ArrayList<ClaseGuionNube>();

	public ArrayList<ClaseGuionNube> getClipBoard() {
		// Returns the live list itself, so callers see later additions and clears.
		return clipBoard;
	}

	public void engadirAoClipBoard(ClaseGuionNube elemento) {
		clipBoard.add(elemento);
	}

	public void limpiarClipBoard() {
		clipBoard.clear();
	}
}

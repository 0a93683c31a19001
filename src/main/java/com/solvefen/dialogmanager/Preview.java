/*
 * Keeps its WebView in a static field so that recargar, called from the editors after they change
 * the script, can refresh the preview on screen. onDestroyView clears the field, so no reload is
 * sent to a discarded view.
 */
package com.solvefen.dialogmanager;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The scene preview: it shows myScreenplays/partial_preview.xhtml, written by
 * servGenerarPrevParcial. Its links (com.editoraccion://..., com.editordialogo://...) open the
 * action and dialogue editors.
 */
public class Preview extends Fragment {

	private static WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The WebView is built by the sequence manager's Preview, the same helper the whole-script
		// preview uses.
		webView = com.solvefen.sequencemanager.Preview.abrirPreview(inflater.getContext(),
				Environment.getExternalStorageDirectory() + "/myScreenplays/partial_preview.xhtml");
		return webView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		webView = null;
	}

	/** Reloads the preview, if its page exists. */
	public static void recargar() {
		if (webView != null) {
			webView.reload();
		}
	}
}

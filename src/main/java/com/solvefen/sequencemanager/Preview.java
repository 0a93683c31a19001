/*
 * Builds a new WebView over the preview file on external storage each time the fragment's view is
 * created. It keeps that view in a static field so the static recargar can reload it from
 * elsewhere. Any link tapped in the page becomes an ACTION_VIEW intent instead of loading in
 * place.
 */
package com.solvefen.sequencemanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The whole-script preview: it shows myScreenplays/preview.xhtml, written by servGenerarPrevTot.
 * Its links (com.editorcabeceras://...) open the heading editor.
 */
public class Preview extends Fragment {

	/**
	 * Shared by all instances, so the last view created wins. It is cleared in onDestroyView, so
	 * recargar does nothing while no view exists.
	 */
	private static WebView webView;

	public static Preview newInstance() {
		return new Preview();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		webView = abrirPreview(inflater.getContext(), Environment.getExternalStorageDirectory()
				+ "/myScreenplays/preview.xhtml");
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

	/** A WebView on the given file whose links are started as intents. */
	public static WebView abrirPreview(final android.content.Context context, String ficheiro) {
		WebView vista = new WebView(context);
		vista.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				// Returning true stops the WebView from loading the URL itself, so the page never
				// navigates away.
				return true;
			}
		});
		vista.loadUrl("file://" + ficheiro);
		return vista;
	}
}

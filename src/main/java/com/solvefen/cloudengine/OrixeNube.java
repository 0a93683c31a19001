/*
 * Rewrites a feed address so it points at an origin the user configured, keeping the path and
 * query. The default shared preferences are read on every call, so a changed setting applies to
 * the next request.
 */
package com.solvefen.cloudengine;

import android.preference.PreferenceManager;

import com.solvefen.filemanager.MyScreenplaysActivity;

/**
 * Origin (scheme://host:port) of the cloud feeds, from the "cloud_origin" setting. With none set
 * an address keeps the origin the code names. Read through the list screen, as GuionSps does.
 */
public class OrixeNube {

	public static String url(String enderezo) {
		String orixe = PreferenceManager.getDefaultSharedPreferences(MyScreenplaysActivity.getContext())
				.getString("cloud_origin", "");
		if (orixe.length() == 0) {
			return enderezo;
		}
		// Keeps path and query: https://docs.google.com/feeds/... becomes orixe + /feeds/...
		return orixe + enderezo.substring(enderezo.indexOf('/', enderezo.indexOf("//") + 2));
	}
}

/*
 * Holds only constants: the OAuth2 token type for the Docs feeds scope, plus request, menu and
 * dialog codes and the preference name.
 */
package com.solvefen.cloudengine;

public class ObterAutorizacionGDocs {
	/*
	 *  CoMoNSTaNTS
	 */
	private static final String AUTH_TOKEN_TYPE = "oauth2:https://docs.google.com/feeds/";
	public static final int REQUEST_AUTHENTICATE = 0;

	private static final int MENU_ACCOUNTS = 0;

	private static final int DIALOG_ACCOUNTS = 0;
	public static final int RESULTADO_ESCALETAS = 1;
	private static final String PREF = "MyPrefs";
}

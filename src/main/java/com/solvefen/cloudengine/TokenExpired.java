package com.solvefen.cloudengine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;

public class TokenExpired {


	private GoogleAccountManager accountManager;
	protected static final String REQUEST_AUTHENTICATE = null;
	private static String AUTH_TOKEN_TYPE = null;
	protected String novoToken;

	public String getNewToken(String nomeConta,String tipoToken,Context contexto,String tokenVello) {
		// This writes a static field, so the token type is shared by every instance and the last
		// caller's value wins.
		this.AUTH_TOKEN_TYPE=tipoToken;
		accountManager = new GoogleAccountManager(contexto);
	
		GoogleAccessProtectedResource accessProtectedResource = new GoogleAccessProtectedResource(tokenVello);
		Account conta=accountManager.getAccountByName(nomeConta);

			// The old token is invalidated first so getAuthToken cannot hand back the same cached
			// value.
			accountManager.invalidateAuthToken(accessProtectedResource.getAccessToken());	
			accessProtectedResource.setAccessToken(null);
			gotAccount(conta,contexto);

			return novoToken;
	}


	private void gotAccount(Account conta,Context context) {

		// Waits here for the result (callers run off the UI thread), so getNewToken returns the
		// new token rather than the value before a callback could set it.
		AccountManagerFuture<Bundle> future = accountManager.manager.getAuthToken(conta, AUTH_TOKEN_TYPE, true, null, null);
						try {
							Bundle bundle = future.getResult();
							// A token is stored only when the result needs no user interaction. An
							// intent result or any exception leaves novoToken unchanged.
							if (!bundle.containsKey(AccountManager.KEY_INTENT)
									&& bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
								
								novoToken = bundle
										.getString(AccountManager.KEY_AUTHTOKEN);
							
							}
						} catch (Exception e) {

						}
	}

	}

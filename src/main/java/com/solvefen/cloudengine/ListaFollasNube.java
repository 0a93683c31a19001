/*
 * Lists a user's cloud scripts for one mode and opens the matching merge, create or import screen
 * when a row is tapped. onCreate reads the mode from the launching Uri's authority, checks for a
 * network and starts authentication. gotAccount and getAccount get an OAuth2 token from
 * AccountManager, relaunch any intent it returns through onActivityResult, and both end in
 * onAuthToken. That starts InitTask, which fetches the rows in the background into follas, shared
 * with the click handler, and fills the list from their first row. The progress dialog shown in
 * onCreate is dismissed by a successful load or by handleException, which instead retries
 * authentication on HTTP 401.
 */
package com.solvefen.cloudengine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.solvefen.R;
import com.solvefen.filemanager.barradeAccion;
import com.solvefen.thirdparties.AuxThirdParties;
import com.solvefen.thirdparties.CeltxImportActivity;
import com.solvefen.thirdparties.FinalDraftImportActivity;
import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ListaFollasNube extends ListActivity {
	/*
	 *  CoMoNSTaNTS
	 */
	private static final String AUTH_TOKEN_TYPE = "oauth2:https://spreadsheets.google.com/feeds";
	/**
	 * Request code for intents returned by the account manager; it shares the value 0 with
	 * MENU_ACCOUNTS and DIALOG_ACCOUNTS, and each is compared only within its own callback.
	 */
	public static final int REQUEST_AUTHENTICATE = 0;

	private static final int MENU_ACCOUNTS = 0;

	private static final int DIALOG_ACCOUNTS = 0;
	/**
	 * Request code whose RESULT_OK result closes this screen in onActivityResult.
	 */
	public static final int RESULTADO_ESCALETAS = 1;
	/**
	 * Preference file that holds the chosen "accountName" and the last "token".
	 */
	private static final String PREF = "MyPrefs";
	
	
	/*
	 *Variables globais
	 */
	public GoogleAccountManager accountManager;
	public String authToken;
	private final HttpTransport transport = AndroidHttp.newCompatibleTransport();
	/**
	 * Static reference to the activity, set in onCreate only when a network is present; getContext
	 * returns null before that.
	 */
	private static Context mContext;		// Contexto local
	/**
	 * Starts with no token; only gotAccount(Account) fills it, and gotAccount(true) reads it to
	 * invalidate the token.
	 */
	GoogleAccessProtectedResource accessProtectedResource = new GoogleAccessProtectedResource(null);
	private String TAG = "oauth2";
	private ProgressDialog dialog;			//Barra de progreso
	/**
	 * Mode parsed from the launching Uri: 0 merge, 1 and 2 create, 3 Celtx import, 4 Final Draft
	 * import.
	 */
	private int caso;
	private Uri data;
	/**
	 * Rows filled by InitTask on a background thread and read by onPostExecute and
	 * onListItemClick; null until a load succeeds.
	 */
	List<String[]> follas = null;

    @Override
    public void onCreate(Bundle icicle){
    super.onCreate(icicle);
		/*
		 * Léase o caso para dar formato
		 */
		setContentView(R.layout.main);
		caso = Integer.parseInt(getIntent().getData().getAuthority());
		// Cases 3 and 4 list the online .celtx and .fdx files to import
		if (caso > 2) setTitle(R.string.listaceltx);
    	//Si a version Android é unha vello
      	int verand=android.os.Build.VERSION.SDK_INT;
		// Up to API 10 the platform has no action bar, so barradeAccion builds one into
		// R.id.actionbar; setHomeButtonEnabled exists only from API 14.
		if(verand<=android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
			barradeAccion.barraDeAccion(this, findViewById(R.id.actionbar));
		}else{
			//Codigo para deixar configurada a barra de accion
			final ActionBar actionBar = getActionBar();
			if(verand>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				actionBar.setHomeButtonEnabled(true);
			}
		}
		// With neither wifi nor mobile available, the screen shows a toast and closes without
		// touching accounts.
		if (chequearConexion(this)){
			/*
			 * Autenticar cuenta
			 */
			accountManager = new GoogleAccountManager(this);
			mContext=this;
			// The account manager callbacks are given a null handler, so they run on the main
			// thread after onCreate returns, by which time the dialog that handleException
			// dismisses has been created.
			gotAccount(false);
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.listafollas));
			dialog.show();
		}else{
				Toast.makeText(this, getText(R.string.nointernet), Toast.LENGTH_SHORT).show();
				this.finish(); 
		}

    	return;
    }


	/*
	 * Autenticación
	 */
	    void gotAccount(boolean tokenExpired) {
	        // Reuses the account name saved by an earlier run; when none is saved or the account
	        // is gone, getAccount lets the platform pick or add one. With tokenExpired the cached
	        // token is invalidated first, so the next request fetches a fresh token instead of
	        // returning the rejected one.
	        SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
	        String accountName = settings.getString("accountName", null);
	        Account account = accountManager.getAccountByName(accountName);
	        if (account != null) {
	          if (tokenExpired) {
	            accountManager.invalidateAuthToken(accessProtectedResource.getAccessToken());
	            accessProtectedResource.setAccessToken(null);
	          }
	          gotAccount(account);
	          return;
	        }
	        getAccount();
	    }
	    
	    
	    @Override
	    protected Dialog onCreateDialog(int id) {
	      switch (id) {
	      case DIALOG_ACCOUNTS:
	        // Managed dialogs are created once per id, so the list holds the accounts present when
	        // the dialog was first shown.
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Select a Google account");
	        final Account[] accounts = accountManager.getAccounts();
	        final int size = accounts.length;
	        String[] names = new String[size];
	        for (int i = 0; i < size; i++) {
	          names[i] = accounts[i].name;
	        }
	        builder.setItems(names, new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	            // Picking an account saves it and requests its token, replacing the earlier
	            // choice.
	            gotAccount(accounts[which]);
	          }
	        });
	        return builder.create();

	      }
	      return null;
	    }



	/**
	 * Get the auth token for an exising account on the AccountManager
	 */
	void getAccount() {
	// Asks for a token for any Google account; the platform may show its own chooser or
	// add-account screen before the callback runs.
	accountManager.manager.getAuthTokenByFeatures(GoogleAccountManager.ACCOUNT_TYPE, AUTH_TOKEN_TYPE, null, this, null, null,
	new AccountManagerCallback<Bundle>() {
	public void run(AccountManagerFuture<Bundle> future) {
	try {
	Bundle bundle = future.getResult();
	if (bundle.containsKey(AccountManager.KEY_INTENT)) {
	Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
	int flags = intent.getFlags();
	// Clearing FLAG_ACTIVITY_NEW_TASK keeps the launched screen in this task, so
	// startActivityForResult gets a real result instead of an immediate cancel; onActivityResult
	// then retries with gotAccount(false).
	flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
	intent.setFlags(flags);
	startActivityForResult(intent, REQUEST_AUTHENTICATE);
	} else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
	      // Store the preference
	      String accountnameString=bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
	      SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
	      SharedPreferences.Editor editor = settings.edit();
	      // Saving the name lets the next gotAccount(false) skip the chooser; this path sets
	      // authToken but leaves accessProtectedResource empty.
	      editor.putString("accountName", accountnameString);
	      editor.commit();
		authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
	    onAuthToken();
	}
	} catch (Exception e) {
	handleException(e);
	}
	}
	}, null);
	}	
	/**
	 * Saves the account before requesting its token so later runs reuse it; notifyAuthFailure true
	 * lets the platform post a notification when the user must grant access.
	 */
	void gotAccount(Account account) {
	SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putString("accountName", account.name);
	Log.e(TAG, "fixo esto cagondiola  "+account.name);
	editor.commit();
	accountManager.manager.getAuthToken(account,
	AUTH_TOKEN_TYPE, true, new AccountManagerCallback<Bundle>() {
	public void run(AccountManagerFuture<Bundle> future) {
	try {
	Bundle bundle = future.getResult();
	if (bundle.containsKey(AccountManager.KEY_INTENT)) {
	Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
	int flags = intent.getFlags();
	flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
	intent.setFlags(flags);
	startActivityForResult(intent, REQUEST_AUTHENTICATE);
	} else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
	// InitTask sends authToken, while gotAccount(true) invalidates the copy held by
	// accessProtectedResource.
	accessProtectedResource.setAccessToken(bundle.getString(AccountManager.KEY_AUTHTOKEN));

	authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
	// Store the token
	SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putString("token", authToken);
	editor.commit();
	onAuthToken();
	}
	} catch (Exception e) {
	handleException(e);
	}
	}
	}, null);
	}


	   /**
		 * Cando se solicite autenticación
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		   // On success REQUEST_AUTHENTICATE retries with the stored account; on cancel it offers
		   // the account list. It and unknown codes return before the finish check.
		   switch (requestCode) {
	     case REQUEST_AUTHENTICATE:
	       if (resultCode == RESULT_OK) {
	         gotAccount(false);
	       } else {
	         showDialog(DIALOG_ACCOUNTS);
	       }
	       return;
	     case RESULTADO_ESCALETAS:
	         break;
	     default:
	         return;
		   }
		   // Only a successful RESULTADO_ESCALETAS result closes this screen.
		   if(resultCode==RESULT_OK){
	    	   this.finish();  
			}
		}

	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	       // The single menu entry reopens the account chooser dialog.
	       menu.add(0, MENU_ACCOUNTS, 0, "Switch Account");
		 return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	        case MENU_ACCOUNTS:
	          showDialog(DIALOG_ACCOUNTS);
	         return true;
	      }
	      return false;
	    }

	
    /**
	 * Handle exception
	 * 
	 * @param e
	 *            exception
	 */
	  void handleException(Exception e) {
	    e.printStackTrace();
	    // For HTTP errors the status decides: 401 means the token was rejected, so authentication
	    // restarts with a fresh token and the progress dialog stays up for the new load.
	    if (e instanceof HttpResponseException) {
	      HttpResponse response = ((HttpResponseException) e).getResponse();
	      int statusCode = response.getStatusCode();
	      try {
	        response.ignore();
	      } catch (IOException e1) {
	        e1.printStackTrace();
	      }
	      if (statusCode == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
	        // handle Unauthorized
	        gotAccount(true);
	        Log.e(TAG, "fixo esto cagondiola");
	        return;
	      }
	      try {
	        Log.e(TAG, response.parseAsString());
	      } catch (IOException parseException) {
	        parseException.printStackTrace();
	      }
	    }
	    Log.e(TAG, e.getMessage(), e);
	    // Any other failure ends the wait and leaves the list empty.
	    dialog.dismiss();
	  }
	  
	  /**
	   * Loads the list off the main thread and shows it in onPostExecute; listaObtida carries the
	   * outcome between the two.
	   */
	  protected class InitTask extends AsyncTask<Context, Integer, String> {
		    private boolean listaObtida;
			private String keyword;
		
		    
		    @Override
		    protected void onPreExecute() {

		    }

		    
			@Override
		    protected String doInBackground(Context... params) {
		    	AuxSpreadsheetNube obxXestorFollas = new AuxSpreadsheetNube();
		    	  try {
		    		 // Modes 3 and 4 ask AuxThirdParties for celtx or fdx files respectively;
		    		 // every other mode asks AuxSpreadsheetNube with an empty first argument.
		    		 follas=	caso > 2 ? new AuxThirdParties().xestorFollas(caso == 3 ? "celtx" : "fdx", authToken, null, getThis())
		    				 : obxXestorFollas.xestorFollas("",authToken,null);
		    		 listaObtida=true;

					} catch (IOException e) {
						listaObtida=false;
						handleException(e);
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
		    	  
					return null;
		    }
			@Override
		    protected void onPostExecute(String result) {
		
		    	  if(listaObtida){		    	
		 			// Only row 0, the titles, is displayed; the list positions index the other
		 			// rows in onListItemClick.
		 			getThis().setListAdapter(new ArrayAdapter<String>(getThis(), R.layout.row,follas.get(0)));
		 			dialog.dismiss();
		    	  }

		    }

		

		}
	  void onAuthToken() {
		    // Each successful token fetch starts a new load; the task is passed this activity but
		    // reaches it through getThis.
		    new InitTask().execute(this);
		  }  
	    @Override
	    protected void onListItemClick(ListView l, View v, int position, long id) {
	    	super.onListItemClick(l, v, position, id);
	    	// Case 0 opens the merge screen; cases 1 and 2 open the create screen with replace
	    	// true and false; cases 3 and 4 import the .celtx or .fdx file. Any other caso starts
	    	// nothing but still sets the result below.
	    	switch(caso){
	    	case 0:
		    	// The three rows of follas are parallel arrays indexed by list position: row
		    	// 0 holds the titles shown, row 1 the value sent as urlnova, row 2 a URL.
		    	String keywordMerge = follas.get(1)[position];
				String tituloMerge = follas.get(0)[position];
				URL urlMerge = null;
				try {
					urlMerge = new URL(follas.get(2)[position]);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				Intent iMerge = new Intent(this,ConfirmacionMergeGuion.class);
				iMerge.putExtra("replace",true);

				iMerge.putExtra("urlnova",keywordMerge);	
				iMerge.putExtra("titulo", tituloMerge);

				// keygdocs is the URL query without its first four characters; a query key=abc
				// gives abc.
				iMerge.putExtra("keygdocs", urlMerge.getQuery().substring(4));

				startActivity(iMerge);
		        break;
	    	case 1:
		    	String keyword = follas.get(1)[position];
				String titulo = follas.get(0)[position];
				URL url = null;
				try {
					url = new URL(follas.get(2)[position]);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				Intent i = new Intent(this,ConfirmacionCrearGuion.class);
				i.putExtra("replace",true);

				i.putExtra("urlnova",keyword);	
				i.putExtra("titulo", titulo);

				i.putExtra("keygdocs", url.getQuery().substring(4));

				startActivity(i);

	        break;
	    	case 2:
	    		String keywordNovo = follas.get(1)[position];
				String tituloNovo = follas.get(0)[position];
				
				URL urlNovo = null;
				try {
					urlNovo = new URL(follas.get(2)[position]);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				Intent is = new Intent(this,ConfirmacionCrearGuion.class);
				is.putExtra("replace",false);

				is.putExtra("urlnova",keywordNovo);	
				is.putExtra("titulo", tituloNovo);

				is.putExtra("keygdocs", urlNovo.getQuery().substring(4));

				startActivity(is);
	    		break;
	    	case 3:
	    	case 4:
	    		// The imports need only the title and the row 1 value; row 2 is not read.
	    		Intent ii = new Intent(this, caso == 3 ? CeltxImportActivity.class : FinalDraftImportActivity.class);
	    		ii.putExtra("urlnova", follas.get(1)[position]);
	    		ii.putExtra("titulo", follas.get(0)[position]);
	    		startActivity(ii);
	    		break;
	    	}
	    	Intent resultado = new Intent();
			resultado.setData(Uri.parse("com.solvefen://1"));
			setResult(RESULT_OK, resultado);
	    }
			/**
			 * Chequear estado da conexion a internet
			 * @param context, Contexto de aplicacion
			 * @return boolean, Inteligueiase si existia conexion a internet.
			 */
			public static boolean chequearConexion(Context context)
			{
				// isAvailable reports that a network is possible, not that it is connected, so
				// true does not ensure the fetch will succeed.
				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// algun dispositivo non ten wifi ou rede movil
				if ((wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable())) {
				    return true;
				}else{
					return false;
				}

			}
			/**
			 * Lets the inner AsyncTask reach the activity as a ListActivity for the adapter and
			 * its context.
			 */
			public ListActivity getThis(){
				return this;
			}
			/**
			 * Returns the activity stored by onCreate, or null if no connected onCreate has run.
			 */
			public static Context getContext(){
				return mContext;
			}
	 }

/*
 * Runs a browser-based single sign-on and hands the resulting refresh token to a caller through
 * the Result callback. The static get() returns a saved token straight away when one is stored.
 * Otherwise it records the request in a static holder and starts this activity with the sign-in
 * URI, and startAuth opens that URI in a Custom Tab. The browser then redirects to the ilinkpro
 * scheme, and whichever of onCreate or onNewIntent receives that intent passes it to handleAuth.
 * handleAuth checks the state against the pending request, saves the token in shared preferences
 * together with the server, calls back and finishes the activity. The cancel buttons and Back
 * report a user break instead.
 */
package com.ralvolio.UCMobile.auth.sso;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCMobileRC;

import java.util.UUID;

import util.StringUtil;

public class ActivityAuthSso extends AppCompatActivity
{
	/**
	 * The hash code makes log lines from separate activity instances distinguishable, while the
	 * static methods log under TAG because they have no instance.
	 */
	private final String ID = "UC.ActAuthSso{"+hashCode()+"}";

	// sso used only to show, from browser tab

	private static final String TAG = "UC.ActAuthSso";

	/**
	 * Intents whose data has this scheme are handled as the sign-in result, and any other URI is
	 * opened as a sign-in page; it matches the redirect_uri built in buildSSOUri.
	 */
	private static final String SCHEME = "ilinkpro";

	/**
	 * Created on the first prefs() call and then reused, whatever context later calls pass.
	 */
	private static SharedPreferences _prefs;
	private static final String PREF_REFRESH_TOKEN = "rtoken";
	/**
	 * Records which server the stored token belongs to, so getRefreshToken ignores the token once
	 * the configured server changes.
	 */
	private static final String PREF_TOKEN_SERVER = "tokensrv";



	// pass arguments via static holder
	private static TokenRequest _lastTokenRequest;
	/**
	 * At most one request is pending at a time. handleAuth and reportCancel each take it and clear
	 * it before calling back, so a request's callback is not run twice by those paths.
	 */
	private static class TokenRequest
	{
		/**
		 * A random UUID sent as the state parameter and compared against the state returned on
		 * redirect.
		 */
		public String requestId;
		public Result callback;
		public Object tag1, tag2;
		public UCMobileRC rc;
		public Context context;
	}



	/**
	 * describeError matches these codes with equals and maps them to localized text.
	 */
	public static final String ERR_EXCEPTION = "Error occured";
	public static final String ERR_ACQUIRE_TOKEN = "Cannot acquire authorization token";
	public static final String ERR_ACC_NOT_FOUND = "Account not found";
	public static final String ERR_CANCEL = "User break";
	public static final String ERR_NOT_CONFIGURED = "Not configured";


	/**
	 * Kept so the Restart button can reopen the same sign-in page; it stays null until the first
	 * startAuth.
	 */
	private Uri uriAuthPrev = null;

	/**
	 * Passing null reuses the last URI, which is what the Restart button does.
	 */
	private void startAuth(Uri uri) // if uri == null - use previous
	{
		if (uri == null)
			uri = uriAuthPrev;

		UcLog.i(ID, "Start auth: "+uri);

		uriAuthPrev = uri;

		CustomTabsIntent intent = new CustomTabsIntent.Builder()
				.setStartAnimations(this, 0, 0)
				.setExitAnimations(this, 0, 0)
				.build();
		// Keeps the tab's launch out of the history stack once the user leaves it.
		intent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.launchUrl(this, uri);
	}

	private void handleAuth(Uri uri)
	{
		// Taking and clearing the request first means a second redirect, or a cancel afterwards,
		// finds nothing and calls no callback.
		TokenRequest trq = _lastTokenRequest;
		_lastTokenRequest = null;

		String token, error = null;

		if (trq != null)
		{
			UcLog.i(ID, "Handle auth");

			String state = uri.getQueryParameter("state");
			// A redirect whose state differs from requestId, or has no state, ends up as
			// ERR_ACQUIRE_TOKEN.
			if (state == null || !state.equals(trq.requestId))
			{
				UcLog.i(ID, "State does not match request");
				token = null;
			}
			else
			{
				// The "token" parameter only acts as a presence check, and the value stored is
				// "refreshToken": for ?state=X&token=a&refreshToken=b the code saves b, and
				// without token it reports an error.
				token = uri.getQueryParameter("token");
				if (token != null && token.length() > 0)
				{
					UcLog.i(ID, "Parsing refresh token");
					token = uri.getQueryParameter("refreshToken");
				}
			}

			// An empty value is treated the same as a missing one.
			if (token == null || token.length() == 0)
			{
				UcLog.i(ID, "No token");
				token = null;
				error = ERR_ACQUIRE_TOKEN;
			}
			else
				setRefreshToken(trq.context, token);

			// On success error is null, so describeError returns null and only the token is
			// passed.
			trq.callback.accountTokenResult(token, error, describeError(error, null, trq.rc), trq.tag1, trq.tag2);
		}
		else
			UcLog.i(ID, "Handle auth: no request info");

		// Hides Restart once a result has arrived, then finishes after 900 ms on the thread's
		// looper.
		findViewById(R.id.restart_auth).setVisibility(View.INVISIBLE);

		// finish after a short delay
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				UcLog.i(ID, "Do finish");
				finish();
			}
		}, 900);
	}

	private void handleIntent()
	{
		handleIntent(getIntent());
	}

	private void handleIntent(Intent intent)
	{
		if (intent == null)
		{
			UcLog.i(ID, "Handle intent: null intent");
			return;
		}

		Uri data = intent.getData();
		if (data == null)
		{
			UcLog.i(ID, "Handle intent: null data");
			return;
		}

		// Calling equals on the constant also handles a URI that has no scheme.
		if (SCHEME.equals(data.getScheme()))
		{
			UcLog.i(ID, "Handle intent: result");
			handleAuth(data);
		}
		else
		{
			UcLog.i(ID, "Handle intent: request");
			startAuth(data);
		}
	}

	private void reportCancel()
	{
		TokenRequest trq = _lastTokenRequest;
		_lastTokenRequest = null;
		if (trq != null)
			trq.callback.accountTokenResult(null, ERR_CANCEL, describeError(ERR_CANCEL, "", Rt.rt.rc), trq.tag1, trq.tag2);
	}

	private boolean landscape()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Landscape means wider than tall with a height above 320 dp: at density 2, 1600x720 gives
		// 720 > 640, which is true, while 1280x600 gives false.
		return metrics.widthPixels > metrics.heightPixels && metrics.heightPixels > metrics.density * 320;
	}

	private void applyOrientation()
	{
		boolean land = landscape();
		// Only one of the two cancel buttons is visible at a time.
		findViewById(R.id.cancel_auth).setVisibility(land?View.GONE:View.VISIBLE);
		findViewById(R.id.cancel_auth2).setVisibility(land?View.VISIBLE:View.GONE);
	}


	// Activity impl

	@Override
	public void onBackPressed()
	{
		// Reports before super so the callback runs before the activity finishes.
		reportCancel();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UcLog.i(ID, "Activity created");

		// requestFeature must be called before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.layout_sso);
		
		((TextView)findViewById(R.id.auth_text)).setText(Rt.rt.rc.str(R.string.STR_OAUTH_TITLE));

		Button btnRestart = (Button)findViewById(R.id.restart_auth);
		btnRestart.setText(Rt.rt.rc.str(R.string.STR_OAUTH_BUTTON_RESTART));
		btnRestart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startAuth(null);
			}
		});
		Button btnCancel = (Button)findViewById(R.id.cancel_auth);
		btnCancel.setText(Rt.rt.rc.str(R.string.IDS_MNU_CANCEL));
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				reportCancel();
				finish();
			}
		});
		Button btnCancel2 = (Button)findViewById(R.id.cancel_auth2);
		btnCancel2.setText(Rt.rt.rc.str(R.string.IDS_MNU_CANCEL));
		btnCancel2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				reportCancel();
				finish();
			}
		});

		// On first launch this is the sign-in URI from get(); an activity created directly by the
		// redirect handles the result here instead.
		handleIntent();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		UcLog.i(ID, "New intent");
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onPause()
	{
		UcLog.i(ID, "Pause");
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		UcLog.i(ID, "Destroy");
		super.onDestroy();
	}


	@Override
	protected void onStop()
	{
		UcLog.i(ID, "Stop");
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		UcLog.i(ID, "Start");
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		UcLog.i(ID, "Resume");
		// Run on every resume as well as on configuration changes, so the button layout follows
		// the current metrics.
		applyOrientation();
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		applyOrientation();
	}

	/**
	 * Returns null for a null error, localized text for the known codes, and any other string
	 * unchanged.
	 */
	public static final String describeError(String error, String def, UCMobileRC rc)
	{
		if (error == null)
			return null;
		else if (error.equals(ERR_ACC_NOT_FOUND))
			return rc.str(R.string.ERR_ACCOUNT_MISSED);
		else if (error.equals(ERR_EXCEPTION))
			return rc.str(R.string.ERR_EXCEPTION);
		else if (error.equals(ERR_ACQUIRE_TOKEN))
			return rc.str(R.string.ERR_NO_TOKEN);
		else if (error.equals(ERR_CANCEL))
			return rc.str(R.string.ERR_USER_BREAK);
		else if (error.equals(ERR_NOT_CONFIGURED))
			return rc.str(R.string.ERR_EXCEPTION); // TODO other text in resource, to say 'Not configured'
		else
			return error; // TODO return def?
	}



	// accessing from super application by accessing this static class

	public static void signOut(String accLogin, Context context)
	{
		UcLog.i(TAG, "Sign out");
		// Saves an empty token, which get and canAutoconnect treat as absent because they require
		// a length above 1.
		setRefreshToken(context, "");
	}

	private static SharedPreferences prefs(Context context)
	{
		if (_prefs == null)
			_prefs = context.getSharedPreferences("uc-sso", Context.MODE_PRIVATE);
		return _prefs;
	}

	private static String buildSSOUri(String server, String requestId)
	{
		// redirect_uri is URL-encoded, while the state is a UUID made of hex digits and hyphens,
		// so it is appended as is.
		return server + "/ucsso/signin.aspx" +
				"?redirect_uri=" + StringUtil.urlEncode("ilinkpro://sso") +
				"&state=" + requestId +
				"&offlineAccess=1&clientId=UCCM&scope=UCALL";
	}

	private static String getServer()
	{
		// Returns null while the runtime or its config is missing, and callers treat both null and
		// empty as not configured.
		return (Rt.rt == null || Rt.rt.cfg == null)?null:Rt.rt.cfg.umstServer;
	}


	public static void get(String accLogin, Context context, UCMobileRC rc, Result result, Object tag1, Object tag2)
	{
		UcLog.i(TAG, "Get");

		// The context ends up in a static TokenRequest, so the application context is kept rather
		// than a caller's activity.
		context = context.getApplicationContext();

		String token = getRefreshToken(context);
		// A length of 1 also counts as no token.
		if (token != null && token.length() > 1)
			result.accountTokenResult(token, null, null, tag1, tag2);
		else
		{
			String server = getServer();
			if (server == null || server.length() == 0)
				result.accountTokenResult(null, ERR_NOT_CONFIGURED, describeError(ERR_NOT_CONFIGURED, null, rc), tag1, tag2);
			else
			{
				TokenRequest trq = new TokenRequest();
				trq.callback = result;
				trq.requestId = UUID.randomUUID().toString();
				trq.rc = rc;
				trq.tag1 = tag1;
				trq.tag2 = tag2;
				trq.context = context;
				// Replaces any earlier pending request, whose callback then never fires through
				// this class.
				_lastTokenRequest = trq;

				String uri = buildSSOUri("https://"+safeServerAddress(server), trq.requestId);

				Intent intent = new Intent(context, ActivityAuthSso.class);
				// NEW_TASK is required because startActivity is called from the application
				// context, not from an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(uri));

				context.startActivity(intent);
			}
		}
	}

	private static String getRefreshToken(Context context)
	{
		if (getServer()==null || getServer().length()<=0)
			return null;
		String srvPrev = prefs(context).getString(PREF_TOKEN_SERVER, null);
		// A token saved for a different server is ignored, and one with no recorded server is
		// accepted.
		if (srvPrev != null && !srvPrev.equals(getServer()))
			return null;
		return prefs(context).getString(PREF_REFRESH_TOKEN, null);
	}

	private static void setRefreshToken(Context context, String token)
	{
		// commit writes the token and the current server together and synchronously.
		prefs(context).edit().putString(PREF_REFRESH_TOKEN, token).putString(PREF_TOKEN_SERVER, getServer()).commit();
	}

	public static boolean canAutoconnect(Context ctx)
	{
		if (ctx == null)
			return false;
		String token = getRefreshToken(ctx.getApplicationContext());
		// Uses the same length above 1 rule as get.
		return (token != null && token.length() > 1);
	}

	private static String safeServerAddress(String server)
	{
		// Returns the address unchanged.
		return server;
	}

	/**
	 * A call carries either a token with null error fields, or a null token with an error code and
	 * its localized description.
	 */
	public interface Result
	{
		void accountTokenResult(String token, String exception, String errorDescription, Object tag1, Object tag2);
	}

}

/*
 * Base Android service that connects to a UMST server and reports every failure through
 * ThreadSocketDisconnected with a reason code. An optional SSL test sends an install-path request,
 * reads the STARTTLS flag from the INSTALLPATH reply, and upgrades the link once STARTTLSOK
 * arrives. In SSO mode it obtains an account token, exchanges it over HTTPS for an access token
 * and stores that in cfg.tmpUcTokenNonPersistent. The connect chain then runs
 * connectChangePasswordFinish, connectUmstServer, the preConnectUmstServer hook and
 * completeConnectUmstServer. Subclasses supply onSslStagePassed and the socket and UMST callbacks.
 */
package com.ralvolio.UCMobile;

import android.app.Service;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.auth.sso.ActivityAuthSso;
import com.ralvolio.UCMobile.ucobjects.Map;
import com.ralvolio.UCMobile.umst.IUmstLink;
import com.ralvolio.UCMobile.umst.Umst;

import util.StringUtil;
import util.UCHTTPRequest;

abstract public class UCBaseService extends Service implements ThreadSocket.ThreadSocketEvents, IUmstLink
{
	/**
	 * Incremented by both resetBeforeConnect and resetAfterDisconnect, so each connect or
	 * disconnect cycle sees a different value.
	 */
	protected volatile int connectTrySeed = 0;

    volatile public Cfg cfg = null;
	volatile public UCMobileRC rc = null;
	volatile public ThreadSocket threadSocket = null;
	volatile public Umst umst = null;
	
	/**
	 * True from doSslTest until STARTTLSOK arrives or INSTALLPATH reports no TLS; while false,
	 * isSslTestCommand consumes nothing.
	 */
	protected boolean runningSslTest = false;

	/////////////////////////////////////////////
	// SSL test
	
	protected final void doSslTest() {
		UcLog.i(this.toString(), "SSL test...");
		// The flag is raised before the request goes out, so the INSTALLPATH reply is claimed by
		// isSslTestCommand.
		this.runningSslTest = true;
		this.umst.UCGetInstallPath();
	}
	
	/**
	 * Returns true when it consumed the command; any other command, or any command outside a test,
	 * returns false for the caller to handle.
	 */
	protected final boolean isSslTestCommand(String command, Map cmdObject) {
		
		if (!this.runningSslTest) return false;
		
		// Server accepted STARTTLS; the stage is passed only if switching to TLS succeeds,
		// otherwise the connection is dropped.
		if (command.equals("STARTTLSOK")) {
			final boolean tlsSuccess = this.umst.TransformToSecured();
			UcLog.i(this.toString(), "SSL confirmed, starting secure connection: " + (tlsSuccess ? "success" : "failure"));
			this.runningSslTest = false;
			if (tlsSuccess) {
				this.onSslStagePassed();
			}
			else {
				this.ThreadSocketDisconnected(this.threadSocket, ThreadSocket.DISCONNECT_REASON_SSL_ERROR, null);
			}
			return true;
		}
		
		if (command.equals("INSTALLPATH")) {
			// A missing STARTTLS field falls back to "", which counts as not capable.
			final boolean sslCapable = "1".equals(cmdObject.TryGet("STARTTLS", ""));
			UcLog.i(this.toString(), "SSL capability: " + sslCapable);
			this.onSslTestResult(sslCapable);
			return true;
		}
		
		return false;
	}
	
	/**
	 * When TLS is offered, the flag stays set until STARTTLSOK; otherwise the test ends and the
	 * connection continues without TLS.
	 */
	private void onSslTestResult(boolean tlsIsUp) {
		if (tlsIsUp)
			this.umst.UCRequestSend("<CMD>STARTTLS</CMD>", true);
		else {
			this.runningSslTest = false;
			this.onSslStagePassed();
		}
	}
	
	abstract protected void onSslStagePassed();

	// SSL test END
	/////////////////////////////////////////////

	
	protected boolean canAutoconnect() {
		// The server name must be non-empty and the port positive, plus either a non-empty mailbox
		// and password, or SSO enabled with no earlier SSO flow error.
		return (this.cfg.umstServer != null) && (this.cfg.umstServer.length() > 0) && (this.cfg.umstPort > 0)
				&& (((this.cfg.userMailbox != null) && (this.cfg.userMailbox.length() > 0)
                  && (this.cfg.userPassword != null) && (this.cfg.userPassword.length() > 0))
                  || (this.cfg.useSso && !this.cfg.tmpSsoFlowError && ActivityAuthSso.canAutoconnect(this)));
	}
	
	/**
	 * Set when the user breaks off SSO, before the disconnect is reported.
	 */
	public boolean disconnectionRequested = false;
	
	protected void resetBeforeConnect() {
		this.connectTrySeed++;
		// Clearing the access token means a new attempt only has one if a fresh SSO exchange
		// stores it.
		this.cfg.tmpUcTokenNonPersistent = null;
	}
	
	protected void resetAfterDisconnect() {
		this.connectTrySeed++;
		this.cfg.tmpUcTokenNonPersistent = null;
	}
	
	/**
	 * Returning false stops connectUmstServer before any Umst or socket is started.
	 */
	protected boolean preConnectUmstServer() {
		return true;
	}
	
	protected void runSso() {
		this.runSso(null);
	}
	/**
	 * First call passes null, so the token exchange may retry once; the retry passes the failed
	 * token, which makes the next exchange's invalidate false and limits retries to one.
	 */
	protected void runSso(final String invalidTokenIfAny) {
		ActivityAuthSso.get(invalidTokenIfAny, this, this.rc, new ActivityAuthSso.Result() {
			@Override
			public void accountTokenResult(String accountToken, String errorCode, String errorDesc,
                    Object activity, Object oauthPermission) {
				
				if (accountToken != null) {
					UCBaseService.this.runSsoNetwork(accountToken, (invalidTokenIfAny == null ? true : false));
				}
				else {
					// Only this error code marks the disconnect as user-requested.
					if ("User break".equals(errorCode)) {
						UCBaseService.this.disconnectionRequested = true;
					}
					
					final String errMsg = ActivityAuthSso.describeError(errorCode, errorDesc, UCBaseService.this.rc);
					
					UCBaseService.this.ThreadSocketDisconnected(UCBaseService.this.threadSocket, ThreadSocket.DISCONNECT_REASON_SSO_ERROR, errMsg);
				}

			}
		}, null, null);
	}
	
	
	//////// TOKEN REQUEST ////////
	
	private String extractTagged(final String xml, final String tag1, final String tag2) {
		final int ix1 = xml.indexOf(tag1);
		final int ix2 = xml.indexOf(tag2);
		// Returns null when tag1 is missing, or tag2 is missing (-1) or precedes tag1; for
		// "<Success>true</Success>" ix1 is 0 and ix2 is 13, giving substring(9, 13) = "true".
		if (ix1 < 0 || ix2 < ix1) return null;
		return xml.substring(ix1 + tag1.length(), ix2);
	}
	
	// here we have a Refresh Token and it is at the same time a SSO token
	// we exchange it for another token - access token which we need for further interaction with UCCMServer
	protected void runSsoNetwork(final String accountToken, final boolean invalidate) {
		
		// Cleared on each exchange; a rejected login sets it again, which blocks the SSO branch of
		// canAutoconnect.
		this.cfg.tmpSsoFlowError = false;
		
		UcLog.d(this.toString(), "Get UC token");
		final String reqUrl = "https://" + this.cfg.umstServer + "/ucsso/sso.asmx/RefreshToken?out=json&nontlm=1&clientId=UCCM&scope=UCALL&tokenType=access&refreshToken=" + StringUtil.urlEncode(accountToken);
		final UCHTTPRequest req = UCHTTPRequest.create(reqUrl);
		req.callback = new UCHTTPRequest.UCHTTPRequestCallback() {
			@Override
			public void onHttpResult(UCHTTPRequest httpReq) {
				try {
					// A non-positive status is treated as no response at all.
					if (httpReq.responseHttpStatusCode <= 0) {
						UcLog.e(this.toString(), "Get UC token: response object is null");
						UCBaseService.this.ThreadSocketDisconnected(UCBaseService.this.threadSocket, ThreadSocket.DISCONNECT_REASON_SSO_ERROR, UCBaseService.this.rc.str(R.string.ANDROID_STR_SSO_ERR_NETWORK));
					}
					else {
						final int httpStatus = httpReq.responseHttpStatusCode;
						UcLog.d(this.toString(), "Get UC token: HTTP status " + String.valueOf(httpStatus));
						
						// A non-2xx status still reads the body so it can be logged.
						boolean breakWorkNetError = !(httpStatus >= 200 && httpStatus < 300);
						boolean breakWorkLoginError = false;
						
						String responseText = null;
						
						try {
							responseText = httpReq.getResponse();
							if (breakWorkNetError) {
								UcLog.e(this.toString(), "Get UC token error: " + responseText);
							}
						}
						catch (Exception ex) {
							breakWorkNetError = true;
						}
						
						if (responseText == null) {
							breakWorkNetError = true;
							UcLog.e(this.toString(), "Get UC token error (no data)");
						}
						
						String actualToken = null;
						if (!breakWorkNetError) {
							final String responseSuccess = UCBaseService.this.extractTagged(responseText, "<Success>", "</Success>");
							if (responseSuccess != null) {
								// Any Success value other than "true" (case-insensitive) is a
								// login rejection, not a network error.
								if (!"true".equalsIgnoreCase(responseSuccess)) {
									breakWorkLoginError = true;
								}
								else {
									actualToken = UCBaseService.this.extractTagged(responseText, "<AccessToken>", "</AccessToken>");
									if (actualToken == null) breakWorkNetError = true;
								}
							}
							else breakWorkNetError = true;
							
							if (breakWorkNetError) {
								UcLog.e(this.toString(), "Get UC token error (no valid data)");
							}
							else if (breakWorkLoginError) {
								// Rejection signs out and disconnects without retrying.
								UCBaseService.this.cfg.tmpSsoFlowError = true;
								ActivityAuthSso.signOut("", UCBaseService.this);
								UCBaseService.this.ThreadSocketDisconnected(UCBaseService.this.threadSocket, ThreadSocket.DISCONNECT_REASON_SSO_ERROR, UCBaseService.this.rc.str(R.string.ANDROID_STR_SSO_ERR_NO_REMOTE_ACC));
								return;
							}
						}
						
						if (breakWorkNetError) {
							// Network-type failures retry SSO once with this token marked invalid.
							if (invalidate) {
								runSso(accountToken);
							}
							else {
								// The message template's %1 becomes error code 7.
								UCBaseService.this.ThreadSocketDisconnected(UCBaseService.this.threadSocket, ThreadSocket.DISCONNECT_REASON_SSO_ERROR, UCBaseService.this.rc.str(R.string.ANDROID_STR_SSO_ERR_WITH_CODE).replace("%1", "7"));
							}
						}
						else {
							// The token must be stored before connecting, since the connect chain
							// runs right after.
							UCBaseService.this.cfg.tmpUcTokenNonPersistent = actualToken;
							UCBaseService.this.connectChangePasswordFinish();
						}
					}
				}
				catch (Exception ex) {
					// Any exception in the callback ends as an SSO network-error disconnect.
					UcLog.e(this.toString(), "runSsoNetwork() Failed: " + ex);
					UCBaseService.this.ThreadSocketDisconnected(UCBaseService.this.threadSocket, ThreadSocket.DISCONNECT_REASON_SSO_ERROR, UCBaseService.this.rc.str(R.string.ANDROID_STR_SSO_ERR_NETWORK));
				}
				
			}
		};
		req.start();
	}
	
	
	protected void completeConnectUmstServer() {
		UcLog.i(this.toString(), "completeConnectUmstServer()");
		// A new Umst replaces any previous one on each connect; threadSocket must already exist.
		this.umst = new Umst(this, this.rc, this.cfg);		
		this.umst.setThreadSocket(this.threadSocket);
		this.threadSocket.start();
	}
	
	protected void connectUmstServer()
	{
		UcLog.i(this.toString(), "connectUmstServer()");
		
		if (!this.preConnectUmstServer()) return;
		
		this.completeConnectUmstServer();
	}
	
	
	protected void connectChangePasswordFinish()
	{
		UcLog.i(this.toString(), "connectChangePasswordFinish() Connecting...");
		this.connectUmstServer();
	}
	
	////////////////////////////////////////////////////////////
	// tools
	////////////////////////////////////////////////////////////	
	public String toString()
	{
		// Simple class name plus hex hash code, used as the log tag throughout.
		return this.getClass().getSimpleName() + ":" + Integer.toHexString(this.hashCode());
	}
	
	@Override
	public void onLowMemory()
	{
		UcLog.w(this.toString(), "MEMORY LOW!!!");
		// The log is flushed before the platform handler runs.
		UcLog.flush();
		super.onLowMemory();
	}
	

}

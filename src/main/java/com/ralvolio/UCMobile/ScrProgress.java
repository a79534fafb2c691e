/*
 * Connection progress screen with a status line, a Cancel button and an optional banner step
 * before login. setStatus on the screen stores the text and forwards it to the Ui on the UI
 * thread. A MessageBannerCheck makes the Ui start an HTTP probe of the URL and build a hidden
 * panel holding a WebView and a login button; the panel is shown only when the probe returns a
 * status from 1 to 399. A failed probe, a WebView error of 400 or more, a five-second timeout
 * without a finished page, or the login button all lead to canContinue, which removes the panel
 * once and calls rt.afterBannerCheck.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageBannerCheck;

import util.UCHTTPRequest;

class ScrProgress extends UCScreen
{
	/**
	 * Kept so that a Ui built later starts with the latest text.
	 */
	private String status;
	public ScrProgress(Rt rt) 
	{
		super(rt);
		this.status = rt.rc.str(R.string.IDS_STA_CONNECTING);
	}
	@Override
	protected IView createView(ActivityMain activity) 
	{
		return new Ui(activity);
	}
	/**
	 * Stores the status and shows it on the UI thread if the view exists.
	 * @param status
	 */
	public void setStatus(final String status){
		this.status=status;
		// Before the view exists only the field is updated, and the new Ui picks it up in its
		// constructor.
		if(screenView!=null)
		{
			final Ui ui = (Ui)screenView;
			if(ui.activity!=null)
				ui.activity.runOnUiThread(new Runnable() {
					public void run() {
						ui.setStatus(status);}});
		}
	}


	class Ui extends RelativeLayout implements IView
	{
		ActivityMain activity;
		
		UCHTTPRequest req;
		/**
		 * Set by Cancel; stops the probe callback, WebView errors and canContinue from going on
		 * with login.
		 */
		boolean cancelled = false;
		/**
		 * Set when the page finishes; the timeout continues only while it is still false.
		 */
		boolean webLoaded = false;
		
		TextView textStatus;
		/**
		 * Null when no banner is shown; set to null by the first canContinue so later triggers do
		 * nothing.
		 */
		RelativeLayout webContainer = null;

		public Ui(ActivityMain activity)
		{
			super(activity);

			this.activity = activity;

			// Horizontal padding is one twentieth of the screen width, so 720 px gives 36 px on
			// each side.
			this.setPadding(activity.screenWidth/20, getPaddingTop(), activity.screenWidth/20, getPaddingBottom());

			textStatus = new TextView(activity);
			textStatus.setId(genId());
			textStatus.setText(status);
			textStatus.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams lpStatus = 
					new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lpStatus.addRule(CENTER_IN_PARENT);
			addView(textStatus, lpStatus);

			RelativeLayout layoutCancelContainer = new RelativeLayout(activity);
			RelativeLayout.LayoutParams lpCont = 
					new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
			lpCont.addRule(CENTER_HORIZONTAL);
			lpCont.addRule(BELOW, textStatus.getId());
			lpCont.addRule(ALIGN_PARENT_BOTTOM);
			addView(layoutCancelContainer, lpCont);
			
			ButtonExt btnCanccel = new ButtonExt(activity);
			btnCanccel.setMinimumWidth(dp(160));
			
			btnCanccel.setText(rt.rc.str(R.string.IDS_MNU_CANCEL));
			
			btnCanccel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					cancelled = true;
					try{
						// Reconnection is turned off and the socket field cleared before
						// disconnecting. If threadSocket is already null the call throws, the
						// catch swallows it and ScrStart is not pushed.
						rt.reconnectionPossible = false;
				
						ThreadSocket  ts = rt.threadSocket;
						rt.threadSocket = null;

						ts.ForceDisconnect(rt.rc.str(R.string.IDS_ERR_CONNINTERRUPTED));

						rt.uiStackInitPush(new ScrStart(rt));
					}catch (Exception ex)
					{
					}
				}});
			RelativeLayout.LayoutParams lpCancel = 
					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpCancel.addRule(CENTER_IN_PARENT);
			layoutCancelContainer.addView(btnCanccel, lpCancel);		
		}
		private int dp(int v){
			// Converts density-independent units to pixels, truncating; 160 at density 2.0 gives
			// 320 px.
			return (int)(v * getResources().getDisplayMetrics().density);
		}
		public void setStatus(String status) {
			textStatus.setText(status);
		}
		private void startWebView(final String url) 
		{
			UcLog.d(toString(), "startWebView() "+url);
			// The WebView and panel are views, so they are built on the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startWebViewMainThread(url);}
			});
		}
		private void canContinue(final boolean cc) 
		{
			// Checked before posting and again inside the runnable, because several triggers can
			// post before the first one removes the panel.
			if(cancelled)return;
			if(webContainer==null)return;
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(webContainer==null)return;
					removeView(webContainer);
					webContainer=null;
					// Every caller in this class passes true.
					rt.afterBannerCheck(cc);					
				}
			});
		}
		private void startWebViewMainThread(String url) 
		{
			req = UCHTTPRequest.create(url);
			webLoaded=false;
			req.callback = new UCHTTPRequest.UCHTTPRequestCallback() {
				@Override
				public void onHttpResult(UCHTTPRequest req) {
					if(cancelled)return;
					
					final int httpStatusCode = req.responseHttpStatusCode;
					
					UcLog.d(toString(), "startWebView() Test request status: "+httpStatusCode);
					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Status 0 or 400 and above counts as failure and skips the banner;
							// 200 shows the panel, 404 continues to login.
							if(httpStatusCode>0&&httpStatusCode<400)
							{
								if(webContainer!=null)
									webContainer.setVisibility(View.VISIBLE);
							}
							else
								canContinue(true);
						}
					});
				}
			};
			req.start();

			webContainer = new RelativeLayout(getContext());
			// Stays invisible until the probe succeeds, so a failing banner is never seen.
			webContainer.setVisibility(View.INVISIBLE);
			// Size 0 with all four parent-align rules makes the panel fill the whole screen.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
			lp.addRule(ALIGN_PARENT_TOP);
			lp.addRule(ALIGN_PARENT_BOTTOM);
			lp.addRule(ALIGN_PARENT_LEFT);
			lp.addRule(ALIGN_PARENT_RIGHT);
			addView(webContainer,lp);
			
			ButtonExt btnProceed = new ButtonExt(getContext());
			btnProceed.setMinimumWidth(dp(160));
			btnProceed.setText(rt.rc.str(R.string.IDS_MNU_LOGIN));
			btnProceed.setId(genId());
			btnProceed.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					canContinue(true);	
				}
			});
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_BOTTOM);
			lp.addRule(CENTER_HORIZONTAL);
			webContainer.addView(btnProceed,lp);
			
			WebView webview = new WebView(getContext());
			lp = new RelativeLayout.LayoutParams(0, 0);
			lp.addRule(ALIGN_PARENT_TOP);
			lp.addRule(ALIGN_PARENT_LEFT);
			lp.addRule(ALIGN_PARENT_RIGHT);
			// The WebView fills the space above the login button.
			lp.addRule(ABOVE,btnProceed.getId());
			webContainer.addView(webview,lp);
			
			webview.setWebViewClient(new WebViewClient(){

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					UcLog.d(toString(), "onPageFinished()");
					webLoaded=true;
				}
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) 
				{
					
					UcLog.d(toString(), "onReceivedError() "+errorCode+" "+description);
					if(cancelled)return;
					// Lower error codes are only logged; the timer still covers them.
					if(errorCode>=400)
						canContinue(true);
				}});

			webview.loadUrl(url);
			
			// Five seconds in total; ticks are ignored and only the finish matters.
			new CountDownTimer(5000,1000){
				@Override
				public void onTick(long millisUntilFinished) {
				}
				@Override
				public void onFinish() {
					if(webLoaded)return;
					UcLog.d(toString(), "timeout");
					canContinue(true);
				}}.start();
		}
		@Override
		public void onMessage(Message m) {
			if(m instanceof MessageBannerCheck)
			{
				UcLog.d(toString(), "MessageBannerCheck");
				MessageBannerCheck mbc = (MessageBannerCheck)m;
				startWebView(mbc.getUrl());
			}
		}
		@Override
		public Activity getActivity() {
			return activity;
		}
		@Override
		public View asView() {
			return this;
		}
		@Override
		public void onReleaseView() {
		}
	}
	@Override
	public String boundButton() {
		return null;
	}
}

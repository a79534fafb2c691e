/*
 * Shows a start-up error caption and text with a Close button and, when the runtime reports that
 * reconnection is possible, a Login button that counts down and reconnects on its own. The
 * constructor registers a broadcast receiver for a private action and arms an AlarmManager alarm
 * that sends that broadcast. Each broadcast counts one tick, re-arms the alarm and relabels the
 * Login button through the Ui view. Login, Close and Back all call stopTimer, which cancels the
 * alarm intent and unregisters the receiver. Clearing countdownTimer or reconnectionPossible also
 * makes the next broadcast unregister the receiver and stop.
 */
package com.ralvolio.UCMobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageBackPressed;

class ScrStartErrBanner extends UCScreen {
	private volatile PendingIntent countdownTimer = null;
	/**
	 * Countdown start: the first connectivity check runs after 11 ticks, and the value keeps going
	 * negative while the screen waits for connectivity.
	 */
	private volatile int ticks = 11;
	private String connectButtonText;
	/**
	 * Delay in milliseconds until the next alarm; it is 1000 during the countdown and switches
	 * between 4000 and 3000 once the count is used up.
	 */
	private long interval = 1000;
	private String errorCaption, errorText;
	private static final String ACTION_KEEPALIVE = "com.ralvolio.UCMobile.KEEP_ALIVE";
	private volatile BroadcastReceiver broadcastReceiver = null;
	
	private static final String strIdentity = "UC.ScrStartErrBanner";
	
	public ScrStartErrBanner(Rt rt, String errCaption, String errText) {
		super(rt);
		errorCaption = errCaption;
		errorText = errText;
		connectButtonText = rt.rc.str(R.string.IDS_MNU_LOGIN);
		if (rt.reconnectionPossible)
		{
			UcLog.l(strIdentity, "Adding timer...");
			Intent i = new Intent(ACTION_KEEPALIVE);
			countdownTimer = PendingIntent.getBroadcast(rt, 0, i, 0);
			final AlarmManager am = (AlarmManager)rt.getSystemService(Context.ALARM_SERVICE);
			// Receive ticks
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, android.content.Intent intent) {
					UcLog.l(strIdentity, "Timer broadcast");
					if (countdownTimer == null) {
						UcLog.l(strIdentity, "countdownTimer == null");
						rt.unregisterReceiver(broadcastReceiver);
						return;
					}
					if (!rt.reconnectionPossible) {
						UcLog.l(strIdentity, "reconnection not possible");
						rt.unregisterReceiver(broadcastReceiver);
						return;
					}
					UcLog.l(strIdentity, "Tick!");
					ticks--;
					if (ticks <= 0) {
						UcLog.l(strIdentity, "Countdown timer fired");
						// After a failed check, login needs two online checks in a row. Offline
						// sets the interval to 4000; the next online check sees 4000, switches to
						// 3000 and waits; the one after that sees 3000, resets to 4000 and logs
						// in. The first check, with the interval still 1000, logs in at once if
						// online.
						boolean connectivity = Rt.checkConnectivity(rt, strIdentity);
						if (connectivity && interval==4000) {
							interval = 3000;
							connectivity = false;
						} else {
							interval = 4000;
						}
						if (connectivity) {
							rt.unregisterReceiver(broadcastReceiver);
							countdownTimer = null;
							// counter expired, ticks <= 0
							doLogin();
							return;
						}
					}
					// Schedule the next
					am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, countdownTimer);
					// Display ticks remaining
					if (screenView != null) try {
						Ui ui = (Ui)screenView;
						// Spinner shown once the count ends: ticks 0 gives '|', -1 gives '/', and
						// -4 wraps back to '|'.
						String strTicks = (ticks > 0) ? String.valueOf(ticks) : String.valueOf("|/-\\".charAt((-ticks) % 4));
						connectButtonText = rt.rc.str(R.string.IDS_MNU_LOGIN) + " (" + strTicks + ")";
						ui.updateConnectButton();
					} catch (Exception e) {}
				}

			};

			// schedule
			rt.registerReceiver(broadcastReceiver, new IntentFilter(ACTION_KEEPALIVE));
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, countdownTimer);
		}
	}
	
	/**
	 * Failures from cancelling or unregistering are swallowed, so this can run after the receiver
	 * has already unregistered itself.
	 */
	private void stopTimer() {
		if (countdownTimer != null) try{
			countdownTimer.cancel();
		} catch (Exception e) {}
		countdownTimer = null;
		if (broadcastReceiver != null) try {
			rt.unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {}
	}
	
	class Ui extends ScrLinearLayout implements Runnable
	{
		public ButtonExt btnConnect;
		public Ui(ActivityMain context)
		{
			super(context);
			
			setPadding(20, 40, 20, 20);

			TextView lbl;
			lbl = new TextView(context);
			lbl.setGravity(Gravity.CENTER);
			lbl.setTextSize(16);
			lbl.setText(errorCaption);
			addView(lbl);
			
			lbl = new TextView(context);
			lbl.setGravity(Gravity.CENTER);
			lbl.setText(errorText);
			lbl.setMinimumHeight(90);
			addView(lbl);
			
			// Button width cap is 10/9 of the shorter screen side, e.g. 720 gives 800; the
			// multiply comes before the integer divide.
			int btnWidth = Math.min(context.screenHeight, context.screenWidth);
			btnWidth = btnWidth * 10 / 9;  
			
			if (rt.reconnectionPossible) {
				// Reconnect button
				ButtonExt btn = btnConnect = new ButtonExt(context);
				btn.setMaxWidth(btnWidth);
				btn.setText(connectButtonText);
				btn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// Stops the countdown first so that a pending alarm cannot start a second
						// login.
						stopTimer();
						doLogin();
					}
				});
				btn.setPadding(0, 0, 0, 10);
				addView(btn);
			}

			// Close button
			ButtonExt btn = new ButtonExt(context);
			btn.setMaxWidth(btnWidth);
			btn.setText(rt.rc.str(R.string.IDS_MNU_CLOSE));
			btn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Clearing the flag also makes any broadcast still in flight unregister the
					// receiver instead of ticking.
					rt.reconnectionPossible = false;
					stopTimer();
					rt.uiStackInitPush(new ScrStart(rt));
				}
			});
			addView(btn);
		}
		
		public void updateConnectButton() {
			if (activity == null)
				return;
			// UI operations must be performed on UI thread
			activity.runOnUiThread(this);
		}

		@Override
		public void run() {
			// btnConnect stays null when the view was built without reconnection, so there is no
			// button to relabel.
			if (btnConnect != null)
				btnConnect.setText(connectButtonText);
		}
	}
	
	void doLogin()
	{
		rt.connect();
	}

	@Override
	public String boundButton() {
		return null;    // no HW buttons on this screen
	}

	@Override
	public void onMessage(Message msg)
	{
		super.onMessage(msg);
		if (msg.handled)
			return;
		if (msg instanceof MessageBackPressed)
		{
			// Same as the close button
			msg.handled = true;
			((MessageBackPressed)msg).ignore = true;
			// Stops the countdown and returns to the start screen; reconnectionPossible is left as
			// it is here.
			stopTimer();
			rt.uiStackInitPush(new ScrStart(rt));
		}
	}

	@Override
	protected IView createView(ActivityMain context) {
		return new Ui(context);
	}
}

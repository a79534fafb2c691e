/*
 * Keeps the list of live smart calls and, while that list is non-empty, runs a task on the shared
 * timer every 2.5 seconds that times out calls stuck in the Calling state and re-sends ring
 * requests for outgoing ones. Calls are built with createCallObject and registered with addObject,
 * which starts the timer on first use. The task cancels itself under the same lock once the list
 * is empty, so the next addObject schedules a fresh one. Endpoint and status types describe who
 * takes part in a call and where it is in its lifecycle.
 */
package com.ralvolio.UCMobile.smartcalls;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.messages.MessageSmartCall;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

public class SmartCalls {
	private static final String TAG = "SmartCalls";
	public static String SMARTCALL_KIND_OPENTOK = "OTOK";
	public static String OPENTOK_PARAM_APIKEY = "APIKEY";
	public static String OPENTOK_PARAM_SESSIONID = "SESSIONID";
	public static String OPENTOK_PARAM_TOKEN = "TOKEN";

	public static String SMARTPOINT_CAP_OPENTOK_VIDEO = "otokvideo";
	public static String SMARTPOINT_CAP_OPENTOK_AUDIO = "otokaudio";

	private Rt rt;
	private volatile TimerTask timerTask = null;
	private boolean canRing = false;
	public UcSmartCall createCallObject(String id){ return new UcSmartCall(id); }
	/**
	 * Scales by the runtime density and truncates toward zero, e.g. 3 dp at density 1.5 gives 4.5,
	 * returned as 4.
	 */
	protected int dpToPx(int dp) {
		double scale = rt.getDensity();
	    return (int) ((double) dp * scale);
	}
	public String VoIPXSessionId = null;
	public String VoIPXOrigin = null;
	public String VoIPXDestMyMailbox = null;
	public String VoIPXDestMyMailboxSession = null;
	private Vector<UcSmartCall> calls = new Vector<UcSmartCall>();

	public SmartCalls(Rt rt){
		this.rt = rt;
	}

	public enum eSmartCallStatus{
		Calling,
		Connected,
		Finished,
		NotAnswered,
		Rejected,
	}

	public boolean isBusy(){
		return true;
	}

	public void pause(){
	}
	public void resume(){
	}

	/**
	 * Called on every timer tick while calls exist. canRing flips each tick, so outgoing rings go
	 * out on every second tick, roughly every 5 seconds.
	 */
	private void dropStuckCalls(){
		canRing = !canRing;
		for(int ixCall=0 ; ixCall<calls.size() ; ixCall++){
			UcSmartCall call = calls.get(ixCall);
			if (call.status == eSmartCallStatus.Calling){
				// Age is measured from the call object's creation time, not from when the timer
				// started.
				long now = System.currentTimeMillis(), passed = now - call.timeCreated;
				if (passed > 60000){
					//too long since SC was created, drop it
					if (call.incoming){
						call.status = eSmartCallStatus.NotAnswered;
						// The index is stepped back after removal so the element that shifted into
						// this slot is not skipped.
						removeObject(call);
						ixCall--;
						rt.uiStackSendMessage(MessageSmartCall.create(3).setCall(call));
					}else {
						// Hanging up an outgoing call may change the list, so the scan stops here
						// and resumes on the next tick.
						rt.hangupSmartCall(call);
						return;
					}
				}else if (passed > 4000 && !call.incoming && !call.gotHeartbeat) {
					rt.ntf().showToast(false, rt.rc.str(R.string.ERR_NOT_AVAILBLE_FOR_VIDEO), R.drawable.nw_actions_hangup);
					rt.hangupSmartCall(call);
					return;
				}
				if (canRing && !call.incoming && call.status == eSmartCallStatus.Calling){
					rt.umst.UCSmartCallRing(this, call.optMailbox.MailboxID, null, call.callId);
				}
			}
		}
	}

	public int count(){
		return calls.size();
	}

	public UcSmartCall get(int ix){
		return calls.get(ix);
	}
	/**
	 * Adding and the null check on timerTask share the lock that the task uses when it clears
	 * itself. This stops a call from being added just as the task decides the list is empty and
	 * stops.
	 */
	public void addObject(UcSmartCall call){
		synchronized (this) {
		calls.add(call);
		if (timerTask == null){
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// timerTask is volatile so this unlocked read sees a cancellation made on
					// another thread.
					if (timerTask == null) return;
					try {
						boolean empty;
						synchronized (SmartCalls.this) {
							empty = calls.size() == 0;
							if (empty){
								timerTask.cancel();
								timerTask = null;
							}
						}
						if (!empty) dropStuckCalls();
					} catch (Exception e) {
						UcLog.ex(e);
					}
				}
			};
			// The first run is 2500 ms after scheduling, then every 2500 ms.
			rt.timerShared.schedule(timerTask, 2500, 2500);
		}
		}
	}
	public void removeObject(UcSmartCall call){
		calls.remove(call);
	}

	public void smartCallCreateSession(UcSmartCall call){
	}

	public static class UcSmartCallEndpoint{
		public long mailboxId;
		public String sessionId;
		public Hashtable capabilities = null;
		public UCContactRuntime mailboxWeakLink;

		/**
		 * mailboxWeakLink is left null; only the mailbox ID is copied.
		 */
		public static UcSmartCallEndpoint createForMailbox(UCContactRuntime mailbox, String sessionId, Hashtable capabilities){
			UcSmartCallEndpoint result = new UcSmartCallEndpoint();
			result.mailboxId = mailbox.MailboxID;
			result.sessionId = sessionId;
			result.capabilities = capabilities;
			return result;
		}
	}

	/**
	 * An inner, non-static class tied to its SmartCalls instance. Its constructor is private, so
	 * instances come from createCallObject. New calls default to incoming, Calling and the current
	 * time, which is what the stuck-call check reads.
	 */
	public class UcSmartCall{
		public Hashtable capabilitiesUsed;
		private UcSmartCall(String n){
			myName = n;
		}
		private String myName;
		public String callId, displayName, callIdentity;
		public UCContactRuntime optMailbox;
		public Hashtable specificParams; 
		public boolean incoming = true, gotHeartbeat;
		public Vector<UcSmartCallEndpoint> smartCallEndpoints;
		public eSmartCallStatus status = eSmartCallStatus.Calling;
		public long timeCreated = System.currentTimeMillis(), timeConnected = 0, timeFinished = 0;
		public int callDuration;
		public void disconnect(){
		}

		/**
		 * Returns early when the view is already detached. The parent is checked again inside the
		 * posted runnable because the view may be detached before it runs.
		 */
		private void dropView(final View v){
			if (v == null || (ViewGroup) v.getParent() == null) return;
			// views must be removed on the UI thread
			Runnable cbRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						ViewGroup parent = (ViewGroup) v.getParent();
						if (parent != null) parent.removeView(v);
					} catch (Exception e) {
						UcLog.ex(e);
					}
				}
			};
			Handler mainHandler = new Handler(v.getContext().getMainLooper());
			mainHandler.post(cbRunnable);
		}
	}


}

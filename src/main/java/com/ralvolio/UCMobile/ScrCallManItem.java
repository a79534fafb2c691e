/*
 * Shows the details of one call as a list of prebuilt rows under a toolbar of satellite buttons
 * bound to that call. updateUi fills the items vector from the call's fields, and the inner Ui
 * serves those views as the list adapter. When the call is removed, or the call-manager items are
 * dropped, the screen clears call and pops itself, while an update for the same call rebuilds the
 * rows on the UI thread. Static helpers turn call state, fax and recording codes into text and
 * drawable ids, and ScrCallMan uses them too.
 */
package com.ralvolio.UCMobile;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageCallManUiDropItems;
import com.ralvolio.UCMobile.messages.MessageCallRemoved;
import com.ralvolio.UCMobile.messages.MessageCallUpdate;
import com.ralvolio.UCMobile.ui.ImageTextView;

import java.util.Vector;

public class ScrCallManItem extends UCScreen
{
	class Ui extends ScrLinearLayout implements ListAdapter
	{
		UcToolBar toolbar;
		UcListView list;
		ImageTextView vName=null;
		ImageTextView vNumber=null;
		ImageTextView vDirection=null;
		ImageTextView vStatus=null;
		ImageTextView vRecStatus=null;
		ImageTextView vDuration=null;
		CallUiSatellite satellite;
		/**
		 * Rows built by updateUi and served in order by getView; the adapter count is its size.
		 */
		Vector<View> items=new Vector<View>();
		private void updateUi()
		{
			// Detaching first keeps the list from reading the vector while it is cleared, and
			// attaching it again in the last step makes the list pick up the new rows.
			list.setAdapter(null);
			satellite.updateUi();
			items.clear();
			// The name and number rows appear only when non-empty, the direction and status rows
			// always, and the recording row only for a non-zero record state, so there are two to
			// five rows.
			if (call.remoteName.length()>0)
			{
				items.add(vName=new com.ralvolio.UCMobile.ui.ImageTextView(getContext()));
				vName.image.setImageResource(R.drawable.dude3_50);
				vName.text.setText(call.remoteName);
			}
			if (call.remotePhone.ext.length()>0)
			{
				items.add(vNumber=new com.ralvolio.UCMobile.ui.ImageTextView(getContext()));
				vNumber.image.setImageResource(R.drawable.address_book2_50);
				vNumber.text.setText(call.remotePhone.ext);
			}
			// Outgoing calls show the dialed icon and text, and incoming calls the answered icon
			// and text.
			items.add(vDirection=new com.ralvolio.UCMobile.ui.ImageTextView(getContext()));
			vDirection.image.setImageResource(call.outgoing?R.drawable.dialed_50:R.drawable.answered_50);
			vDirection.text.setText(rt.rc.str(call.outgoing?R.string.IDS_OUTGOING:R.string.IDS_ANSWERED));
			items.add(vStatus=new com.ralvolio.UCMobile.ui.ImageTextView(getContext()));
			vStatus.image.setImageResource(ScrCallManItem.getCallImageId(call));
			vStatus.text.setText(ScrCallManItem.getCallStatusText(rt.rc,call));
			if (call.recordStateGet()!=0)
			{
				items.add(vRecStatus=new com.ralvolio.UCMobile.ui.ImageTextView(getContext()));;
				vRecStatus.image.setImageResource(ScrCallManItem.getCallRecordingImageId(call));
				vRecStatus.text.setText(ScrCallManItem.getCallRecordStatus(rt.rc,call));
			}
			list.setAdapter(this);
		}
		public Ui(ActivityMain main)
		{
			super(main);
			addView(toolbar=new UcToolBar(main));
			addView(list=new UcListView(main));
			list.setPadding(20,20,20,20);
			// The satellite is bound to this screen and to its one call for its whole life.
			satellite=new CallUiSatellite(main,ScrCallManItem.this);
			satellite.setCall(call);
			toolbar.addView(satellite.buttonDefault);
			toolbar.addView(satellite.buttonMore);
			toolbar.addView(satellite.buttonRemove);
			updateUi();
		}
		public int getCount()
		{
			return items.size();
		}
		public Object getItem(int position)
		{
			return null;
		}
		public long getItemId(int position)
		{
			return position;
		}
		public int getItemViewType(int position)
		{
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The stored view is returned as is, and convertView is ignored.
			return items.get(position);
		}
		public int getViewTypeCount()
		{
			return 1;
		}
		public boolean hasStableIds()
		{
			return true;
		}
		public boolean isEmpty()
		{
			return getCount()==0;
		}
		public void registerDataSetObserver(DataSetObserver observer){}
		public void unregisterDataSetObserver(DataSetObserver observer){}
		public boolean areAllItemsEnabled(){return true;}
		public boolean isEnabled(int pos){return true;}
		public void onMessage(Message m)
		{
			super.onMessage(m);
			if (m instanceof MessageCallRemoved)
			{
				MessageCallRemoved cr=(MessageCallRemoved)m;
				// The call is compared by identity, so only the same Call object matches.
				if (call==cr.call)
				{
					// Clearing call first makes any update still queued at the check below skip
					// its rebuild.
					call=null;
					rt.uiStackPop(ScrCallManItem.this);
				}
			}
			else
			if (m instanceof MessageCallUpdate)
			{
				MessageCallUpdate cr=(MessageCallUpdate)m;
				if (cr.call==call)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// call may have been cleared by a removal or drop after this task was
							// posted but before it runs.
							if (call!=null)
								updateUi();
						}
					});
				}
			}
		}
	}
	/**
	 * The call shown; it is set to null once the call is removed or the items are dropped.
	 */
	CallMan.Call call;
	public ScrCallManItem(Rt rt,CallMan.Call call)
	{
		super(rt);
		this.call=call;
	}
	public String title()
	{
		return rt.rc.str(R.string.IDS_CALLMAN_TITLE);
	}
	protected IView createView(ActivityMain main)
	{
		return new Ui(main);
	}
	public void onMessage(Message message)
	{
		super.onMessage(message);
		// Dropping the call-manager items closes this screen whichever call it shows.
		if (message instanceof MessageCallManUiDropItems)
		{
			call=null;
			rt.uiStackPop(this);
		}
	}
	/**
	 * Maps record state 0, 1 and 2 to the idle, recording and paused text, any other state to
	 * unknown, and a null call to "?".
	 */
	public static String getCallRecordStatus(UCMobileRC rc,CallMan.Call call)
	{
		if (call!=null)
		{
			switch(call.recordStateGet())
			{
			case 0: // idle
				return rc.str(R.string.IDS_CALLMAN_RECSTATE_IDLE);
			case 1: // recording
				return rc.str(R.string.IDS_CALLMAN_RECSTATE_RECORDING);
			case 2: // paused
				return rc.str(R.string.IDS_CALLMAN_RECSTATE_PAUSED);
			default:
				return rc.str(R.string.IDS_CALLMAN_RECSTATE_UNKNOWN);
			}
		}
		return "?";
	}
	/**
	 * The recording status is appended only when the record state is non-zero; for example, state
	 * 3 with record state 1 gives the connected text, then ", ", then the recording text.
	 */
	public static String getCallComplexStatus(UCMobileRC rc,CallMan.Call call)
	{
		if (call!=null)
		{
			return (
				(call.recordStateGet()==0)?
					getCallStatusText(rc,call):
					getCallStatusText(rc,call)+", "+getCallRecordStatus(rc,call)
				);
		}
		return "?";
	}
	/**
	 * Adds " @ ext" to the base text, naming the extension involved; for example, state 3 with a
	 * local extension "201" gives the connected text followed by " @ 201".
	 */
	public static String getCallStatusText(UCMobileRC rc,CallMan.Call call)
	{
		String p=ScrCallManItem.getCallStatusTextBase(rc,call);
		if (call!=null)
		{
			String ext=null;
			switch(call.callStateGet())
			{
			case 1: // ringing
				// Ringing prefers the ringing phone's extension and falls back to the local
				// phone's when it is missing or empty.
				ext=call.ringingPhone!=null?call.ringingPhone.ext:ext;
				if (ext==null || ext.length()==0)
					ext=call.localPhone!=null?call.localPhone.ext:ext;
				break;
			case 113:case 115:case 116: // answered, missed, dialed
				break;
			case 4:case 5:case 6:case 7:case 8: // on hold, prompt, fax, message, finished
				break;
			default:
				ext=call.localPhone!=null?call.localPhone.ext:ext;
			}
			if (ext!=null && ext.length()>0)
				p+=" @ "+ext;
		}
		return p;
	}
	public static String getCallStatusTextBase(UCMobileRC rc,CallMan.Call call)
	{
		if (call!=null)
		{
			switch(call.callStateGet())
			{
			case 3:return rc.str(R.string.IDS_CALLMAN_STATE_CONNECTED);
			case 1:return rc.str(R.string.IDS_CALLMAN_STATE_CALLING);
			case 2:return rc.str(R.string.IDS_CALLMAN_STATE_DIALING);
			case 4:return rc.str(R.string.IDS_CALLMAN_STATE_ONHOLD);
			case 5:return rc.str(R.string.IDS_CALLMAN_STATE_PLAYINGPROMPT);
			case 6:
				// Replaces the %i placeholder with the page count once at least one page exists;
				// at 0 pages the text has no count.
				if (call.faxPage>0)
					return rc.str(R.string.A_STA_RECEIVING_FAX_PAGE).replace("%i",Integer.toString(call.faxPage));
				return rc.str(R.string.A_STA_RECEIVING_FAX);
			case 7:return rc.str(R.string.IDS_CALLMAN_STATE_LEAVINGMESSAGE);
			case 115:return rc.str(R.string.IDS_CALLMAN_STATE_MISSED);
			case 113:return rc.str(R.string.IDS_CALLMAN_STATE_ANSWERED);
			case 116:return rc.str(R.string.IDS_CALLMAN_STATE_DIALED);
			case 8:
				// A fax result of 1 or -1 picks a fax outcome text; any other result gives the
				// plain finished text.
				switch(call.faxResult)
				{
				case 1: // fax succeeded
					if (call.faxPage>0)
						return rc.str(R.string.A_STA_FINISHED_FAX_SUCCESS_PAGES).replace("%i",Integer.toString(call.faxPage));
					return rc.str(R.string.A_STA_FINISHED_FAX_SUCCESS);
				case -1: // fax failed
					return rc.str(R.string.A_STA_FINISHED_FAX_FAILURE);
				}
				return rc.str(R.string.IDS_CALLMAN_STATE_FINISHED);
			default:
				return rc.str(R.string.IDS_CALLMAN_STATE_UNKNOWN);
			}
		}
		return "?";
	}
	public static String getCallDescription(CallMan.Call call)
	{
		String text="?";
		if (call!=null)
		{
			// This gives "name, ext" when both are set, and the name alone when there is no
			// extension. With no name it gives the extension, which may be empty.
			if (call.remoteName.length()>0)
			{
				if (call.remotePhone.ext.length()>0)
					return call.remoteName+", "+call.remotePhone.ext;
				return call.remoteName;
			}
			return call.remotePhone.ext;
		}
		return text;
	}
	public static int getCallImageId(CallMan.Call call)
	{
		if (call!=null)
		{
			// Any state not listed, and a null call, gets the unknown drawable.
			switch(call.callStateGet())
			{
			case 3:
				return R.drawable.receiver2_50;
			case 116:
				return R.drawable.dialed_50;
			case 113:
				return R.drawable.answered_50;
			case 115:
				return R.drawable.missed_50;
			case 2:
				return R.drawable.mobilephone2_50;
			case 4:
				return R.drawable.phone_hold_50;
			case 6:
				return R.drawable.fax_50;
			case 5:
				return R.drawable.loudspeaker_50;
			case 1:
				return R.drawable.bell_50;
			case 7:
				return R.drawable.message_50;
			case 8:
				return R.drawable.phone_hang_up_50;
			}
		}
		return R.drawable.unknown_50;
	}
	public static int getCallRecordingImageId(CallMan.Call call)
	{
		if (call!=null)
		{
			// Record states 0, 1 and 2 map to the stop, run and pause tape drawables; any other
			// value gets the unknown drawable.
			switch(call.recordStateGet())
			{
			case 0:
				return R.drawable.tape_stop_50;
			case 1:
				return R.drawable.tape_run_50;
			case 2:
				return R.drawable.tape_pause_50;
			}
		}
		return R.drawable.unknown_50;
	}
}

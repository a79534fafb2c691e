/*
 * Shows every current call as a list row, under a toolbar with a dial button and the satellite
 * call buttons. The inner Ui is both the list's adapter and its click listener, and it reads the
 * calls from rt.callman each time the list asks. It keeps no data-set observers, so a
 * MessageCallUpdate refreshes the list by setting the adapter again on the UI thread and then
 * updating the toolbar. The outer screen answers MessageCallManUiLookup by putting itself into
 * that message.
 */
package com.ralvolio.UCMobile;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageCallManUiLookup;
import com.ralvolio.UCMobile.messages.MessageCallUpdate;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.ui.ImageTextView;

public class ScrCallMan extends UCScreen
{
	/**
	 * When true, each call row is a CallRepresentation; when false, it is an ImageTextView with
	 * the call's icon and description, and the call stored as its tag.
	 */
	public static boolean detailedCalls=true;
	/**
	 * When true, dialing is the first list row instead of a toolbar button, so btnDial stays null.
	 */
	public static boolean dialAsItem=false;
	class Ui extends ScrLinearLayout implements AdapterView.OnItemClickListener,ListAdapter
	{
		UcToolBar toolbar;
		UcListView list;
		ButtonExt btnDial;
		CallUiSatellite satellite;
		private void updateUi()
		{
			// the satellite buttons are only usable when exactly one call exists
			boolean canUseSatellite=false;
			try
			{
				// A failing call lookup leaves canUseSatellite false, which hides the satellite
				// and shows the dial label.
				canUseSatellite=(rt.callman.callsGetCount()==1);
				if (canUseSatellite)
					satellite.setCall(rt.callman.callsGetAt(0));
			}
			catch(Exception ex)
			{}
			if (btnDial!=null)
				btnDial.setText(canUseSatellite?"":" "+rt.rc.str(R.string.IDS_SCR_DIALNO)+" ");
			satellite.hidden=!canUseSatellite;
			satellite.updateUi();
		}
		public void onItemClick(AdapterView<?> av, View v, int pos, long id)
		{
			list.rememberPressed(v);
			// A detailed row handles its own click, a plain row opens the detail screen for its
			// tagged call, and any other view, such as the dial row, opens the dialer.
			if (v instanceof CallRepresentation)
			{
				((CallRepresentation)v).click();
			}
			else
			if (v.getTag() instanceof com.ralvolio.UCMobile.CallMan.Call)
			{
				rt.uiStackPush(new ScrCallManItem(rt,(com.ralvolio.UCMobile.CallMan.Call)v.getTag()),true);
			}
			else
			{
				rt.dialer(activity).showDial();
			}
		}
		@Override
		public void onMessage(Message m)
		{
			if (m instanceof MessageScreenShown)
			{
				list.unpress();
			}
			else
			if (m instanceof MessageCallUpdate)
			{
				final MessageCallUpdate msgCallUpdate=(MessageCallUpdate)m;
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						System.out.println("MessageCallUpdate: message "+msgCallUpdate.toString()+" "+msgCallUpdate.getClass().toString()+", call "+((com.ralvolio.UCMobile.messages.MessageCallUpdate)msgCallUpdate).call.id);
						// Setting the adapter again makes the list re-query the count and views,
						// because this adapter ignores observer registration.
						list.setAdapter(Ui.this);
						updateUi();
					}
				});
			}
			super.onMessage(m);
		}
		public Ui(ActivityMain main)
		{
			super(main);
			addView(toolbar=new UcToolBar(main));
			addView(list=new UcListView(main));
			list.setOnItemClickListener(this);
			list.setPadding(10,10,0,0);
			if (!dialAsItem)
			{

				btnDial=new ButtonExt(main);
				btnDial.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.mobilephone2_50), null, null, null);
				btnDial.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						rt.dialer(activity).showDial();
					}
				});
			}
			// No screen is passed here, unlike the detail screen, and the call is set only later
			// in updateUi.
			satellite=new CallUiSatellite(main,null);
			if (!dialAsItem)
				toolbar.addView(btnDial);
			toolbar.addView(satellite.buttonDefault);
			toolbar.addView(satellite.buttonMore);
			toolbar.addView(satellite.buttonRemove);
			updateUi();
			list.setAdapter(Ui.this);
		}
		public int getCount()
		{
			// The dial row counts as one extra item, so dialAsItem with 2 calls gives 3, and a
			// failing lookup counts as no calls.
			int callsCount=dialAsItem?1:0;
			try
			{
				callsCount+=rt.callman.callsGetCount();
			}
			catch(Exception ex)
			{}
			return callsCount;
		}
		public Object getItem(int position)
		{
			// Position 0 becomes -1 and returns null for the dial row; position 1 maps to call 0.
			if (dialAsItem)
				position--;
			try
			{
				if (position>=0)
					return rt.callman.callsGetAt(position);
			}
			catch(Exception ex)
			{}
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
		public View getViewDial()
		{
			ImageTextView itv=new com.ralvolio.UCMobile.ui.ImageTextView(activity);
			itv.image.setImageResource(R.drawable.mobilephone2_50);
			itv.text.setText(rt.rc.str(R.string.IDS_SCR_DIALNO));
			return itv;
		}
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				// Any position at or past the call count, and any failing lookup, gets a new dial
				// view.
				if (position<rt.callman.callsGetCount())
				{
					final com.ralvolio.UCMobile.CallMan.Call call=(com.ralvolio.UCMobile.CallMan.Call)rt.callman.callsGetAt(position);
					if (detailedCalls)
					{
						// Each call builds a new view, and the passed convertView is never reused.
						convertView=new CallRepresentation(activity,call);
					}
					else
					{
						ImageTextView itv=new com.ralvolio.UCMobile.ui.ImageTextView(getContext());
						itv.setTag(call);
						itv.image.setImageResource(ScrCallManItem.getCallImageId(call));
						itv.text.setText(ScrCallManItem.getCallDescription(call));
						convertView=itv;
					}
					return convertView;
				}
			}
			catch(Exception ex)
			{}
			convertView=getViewDial();
			return convertView;
		}
		public int getViewTypeCount()
		{
			return 1;
		}
		public boolean hasStableIds()
		{
			return false;
		}
		public boolean isEmpty()
		{
			return getCount()==0;
		}
		public void registerDataSetObserver(DataSetObserver observer){}
		public void unregisterDataSetObserver(DataSetObserver observer){}
		public boolean areAllItemsEnabled(){return true;}
		public boolean isEnabled(int pos){return true;}
	}
	public ScrCallMan(Rt rt)
	{
		super(rt);
	}
	protected IView createView(ActivityMain main)
	{
		return new Ui(main);
	}
	public String title()
	{
		return rt.rc.str(R.string.IDS_CALLMAN_TITLE);
	}
	public void onMessage(Message message)
	{
		if (message instanceof MessageCallManUiLookup)
			((MessageCallManUiLookup)message).screen=this;
		super.onMessage(message);
	}
}

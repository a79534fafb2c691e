/*
 * Shows the voicemail tab as a list of at most two rows: a voicemail row whose title, note, count
 * and red status follow rt.mwi and rt.newVoice, and a fax and text row shown only when their
 * summed count is above zero. The screen keeps the last fax and text counts from counter messages.
 * Its Ui serves as its own ListAdapter and as the Runnable that rebuilds the rows. The Ui reruns
 * that rebuild on the UI thread when the message-waiting state or the counters change or the
 * screen is shown, and it adds a settings item to the options menu.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Dialer;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.ScrSettings;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageMessageCountersChanged;
import com.ralvolio.UCMobile.messages.MessageMwiChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.Vector;

/**
 * The "mail" tab: voicemail with the message-waiting state and the new-message counts; a tap on
 * the voicemail row dials it as the main menu's message cell does.
 */
public class ScrNwMail extends ScrNw
{
	/**
	 * Fax and text counts are known only from MessageMessageCountersChanged, so the screen keeps
	 * the last ones; the voice count is rt.newVoice.
	 */
	private int countFax = 0;
	private int countText = 0;

	public ScrNwMail( Rt rt )
	{
		super( rt );
	}

	@Override
	public String title()
	{
		return rt.rc.str(R.string.STR_FILTER_TIMELINE_MESSAGES);
	}

	@Override
	public String boundButton()
	{
		// The tab key this screen is bound to; CallsTest opens it with tab("mail") and then
		// expects ScrNwMail on top.
		return "mail";
	}

	@Override
	protected UCScreen.IView createView( ActivityMain activity )
	{
		return new Ui( activity );
	}

	@Override
	protected void onMessage( Message message )
	{
		if( message instanceof MessageMessageCountersChanged )
		{
			// The counts are stored before the message goes on to super.onMessage, so anything
			// that handling triggers already sees the new values.
			countFax = ((MessageMessageCountersChanged) message).getFax();
			countText = ((MessageMessageCountersChanged) message).getText();
		}
		super.onMessage( message );
	}

	protected class Ui extends UCScreen.Ui implements ListAdapter, Runnable
	{
		private Vector<View> cells = new Vector<View>();
		private ListView list;
		private ViewGroup viewGroup;
		/**
		 * Stays -1 until run places the voice row; the click listener and isEnabled both compare
		 * positions against it.
		 */
		private int indexVoice = -1;

		public Ui( ActivityMain activity )
		{
			super( activity );
			// Inflated with no parent and without attaching; the root is handed out later through
			// asView for whoever places it, such as the pager.
			viewGroup = (ViewGroup) LayoutInflater.from( activity ).inflate(R.layout.layout_list, null, false);
			list = (ListView)viewGroup.findViewById(R.id.list);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick( AdapterView<?> parent, View view, int position, long id )
				{
					// A tap on the fax and text row does nothing here, since only the voice row
					// dials.
					if( position == indexVoice )
						dialVoiceMail();
				}
			});
			// Filled once in the constructor so the list has rows before any message asks for a
			// rebuild.
			run();
		}

		/**
		 * As ScrMainMenu with no number given: the auto attendant, extension type 99.
		 */
		private void dialVoiceMail()
		{
			Dialer.DialDest data = new Dialer.DialDest();
			data.title = rt.rc.str(R.string.IDS_AA);
			data.extType = UCConst.EXTTYPE_VOICEMAIL;
			rt.dialer(activity).showDialFrom(data);
		}

		/**
		 * Rebuilds the rows from rt.mwi, rt.newVoice and the kept counters; runs on the UI thread.
		 */
		@Override
		public void run()
		{
			// Every rebuild creates new row views, so no old view is reused.
			cells.clear();

			UniListItem voice = UniListItem.create(activity);
			voice.setImage(R.drawable.autoattendant_50);
			voice.setTitle(rt.rc.str(rt.mwi ? R.string.ANDROID_STR_MWI_IS_ON : R.string.IDS_AA));
			voice.setDescription(rt.mwi ? rt.rc.str(R.string.IDS_MWI_NOTES) : "");
			voice.setTimestamp(rt.newVoice > 0 ? String.valueOf(rt.newVoice) : "");
			voice.setStatus(rt.mwi ? Color.RED : Color.TRANSPARENT);
			cells.add(voice);
			// The voice row is always added first after the clear, so this is 0 after every
			// rebuild.
			indexVoice = cells.size()-1;

			// Fax and text messages cannot be dialled, so their row only shows the count.
			if( countFax + countText > 0 )
			{
				UniListItem other = UniListItem.create(activity);
				other.setImage(R.drawable.nw_fax32);
				other.setTitle(rt.rc.str(R.string.STR_FILTER_TIMELINE_MESSAGES));
				// The row shows the sum of the two kept counts: for example, 2 faxes and 3 texts
				// show 5.
				other.setTimestamp(String.valueOf(countFax + countText));
				other.setStatus(Color.TRANSPARENT);
				cells.add(other);
			}

			// Setting the adapter again makes the ListView read the counts and views anew; this
			// takes the place of observers, which are not kept.
			list.setAdapter(this);
		}

		@Override
		public View asView()
		{
			return viewGroup;
		}

		@Override
		public void onMessage( final Message message )
		{
			if( message instanceof MessageMwiChanged || message instanceof MessageMessageCountersChanged || message instanceof MessageScreenShown )
			{
				// run touches views, so it goes through runOnUiThread whichever thread delivers
				// the message.
				activity.runOnUiThread(this);
			} else if( message instanceof MessageOptionMenu ){
				((MessageOptionMenu) message).menu.add(rt.rc.str(R.string.IDS_SETTINGS)).
					setIcon(R.drawable.preferences).
					setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						rt.uiStackPush(new ScrSettings(rt, ScrSettings.SettingsSet.Flag_Aa), false);
						return true;
					}
				});
			}
		}

		@Override
		public int getCount()
		{
			return cells.size();
		}

		@Override
		public Object getItem( int position )
		{
			return cells.get(position);
		}

		@Override
		public long getItemId( int i )
		{
			return i;
		}

		@Override
		public int getItemViewType( int i )
		{
			return 0;
		}

		@Override
		public View getView( int position, View view, ViewGroup viewGroup )
		{
			// The kept cell is returned and the recycled view is ignored, so each position always
			// shows its own cell.
			return cells.get(position);
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isEmpty()
		{
			return getCount() == 0;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			// False because isEnabled accepts only the voice row.
			return false;
		}

		@Override
		public boolean isEnabled( int i )
		{
			// With the fax and text row present, positions are 0 and 1, and only 0 is enabled.
			return i == indexVoice;
		}

		/**
		 * No observers are kept; run sets the adapter again after each rebuild.
		 */
		@Override
		public void registerDataSetObserver( DataSetObserver dataSetObserver )
		{
		}

		@Override
		public void unregisterDataSetObserver( DataSetObserver dataSetObserver )
		{
		}
	}
}

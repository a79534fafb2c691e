/*
 * Builds a screen that lists six timeline event categories, each row showing a check mark when the
 * shared Timeline.Filter has that row's kind value. The outer screen keeps the filter and creates
 * a Ui on demand. The Ui builds every row view once and serves those views as its own ListAdapter.
 * Tapping a row flips that kind in the filter, sends a MessageTimelineFilterUpdate carrying the
 * same filter object through the runtime's UI stack, and flips the row's check mark.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.Timeline;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageTimelineFilterUpdate;
import com.ralvolio.UCMobile.pict.UmPictureLoader;

import java.util.Vector;

public class ScrNwTimelineFilter extends ScrNw
{
	/**
	 * Held by reference, so switchKind calls made from the list change the very object passed in,
	 * and that object is what each update message carries.
	 */
	final private Timeline.Filter filter;

	public ScrNwTimelineFilter( Rt rt, Timeline.Filter filter )
	{
		super( rt );
		this.filter = filter;
	}

	protected class Ui extends UCScreen.Ui implements ListAdapter, Runnable, UmPictureLoader.IUmPicureConsumer
	{
		private Vector<View> cells = new Vector<View>();
		private ListView list;
		private ViewGroup viewGroup;
		/**
		 * Row positions come from addCell's return value in construction order, so location ends
		 * up 0 and messages 5.
		 */
		private int indexLocation = -1;
		private int indexOnlineStatus = -1;
		private int indexPhoneStatus = -1;
		private int indexChats = -1;
		private int indexCalls = -1;
		private int indexMessages = -1;

		private LayoutInflater factory = LayoutInflater.from( activity );

		public Ui(ActivityMain activity)
		{
			super(activity);
			viewGroup = (ViewGroup) factory.inflate(R.layout.layout_list, null, false);
			list = (ListView)viewGroup.findViewById(R.id.list);

			// Each row is checked with the same kind value it is later toggled with, and the order
			// of these calls fixes the row positions: indexChats becomes 3 because three cells
			// were added before it.
			indexLocation = addCell( R.drawable.nw_events32, rt.rc.str(R.string.STR_FILTER_TIMELINE_LOCATION), filter.hasKind(4) );
			indexOnlineStatus = addCell( R.drawable.nw_events32, rt.rc.str(R.string.STR_FILTER_TIMELINE_ONLINE), filter.hasKind(2) );
			indexPhoneStatus = addCell( R.drawable.nw_events32, rt.rc.str(R.string.STR_FILTER_TIMELINE_PHONE), filter.hasKind(8) );
			indexChats = addCell( R.drawable.nw_events32, rt.rc.str(R.string.STR_FILTER_TIMELINE_CHATS), filter.hasKind(129) );
			indexCalls = addCell( R.drawable.nw_events32, rt.rc.str(R.string.STR_FILTER_TIMELINE_CALLS), filter.hasKind(64) );
			indexMessages = addCell( R.drawable.nw_events32, rt.rc.str(R.string.STR_FILTER_TIMELINE_MESSAGES), filter.hasKind(48) );
			// The adapter is attached only after all cells exist, so getCount reports the full six
			// rows from the start.
			list.setAdapter(this);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick( AdapterView<?> parent, View view, int position, long id )
				{
					// The position is compared against the stored indexes rather than fixed
					// numbers, so reordering the addCell calls keeps each click mapped to the
					// right kind.
					if( position == indexLocation )
						filter.switchKind( 4 );
					else if( position == indexOnlineStatus )
						filter.switchKind( 2 );
					else if( position == indexPhoneStatus )
						filter.switchKind( 8 );
					else if( position == indexChats )
						filter.switchKind( 129 );
					else if( position == indexCalls )
						filter.switchKind( 64 );
					else if( position == indexMessages )
						filter.switchKind( 48 );
					// Sent after the filter has been changed, so receivers see the updated state.
					rt.uiStackSendMessage( new MessageTimelineFilterUpdate(filter) );

					View checkedView = view.findViewById(R.id.checked);
					// The mark is flipped from its current visibility, not re-read from the
					// filter, so it stays in step with the filter because switchKind gets the same
					// value that hasKind was asked about.
					checkedView.setVisibility( checkedView.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE );
				}
			});
		}

		/**
		 * Inflates one row, sets its icon, label and initial check mark, appends it, and returns
		 * its position as the cell count minus one, so the first call returns 0.
		 */
		private int addCell( int iconRsc, String label, boolean checked )
		{
			View cell = factory.inflate(R.layout.item_group, null, false);
			((ImageView) cell.findViewById(R.id.image)).setImageResource(iconRsc);
			((TextView) cell.findViewById(R.id.item_title)).setText(label);
			cell.findViewById(R.id.checked).setVisibility( checked? View.VISIBLE : View.GONE );
			cells.add(cell);
			return cells.size()-1;
		}

		@Override
		public View asView()
		{
			return viewGroup;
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
			// Ignores the recycled view and returns the prebuilt cell for that position, which
			// fits the single view type reported by getViewTypeCount.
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
		public void onMessage( final Message message )
		{
			if( message instanceof MessageScreenShown )
			{
			} else if( message instanceof MessageOptionMenu ){
				MessageOptionMenu messageOptionMenu = (MessageOptionMenu) message;
			}
		}

		@Override
		public void onReleaseView()
		{
		}

		@Override
		public void run()
		{
			// Re-attaching the adapter makes the list ask for its cells again.
			list.setAdapter(this);
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled( int i )
		{
			// A row is clickable only when its prebuilt cell's root view is a RelativeLayout.
			return cells.get(i) instanceof RelativeLayout;
		}

		@Override
		public void registerDataSetObserver( DataSetObserver dataSetObserver )
		{
		}

		@Override
		public void unregisterDataSetObserver( DataSetObserver dataSetObserver )
		{
		}

		@Override
		public void onPicture( UmPictureLoader umPictureLoader, int w, String url, final Bitmap b, Object tag, Object tag2 )
		{
			// The target ImageView comes in tag; a tag of any other kind ends the call.
			ImageView v = Convert.tryCast(tag, ImageView.class);
			if( v == null )
				return;
			final ImageView img = v;
			// not matching the row that should show the image
			if (img.getTag() != tag2)
				return;
			// Posting to the UI thread keeps the view change on that thread, whatever thread
			// delivered the picture.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					img.setImageBitmap(b);
				}
			});
		}
	}

	@Override
	protected UCScreen.IView createView( ActivityMain activity )
	{
		return new Ui( activity );
	}

	@Override
	public void onMessage( Message message )
	{
		super.onMessage( message );
	}

	@Override
	public String title()
	{
		return rt.rc.str(R.string.STR_FILTER_TIMELINE);
	}
}

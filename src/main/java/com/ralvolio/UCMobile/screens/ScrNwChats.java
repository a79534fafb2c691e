/*
 * Shows a chats list: active conversations first, then recent mailbox items that have no active
 * conversation, with a header string before each section. It also has a search field that replaces
 * that list with mailbox search results. The inner Ui is itself the ListView adapter, so getCount,
 * getItem and getView read searchResults while it is non-null and otherwise the objects vector
 * that refreshItems builds. Each edit of the search text runs doSearch, which numbers the request;
 * onSearchResults drops any result whose tag no longer equals searchNumber, so only the latest
 * query can fill the list. Changes reach the list through dataSetObservable.notifyChanged on the
 * UI thread, called either from run() or from posted runnables, and run() also shows the busy
 * indicator while searchNumber is non-zero.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.chats.Conversation;
import com.ralvolio.UCMobile.chats.ConversationDestinationBroadcast;
import com.ralvolio.UCMobile.chats.ConversationDestinationGroup;
import com.ralvolio.UCMobile.chats.ConversationDestinationMailbox;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageConversation;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.UiRef;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.List;
import java.util.Vector;

/**
 * All list, search and picture handling is in the inner Ui returned by createView.
 */
public class ScrNwChats extends ScrNw
{
	public ScrNwChats(Rt rt)
	{
		super(rt);
	}


	// create UI
	@Override
	protected UCScreen.IView createView(ActivityMain activity)
	{
		// Each call builds a separate Ui with its own list contents and search state.
		return new Ui(activity);
	}

	@Override
	public String title()
	{
		return rt.rc.str(R.string.STR_CHATS);
	}

	@Override
	public String boundButton()
	{
		return "chat";
	}

	/**
	 * Implements ListAdapter so the ListView reads straight from this object's fields, Runnable so
	 * it can be passed to runOnUiThread to refresh the list, and the picture consumer so avatars
	 * loaded later can be placed into rows.
	 */
	protected class Ui extends UCScreen.Ui implements ListAdapter, Runnable, UmPictureLoader.IUmPicureConsumer
	{
		private ViewGroup viewGroup;
		private ListView list;
		private ImageButton searchButton;
		private EditText searchField;

		/**
		 * Gives each non-empty search a distinct tag starting at 1, because 0 is kept to mean that
		 * no search is pending.
		 */
		private int searchNumberSeed = 0;
		/**
		 * Tag of the search whose results are still wanted, or 0 when none; volatile so that
		 * writes are visible to other threads.
		 */
		private volatile int searchNumber = 0;

		/**
		 * Holds the observers that the ListView registers; notifyChanged makes the list query
		 * getCount and getView again.
		 */
		private final DataSetObservable dataSetObservable = new DataSetObservable();

		/**
		 * Default rows in display order: header strings, Conversation objects and Cfg.RecentItem
		 * objects.
		 */
		private Vector<Object> objects = new Vector<Object>();
		/**
		 * While non-null, these mailboxes replace objects in every adapter method; null means the
		 * default list is shown.
		 */
		private List<UCContactRuntime> searchResults = null;
		/**
		 * Passed to rt.search; forwards each result together with its request tag so that stale
		 * results can be filtered out.
		 */
		private Rt.ISearcher searcher = new Rt.ISearcher()
		{
			@Override
			public void rtOnSearchResults(boolean done, Rt.SearchResults result, Object tag, Object extra)
			{
				onSearchResults(done, result, tag);
			}
		};

		@SuppressWarnings("unchecked")
		public Ui(ActivityMain activity)
		{
			super(activity);

			/*
			 * Simple list, two top buttons and a text field.
			 */

			LayoutInflater layoutInflater = LayoutInflater.from(this.activity);

			try
			{
				viewGroup = (ViewGroup)layoutInflater.inflate(R.layout.layout_list_n_search, null, false);
			}
			catch(Exception e)
			{
				UcLog.ex(e);
			}

			list = (ListView)viewGroup.findViewById(R.id.list);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
				{
					// Every row view carries its data object as its tag (set at the end of
					// getView), so a click is handled according to that object's type.
					activateObject(view.getTag());
				}
			});

			searchButton = (ImageButton)viewGroup.findViewById(R.id.button_search);
			// The button is hidden, and its click only hides the keyboard, because a search
			// already starts on every text change.
			searchButton.setVisibility(View.GONE);
			searchButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					UiRef.hideKeyboard(searchField);
				}
			});

			viewGroup.findViewById(R.id.button_clear).setVisibility(View.GONE);
			((ImageButton)viewGroup.findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					searchField.setText("");
					// Empty text sets searchResults back to null, which brings back the default
					// list.
					doSearch("");
				}
			});

			final RelativeLayout searchSection = (RelativeLayout)viewGroup.findViewById(R.id.search_section);

			// Runs later on the UI thread, so searchField stays null until this runnable has
			// executed.
			searchSection.post(new Runnable()
			{
				@Override
				public void run()
				{
					// add search field
					// --------------------------------------------------------------------------------

					try
					{
						searchField = new EditText(activity);
					}
					catch(Exception e)
					{
						UcLog.ex(e);
					}

					// Width 0 with ALIGN_PARENT_LEFT and LEFT_OF the clear button stretches the
					// field up to that button; alignWithParent uses the parent edge instead when
					// the button is GONE, as it is here.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					layoutParams.alignWithParent = true;
					layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.button_clear);

					searchSection.addView(searchField, layoutParams);

					// The icon sits in the right compound-drawable slot, index 2, which the touch
					// listener reads back.
					searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.nw_clear24, 0);

					searchField.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent motionEvent)
						{
							final Drawable x = searchField.getCompoundDrawables()[2];
							// The hit zone is the icon plus 5 px of slack on each side: with width
							// 400, right padding 10 and a 24 px icon, x from 361 to 405 counts as
							// a touch on the icon.
							final int touchX = (int)motionEvent.getX();
							// a touch on the clear icon at the right edge clears the text
							if(touchX >= v.getWidth() - v.getPaddingRight() - x.getBounds().width() - 5 && touchX <= v.getWidth() + 5)
							{
								// Only ACTION_DOWN clears the text, but returning true for every
								// event in the zone keeps the EditText from handling touches
								// there.
								if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
								{
									if(searchField.getText().toString().length() > 0)
									{
										// setText fires afterTextChanged, which calls doSearch("")
										// and so resets the search.
										searchField.setText("");
									}
								}

								return true;
							}

							return false;
						}
					});

					searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
					{
						@Override
						public boolean onEditorAction(final TextView textView, final int i, final KeyEvent keyEvent)
						{
							// Any editor action, including the Done action set below, only hides
							// the keyboard and is consumed.
							UiRef.hideKeyboard(searchField);
							return true;
						}
					});

					searchField.setHint(rt.rc.str(R.string.STR_SEARCH_FOR_MBX));
					searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
					searchField.setSingleLine();

					searchField.addTextChangedListener(new TextWatcher()
					{
						@Override
						public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
						{
						}

						@Override
						public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
						{
						}

						@Override
						public void afterTextChanged(Editable editable)
						{
							// Every edit starts a new numbered request, which makes the earlier
							// requests stale.
							String	searchFor = searchField.getText().toString();
							doSearch(searchFor);
						}
					});
				}
			});

			// Orders and trims the recent-mailbox list before refreshItems reads it for the first
			// time.
			rt.cfg.recentMailboxes.sortRecentItems();
			rt.cfg.recentMailboxes.truncate(10);

			// Built without notifying, because no observer is registered until setAdapter runs.
			refreshItems(false);
			list.setAdapter(this);

		}

		/**
		 * Rebuilds objects from the conversations and the recent mailboxes. With notify set, the
		 * list is refreshed only while no search results are shown; otherwise the new rows appear
		 * when the search is cleared, since doSearch("") also calls run().
		 */
		private void refreshItems(boolean notify)
		{
			objects.removeAllElements();

			final int MAX_RECENT_ITEMS = 10;			// limit the number of recent items to show.

			{
				// 1. add active conversations section

				int nConv = rt.conversations.size();
				// The header is added only when at least one conversation exists.
				if(nConv > 0)
				{
					objects.add(rt.rc.str(R.string.STR_CHATS));
				}
				for(int i = 0; i < rt.conversations.size(); ++i)
				{
					objects.add(rt.conversations.get(i));
				}
			}

			{
				// 2. add recent items that are not part of a conversation

				int nRecentItms = rt.cfg.recentMailboxes.size(MAX_RECENT_ITEMS);
				if(nRecentItms > 0)
				{
					// 2a. find items that are not part of an active conversation

					Vector<Object> recent = new Vector<Object>(nRecentItms);
					// Only the first nRecentItms entries of the sorted recent list are checked.
					for(int i = 0; i < nRecentItms; ++i)
					{
						Cfg.RecentItem recentItm = rt.cfg.recentMailboxes.items.get(i);
						String mbxId = recentItm.data;

						boolean	alreadyInConv = false;
						// Linear scan for each recent item: if recent items A and B exist and a
						// conversation is open with mailbox A, only B is listed under the recent
						// header.
						for(int j = 0 ; j < rt.conversations.size(); ++j)
						{
							Conversation conv = rt.conversations.get(j);
							// Conversations whose destination is not a mailbox, or whose mbx is
							// null, never hide a recent item.
							if(conv.dest instanceof ConversationDestinationMailbox && ((ConversationDestinationMailbox)conv.dest).mbx != null)
							{
								String mbxId2 = ((ConversationDestinationMailbox)conv.dest).mbx.Mailbox;
								if(mbxId2.equals(mbxId))
								{
									alreadyInConv = true;
									break;
								}
							}

						}
						if(!alreadyInConv)
						{
							recent.add(recentItm);
						}
					}

					// 2b. add section if needed

					int nrecent = recent.size();
					// The header is added only if at least one recent item survived the filtering.
					if(nrecent > 0)
					{
						objects.add(rt.rc.str(R.string.STR_RECENT_CHATS));

						objects.addAll(recent);
					}
				}
			}

			// The placeholder is a String, so getItemViewType renders it as a header and isEnabled
			// makes it unclickable.
			if(objects.size() == 0)
			{
				// add dummy item for empty list
				objects.add(rt.rc.str(R.string.IPHONE_EMPTY_LIST_PLACEHOLDER));
			}

			if(searchResults == null && notify)
			{
				activity.runOnUiThread(this);
			}
		}


		private void onSearchResults(final boolean done, final Rt.SearchResults result, final Object tag)
		{
			// Moves to the UI thread, so searchNumber and searchResults change on the same thread
			// where the adapter reads them.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Unboxed numeric comparison: if typing "ab" sends requests 1 and 2, late
					// results tagged 1 are ignored; after a clear, searchNumber is 0 and every
					// pending result is ignored.
					if((Integer)tag != searchNumber)
					{
						// result don't match to current request anymore ... ignore
						return;
					}

					// Partial results (done false) still update the list; the final result resets
					// searchNumber so later callbacks for this request are ignored, and turns the
					// busy indicator off.
					if(done)
					{
						searchNumber = 0;
						rt.showBusy(false, activity);
					}

					searchResults = result.mailboxes;
					dataSetObservable.notifyChanged();
				}
			});
		}


		private void activateObject(final Object object)
		{
			// Header strings and any other type fall through without action.
			if(object instanceof UCContactRuntime)
			{
				UCContactRuntime UCContactRuntime = (UCContactRuntime)object;
				ConversationUiFactory.tryToShow(UCContactRuntime, rt, true, true);
			}
			else if(object instanceof Cfg.RecentItem)
			{
				final Cfg.RecentItem ri = (Cfg.RecentItem)object;
				ConversationUiFactory.tryToShow(ri, rt);
			}
			else if(object instanceof Conversation)
			{
				final Conversation conv = (Conversation)object;
				ConversationUiFactory.tryToShow(conv, rt);
			}
		}

		// search
		// ---------------------------------------------------------------------------------------

		private void doSearch(final String text)
		{
			// Null or empty text drops the results and clears the pending tag, so results still
			// arriving are ignored.
			if(text == null || text.length() == 0)
			{
				searchResults = null;
				searchNumber = 0;
			}
			else
			{
				// Pre-increment makes the first tag 1, never 0.
				searchNumber = ++searchNumberSeed;
				rt.search(text, Rt.SearchFlags.mailboxes, this.searcher, searchNumber, null);
			}

			// run() refreshes the list and shows the busy indicator only while a search tag is
			// pending.
			activity.runOnUiThread(this);
		}

		// ---------------------------------------------------------------------------------------

		// #messages
		// ---------------------------------------------------------------------------------------
		@Override
		public View asView()
		{
			return viewGroup;
		}

		@Override
		public void onMessage(Message msg)
		{
			// A shown screen or a conversation change rebuilds the default list.
			if(msg instanceof MessageScreenShown)
			{
				refreshItems(true);
			}
			else if(msg instanceof MessageUiStackPop)
			{
				// Hides the keyboard when this screen is popped off the UI stack.
				UiRef.hideKeyboard(searchField);
			}
			else if(msg instanceof MessageConversation)
			{
				refreshItems(true);
			}
		}

		// ---------------------------------------------------------------------------------------

		// #list adapter
		// -------------------------------------------------------------------------------------------------------------
		// obtain items & views
		// -------------------------------------------------------------------------------------------------------------

		/**
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount()
		{
			// The search results take over the whole list, with no headers, whenever they are
			// non-null.
			if(searchResults != null)
			{
				return searchResults.size();
			}
			return objects.size();
		}

		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position)
		{
			if(searchResults != null)
			{
				return searchResults.get(position);
			}
			return this.objects.get(position);
		}

		/**
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position)
		{
			// Positions serve as ids; they shift whenever the list is rebuilt, which is why
			// hasStableIds returns false.
			return position;
		}

		/**
		 * These three values must stay in 0..getViewTypeCount()-1, so that the ListView only
		 * recycles a view into a row of the same type.
		 */
		private static final int VIEWTYPE_HEADER = 0;
		private static final int VIEWTYPE_MBX = 1;
		private static final int VIEWTYPE_OTHER = 2;

		/**
		 * @see android.widget.Adapter#getItemViewType(int)
		 */
		@Override
		public int getItemViewType(int position)
		{
			final Object o = getItem(position);
			if(o instanceof String)
				return VIEWTYPE_HEADER;

			if(o instanceof UCContactRuntime)
				return VIEWTYPE_MBX;

			// Conversations and recent items share the simple_list_item row layout.
			return VIEWTYPE_OTHER;
		}

		/**
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final Object o = getItem(position);

			if(o instanceof String)
			{
				// header

				TextView view;
				// A recycled view is reused only if it is a TextView; otherwise the header layout
				// is inflated.
				if(convertView instanceof TextView)
				{
					view = (TextView)convertView;
				}
				else
				{
					view = (TextView)LayoutInflater.from(activity).inflate(R.layout.layout_locations_header, null, false);
				}

				view.setText(o.toString());
				convertView = view;
			}
			else if(o instanceof UCContactRuntime)
			{
				// UCContactRuntime
				UniListItem view = UniListItem.recreate(convertView, activity);
				view.setMailbox((UCContactRuntime)o, rt);
				convertView = view;
			}
			else
			{
				// something else

				View layout;
				// A recycled view is reused if it is a RelativeLayout; otherwise simple_list_item
				// is inflated.
				if(convertView instanceof RelativeLayout)
				{
					layout = convertView;
				}
				else
				{
					layout = LayoutInflater.from(activity).inflate(R.layout.simple_list_item, null, false);
				}

				String text = null;
				long mbxId = 0;
				int resGlyph = 0;
				int unreadCount = 0;

				if(o instanceof Cfg.RecentItem)
				{
					// recent item
					// --------------------------------------------------------------
					Cfg.RecentItem ri = (Cfg.RecentItem)o;
					// Glyph priority for a recent item: broadcast, then group; otherwise its
					// mailbox id is kept for a picture lookup.
					if(ConversationDestinationBroadcast.recover(ri))
					{
						resGlyph = R.drawable.nw_audio_unmute32;
					}
					else
					{
						long groupId = ConversationDestinationGroup.recover(ri);
						if(groupId != 0)
						{
							resGlyph = R.drawable.nw_group32;
						}
						else
						{
							// dump recent items
							mbxId = ri.mbxId;
						}
					}
					text = ri.toString();
					unreadCount = 0;
				}
				else if(o instanceof Conversation)
				{
					Conversation conv = (Conversation)o;
					unreadCount = conv.unread;

					if(conv.dest instanceof ConversationDestinationMailbox)
					{
						// conversation with a mailbox
						ConversationDestinationMailbox destMailbox = (ConversationDestinationMailbox)conv.dest;
						// A missing mailbox is shown as "???" with the people glyph.
						text = destMailbox.mbx == null ? "???" : destMailbox.mbx.toString();
						// A mailbox without an id gets the people glyph instead of a picture.
						if(destMailbox.mbx == null || destMailbox.mbx.MailboxID == 0)
						{
							resGlyph = R.drawable.nw_people32;
						}
						else
						{
							mbxId = destMailbox.mbx.MailboxID;
						}
					}
					else
					{
						// another kind of conversation
						resGlyph = conv.dest.getImageId();
						text = conv.dest.toString();
					}
				}

				TextView info = (TextView)layout.findViewById(R.id.description);
				if(text == null)
				{
					text = "";
				}

				// An unread count is appended after the name; for example, text "Alice" with 3
				// unread becomes "Alice (3)".
				if(unreadCount > 0)
				{
					text += " (" + unreadCount + ")";
				}

				info.setText(text);

				ImageView pictureHolder = (ImageView)layout.findViewById(R.id.picture);

				// A glyph takes priority; a picture is looked up only when a non-zero mailbox id
				// was found.
				if(resGlyph != 0)
				{
					pictureHolder.setImageResource(resGlyph);
				}
				else
				{
					// try to draw picture
					Bitmap bmp = null;
					if(mbxId != 0)
					{
						// Passes this Ui as the consumer, the row layout and the row object, which
						// onPicture receives back as o and tag; a null result shows the
						// placeholder.
						bmp = rt.getImage(1, String.valueOf(mbxId), text, 2, false, this, layout, o);
					}
					if(bmp == null)
					{
						pictureHolder.setImageResource(R.drawable.userpic_placeholder);
					}
					else
					{
						pictureHolder.setImageBitmap(bmp);
					}
				}

				convertView = layout;
			}

			// The tag is read again by the click listener and by the stale-row check in onPicture.
			convertView.setTag(o);

			return convertView;
		}

		/**
		 * @see android.widget.Adapter#getViewTypeCount()
		 */
		@Override
		public int getViewTypeCount()
		{
			// Must match the three VIEWTYPE constants.
			return 3;
		}

		/**
		 * @see android.widget.Adapter#hasStableIds()
		 */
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
		public void registerDataSetObserver(DataSetObserver dataSetObserver)
		{
			this.dataSetObservable.registerObserver(dataSetObserver);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
		{
			this.dataSetObservable.unregisterObserver(dataSetObserver);
		}

		// -------------------------------------------------------------------------------------------------------------
		// other
		// -------------------------------------------------------------------------------------------------------------

		@Override
		public boolean areAllItemsEnabled()
		{
			// Header rows are not selectable.
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			Object o = getItem(position);
			return !(o instanceof String);
		}

		@Override
		public void onReleaseView()
		{

		}

		@Override
		public void run()
		{
			// Called through runOnUiThread, so the observers are notified on the UI thread.
			this.dataSetObservable.notifyChanged();

			// Shows the busy indicator only while a search tag is pending.
			rt.showBusy(searchNumber != 0, this.activity);
		}

		// -------------------------------------------------------------------------------------------------------------
		// #pictures
		// -------------------------------------------------------------------------------------------------------------
		@Override
		public void onPicture(UmPictureLoader pictureLoader, final int type, final String id, final Bitmap bmp, final Object o, final Object tag)
		{
			// o is the row layout given to rt.getImage and tag is the row object; if the row has
			// since been rebound to another object, the bitmap is dropped.
			final View view = (View)o;
			if(view.getTag() != tag)
				return;

			this.activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Checked again on the UI thread, because the row may be rebound before this
					// runnable runs.
					if(view.getTag() != tag)
						return;
					ImageView pictHolder = (ImageView)view.findViewById(R.id.picture);
					pictHolder.setImageBitmap(bmp);
				}
			});
		}
	}
}

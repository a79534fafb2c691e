/*
 * Lists timeline events, filtered by a Timeline.Filter, as rows mixed with date headers, and opens
 * whatever a tapped event points to. The Ui fetches the event Vector from rt.getTimeline() and
 * serves it through a hand-written ListAdapter that keeps no observers, so each refresh swaps the
 * Vector and sets the adapter again. A tap resolves a mailbox locally, then remotely through Umst,
 * and otherwise falls back to a group screen or the dialer. Timeline and filter update messages
 * trigger refreshes, and the options menu gets a settings entry that opens the filter screen.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.Timeline;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageTimelineFilterUpdate;
import com.ralvolio.UCMobile.messages.MessageTimelineUpdate;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ucobjects.UCPhoneBase;
import com.ralvolio.UCMobile.ui.UniListItem;
import com.ralvolio.UCMobile.umst.Umst;

import java.util.Date;
import java.util.Vector;

public class ScrNwTimeline extends ScrNw {

	/**
	 * The constructors never leave this null: a null argument becomes an empty filter, which
	 * getFilter also falls back to.
	 */
	private Timeline.Filter filter;

	public ScrNwTimeline(Rt rt) {
		this(rt, null);
	}

	public ScrNwTimeline(Rt rt, Timeline.Filter filter) {
		super(rt);
		this.filter = filter != null ? filter : Timeline.Filter.createEmpty();
	}
	
	public Timeline.Filter getFilter() {
		return this.filter != null ? this.filter : Timeline.Filter.createEmpty();
	}
	
	public boolean sameFilter(Timeline.Filter newFilter) {
		return getFilter().sameFilter(newFilter);
	}
	
	public boolean sameMailbox(long mId, String mNo) {
		return getFilter().sameMailbox(mId, mNo);
	}
	
	public boolean sameGroup(long gId) {
		return getFilter().sameGroup(gId);
	}

	@Override
	public String title() {
		return rt.rc.str(R.string.STR_TIMELINE);
	}

	@Override
	protected UCScreen.IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	@Override
	public String boundButton() {
		return "timeline";
	}

	protected class Ui extends UCScreen.Ui implements Umst.IUCSearchMailbox {

		protected ListView list = null;
		protected ListAdapter adapter = null;
		protected Handler handler = new Handler();
		protected ViewGroup viewGroup;
		/**
		 * Mixed list of Timeline.EventEnv rows and Date headers; getView treats anything that is
		 * not an EventEnv as a Date.
		 */
		protected Vector<Object> items = new Vector<Object>();

		public Ui(ActivityMain activity) {
			super(activity);
			viewGroup = (ViewGroup) LayoutInflater.from(activity).inflate(
					R.layout.layout_list, null, false);
			refreshItems();
			bind(viewGroup);
		}

		private void refreshItems() {
			// Events are fetched on the calling thread; only the swap and the adapter reset are
			// posted to the UI thread.
			final Vector<Object> events = rt.getTimeline().getEventsEx(true,
					ScrNwTimeline.this.getFilter());
			// During construction bind has not run yet, so the Vector is assigned directly and
			// bind's setAdapter picks it up.
			if (list == null) {
				items = events;
				return;
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					items = events;
					// Setting the same adapter again makes the ListView re-read the count and
					// rows, since the adapter keeps no observers to notify.
					list.setAdapter(adapter);
				}
			});
		}

		private void pushScreen(final UCContactRuntime mbx) {
			// Looks for an existing mailbox screen for the same object, matched by identity,
			// before creating a new one.
			ScrNwMailbox found = rt.uiStackPullSingle(ScrNwMailbox.class,
					new UCScreen.ISearchMatch<ScrNwMailbox>() {
						@Override
						public boolean ucScreenMatch(ScrNwMailbox screen) {
							return screen.getMbx() == mbx;
						}
					});
			if (found == null)
				found = new ScrNwMailbox(rt, mbx);
			rt.uiStackPush(found);
		}

		private void onListItemClick(View view, int position) {
			final Timeline.EventEnv timelineEvent = Convert.tryCast(view.getTag(), Timeline.EventEnv.class);
			if (timelineEvent != null) {
				final String mailboxNo = timelineEvent.getEvent().mailboxNo;
				// Lookup order is mailbox id, then mailbox number; only when both miss does the
				// code try a remote search, a group or a phone.
				UCContactRuntime mbx = rt.getMailboxById(timelineEvent.getEvent().mailboxId);
				if (mbx == null) {
					mbx = rt.getMailboxByNumber(mailboxNo);
				}
				if (mbx != null) {
					pushScreen(mbx);
				} else {
					if (mailboxNo != null && mailboxNo.length() > 0) {
						// Asynchronous search with this Ui as the callback, and onSearchMailbox
						// opens the first result. When a number exists, the group id and phone are
						// not tried.
						rt.umst.UCGetMailbox(mailboxNo, this, null);
					} else if (timelineEvent.getEvent().groupId != 0L) {
						UCGroup group = rt.getGroupById(timelineEvent.getEvent().groupId);
						if (group != null) {
							ScrNwGroup scrGroup = new ScrNwGroup(rt, group);
							rt.uiStackPush(scrGroup);
						}
					} else {
						UCPhoneBase phone = timelineEvent.getPhoneDestination();
						if (phone != null) {
							rt.dialer(activity).showDialFrom(phone);
						}
					}
				}
			}
		}

		private void bind(ViewGroup view) {
			// bind runs once; later calls keep the existing list and adapter.
			if (list != null)
				return;
			list = (ListView) view.findViewById(R.id.list);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, final int position,
						long id) {
					// The click is handled 200 ms later through the handler; view and position are
					// captured as final for that delayed run.
					handler.postDelayed(new Runnable() {
						public void run() {
							onListItemClick(view, position);
						}
					}, 200);
				}
			});
			adapter = new ListAdapter() {

				@Override
				public boolean areAllItemsEnabled() {
					return true;
				}

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					final Object item = items.get(position);
					if (item instanceof Timeline.EventEnv) {
						UniListItem view = null;
						Timeline.EventEnv eventEnv = (Timeline.EventEnv) item;
						// A recycled UniListItem is reset first because it may still hold another
						// event's contents.
						if (convertView != null && convertView instanceof UniListItem) {
							view = (UniListItem) convertView;
							view.reset();
						} else
							view = UniListItem.create(activity);
						view.setTimestamp(eventEnv.getTime(false));
						view.setTitle(eventEnv.getTitle(rt));
						view.setDescription(eventEnv.getDescription(rt));
						view.setTag(eventEnv);
						// Events with a special image show it with status 0. Otherwise the mailbox
						// picture is set, with mailboxName as the alternate value or, failing
						// that, the title.
						if (eventEnv.hasSpecialImage()) {
							view.setImage(eventEnv.getSpecialImage());
							view.setStatus(0);
						} else {
							String altval = null;
							// Exceptions from either lookup are swallowed, leaving altval null for
							// the next fallback.
							try {
								altval = eventEnv.getEvent().mailboxName;
							} catch (Exception e) {
							}
							if (altval == null) {
								try {
									altval = eventEnv.getTitle(rt);
								} catch (Exception e) {
								}
							}
							view.setMailboxImage(
									eventEnv.getMailboxIdString(rt), altval, rt);
							view.setStatus(eventEnv.getEvent().statusColor);
						}
						return view;
					} else {
						TextView view = null;
						// Only a TextView tagged "layout_loc_header" is reused as a header; any
						// other recycled view is replaced by a freshly inflated header.
						if (convertView instanceof TextView && "layout_loc_header"
								.equals(convertView.getTag())) {
							view = (TextView) convertView;
						}
						if (view == null) {
							view = (TextView) LayoutInflater.from(activity).inflate(
									R.layout.layout_locations_header, null, false);
						}
						// Any item that is not an EventEnv must be a Date, or this cast throws.
						final Date date = (Date) item;
						view.setText(Rt.formatSimpleDate(rt.rc, date, true));
						return view;
					}
				}

				@Override
				public boolean isEmpty() {
					return items.size() == 0;
				}

				@Override
				public boolean isEnabled(int position) {
					return true;
				}

				// No observers are kept; refreshItems sets the adapter again instead of notifying.
				@Override
				public void registerDataSetObserver(DataSetObserver observer) {
				}

				@Override
				public void unregisterDataSetObserver(DataSetObserver observer) {
				}

				@Override
				public int getCount() {
					return items.size();
				}

				@Override
				public Object getItem(int position) {
					return items.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public int getItemViewType(int position) {
					return items.get(position) instanceof ScrNwLocation.Description ? 1 : 0;
				}

				@Override
				public int getViewTypeCount() {
					return 2;
				}

				@Override
				public boolean hasStableIds() {
					return false;
				}

			};
			list.setAdapter(adapter);
		}

		@Override
		public void onMessage(Message msg) {
			if (msg instanceof MessageTimelineFilterUpdate) {
				// Reference comparison: only an update carrying this screen's own filter instance
				// refreshes the list.
				if (((MessageTimelineFilterUpdate) msg).filter == filter)
					refreshItems();
			} else if (msg instanceof MessageOptionMenu) {
				MessageOptionMenu omsg = (MessageOptionMenu) msg;
				omsg.menu.add(rt.rc.str(R.string.IDS_SETTINGS)).
					setIcon(R.drawable.preferences).
					setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						rt.uiStackPush(new ScrNwTimelineFilter(
								rt, filter), false);
						return true;
					}
				});
			} else if (msg instanceof MessageTimelineUpdate) {
				// Any timeline update refreshes the list, whatever the filter.
				refreshItems();
			}
		}

		@Override
		public View asView() {
			return viewGroup;
		}

		@Override
		public void onSearchMailbox(final Vector<UCContactRuntime> items, Object cookie) {
			// The items parameter shadows the Ui field of the same name; an empty result does
			// nothing.
			if (items.size() > 0) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						pushScreen(items.get(0));
					}
				});
			}
		}

		@Override
		public void onReleaseView() {
		}
	}
}

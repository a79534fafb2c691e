/*
 * Shows an action screen for one mailbox: a large header item above a list of action rows. The
 * inner Ui builds every row view up front into a vector, serves them to the ListView as its own
 * ListAdapter, and records each row's position in index fields that the click listener compares
 * against. A click opens another screen on the rt stack, sends a request through rt.umst, or flips
 * a per-mailbox config flag and updates that row's check mark. Replies come back later through
 * onMessage, which finishes pinning, refreshes the pin mark, opens the map or rebuilds the rows,
 * posting each view change to the UI thread.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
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
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGeoMailbox;
import com.ralvolio.UCMobile.messages.MessageGroupCreation;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxAdded;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxRemoved;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageSmartCall;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ScrNwMailbox extends ScrNw{

	/**
	 * Mailbox every action targets; onMessage compares incoming mailboxes to it by reference, not
	 * by id.
	 */
	private UCContactRuntime mbx;
	
	public ScrNwMailbox(Rt rt, UCContactRuntime mailbox) {
		super(rt);
		mbx = mailbox;
		// Endpoints are refreshed here and again on each MessageScreenShown.
		rt.refreshSmartCallEndpoints(mbx);
	}
	
	public UCContactRuntime getMbx(){
		return mbx;
	}

	@Override
	public String title() {
		return mbx.toString();
	}

	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	/**
	 * Acts as both the screen view and the list's adapter, so the row vector and the index fields
	 * are the only list state.
	 */
	protected class Ui extends UCScreen.Ui implements ListAdapter{

		private final DataSetObservable dataSetObservable = new DataSetObservable();
		/**
		 * Row views in display order; a row's position in the list is its index in this vector.
		 */
		private Vector<View> cells = new Vector<View>(10);
		private ViewGroup viewGroup;
		private ListView list;
		private UniListItem mbiTop;
		/**
		 * -1 marks an absent row; list positions are never negative, so clicks never match it.
		 * With voip and Google Play available but lantalk and WeLink off: call 0, smart call 1,
		 * groups 2, pin 3, timeline 4, map 5, notifications 6, widget 7.
		 */
		int indexCallUsing = -1, indexSmartCall = -1, indexChat = -1, indexWeLinkConf=-1, indexGroupMembership = -1, indexPinToTop = -1, indexTimeline = -1, indexShowOnMap = -1, indexNotifications = -1, indexSwitchWidget = -1; 
		
		/**
		 * Set when pinning must first create the pinned group; onMessage clears it and finishes
		 * the pin when that group's creation arrives.
		 */
		boolean waitingForPinnedGroup = false;
		
		public Ui(ActivityMain activity){
			super(activity);
			LayoutInflater inf = LayoutInflater.from(activity);
			viewGroup = (ViewGroup) inf.inflate(R.layout.layout_list, null, false);
			list = (ListView) viewGroup.findViewById(R.id.list);
			RelativeLayout top = (RelativeLayout) viewGroup.findViewById(R.id.top_section);
			mbiTop = UniListItem.createLarge(inf);
			top.addView(mbiTop);
			top.setVisibility(View.VISIBLE);
			mbiTop.setMailbox(mbx, rt);
			// Rows must exist before the adapter is set, because the list asks for the count right
			// away.
			reloadCells();
			list.setAdapter(this);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// Positions that match no index, including any absent row's -1, fall through
					// with no action.
					if (position == indexCallUsing){
						rt.dialer(activity).showDialFrom(mbx);
					}else if (position == indexSmartCall){
						if (mbx.canSmartCall()){
							rt.showSmartCall(mbx);
						}else{
							rt.ntf().showToast(false, rc.str(R.string.IDS_MSG_USER_UNREACHABLE), R.drawable.nw_capture32);
						}
					}else if (position == indexChat){
						ConversationUiFactory.tryToShow(mbx, rt, false, true);
					}else if (position == indexWeLinkConf){
						rt.umst.UCJoinConference(0, String.valueOf(mbx.MailboxID));
					}else if (position == indexGroupMembership){
						rt.uiStackPush(new ScrNwGroups(rt, mbx), false);
					}else if (position == indexPinToTop){
						// Pin acts as a toggle: if the mailbox is already in the pinned group it
						// is removed, otherwise it is added; the check mark updates later from
						// onMessage.
						UCGroup pinnedGroup = isMailboxPinned();
						if (pinnedGroup != null){
							rt.umst.UCDelContact(pinnedGroup.Id, mbx.MailboxID);
						}else{
							doPin(null);
						}
					}else if (position == indexTimeline){
						// Asks the stack to pop a timeline screen whose filter matches this
						// mailbox before a new one is pushed.
						rt.uiStackPop(ScrNwTimeline.class, new ISearchMatch<ScrNwTimeline>() {
							@Override
							public boolean ucScreenMatch(ScrNwTimeline e) {
								return e.sameMailbox(mbx.MailboxID, mbx.Mailbox);
							}							
						});
						ScrNwTimeline tl = new ScrNwTimeline(rt, Timeline.Filter.createMailbox(mbx.MailboxID, mbx.Mailbox));
						rt.uiStackPush(tl, false);
					}else if (position == indexShowOnMap){
						// The location arrives later as MessageGeoMailbox and is handled in
						// onMessage.
						rt.umst.UCGetGeoMailbox(mbx.MailboxID);
					}else if (position == indexNotifications){
						// The returned flag is the new state; it is saved and then drives the
						// check mark.
						boolean n = rt.cfg.mailboxSwitchNotifications(mbx.MailboxID);
						rt.cfg.save();
						checkCell(indexNotifications, n);
					}else if (position == indexSwitchWidget){
						boolean n = rt.cfg.mailboxSwitchWidget(mbx.MailboxID);
						rt.cfg.save();
						checkCell(indexSwitchWidget, n);
					}						
				}
			});	
		}
			
		/**
		 * Clears every index and row, then adds rows in a fixed order so positions stay consistent
		 * with the index fields.
		 */
		private void reloadCells(){
			indexCallUsing = -1;
			indexSmartCall = -1;
			indexChat = -1;
			indexWeLinkConf = -1;indexGroupMembership = -1;
			indexPinToTop = -1;
			indexTimeline = -1;
			indexShowOnMap = -1;
			indexNotifications = -1;
			indexSwitchWidget = -1;
			cells.removeAllElements();
			LayoutInflater inf = LayoutInflater.from(activity);
			// Call, groups, pin, timeline, notifications and widget rows always exist; the other
			// rows depend on runtime and device checks.
			indexCallUsing = createCell(inf, R.drawable.nw_call32, rt.rc.str(R.string.IPHONE_STR022));
			if (mbx.AllowLantalk && rt.allowLantalk) indexChat = createCell(inf, R.drawable.nw_chat32, rt.rc.str(R.string.IDS_LANTALK));
			if (rt.canVoip()) indexSmartCall = createCell(inf, R.drawable.nw_capture32, rt.rc.str(R.string.IDS_ACT_VIDEO_CHAT));
			if (rt.svcWeLink) indexWeLinkConf = createCell(inf, R.drawable.nw_actions_join, rt.rc.str(R.string.IDS_WELINK_CONF));
			indexGroupMembership = createCell(inf, R.drawable.nw_group32, rt.rc.str(R.string.STR_GROUP_MEMBERSHIP));
			indexPinToTop = createCell(inf, R.drawable.nw_pin32, rt.rc.str(R.string.STR_PIN_TO_TOP));
			indexTimeline = createCell(inf, R.drawable.nw_timeline32, rt.rc.str(R.string.STR_TIMELINE));
			if (activity.canGooglePlay()) indexShowOnMap = createCell(inf, R.drawable.nw_map32, rt.rc.str(R.string.STR_SHOW_ON_MAP));
			indexNotifications = createCell(inf, R.drawable.nw_events32, rt.rc.str(R.string.IDS_NTFS));
			indexSwitchWidget = createCell(inf, R.drawable.nw_popout32, rt.rc.str(R.string.IDS_SWITCH_WIDGET));
			// Check marks are set only after all rows exist, since checkCell looks rows up by
			// index.
			checkCell(indexPinToTop, isMailboxPinned() != null);
			checkCell(indexNotifications, rt.cfg.mailboxShouldNotify(mbx.MailboxID));
			checkCell(indexSwitchWidget, rt.cfg.mailboxCanWorkWithWidget(mbx.MailboxID));
		}
		
		/**
		 * Returns the first group flagged Pinned in rt.groups, or null if none is.
		 */
		private UCGroup getPinnedGroup(){
			Vector<UCGroup> g = rt.groups;
			for (int i = 0; i < g.size(); i++){
				UCGroup gg = g.get(i);
				if (gg.Pinned){
					return gg;
				}
			}
			return null;
		}
		
		/**
		 * If no pinned group exists yet, requests one and defers the add until onMessage sees it
		 * created; otherwise asks the server to add this mailbox to it.
		 */
		private void doPin(UCGroup possiblyPinnedGroup){
			UCGroup pinnedGroup = possiblyPinnedGroup;
			if (pinnedGroup == null){
				pinnedGroup = getPinnedGroup();	
			}			
			if (pinnedGroup == null){
				waitingForPinnedGroup = true;
				rt.umst.UCGroupAdd(rt.acquireGroupNumber(), "###", true);
			}else{
				// Queued in rt.mailboxesToAdd before the add request is sent.
				rt.mailboxesToAdd.add(mbx);
				rt.umst.UCAddContact(pinnedGroup.Id, mbx.MailboxID);
			}
		}
		
		/**
		 * Looks only at the first pinned group: the loop breaks after it whether or not it holds
		 * the mailbox. A missing list or map, or any exception during the lookup, gives null,
		 * which reads as not pinned.
		 */
		private UCGroup isMailboxPinned(){
			try{
				Vector<UCGroup> g = rt.groups;
				Hashtable<UCGroup, Vector<UCContactRuntime>> m = rt.mailboxesInGroups;
				if (g == null) return null;	
				if (m == null) return null;	
				for (int i = 0; i < g.size(); i++){
					UCGroup gg = g.get(i);
					if (gg.Pinned){
						if (m.get(gg).contains(mbx)){
							return gg;
						}else{
							break;							
						}
					}
				}
				return null;
			}catch(Exception e){
				return null;
			}
		}
		
		/**
		 * Shows or hides (GONE) the check-mark view inside the row at the given index.
		 */
		private void checkCell(int cellIndex, boolean checked){
			cells.get(cellIndex).findViewById(R.id.checked).setVisibility(checked? View.VISIBLE : View.GONE);		
		}
		
		private int createCell(LayoutInflater inf, int iconResId, String description){
			return createCell(inf, iconResId, description, true);
		}

		/**
		 * Adds one inflated row and returns its position. A disabled row is only greyed; isEnabled
		 * still returns true, so it stays clickable.
		 */
		private int createCell(LayoutInflater inf, int iconResId, String description, boolean enabled){
			View v = inf.inflate(R.layout.simple_list_item, null, false);
			TextView tv = (TextView) v.findViewById(R.id.description);
			tv.setText(description);
			if (!enabled){
				tv.setTextColor(Color.GRAY);
			}			
			ImageView image = (ImageView) v.findViewById(R.id.picture);
			image.setImageResource(iconResId);
			cells.add(v);
			return cells.size()-1;
		}
		
		//=================================================================================================================// ListAdapter
		
		@Override public int getCount() { return cells.size(); }
		@Override public Object getItem(int pid) {return cells.get(pid); }
		@Override public long getItemId(int position) { return position; }
		
		/**
		 * Returns the stored row and ignores the recycled view, which is possible because each row
		 * is built once and held in the vector.
		 */
		@Override public View getView(int pos, View recycledCell, ViewGroup parent) { return cells.get(pos);}

		@Override public int getItemViewType(int arg0) { return 0; }
		@Override public int getViewTypeCount() { return 1;}
		@Override public boolean hasStableIds() {  return false;}
		/**
		 * Reports non-empty even with zero rows, though reloadCells always adds at least six rows.
		 */
		@Override public boolean isEmpty() {  return false;}

		@Override public boolean areAllItemsEnabled() { return true; }
		@Override public boolean isEnabled(int position) { return true; }

		@Override public void onReleaseView() { } 

		@Override
		public void registerDataSetObserver(final DataSetObserver observer) {
			this.dataSetObservable.registerObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(final DataSetObserver observer) {
			this.dataSetObservable.unregisterObserver(observer);
		}
		
		@Override
		public View asView() { return viewGroup; }

		/**
		 * First handles the pin-related messages, then, independently, the mailbox, geo, screen
		 * and smart-call messages; all view changes are posted with runOnUiThread, since Android
		 * views must be changed on the UI thread.
		 */
		@Override
		public void onMessage(Message msg) {
			
			boolean refreshPinned = false;
			
			// A newly created pinned group completes a pending pin only when this screen requested
			// it.
			if (msg instanceof MessageGroupCreation){
				MessageGroupCreation m = (MessageGroupCreation) msg;
				if (m.group.Pinned){
					if (waitingForPinnedGroup){
						waitingForPinnedGroup = false;
						doPin(m.group);						
					}					
				}
			}else if (msg instanceof MessageGroupMailboxRemoved){
				MessageGroupMailboxRemoved m = (MessageGroupMailboxRemoved) msg;
				// A membership change refreshes the pin mark only when it is this mailbox in a
				// pinned group.
				if (m.mailbox == mbx && m.group.Pinned){
					refreshPinned = true;
				}
			}else if (msg instanceof MessageGroupMailboxAdded){
				MessageGroupMailboxAdded m = (MessageGroupMailboxAdded) msg;
				if (m.mailbox == mbx && m.group.Pinned) refreshPinned = true;
			}
			
			if (refreshPinned){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkCell(indexPinToTop, isMailboxPinned() != null );						
					}
				});				
			}			
			
			if (msg instanceof MessageMailboxChanged){
				MessageMailboxChanged m = (MessageMailboxChanged) msg;
				if (m.mailbox == mbx){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mbiTop.setMailboxLocation(mbx);
						}
					});					
				}
			}else if (msg instanceof MessageGeoMailbox){
				final MessageGeoMailbox geo = (MessageGeoMailbox) msg;
				// Geo replies for other mailboxes are ignored.
				if (geo.mailboxId == mbx.MailboxID){	
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (geo.error){
								rt.ntf().showToast(false, rt.rc.str(R.string.STR_MBX_GEO_ERR), R.drawable.warning_50); 
							}else{
								// A successful reply opens a map with a single item for this
								// mailbox, titled with its name.
								ScrNwMap.Item item = new ScrNwMap.Item();
								item.latitude = geo.latitude;
								item.longitude = geo.longitude;
								item.accuracy = geo.accuracy;
								item.title = mbx.toString();
								// The snippet text is built from the reply's timestamp.
								item.snippet = ScrNwMap.Item.getTimeDescription(rc, geo.timestamp);
								item.mailboxId = mbx.MailboxID;
								ArrayList<ScrNwMap.Item> items = new ArrayList<ScrNwMap.Item>(1);
								items.add(item);
								rt.uiStackPush(new ScrNwMap(rt, items, item.title));
							}
						}
					});					
				}					
			}else if (msg instanceof MessageScreenShown){
				// Endpoints are refreshed each time a screen is shown.
				rt.refreshSmartCallEndpoints(mbx);
			}else if (msg instanceof MessageSmartCall){
				MessageSmartCall m = (MessageSmartCall) msg;
				// Only message value 1 rebuilds the rows; other values are ignored.
				if (m.message == 1){
					activity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							reloadCells();
							// Observers are notified after the rebuild so the list re-reads the
							// count and rows, which may have shifted positions.
							dataSetObservable.notifyChanged();							
						}
					});
				}
			}
		}
	}
	
}

/*
 * Shows one mailbox as a list screen with a details section (location, availability, phone status,
 * online status) and an actions section (chat, dial, remove from group, toggle notifications,
 * toggle widget). The inner Ui is both the ListView and its own adapter: calculateRows gives each
 * visible cell a list position or -1, getView maps positions back to the prebuilt cells, and
 * setState fills their icons and text from the mailbox. When a MessageMailboxChanged for the same
 * MailboxID arrives, rows and state are recomputed on the UI thread and the adapter is set again.
 * Clicks are dispatched by comparing the clicked view with the cell fields.
 */
package com.ralvolio.UCMobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;

import java.util.ArrayList;

public class ScrMailbox extends UCScreen
{
	UCContactRuntime mailbox;
	/**
	 * May be null; together with the notification and widget settings it decides which action
	 * cells are created.
	 */
	UCGroup group;
	/**
	 * Read once in the Ui constructor to decide whether the widget toggle cell exists; toggling
	 * the widget later does not update it.
	 */
	boolean usedByWidget;

	public ScrMailbox(Rt rt,UCContactRuntime mailbox,UCGroup group)
	{
		super(rt);
		this.group = group;
		this.mailbox = mailbox;
	}
	@Override
	public String title() {
		return mailbox.toString();
	}
	@Override
	protected IView createView(ActivityMain activit) {
		return new Ui(activit);
	}
	/**
	 * Serves as the ListView, its ListAdapter and its click listener, so every row is one of the
	 * cell fields below and never a recycled view.
	 */
	class Ui extends ScrListView implements ListAdapter,AdapterView.OnItemClickListener
	{
		/**
		 * Each row field holds a cell's list position, or -1 when the cell is hidden; valid
		 * positions are never negative, so -1 never matches in getView.
		 */
		private int rowDetails = -1;
		private int rowActions = -1;
		private int rowName = -1, rowLocation = -1, rowAvailability = -1, rowPhoneStatus = -1, rowOnlineStatus = -1;
		private int rowLantalk = -1,  rowCall = -1, rowRemove = -1, rowSwitchNtf = -1, rowSwitchWidget = -1;
		/**
		 * Number of visible rows, returned by getCount and rebuilt by calculateRows.
		 */
		private int rowCount = 0;

		ListView list;

		LinearLayoutCell cellDetails, cellName, cellLocation, cellAvailbility, cellPhoneStatus;
		LinearLayoutCell cellOnlineStatus, cellActions;
		LinearLayoutCell cellLantalk, cellCall, cellRemove, cellSwitchNtf, cellSwitchWdgt;
		
		public Ui(ActivityMain activity) {
			super(activity);

			usedByWidget = rt.cfg.mailboxCanWorkWithWidget(mailbox.MailboxID);

			setPadding(10, 10, 10, 10);

			// The adapter and click listener are this object itself, so getView and onItemClick
			// see the same cell instances.
			list = this;
			list.setAdapter(this);
			list.setOnItemClickListener(this);
			list.setDividerHeight(1);
			list.setDivider(Rt.image(activity,R.drawable.empty_dot));

			cellDetails = LinearLayoutCell.createHeaderCell(activity,rt.rc.str(R.string.IDS_DETAILS));

			cellName = new LinearLayoutCell(activity, R.drawable.empty, mailbox.getFullName(), null);
			cellName.setMinimumHeight(32);

			cellLocation = new LinearLayoutCell(activity, 0, null, null);
			cellLocation.setMinimumHeight(32);

			cellAvailbility = new LinearLayoutCell(activity, 0, null, null);
			cellAvailbility.setMinimumHeight(32);

			cellPhoneStatus = new LinearLayoutCell(activity, 0, null, null);
			cellPhoneStatus.setMinimumHeight(32);

			cellOnlineStatus = new LinearLayoutCell(activity, 0, null, null);
			cellOnlineStatus.setMinimumHeight(32);

			cellActions = LinearLayoutCell.createHeaderCell(activity,rt.rc.str(R.string.IDS_ACTIONS));
			
			cellLantalk = new LinearLayoutCell(activity,R.drawable.messages_50,R.string.IDS_LANTALK,
				new Object());
			cellCall = new LinearLayoutCell(activity,R.drawable.dial_50,R.string.IDS_DIAL,
				new Object());

			// The remove and notification cells exist only with a group or when notifications are
			// already on for this mailbox; otherwise they stay null and calculateRows gives them
			// -1.
			if (group != null || rt.cfg.mailboxShouldNotify(mailbox.MailboxID)) {
				cellRemove = new LinearLayoutCell(activity,R.drawable.user1_delete_50,R.string.IDS_REMFROMGROUP,
					new Object());
				cellSwitchNtf = new LinearLayoutCell(activity,0,R.string.IDS_SWITCH_NTF,
					new Object());
				buttonSwitchNtfSetImage();
			}
			// The widget toggle exists only with a group or when the mailbox already works with
			// the widget.
			if (group != null || usedByWidget) {
				cellSwitchWdgt = new LinearLayoutCell(activity,0,R.string.IDS_SWITCH_WIDGET,
					new Object());
				buttonSwitchWdgtSetImage();
			}
			// Must run after every cell is built, because row numbers are handed out according to
			// which cells are non-null.
			calculateRows();

			setState();
		}

		/**
		 * Hands out consecutive positions in display order. Example: extensions not set up, phone
		 * idle, logged in, no group, notifications and widget off gives location 0, availability
		 * 1, phone -1, online 2, actions 3, chat 4, call 5, and rowCount 6.
		 */
		private void calculateRows(){
			rowCount = 0;
			
			rowDetails = -1;

			if (rt.protoMobileExtensionsSetup && !rt.cfg.protoMobileExtensions.ntfLocation.value)
				rowLocation = -1;
			else
				rowLocation = rowCount++;

			// Availability is governed by the same ntfLocation flag as the location row.
			if (rt.protoMobileExtensionsSetup && !rt.cfg.protoMobileExtensions.ntfLocation.value)
				rowAvailability = -1;
			else
				rowAvailability = rowCount++;

			// the phone status row is shown only while the phone is off hook or busy
			if ((rt.protoMobileExtensionsSetup && !rt.cfg.protoMobileExtensions.ntfPhone.value) || 
					(!(mailbox.PhoneStatus == UCConst.PHONESTA_OFFHOOK) && !(mailbox.PhoneStatus == UCConst.PHONESTA_BUSY))) 
				rowPhoneStatus = -1;
			else	
				rowPhoneStatus = rowCount++;

			if (rt.protoMobileExtensionsSetup && !rt.cfg.protoMobileExtensions.ntfOnline.value)
				rowOnlineStatus = -1;
			else
				rowOnlineStatus = rowCount++;

			// The actions header is always present, even when the details rows are all hidden.
			rowActions = rowCount++;

			if (cellLantalk != null) {
				// Chat is offered only when the mailbox is logged in or can receive SMS.
				if (!mailbox.LoggedIn && !mailbox.SMS)
					rowLantalk = -1;
				else
					rowLantalk = rowCount++;
			}
			rowCall = (cellCall != null) ? rowCount++ : -1;
			rowRemove = (cellRemove != null) ? rowCount++ : -1;
			rowSwitchNtf = (cellSwitchNtf != null) ? rowCount++ : -1;
			rowSwitchWidget = (cellSwitchWdgt != null) ? rowCount++ : -1;
		}
		/**
		 * Picks the icon from the stored setting rather than from a cached flag, so it is correct
		 * after both construction and a toggle.
		 */
		private void buttonSwitchNtfSetImage(){
			if (cellSwitchNtf == null)
				return;

			boolean shouldNtf = rt.cfg.mailboxShouldNotify(mailbox.MailboxID);

			cellSwitchNtf.imageview.setImageResource(shouldNtf ? R.drawable.alarm_50 : R.drawable.alarm_gray_50);
		}
		private void buttonSwitchWdgtSetImage(){
			if (cellSwitchWdgt == null)
				return;

			boolean canWorkWithWdgt = rt.cfg.mailboxCanWorkWithWidget(mailbox.MailboxID);

			cellSwitchWdgt.imageview.setImageResource(canWorkWithWdgt ? R.drawable.trafficlight_green_50 : R.drawable.trafficlight_red_50);
		}
		private void removeMailbox()
		{
			// Asks for confirmation; only the positive button removes the contact and pops this
			// screen, while cancel just closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(rt.rc.str(R.string.IDS_DEL_FROM_WORKGROUP))
					.setIcon(Rt.image(activity,R.drawable.delete))
					.setMessage(rt.rc.str(R.string.IDS_STR_R_U_SURE))
					.setPositiveButton(rt.rc.str(R.string.IDS_DELETE),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cleared first so the dismiss path and the screen pop do not try to
							// dismiss this dialog again.
							dlgActive = null;
							// This is only reachable through cellRemove, which exists only when
							// the group is set or notifications are on. Without a group there is
							// nothing to remove the mailbox from.
							if (group != null) rt.umst.UCDelContact(group.Id,mailbox.MailboxID);
							rt.uiStackPop(ScrMailbox.this);
						}
					})
					.setNegativeButton(rt.rc.str(R.string.IDS_MNU_CANCEL),
							null);
			// Kept in dlgActive and registered with rt so the dialog can be closed along with the
			// screen.
			dlgActive = builder.show();
			dlgActive.setOnDismissListener(this);
			rt.uiDialogRegister(dlgActive);
		}
		/**
		 * Updates all four detail cells whatever their visibility, so a row that becomes visible
		 * after a change already shows current data.
		 */
		private void setState(){
			
			String phoneStatus;
			if      (mailbox.PhoneStatus == UCConst.PHONESTA_BUSY) phoneStatus = rt.rc.str(R.string.ANDROID_STR_ON_THE_PHONE_BUSY);
			else if (mailbox.PhoneStatus == UCConst.PHONESTA_OFFHOOK) phoneStatus = rt.rc.str(R.string.ANDROID_STR_ON_THE_PHONE);
			else                               phoneStatus = rt.rc.str(R.string.ANDROID_STR_OFF_THE_PHONE);

			cellLocation.imageview.setImageResource(Rt.imageIdForLocationType32(mailbox.LocationType));
			cellLocation.textview.setText(mailbox.LocationName);

			cellAvailbility.imageview.setImageResource(Rt.imageIdForAvailability32(mailbox.Availability));
			cellAvailbility.textview.setText(rt.rc.str((mailbox.Availability) ? R.string.IDS_AVAILABLE : R.string.IDS_UNAVAILABLE));

			cellPhoneStatus.imageview.setImageResource(Rt.imageIdForPhoneStatus32(mailbox.PhoneStatus));
			cellPhoneStatus.textview.setText(phoneStatus);

			cellOnlineStatus.imageview.setImageResource(Rt.imageIdForOnlineStatus32(mailbox.LoggedIn));
			cellOnlineStatus.textview.setText(rt.rc.str((mailbox.LoggedIn) ? R.string.IDS_STA_LOGGEDIN : R.string.IDS_STA_LOGGEDOUT));
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Builds the row's cell and decides clickability from its tag; calculateRows gives
			// each position from 0 to rowCount-1 to exactly one cell, so getView returns a cell
			// for every valid position.
			return getView(position, null, null).getTag()!=null;
		}
		
		/**
		 * Observers are ignored; onMessage forces a refresh by setting the adapter again instead
		 * of notifying.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
		
		@Override
		public int getCount() {
			return rowCount;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		
		ArrayList<LinearLayoutCell> items = new ArrayList<LinearLayoutCell>();
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Ignores convertView and returns the same cell objects every time, which the single
			// view type keeps consistent with ListView recycling.
			if (position==rowDetails)
				return cellDetails;
			if (position==rowActions)
				return cellActions;

			if (position==rowName)
				return cellName;
			if (position==rowLocation)
				return cellLocation;
			if (position==rowAvailability)
				return cellAvailbility;
			if (position==rowPhoneStatus)
				return cellPhoneStatus;
			if (position==rowOnlineStatus)
				return cellOnlineStatus;

			if (position==rowLantalk)
				return cellLantalk;
			if (position==rowCall)
				return cellCall;
			if (position==rowRemove)
				return cellRemove;
			if (position==rowSwitchNtf)
				return cellSwitchNtf;
			if (position==rowSwitchWidget)
				return cellSwitchWdgt;
			 
			return null;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void onMessage(Message m) {
			super.onMessage(m);
			if(m instanceof MessageMailboxChanged)
			{
				MessageMailboxChanged mmc = (MessageMailboxChanged)m;

				// Changes to other mailboxes are ignored by comparing IDs.
				if(mmc.mailbox.MailboxID==mailbox.MailboxID)
					activity.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							calculateRows();
							setState();
							// Setting the adapter again makes the ListView re-read rowCount and
							// every view, because the observer methods do nothing.
							list.setAdapter(Ui.this);
						}});
			}
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

			// Compared by identity with the cell fields; header and detail cells match no branch
			// and do nothing.
			if (view == cellLantalk){
				ConversationUiFactory.tryToShow(mailbox,rt,false,true);
				return;
			}
			if (view == cellCall)
			{
				rt.dialer(activity).showDialFrom(mailbox);
				return;
			}
			if (view == cellRemove)
			{
				removeMailbox();
				return;
			}
			if (view == cellSwitchNtf)
			{
				// The toggle returns the new state, which picks both the toast text and its icon.
				boolean isSet = rt.cfg.mailboxSwitchNotifications(mailbox.MailboxID);
				// Saved right away so the toggle persists even if the screen is closed.
				rt.cfg.save();
				buttonSwitchNtfSetImage();
				String txt = rt.rc.str(isSet? R.string.IDS_SWITCH_NTF_ON : R.string.IDS_SWITCH_NTF_OFF);
				rt.ntf().showToast(true,txt,isSet? R.drawable.alarm_50 : R.drawable.alarm_gray_50);
				return;
			}
			if (view == cellSwitchWdgt)
			{
				rt.cfg.mailboxSwitchWidget(mailbox.MailboxID);
				rt.cfg.save();
				buttonSwitchWdgtSetImage();
				// The widget toggle's result is not used; the new state is read back from the
				// config to choose the icon.
				int ico = rt.cfg.mailboxCanWorkWithWidget(mailbox.MailboxID)? 
								R.drawable.trafficlight_green_50 : R.drawable.trafficlight_red_50;
				String txt = rt.rc.str(R.string.IDS_SWITCH_WIDGET_HELP);
				rt.ntf().showToast(true,txt,ico);
				return;
			}
			
		}
	}
}

/*
 * Shows one chat conversation with a mailbox contact: a message list read straight from the
 * conversation's messages, a text box and a Send button. Sending, by button, Enter or the
 * keyboard's send action, builds an outgoing message, hands it to rt.umst when present, appends it
 * to the conversation and broadcasts MessageConversationUpdated. When that message reaches the
 * view, the list is rebuilt by setting the adapter again. A menu offers clearing the log, sharing
 * the current location and switching SMS on or off. Mailbox changes re-enable or disable Send, and
 * a small state code skips updates that change nothing.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.chats.Conversation;
import com.ralvolio.UCMobile.chats.ConversationDestinationMailbox;
import com.ralvolio.UCMobile.chats.ConversationMessage;
import com.ralvolio.UCMobile.chats.ConversationMessageLantalkOutgoing;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageConversationUiLookup;
import com.ralvolio.UCMobile.messages.MessageConversationUpdated;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.UiRef;

class ScrLantalkOld  extends UCScreen
{
    /**
     * The conversation shown. Its dest must be a ConversationDestinationMailbox, since destMbx and
     * mbx cast to it; its inputText seeds the text box and its messages back the list.
     */
    Conversation conversation;
    public ScrLantalkOld(Rt rt, Conversation conversation) {
        super(rt);
        this.conversation = conversation;
    }

    public String title()
    {
        return conversation.dest.toString();
    }

    /**
     * Claims a conversation lookup for this screen when the lookup names the same Conversation
     * object or carries a mailbox number equal to this contact's Mailbox; otherwise the lookup's
     * screen is left as it was.
     */
    @Override
    public void onMessage(Message msg)
    {
        super.onMessage(msg);
        if (msg instanceof MessageConversationUiLookup)
        {
            MessageConversationUiLookup upl = (MessageConversationUiLookup)msg;
            if (upl.conversation == this.conversation)
                upl.screen = this;
            else if (upl.mailboxNo != null && upl.mailboxNo.equals(this.mbx().Mailbox))
                upl.screen = this;
        }
    }

    /**
     * Packs the two flags that decide whether Send is enabled: LoggedIn adds 1 and SMS adds 4, so
     * a logged-in contact with SMS gives 5 and one with neither gives 0.
     */
    long getStateHash(UCContactRuntime contact)
    {
        return (contact.LoggedIn? 0x01 : 0) + (contact.SMS? 0x04 : 0);
    }

    Conversation conv()
    {
        return this.conversation;
    }
    ConversationDestinationMailbox destMbx()
    {
        return (ConversationDestinationMailbox)conversation.dest;
    }
    UCContactRuntime mbx()
    {
        return this.destMbx().mbx;
    }


    protected IView createView(ActivityMain activity)
    {
        return new Ui(activity);
    }

    /**
     * Binds the screen to an activity and also serves as the list's adapter, so the list reads the
     * conversation's messages live by position. Observer registration keeps nothing, so every
     * refresh is done by passing this adapter to the list again.
     */
    class Ui implements
        DialogInterface.OnDismissListener,
        ListAdapter,
        TextView.OnEditorActionListener, View.OnClickListener,
        View.OnKeyListener,
        IViewXml,
        IView,
        AdapterView.OnItemClickListener,
        LocationPuller.IResult
    {
        ActivityMain activity;
        public Ui(ActivityMain activity)
        {
            this.activity = activity;
        }

        EditText text;
        ListView list;
        Button buttonSend;

        public void setView(ActivityMain activity)
        {
            activity.setContentView(R.layout.lantalk_conv_);
            // Each time the view is built, this mailbox is passed to the recent-mailbox list with
            // its Mailbox, display name and MailboxID.
            rt.cfg.recentMailboxes.updateRecentItem(destMbx().mbx.Mailbox, destMbx().mbx.toString(), destMbx().mbx.MailboxID);
            text = (EditText)activity.findViewById(R.id.textToSend);
            text.setText(conversation.inputText);
            text.setOnKeyListener(this);
            text.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The send action calls doSend but returns false, so the event is not reported
                    // as consumed.
                    if (actionId == EditorInfo.IME_ACTION_SEND)
                        doSend();
                    return false;
                }
            } );
            text.setImeOptions(EditorInfo.IME_ACTION_SEND);

            list = (ListView)activity.findViewById(R.id.listMessageView);
            list.setAdapter(this);
            list.setOnItemClickListener(this);
            // Keeps the list scrolled to the newest entry and stacks entries from the bottom, so
            // new messages appear at the bottom in view.
            list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            list.setStackFromBottom(true);
            buttonSend = (Button)activity.findViewById(R.id.btnSend);
            buttonSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSend();
                }
            });

            // setUi must run after buttonSend is looked up, since it enables or disables that
            // button.
            setUi();
            text.requestFocus();
            UiRef.startEdit(text);
        }

        @Override
        public void onClick(View v) {
            if (v == buttonSend)
                doSend();
        }

        /**
         * Keycodes 23 and 66 are the D-pad centre and Enter keys; only their key-down sends, and
         * the event is then consumed. Every other key passes through.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == 23 || keyCode == 66))
            {
                doSend();
                return true;
            }
            return false;
        }

        /**
         * Uses the last cached fix if it is recent enough, otherwise starts a LocationPuller whose
         * result arrives later in onLocationPullerResult. When start returns false, the
         * detect-error toast and then the details toast both appear; when construction or start
         * throws, only the details toast appears.
         */
        private void prepareLocation()
        {
            Location loc;
            long time = rt.locLastAccuredTime;
            loc = rt.locLastAccured;
            // a cached fix older than 70 seconds is not used
            if (loc != null && System.currentTimeMillis() - time > 70L*1000L)
                loc = null;
            // A usable cached fix is sent at once, and because loc stays non-null no error toast
            // follows.
            if (loc != null)
                doSendLocation(loc);
            else
            {
                try
                {
                    LocationPuller lp = new LocationPuller(activity, rt, this);
                    // A started puller returns here, so no error toast is shown while it works.
                    if (lp.start())
                        return;
                    rt.ntf().showToast(false, rt.rc.str(R.string.IDS_GEO_DETECT_ERR), R.drawable.error_48);
                }
                catch(Exception ex)
                {
                }
            }
            if (loc == null)
                rt.ntf().showToast(false, rt.rc.str(R.string.IDS_GEO_DETECT_ERR_DETAILS), R.drawable.error_48);
        }

        /**
         * Builds an outgoing message carrying the fix's coordinates and a fixed display text. It
         * sends the geo form from getGeoMessage rather than the display text, and never over SMS
         * whatever the user's switch says.
         */
        private void doSendLocation(Location loc)
        {
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            Conversation conv = conv();

            ConversationMessageLantalkOutgoing msg = new ConversationMessageLantalkOutgoing(rt);
            msg.otherParty = mbx().getFriendlyName();
            msg.smsUsed = false;
            msg.setGeo(latitude, longitude);
            msg.text = rt.rc.str(R.string.IDS_GEO_SENT);

            if (rt.umst != null)
                rt.umst.UCSendLanTalk(mbx().Mailbox, msg.getGeoMessage(), msg.smsUsed, false, !rt.isSendingGlobalUtf8());
            // The message is added to the conversation even when rt.umst is null and nothing was
            // sent.
            conv.messages.add(msg);

            rt.uiStackSendMessage(MessageConversationUpdated.create(conv));
        }

        /**
         * Asks for confirmation before sharing; only the positive button calls prepareLocation,
         * and Cancel just closes the dialog. The shown dialog is kept in dlgActive and registered
         * with rt so a stack pop can dismiss it, and onDismiss unregisters it.
         */
        private void doLocationShare()
        {
            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setTitle(rt.rc.str(R.string.IDS_GEO_SHARE_TITLE))
                    .setIcon(Rt.image(activity, R.drawable.earth_location))
                    .setMessage(rt.rc.str(R.string.IDS_GEO_SHARE_CONFIRM))
                    .setPositiveButton(rt.rc.str(R.string.IDS_GEO_SHARE),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    prepareLocation();
                                    dlgActive = null;
                                }
                            })
                    .setNegativeButton(rt.rc.str(R.string.IDS_MNU_CANCEL), null);
            dlgActive = b.show();
            dlgActive.setOnDismissListener(this);
            rt.uiDialogRegister(dlgActive);
        }

        /**
         * Runs on every dismissal, including after the positive button has already cleared
         * dlgActive, so the dialog is unregistered from rt each time. dlgActive is cleared only
         * when it still points at this dialog.
         */
        @Override
        public void onDismiss(DialogInterface dlgInterface)
        {
            rt.uiDialogUnregister((Dialog)dlgInterface);
            if (dlgActive == dlgInterface)
                dlgActive = null;
        }

        /**
         * Input is trimmed, and empty input sends nothing and leaves the box as it is; for example
         * "  hi " is sent as "hi". The destination's user SMS switch decides smsUsed, and the box
         * is cleared only after the message is added and broadcast.
         */
        void doSend()
        {
            String text2 = text.getText().toString().trim();
            if (text2.length() == 0) return;
            Conversation conv = conv();

            ConversationMessageLantalkOutgoing msg = new ConversationMessageLantalkOutgoing(rt);
            msg.otherParty = mbx().getFriendlyName();
            msg.smsUsed = destMbx().userSwitchSms;
            msg.text = text2;
            if (rt.umst != null)
                rt.umst.UCSendLanTalk(mbx().Mailbox, msg.text, msg.smsUsed,
                        false, !rt.isSendingGlobalUtf8());
            conv.messages.add(msg);

            rt.uiStackSendMessage(MessageConversationUpdated.create(conv));
            text.setText("");
        }

        /**
         * The open location-share dialog, or null; cleared on dismiss, after a positive click and
         * on stack pop.
         */
        Dialog dlgActive = null;
        /**
         * Last getStateHash value applied by setUi, compared against on mailbox changes.
         */
        long stateHash = 0;
        /**
         * Send is enabled when the contact is logged in or has SMS. The state code is saved first
         * so later mailbox changes can be compared with it.
         */
        void setUi()
        {
            UCContactRuntime contact = mbx();
            stateHash = getStateHash(contact);
            buttonSend.setEnabled(contact.LoggedIn | contact.SMS);
        }
        
        // ListAdapter implementation
        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        public void registerDataSetObserver(DataSetObserver observer)
        {
        }

        public void unregisterDataSetObserver(DataSetObserver observer)
        {
        }

        public int getCount()
        {
             return ScrLantalkOld.this.conversation.messages.size();
        }

        public Object getItem(int position)
        {
            return ScrLantalkOld.this.conversation.messages.get(position);
        }

        /**
         * Ids come from each message's hashCode and are declared unstable, so the list may not
         * assume they persist across refreshes.
         */
        public long getItemId(int position)
        {
            return getItem(position).hashCode();
        }

        public boolean hasStableIds()
        {
            return false;
        }

        /**
         * Builds a new TextView for every row without reusing convertView, with the message's
         * image on the left and its toString as text. The message is stored as the tag, which
         * onItemClick reads back.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ConversationMessage msg = (ConversationMessage)getItem(position);
            TextView tv = new TextView(activity);
            Drawable d = msg.getImage(activity);
            tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            tv.setText(msg.toString());
            tv.setTag(msg);
            return tv;
        }

        public int getItemViewType(int position)
        {
            return 0;
        }

        public int getViewTypeCount()
        {
            return 1;
        }

        public boolean isEmpty()
        {
            return getCount() == 0;
        }

        // Message handlers

        public void onMessage(Message msg)
        {
            // On a stack pop the open dialog is dismissed; any exception from dismiss is ignored
            // so dlgActive is still cleared.
            if (msg instanceof MessageUiStackPop)
            {
                if (dlgActive != null)
                {
                    try
                    {
                        dlgActive.dismiss();
                    }
                    catch(Exception ex)
                    {
                    }
                    dlgActive = null;
                }
            }
            else if (msg instanceof MessageOptionMenu)
            {
                // Each options-menu request adds three items: clear log, share location and a
                // checkable SMS switch.
                MessageOptionMenu option = (MessageOptionMenu) msg;
                option.menu.add(rt.rc.str(R.string.IDS_MNU_LOGCLEAR)).setIcon(R.drawable.eraser)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                // Clearing empties the conversation's own message list, then
                                // setting the adapter again redraws the now empty list.
                                ScrLantalkOld.this.conversation.messages.clear();
                                list.setAdapter(Ui.this);
                                return true;
                            }
                        });

                option.menu.add(rt.rc.str(R.string.IDS_GEO_SHARE_TITLE))
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                doLocationShare();
                                return true;
                            }
                        });

                // The SMS item starts checked from userSwitchSms and is enabled only while the
                // contact has SMS. A click flips the check and stores the new state, which the
                // next doSend copies into smsUsed.
                UCContactRuntime contact = mbx();
                option.menu.add(rt.rc.str(R.string.IDS_SMS)).setCheckable(true).
                            setChecked(destMbx().userSwitchSms).
                            setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                            {
                                @Override
                                public boolean onMenuItemClick(MenuItem item)
                                {
                                    item.setChecked(!item.isChecked());
                                    destMbx().userSwitchSms = item.isChecked();
                                    return true;
                                }
                            }).
                            setEnabled(contact.SMS);

            }
            else if (msg instanceof MessageConversationUpdated)
            {
                // The adapter is reset inside runOnUiThread, so the list is touched on the UI
                // thread whichever thread sent the update.
                activity.runOnUiThread(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                list.setAdapter(Ui.this);
                            }
                        }
                    );
            }
            else if (msg instanceof MessageMailboxChanged)
            {
                MessageMailboxChanged change = (MessageMailboxChanged)msg;
                // Only the same contact object counts, and setUi reruns only when LoggedIn or SMS
                // changed; for example, the code goes from 1 to 5 when a logged-in contact gains
                // SMS.
                if (mbx() == change.mailbox)
                    if (stateHash != getStateHash(change.mailbox))
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        setUi();
                                    }
                                }
                        );
            }
        }

        /**
         * IME_NULL, reported when Enter is pressed without an IME action, sends the text and
         * consumes the event.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_NULL)
            {
                doSend();
                return true;
            }
            return false;
        }

        /**
         * Only rows whose message has geo data react: their geo URI is opened with ACTION_VIEW for
         * another app to show. Other rows do nothing.
         */
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
        {
            Object item = view.getTag();
            if (item instanceof ConversationMessage)
            {
                ConversationMessage msg = (ConversationMessage)item;
                if (msg.hasGeo)
                {
                    Uri uri = Uri.parse(msg.getGeoUri());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                }
            }
        }

        public void onReleaseView()
        {}

        /**
         * A null fix, as after a time-out, sends nothing and shows no message.
         */
        @Override
        public void onLocationPullerResult(LocationPuller puller, Location loc, boolean timedOut)
        {
            if (loc != null)
                doSendLocation(loc);
        }

        /**
         * Returns no view object; this Ui places its widgets into the activity through setView
         * instead.
         */
        @Override
        public View asView()
        {
            return null;
        }

        @Override
        public Activity getActivity()
        {
            return activity;
        }
    }
}

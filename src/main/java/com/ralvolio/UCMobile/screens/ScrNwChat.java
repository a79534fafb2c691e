/*
 * A chat screen for one conversation: it lists the conversation's messages and lets the user type
 * text or share their location. It also clears the unread count when shown and claims lookup
 * broadcasts aimed at its conversation or mailbox. The inner Ui is at once the view, the list
 * adapter and the refresher of that list. Messages are grouped into chains of consecutive
 * same-direction, non-geo messages, and within a chain, messages less than a minute from a block's
 * first message share one text block. Sending builds an outgoing message, hands it to rt.umst by
 * destination kind, appends it to conversation.messages and broadcasts MessageConversationUpdated,
 * whose handler regroups and redraws the list on the UI thread.
 */
package com.ralvolio.UCMobile.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.LocationPuller;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.chats.Conversation;
import com.ralvolio.UCMobile.chats.ConversationDestinationBroadcast;
import com.ralvolio.UCMobile.chats.ConversationDestinationGroup;
import com.ralvolio.UCMobile.chats.ConversationDestinationLantalk;
import com.ralvolio.UCMobile.chats.ConversationDestinationMailbox;
import com.ralvolio.UCMobile.chats.ConversationMessage;
import com.ralvolio.UCMobile.chats.ConversationMessageLantalkOutgoing;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageContextMenu;
import com.ralvolio.UCMobile.messages.MessageConversationRead;
import com.ralvolio.UCMobile.messages.MessageConversationUiLookup;
import com.ralvolio.UCMobile.messages.MessageConversationUpdated;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.UiRef;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.ArrayList;
import java.util.Vector;

public class ScrNwChat extends ScrNw {

    /**
     * The conversation shown by this screen; the inner Ui reads its destination and appends to and
     * clears its messages list directly, so both work on this one instance.
     */
    private Conversation conversation;
    public ScrNwChat(Rt rt, Conversation conversation) {
        super(rt);
        this.conversation = conversation;
    }

    /**
     * Each call builds a fresh Ui, which inflates its own layout and regroups the messages, while
     * the conversation itself stays on the screen object.
     */
    @Override
    protected UCScreen.IView createView(ActivityMain activity) {
        return new Ui(activity);
    }

    @Override
    public void onMessage(Message message) {
        // The base class sees every message first; only two kinds get extra handling here.
        super.onMessage(message);
        if (message instanceof MessageScreenShown) {
            // Clears and broadcasts only when something was unread, so showing the screen again
            // does not send repeated read notices.
            if (conversation.unread > 0) {
                conversation.unread = 0;
                rt.uiStackSendMessage(MessageConversationRead.create(conversation));
            }
        } else if (message instanceof MessageConversationUiLookup) {
            UCContactRuntime mbx = mbx();
            // A lookup travels the UI stack and this screen claims it by writing itself into the
            // message. It matches when the conversation is the same object (identity, not equals),
            // or when this is a mailbox conversation whose Mailbox equals the requested mailboxNo.
            MessageConversationUiLookup mculBroadcast = (MessageConversationUiLookup) message;
            if (mculBroadcast.conversation == conversation) {
                mculBroadcast.screen = this;
            } else if (mculBroadcast.mailboxNo != null && mbx != null
                    && mculBroadcast.mailboxNo.equals(mbx.Mailbox)) {
                mculBroadcast.screen = this;
            }
        }
    }

    /**
     * Yields the destination typed as a mailbox destination; callers treat null, whether from a
     * missing conversation or another destination kind, as "not a mailbox conversation".
     */
    private ConversationDestinationMailbox destMbx() {
        if (conversation == null) {
            return null;
        } else {
            return Convert.tryCast(conversation.dest, ConversationDestinationMailbox.class);
        }
    }

    /**
     * Mailbox id of the other party, or 0 when there is no mailbox contact; used for the map item
     * and avatar key of incoming messages.
     */
    private long destMbxId() {
        UCContactRuntime mbx = mbx();
        return mbx == null
                ? 0
                : mbx.MailboxID;
    }

    /**
     * Chains destMbx to the contact it carries; null when the destination is not a mailbox or
     * holds no contact.
     */
    private UCContactRuntime mbx() {
        ConversationDestinationMailbox dest = destMbx();
        if (dest == null) {
            return null;
        } else {
            return dest.mbx;
        }
    }

    /**
     * Returns an empty string rather than null when there is no conversation or destination.
     */
    @Override
    public String title() {
        if (conversation == null || conversation.dest == null) {
            return "";
        } else {
            return conversation.dest.toString();
        }
    }

    /**
     * One object serves as the screen view, the ListView's adapter, the Runnable that rebuilds and
     * redraws the list, the avatar picture callback, the location callback and the context-menu
     * builder, so all of them share the fields below.
     */
    protected class Ui extends UCScreen.Ui implements ListAdapter, Runnable
            , UmPictureLoader.IUmPicureConsumer, LocationPuller.IResult, View.OnCreateContextMenuListener {
        /**
         * Holds the ListView's observers; notifyChanged in run() is what makes the list redraw
         * after messages change.
         */
        private final DataSetObservable observable = new DataSetObservable();
        private LayoutInflater factory;
        private ViewGroup viewGroup;
        private ImageButton buttonSend;
        private EditText editText;
        private ListView list;
        /**
         * Chain heads built by calcGrouppedMessages. The adapter counts and indexes this list, not
         * conversation.messages, so it has to be rebuilt whenever messages are added or removed.
         */
        private Vector<ConversationMessage> messagesGroupped;

        public Ui(ActivityMain activity) {
            super(activity);
            conversation.updateRecentItem();
            factory = LayoutInflater.from(activity);
            viewGroup = (ViewGroup) factory.inflate(R.layout.layout_chat, null, false);
            editText = (EditText) viewGroup.findViewById(R.id.input_field);
            editText.setHint(rc.str(R.string.STR_TYPE_INST_MSG_HERE));
            // Any editor action, such as the keyboard's send or done key, triggers a send and is
            // reported as handled.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    doSend();
                    return true;
                }
            });
            buttonSend = (ImageButton) viewGroup.findViewById(R.id.send_button);
            buttonSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSend();
                }
            });
            // Grouping must run before setAdapter, because getCount reads messagesGroupped and the
            // vector is still null until this call.
            if (useGroups()) {
                calcGrouppedMessages();
            }
            list = (ListView) viewGroup.findViewById(R.id.list);
            // Always-scroll transcript mode keeps the newest row in view as the list grows.
            list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            list.setAdapter(this);
            // Delayed by 50 ms so the selection runs after the list has been laid out; asking for
            // position getCount(), past the last index, pulls the list to its end.
            list.postDelayed(new Runnable() {
                @Override
                public void run() {
                    list.setSelection(getCount());
                }
            }, 50);
            // Registers the list with the activity's context-menu handling; the items themselves
            // are built by onCreateContextMenu when a MessageContextMenu arrives.
            this.activity.registerForContextMenu(this.list);
            // A plain tap opens the same context menu as a long press, for the tapped row.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    final ConversationMessage msg = (ConversationMessage) view.getTag();
                    list.showContextMenuForChild(view);
                }
            });
        }

        /**
         * Fixed to true, so the grouped branches are the ones taken in the constructor, the
         * adapter methods, getView and run().
         */
        private boolean useGroups() {
            return true;
        }

        private ClipboardManager getClipboardManager() {
            return (ClipboardManager) rt.getSystemService(ActivityMain.CLIPBOARD_SERVICE);
        }

        /**
         * Opens a map screen with a single pin. Outgoing pins are titled as "me" and use the own
         * mailbox id from rt.umst (0 when absent), incoming pins use the destination's text and
         * destMbxId(); the snippet is derived from the message time.
         */
        private void showGeo(ConversationMessage msg) {
            ScrNwMap.Item item = new ScrNwMap.Item();
            item.latitude = msg.lat;
            item.longitude = msg.lon;
            item.title = msg.outgoing ? rt.rc.str(R.string.IDS_ME): conversation.dest.toString();
            item.mailboxId = msg.outgoing
                    ? (rt.umst == null ? 0 : rt.umst.mailboxId)
                    : destMbxId();
            item.snippet = ScrNwMap.Item.getTimeDescription(rc, msg.time);
            ArrayList<ScrNwMap.Item> items = new ArrayList<ScrNwMap.Item>(1);
            items.add(item);
            rt.uiStackPush(new ScrNwMap(rt, items, conversation.toString()));
        }

        /**
         * A geo message copies only its geo URI. Otherwise the tapped head's whole chain is
         * written out: each block starts with a bracketed header line, the first filled from the
         * title template with %s as the sender and %t as the time, later ones showing only the
         * time, and each text sits on its own line.
         */
        private void messageToClipboard(ConversationMessage msg) {
            String text;
            if (msg.hasGeo) {
                text = msg.getGeoUri();
            } else {
                StringBuilder sb = new StringBuilder();
                String other = msg.outgoing ? rt.rc.str(R.string.IDS_ME) : conversation.dest.toString();
                String titleTemplate = rt.rc.str(R.string.STR_CHAT_MSG_TITLE_TEMPLATE);
                ArrayList<ConversationMessage> chain = msg.getChain();
                for (int i = 0; i < chain.size(); i++) {
                    ConversationMessage chained = chain.get(i);
                    String time = com.ralvolio.UCMobile.ui.Ui.formatTime(chained.time.getTime(), rt.hours24);
                    sb.append('(');
                    if (i == 0) {
                        sb.append(titleTemplate.replace("%s", other).replace("%t", time));
                    } else {
                        sb.append(time);
                    }
                    sb.append(')');
                    sb.append('\n');
                    sb.append(chained.text);
                    sb.append('\n');
                    // Later messages within 60000 ms of the block's first message join it without
                    // a header; the gap is measured from chained, not from the previous message.
                    // Example: times 10:00:00, 10:00:40, 10:01:30 give one block with two texts
                    // (40 s gap) and a new header for the third (90 s from the block start).
                    while (i+1 < chain.size() && chain.get(i+1).time.getTime() - chained.time.getTime() < 60000) {
                        sb.append(chain.get(i+1).text);
                        sb.append('\n');
                        i++;
                    }
                }
                text = sb.toString();
            }
            getClipboardManager().setText(text);
            rt.ntf().showToast(true, rt.rc.str(R.string.STR_TEXT_COPIED_CLIPBOARD), R.drawable.nw_modify32);
        }

        /**
         * Rebuilds messagesGroupped in one pass over conversation.messages; after each inner loop
         * i already points at the first message of the next group.
         */
        private void calcGrouppedMessages() {
            Vector<ConversationMessage> originalMessages = conversation.messages;
            messagesGroupped = new Vector<ConversationMessage>(originalMessages.size());
            // the inner loop leaves i at the first message of the next group
            for (int i = 0; i < originalMessages.size();) {
                ConversationMessage m1 = originalMessages.get(i);
                // Resetting the head's chain keeps a message that was a head in an earlier rebuild
                // from carrying its old links into this one.
                m1.resetChain();
                messagesGroupped.add(m1);
                for (i++; i < originalMessages.size(); i++) {
                    ConversationMessage m2 = originalMessages.get(i);
                    // A group ends on a change of direction, and any geo message stands alone
                    // whether it is the head or the next one. Example: out, out, in, geo, in gives
                    // four heads: the first out with the second linked, then in, geo and in.
                    if (m2.outgoing != m1.outgoing || m2.hasGeo || m1.hasGeo) {
                        break;
                    }
                    m1.addChainLink(m2);
                }
            }
        }

        /**
         * Asks for confirmation first; only the positive button goes on to prepareLocation, while
         * cancel just dismisses the dialog.
         */
        private void doLocationShare() {
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setTitle(rt.rc.str(R.string.IDS_GEO_SHARE_TITLE))
                    .setIcon(Rt.image(activity, R.drawable.nw_map32))
                    .setMessage(rt.rc.str(R.string.IDS_GEO_SHARE_CONFIRM))
                    .setPositiveButton(rt.rc.str(R.string.IDS_GEO_SHARE)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prepareLocation();
                                }
                            })
                    .setNegativeButton(rt.rc.str(R.string.IDS_MNU_CANCEL), null);
            dlg.show();
        }

        /**
         * Prefers the location cached in rt when it is at most 70 seconds old; otherwise it starts
         * a LocationPuller, whose result arrives later through onLocationPullerResult.
         */
        private void prepareLocation() {
            long lastAccuredTime = rt.locLastAccuredTime;
            Location last = rt.locLastAccured;
            if (last != null && System.currentTimeMillis() - lastAccuredTime > 70000) {
                last = null; // don't use OLD locations
            }
            if (last != null) {
                doSendLocation(last);
            } else {
                try {
                    LocationPuller puller = new LocationPuller(activity, rt, this);
                    // A started puller means the send happens later, so the method leaves without
                    // any error toast.
                    if (puller.start()) {
                        return;
                    } else {
                        rt.ntf().showToast(false, rt.rc.str(R.string.IDS_GEO_DETECT_ERR), R.drawable.error_48);
                    }
                } catch (Exception e) {}
            }
            // Reached with last null only when no puller could be started; after a failed start
            // both the short and the detailed error toasts appear, while after an exception only
            // the detailed one does.
            if (last == null) {
                rt.ntf().showToast(false, rt.rc.str(R.string.IDS_GEO_DETECT_ERR_DETAILS), R.drawable.error_48);
            }
        }

        @Override
        public void onLocationPullerResult(LocationPuller puller, Location loc, boolean last) {
            // Every non-null location received is sent; the last flag is not consulted, and a null
            // location is ignored.
            if (loc != null) {
                doSendLocation(loc);
            }
        }

        /**
         * A geo message takes the same path as typed text, with a fixed localized text next to the
         * coordinates.
         */
        private void doSendLocation(Location location) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            ConversationMessageLantalkOutgoing newMsg = new ConversationMessageLantalkOutgoing(rt);
            newMsg.text = rt.rc.str(R.string.IDS_GEO_SENT);
            newMsg.setGeo(lat, lon);
            doSendInt(newMsg);
        }
        /**
         * Empty input returns without touching the field; otherwise the field is cleared before
         * trimming, so input of only spaces is discarded and nothing is sent.
         */
        private void doSend() {
            String inputText = editText.getText().toString();
            if (inputText.length() == 0) {
                return;
            }
            editText.setText("");
            inputText = inputText.trim();
            if (inputText.length() == 0) {
                return;
            }
            ConversationMessageLantalkOutgoing newMsg = new ConversationMessageLantalkOutgoing(rt);
            newMsg.text = inputText;
            doSendInt(newMsg);
        }

        /**
         * Sets the other party's name, copies the SMS switch from a lantalk destination, then
         * sends by destination kind: a mailbox contact, a group or a broadcast. The network send
         * needs rt.umst, but the timeline entry, the local append and the update broadcast happen
         * without it too.
         */
        private void doSendInt(ConversationMessageLantalkOutgoing newMsg) {
            UCContactRuntime mbx = mbx();
            if (mbx != null) {
                newMsg.otherParty = mbx().getFriendlyName();
            } else {
                newMsg.otherParty = conversation.dest.toString();
            }
            ConversationDestinationLantalk desttalk = Convert.tryCast(conversation.dest, ConversationDestinationLantalk.class);
            if (desttalk != null) {
                newMsg.smsUsed = desttalk.userSwitchSms;
            }
            if (mbx != null) {
                if (rt.umst != null) {
                    rt.umst.UCSendLanTalk(mbx.Mailbox, newMsg.toSendingString(), newMsg.smsUsed, false, !rt.isSendingGlobalUtf8());
                }
                rt.getTimeline().addChatMessage(UniListItem.translateMailboxColor(mbx), mbx.MailboxID, mbx.Mailbox, mbx.getFullName(), false, newMsg.text);
            } else if (conversation.dest instanceof ConversationDestinationGroup) {
                ConversationDestinationGroup dest = (ConversationDestinationGroup) conversation.dest;
                if (rt.umst != null) {
                    rt.umst.UCSendLanTalkGroup(dest.group.Id, newMsg.toSendingString(), newMsg.smsUsed, false, !rt.isSendingGlobalUtf8());
                }
                rt.getTimeline().addChatMessageGroup(dest.group.Name, dest.group.Id, newMsg.text);
            } else if (conversation.dest instanceof ConversationDestinationBroadcast) {
                if (rt.umst != null) {
                    rt.umst.UCSendLanTalkBroadcast(newMsg.toSendingString(), newMsg.smsUsed, false, !rt.isSendingGlobalUtf8());
                }
                rt.getTimeline().addChatMessageBroadcast(newMsg.text);
            }
            // Appending and then broadcasting MessageConversationUpdated leads to the handler
            // below, which regroups and redraws through run().
            conversation.messages.add(newMsg);
            rt.uiStackSendMessage(MessageConversationUpdated.create(conversation));
        }

        @Override
        public View asView() {
            return viewGroup;
        }

        /**
         * Screen lifecycle and menu events reach the Ui as messages rather than as activity
         * callbacks.
         */
        @Override
        public void onMessage(Message message) {
            if (message instanceof MessageScreenShown) {
                // The input gets focus when the screen is shown, and the keyboard is hidden when
                // the screen is popped.
                UiRef.startEdit(editText);
            } else if (message instanceof MessageUiStackPop){
                UiRef.hideKeyboard(editText);
            } else if (message instanceof MessageContextMenu) {
                MessageContextMenu mcm = (MessageContextMenu) message;
                this.onCreateContextMenu(mcm.menu, mcm.v, mcm.menuInfo);
            } else if (message instanceof MessageOptionMenu) {
                MessageOptionMenu mom = (MessageOptionMenu) message;
                // The menu is built anew for each MessageOptionMenu; the call item appears only
                // when the conversation has a mailbox contact.
                UCContactRuntime mbx = mbx();
                if (mbx != null) {
                    mom.menu.add(rt.rc.str(R.string.IPHONE_STR022)).setIcon(R.drawable.nw_call32)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // The contact is looked up again at click time rather than
                                    // captured when the menu was built.
                                    rt.dialer(activity).showDialFrom(mbx());
                                    return true;
                                }
                            }).setNumericShortcut('1').setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
                mom.menu.add(rt.rc.str(R.string.IDS_MNU_LOGCLEAR)).setIcon(R.drawable.eraser)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Empties the conversation's own list; run() then regroups the now
                                // empty list and redraws it.
                                conversation.messages.clear();
                                run();
                                return true;
                            }
                        });
                mom.menu.add(rt.rc.str(R.string.IDS_GEO_SHARE_TITLE))
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                doLocationShare();
                                return true;
                            }
                        });
                // The SMS toggle exists only for lantalk destinations. Checking it flips the flag
                // stored on the destination, which doSendInt reads for later messages, and the
                // item is disabled when a mailbox contact lacks SMS.
                final ConversationDestinationLantalk destLantalk = Convert.tryCast(
                        conversation.dest, ConversationDestinationLantalk.class);
                if (destLantalk != null) {
                    mom.menu.add(rt.rc.str(R.string.IDS_SMS))
                            .setCheckable(true)
                            .setChecked(destLantalk.userSwitchSms)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    item.setChecked(!item.isChecked());
                                    destLantalk.userSwitchSms = item.isChecked();
                                    return true;
                                }
                            }).setEnabled(mbx == null || mbx.SMS);
                }
            } else if (message instanceof MessageConversationUpdated) {
                // Posted to the UI thread because run() rebuilds the adapter's data and notifies
                // the ListView.
                activity.runOnUiThread(this);
            } else if (message instanceof MessageMailboxChanged) {
                MessageMailboxChanged mmc = (MessageMailboxChanged) message;
                // An identity check: only a change to this conversation's own contact causes a
                // redraw.
                if (mbx() == mmc.mailbox) {
                    activity.runOnUiThread(this);
                }
            }
        }

        // implementation of ListAdapter - begin
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
        }

        /**
         * Counts chain heads, so one row can stand for several messages.
         */
        @Override
        public int getCount() {
            return useGroups() ? messagesGroupped.size(): conversation.messages.size();
        }

        @Override
        public Object getItem(int position) {
            return useGroups() ? messagesGroupped.get(position): conversation.messages.get(position);
        }

        /**
         * Row ids are the head message's id, which is what hasStableIds returning true promises
         * the ListView.
         */
        @Override
        public long getItemId(int position) {
            return useGroups() ? messagesGroupped.get(position).id: conversation.messages.get(position).id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * convertView is reused only when it is a RelativeLayout; anything else, null included,
         * gets a freshly inflated row. In grouped mode a new row also hides the single description
         * and text views and shows the stack container instead.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConversationMessage msg = (ConversationMessage) getItem(position);
            View result = convertView;
            if (!(result instanceof RelativeLayout)) {
                result = factory.inflate(R.layout.chat_list_item, null, false);
                if (useGroups()) {
                    TextView descr = (TextView) result.findViewById(R.id.description);
                    TextView text = (TextView) result.findViewById(androidx.media.R.id.text);
                    descr.setVisibility(View.GONE);
                    text.setVisibility(View.GONE);
                    result.findViewById(R.id.stack).setVisibility(View.VISIBLE);
                }
            }
            // the returned view will be reused by the list - so the tag needs to be reset
            result.setTag(msg);
            final ImageView pictureLeft = (ImageView) result.findViewById(R.id.pictureLeft);
            final ImageView pictureRight = (ImageView) result.findViewById(R.id.pictureRight);
            // Incoming messages show the avatar on the left, outgoing ones on the right; the other
            // side is hidden so a recycled row never keeps the previous side's picture.
            pictureLeft.setVisibility(msg.outgoing ? View.GONE: View.VISIBLE);
            pictureRight.setVisibility(msg.outgoing ? View.VISIBLE: View.GONE);
            final ImageView pictureView = msg.outgoing ? pictureRight: pictureLeft;
            String otherText = msg.outgoing ? rt.rc.str(R.string.IDS_ME): conversation.dest.toString();
            // Mailbox conversations load a picture keyed by the mailbox id as a string, and the
            // view is tagged with that key so onPicture can drop results that arrive after the row
            // was rebound. Other destinations show the destination's fixed image resource.
            if (conversation.dest instanceof ConversationDestinationMailbox) {
                String mbxId = String.valueOf(msg.outgoing
                        ? (rt.umst == null ? 0 : rt.umst.mailboxId)
                        : destMbxId());
                pictureView.setTag(mbxId);
                pictureView.setImageBitmap(rt.getImage(1, mbxId, otherText, 2, false, this, pictureView, mbxId));
            } else {
                pictureView.setImageResource(conversation.dest.getImageId());
            }
            String titleTemplate = rt.rc.str(R.string.STR_CHAT_MSG_TITLE_TEMPLATE);
            if (useGroups()) {
                LinearLayout stack = (LinearLayout) result.findViewById(R.id.stack);
                // All child views are removed and rebuilt on each bind, so a recycled row never
                // shows lines from a previous chain.
                stack.removeAllViews(); // recycle will happen in this loop
                ArrayList<ConversationMessage> chain = msg.getChain();
                // Each block yields an italic header and a text view: the first header uses the
                // title template with sender and time, later headers only the time. Blocks merge
                // messages within 60 seconds of their first message, the same rule
                // messageToClipboard uses for copying.
                for (int i = 0; i < chain.size(); i++) {
                    ConversationMessage m1 = chain.get(i);
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp1.setMargins(10, 0, 10, 0);
                    TextView descr2 = new TextView(activity);
                    descr2.setLayoutParams(lp1);
                    descr2.setTypeface(descr2.getTypeface(), Typeface.ITALIC);
                    TextView text2 = new TextView(activity);
                    text2.setLayoutParams(lp1);
                    String timeStr = com.ralvolio.UCMobile.ui.Ui.formatTime(m1.time.getTime(), rt.hours24);
                    if (i == 0) {
                        timeStr = titleTemplate.replace("%s", otherText).replace("%t", timeStr);
                    }
                    descr2.setText(timeStr);
                    StringBuilder sb = new StringBuilder();
                    sb.append(m1.text);
                    while (i+1 < chain.size() && chain.get(i+1).time.getTime() - m1.time.getTime() < 60000) {
                        sb.append('\n');
                        sb.append(chain.get(i+1).text);
                        i++;
                    }
                    // Linkify.ALL makes web URLs, e-mail addresses, phone numbers and map
                    // addresses in the text clickable.
                    text2.setAutoLinkMask(Linkify.ALL);
                    text2.setLinksClickable(true);
                    text2.setText(sb.toString());
                    stack.addView(descr2);
                    stack.addView(text2);
                }

            } else {
                TextView descr = (TextView) result.findViewById(R.id.description);
                TextView text = (TextView) result.findViewById(androidx.media.R.id.text);
                String timeStr = com.ralvolio.UCMobile.ui.Ui.formatTime(msg.time.getTime(), rt.hours24);
                descr.setText(titleTemplate.replace("%s", otherText).replace("%t", timeStr));
                text.setAutoLinkMask(Linkify.ALL);
                text.setLinksClickable(true);
                text.setText(msg.text);
            }
            return result;
        }

        @Override
        public int getItemViewType(int position) {
            // A single row type, matching the count of 1 below, so any recycled row can be rebound
            // to any position.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }
        // implementation of ListAdapter - end

        // implementation of IUmPicureConsumer - begin
        @Override
        public void onPicture(UmPictureLoader loader, int pictureType, String imageId
                , final Bitmap bmp, Object requestTarget, Object requestTag) {
            // A result is applied only to an ImageView whose tag is still the same object passed
            // as the request tag; getView retags each bind, so a late picture for a rebound row is
            // dropped. The bitmap is set through runOnUiThread, as the callback is not assumed to
            // run on the UI thread.
            final ImageView img = Convert.tryCast(requestTarget, ImageView.class);
            if (img == null) {
                return;
            }
            if (img.getTag() != requestTag) {
                return;  // request view is obsolete
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    img.setImageBitmap(bmp);
                }
            });
        }
        // implementation of IUmPicureConsumer - end

        @Override
        public void onReleaseView() {
        }

        /**
         * Regroups the messages and notifies the observers; callers run it on the UI thread,
         * either through runOnUiThread or from a menu click.
         */
        @Override
        public void run() {
            if (useGroups()) {
                calcGrouppedMessages();
            }
            // Without this notification the ListView would keep showing the old rows and count.
            observable.notifyChanged(); // redraw the list
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // For a long press on the list, the pressed row comes from the menu info's targetView,
            // and the message is read from the tag getView set on that row; without a tagged view
            // no items are added.
            if (v == list && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;
                if (ai.targetView != null) {
                    v = ai.targetView;
                }
            }
            final ConversationMessage msg = (ConversationMessage) v.getTag();
            if (msg == null) {
                return;
            }
            // Copy is offered for every row and copies the head's whole chain, while Show on map
            // is added only for geo messages.
            menu.add(rc.str(R.string.IDS_ACT_COPY)).setIcon(R.drawable.nw_modify32)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            messageToClipboard(msg);
                            return true;
                        }
                    });
            if (msg.hasGeo) {
                menu.add(rc.str(R.string.STR_SHOW_ON_MAP)).setIcon(R.drawable.nw_map32)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                showGeo(msg);
                                return true;
                            }
                        });
            }
        }
    }
}

/*
 * Shows the conversations in rt.conversations as a list whose first row starts a new conversation
 * and whose other rows are one conversation each. The inner Ui view is its own list adapter and
 * click listener. getView builds a mailbox row for mailbox conversations and a plain cell
 * otherwise, and onItemClick opens the conversation or starts a new one. Messages are handled on
 * the UI thread: additions, removals and changes to a mailbox used by a conversation re-set the
 * adapter to rebuild the list. A new conversation comes from a mailbox search, and mailbox
 * pictures arrive later through onPicture.
 */
package com.ralvolio.UCMobile;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.chats.Conversation;
import com.ralvolio.UCMobile.chats.ConversationDestinationMailbox;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageConversation;
import com.ralvolio.UCMobile.messages.MessageConversationAdded;
import com.ralvolio.UCMobile.messages.MessageConversationRemoved;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.MailboxListItem;

import java.util.Vector;

// ЧАТЫ
class ScrConversations extends UCScreen {

    public ScrConversations(Rt rt) { super(rt); }

    public String title() { return rt.rc.str(R.string.ANDROID_STR_CONVERSATIONS); }

    protected IView createView(ActivityMain a) { return new Ui(a); }

    // ===========================================================================================

    class Ui extends ScrListView implements AdapterView.OnItemClickListener, ListAdapter, MbxSearch.ICaller, UmPictureLoader.IUmPicureConsumer {
        
        ButtonExt btnCreate;
        /**
         * Cleared on the first MessageScreenShown, so the automatic new-conversation search for an
         * empty list happens at most once per Ui.
         */
        boolean shownFirstTime = true;
        UcListView list = this;
        String offlineSuffix = ", " + rt.rc.str(R.string.IDS_STA_CNT_OFFLINE);

        // ---------------------------------------------------------------------------------------

        public Ui(ActivityMain a) {
            super(a);
            list.setOnItemClickListener(this);
            // registerDataSetObserver ignores observers, so the list is never told about data
            // changes; the code refreshes it by calling setAdapter again, as onMessage does.
            list.setAdapter(this);
        }

        public void createNew() {
            // Opens a mailbox search with this Ui as caller; the chosen mailboxes come back
            // through mailboxSearchValidate and mailboxSearchResult.
            rt.uiStackPush(new MbxSearch(rt, this, rt.rc.str(R.string.ANDROID_STR_NEW_CONVERSATION), 1, null, true), true);
        }

        public void onItemClick(AdapterView<?> ad, View view, int position, long id) {
            list.rememberPressed(view);
            // Mailbox rows carry their conversation under tag2 from getView; a null tag leads to
            // creating a new conversation.
            Conversation c = (Conversation)view.getTag(R.id.tag2);
            if (c == null) createNew();
            else rt.uiStackPush(new ScrLantalkOld(rt, c), true);
        }

        // -----------------------------------------------------------------------------------

        public void onMessage(Message msg) {
            super.onMessage(msg);
            // Only these three message types are acted on; the list work is posted to the UI
            // thread because it touches views.
            if (msg instanceof MessageScreenShown || msg instanceof MessageConversation || msg instanceof MessageMailboxChanged)
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (msg instanceof MessageScreenShown) {
                            if (shownFirstTime) {
                                shownFirstTime = false;
                                // With no conversations on the first show, the search for a new
                                // one opens at once.
                                if (rt.conversations.size() == 0) createNew();
                            }
                        } else if (msg instanceof MessageConversation) {
                            if (msg instanceof MessageConversationAdded) list.setAdapter(Ui.this);
                            else if (msg instanceof MessageConversationRemoved) list.setAdapter(Ui.this);
                        } else if (msg instanceof MessageMailboxChanged) {
                            MessageMailboxChanged m = (MessageMailboxChanged)msg;
                            for (int i = 0; i < rt.conversations.size(); ++i) {
                                Conversation c = rt.conversations.get(i);
                                // The changed mailbox is matched by reference; one match is enough
                                // to rebuild, so the loop stops there.
                                if (c.dest instanceof ConversationDestinationMailbox && ((ConversationDestinationMailbox)c.dest).mbx == m.mailbox) { list.setAdapter(Ui.this); break; }
                            }
                        }
                    }
                });
        }

        // -----------------------------------------------------------------------------------

        public int getCount() { return 1 + rt.conversations.size(); }
        /**
         * Like getView, this skips the "create new" row, so its index matches the displayed row;
         * the "create new" row itself has no conversation and gives null.
         */
        public Object getItem(int pos) { return pos == 0 ? null : rt.conversations.get(pos - 1); }
        public boolean hasStableIds() { return false; }

        public View getView(int pos, View v, ViewGroup parent) {

            // Row 0 is always the create row, built fresh each time and never recycled.
            if (pos == 0) return new LinearLayoutCell(activity, R.drawable.view_50, rt.rc.str(R.string.ANDROID_STR_CREATE_NEW), null);

            // Rows are shifted by one for the create row, e.g. row 3 shows conversations index 2.
            Conversation c = rt.conversations.get(pos - 1);

            if (!(c.dest instanceof ConversationDestinationMailbox))
                return new LinearLayoutCell(activity, c.getImage(), c.toString(), c);

            UCContactRuntime mbx = ((ConversationDestinationMailbox)c.dest).mbx;

            // Only a recycled MailboxListItem is reused; since getViewTypeCount reports one type,
            // the offered view may be another cell, and then a new item is inflated.
            MailboxListItem n = (v != null && v instanceof MailboxListItem) ? (MailboxListItem)v : null;
            if (n == null) n = (MailboxListItem)LayoutInflater.from(getContext()).inflate(R.layout.mailbox_list_item, parent, false);
            // The flag alternates by conversation index: row 1 (index 0) gives true, row 2 gives
            // false. The picture request passes this Ui as consumer, the row as context and mbx,
            // which onPicture receives back; a null mailbox makes no request.
            n.set(mbx, mbx == null ? null : rt.getImage(1, String.valueOf(mbx.MailboxID), 2, false, this, n, mbx), ((pos - 1)&1) == 0, offlineSuffix);
            n.setTag(R.id.tag2, c); // Let's use 2nd tag, so that we don't interfere with PctureLoader.
            return n;

        }

        public boolean areAllItemsEnabled() { return true; }
        public boolean isEnabled(int arg0) { return true; }

        public void registerDataSetObserver(android.database.DataSetObserver observer) {}
        public void unregisterDataSetObserver(android.database.DataSetObserver observer) {}

        public int getItemViewType(int position) { return 0; }
        public int getViewTypeCount() { return 1; }
        /**
         * Never empty, because the create row is always counted by getCount.
         */
        public boolean isEmpty() { return false; }

        /**
         * Ids are just positions, which is why hasStableIds reports false.
         */
        public long getItemId(int pos) { return pos; }

        // -----------------------------------------------------------------------------------

        public void mailboxSearchResult(Vector<UCContactRuntime> mbx, MbxSearch search, Object context, long companyID, int subject) {
            // Only the first selected mailbox is used; an empty result does nothing.
            if (mbx.size() > 0) ConversationUiFactory.tryToShow(mbx.get(0), rt, false, true);
        }

        public String mailboxSearchValidate(Vector<UCContactRuntime> mbx, MbxSearch search, Object context, long companyID, int subject) {
            if (mbx.size() > 0) {
                UCContactRuntime c = mbx.get(0);
                // A mailbox that is neither logged in nor SMS-capable is refused with this
                // message; returning null accepts the selection.
                if (!c.LoggedIn && !c.SMS) return rt.rc.str(R.string.IPHONE_STR143);
            }
            return null;
        }

        // -----------------------------------------------------------------------------------

        public void onPicture(UmPictureLoader l, int in, String key, final Bitmap bmp, Object context, final Object mbx) {
            // A failed load gives no bitmap and leaves the row as it is.
            if (bmp == null) return;
            final MailboxListItem n = (MailboxListItem)context;
            // The row may have been reused for another mailbox since the request, so the picture
            // is applied only while the row's tag is still the same object; the check is repeated
            // on the UI thread because the tag can change before the runnable runs.
            if (n.getTag() != mbx) return;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (n.getTag() != mbx) return;
                        n.setImage(bmp, false);
                    } catch (Exception ex) { UcLog.e("ScrListView", ex.toString()); }
                }
            });
        }

    }
}

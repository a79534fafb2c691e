/*
 * Shows a paged list of mailboxes, either the mailboxes of one department or the results of a
 * mailbox search, and opens a mailbox when a row is tapped. refreshList sends a request for the
 * current page through rt.umst. Incoming messages then move loadStage from Requested to Started,
 * append each item, and on the finish message compute pagesTotal and set Loaded. The adapter,
 * toolbar buttons and title are then refreshed on the UI thread. The outer screen holds pageNo,
 * pagesTotal and loadStage, which the inner Ui view reads and changes.
 */
package com.ralvolio.UCMobile;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageMbxList;
import com.ralvolio.UCMobile.messages.MessageMbxListFinished;
import com.ralvolio.UCMobile.messages.MessageMbxListItem;
import com.ralvolio.UCMobile.messages.MessageMbxListStarted;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageSearchMailbox;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxCount;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxFinished;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxItem;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.MailboxListItem;

import java.util.Vector;

class ScrDirectoryContacts extends UCScreen {
    /**
     * Set to true only by the search constructor; refreshList then calls UCSearchMailbox instead
     * of UCListMbx.
     */
    boolean searchMode = false;
    MbxSearch.MbxSearchParams searchParameters;
    /**
     * Rows per page: 25 for a department listing, or taken from the search parameters.
     * setItemsTotal divides by it, so a zero value would throw there.
     */
    int chunkSize;
    Long depId;
    String name;
    /**
     * When non-null, replaces the default directory title built from name.
     */
    String title = null;

    @Override
    public String title() {
        // Example: with title null and name "Sales" this gives the directory string followed by "
        // [Sales]", and the page or loading suffix is appended next.
        String s = title != null ? title : rt.rc.str(R.string.IDS_SCR_DIRECTORY) + " [" + name + "]" ;
        s = s + genPageNoText();
        return s;
    }

    @Override
    protected IView createView(ActivityMain mainActivity) {
        return new Ui(mainActivity);
    }

    /**
     * The view is also its own ListAdapter, so rows come straight from the mailboxes vector filled
     * by the message handlers.
     */
    class Ui extends ScrLinearLayout
            implements IPageNavigation, ListAdapter, AdapterView.OnItemClickListener, ActivityMain.IDialogCreator,
            UmPictureLoader.IUmPicureConsumer {

        Vector<UCContactRuntime> mailboxes = null;
        UcToolBar toolbar;
        UcListView list;
        UcImageButton buttonFolders;
        UcImageButton buttonNavigation;
        UcImageButton buttonNavPrev;
        UcImageButton buttonNavNext;
        /**
         * Nonzero between showNavigator acquiring a dialog id and dialogCreatorCreate consuming
         * it.
         */
        int iddNavigator = 0;
        /**
         * Total row count reported by the start or count message, later turned into pagesTotal.
         */
        long itemsTotal;
        String offlineSuffix = ", " + rt.rc.str(R.string.IDS_STA_CNT_OFFLINE);

        public Ui(ActivityMain mainActivity) {
            super(mainActivity);
            mailboxes = new Vector<UCContactRuntime>();
            addView(toolbar = new UcToolBar(mainActivity));
            addView(list = new UcListView(mainActivity));
            list.setOnItemClickListener(this);
            createTopMenu(mainActivity);
            {
                // Requests the first page as soon as the view exists, since pageNo starts at 1.
                refreshList();
            }
        }
        void createTopMenu(Context context) {
            buttonFolders = new UcImageButton(context);
            buttonFolders.setImageResource(R.drawable.folders_50);
            buttonFolders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaves this screen by popping it off the screen stack.
                    rt.uiStackPop(ScrDirectoryContacts.this);
                }
            });
            // All toolbar buttons start disabled; setButtons enables them once a page is Loaded.
            buttonFolders.setEnabled(false);
            buttonNavigation = new UcImageButton(context);
            buttonNavigation.setImageResource(R.drawable.remotecontrol_50);
            buttonNavigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNavigator();
                }
            });
            buttonNavigation.setEnabled(false);
            buttonNavPrev = new UcImageButton(context);
            buttonNavPrev.setImageResource(R.drawable.navigate_left_50);
            buttonNavPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navRelative(-1);
                }
            });
            buttonNavPrev.setEnabled(false);
            buttonNavNext = new UcImageButton(context);
            buttonNavNext.setImageResource(R.drawable.navigate_right_50);
            buttonNavNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navRelative(1);
                }
            });
            buttonNavNext.setEnabled(false);
            toolbar.addView(buttonFolders);
            toolbar.addView(buttonNavigation);
            toolbar.addView(buttonNavPrev);
            toolbar.addView(buttonNavNext);
        }
        void navRelative(int delta) {
            // May go out of range for a moment; navFinalize clamps it. Example: on page 1, delta
            // -1 gives 0, which is clamped back to 1.
            pageNo += delta;
            navFinalize();
        }
        void navFinalize() {
            checkPageNo();
            refreshList();
        }
        void checkPageNo() {
            // The upper clamp runs first, so while pagesTotal is still 0 pageNo ends at 1 and not
            // 0.
            if (pageNo > pagesTotal)
                pageNo = pagesTotal;
            if (pageNo < 1)
                pageNo = 1;
        }
        void showNavigator() {
            // Stops a second navigator from being requested while one is pending.
            if (iddNavigator != 0)
                return;
            // acquireIdd registers this view as creator, and showDialog then calls
            // dialogCreatorCreate with that same id.
            activity.showDialog(iddNavigator = activity.acquireIdd("ScrDirectoryContact.showNavigator", this));
        }
        void setTitle() {
            activity.setTitle(title());
        }
        void navAbsolute(int pageNo) {
            ScrDirectoryContacts.this.pageNo = pageNo;
            navFinalize();
        }
        public void pageNavigationSelected(int pageNo) {
            // Values below 1 are ignored; values above pagesTotal are clamped later in
            // checkPageNo.
            if (pageNo < 1)
                return;
            navAbsolute(pageNo);
        }
        void setButtons() {
            // While a page is in flight every button is off, so pageNo cannot change in the middle
            // of a load.
            if (loadStage != eLoadStage.Loaded) {
                buttonFolders.setEnabled(false);
                buttonNavigation.setEnabled(false);
                buttonNavPrev.setEnabled(false);
                buttonNavNext.setEnabled(false);
                return;
            }
            checkPageNo();
            buttonFolders.setEnabled(true);
            // Example: pagesTotal 3 and pageNo 1 enables the navigator and Next but disables Prev.
            buttonNavigation.setEnabled(pagesTotal > 1);
            buttonNavPrev.setEnabled(pageNo > 1);
            buttonNavNext.setEnabled(pageNo < pagesTotal);
        }
        public void refreshList() {
            // Item messages are accepted only after the start or count message moves this on to
            // Started.
            loadStage = eLoadStage.Requested;
            mailboxes.clear();
            // The list stays empty until setItemsFinished reattaches this adapter with the
            // complete page.
            list.setAdapter(null);
            if (searchMode) {
                // Searches by mailbox number range and first and last name, sorted by mailbox
                // number, for page pageNo of chunkSize rows.
                rt.umst.UCSearchMailbox("",
                        UCConst.SortBy.MailboxNumber,
                        true,
                        pageNo,
                        chunkSize,
                        searchParameters.mbxFrom,
                        searchParameters.mbxTo,
                        searchParameters.fname,
                        searchParameters.lname,
                        true);
            }
            else {
                rt.umst.UCListMbx(depId, UCConst.SortBy.MailboxNumber,
                        true,
                        pageNo,
                        chunkSize);
            }
            setTitle();
            setButtons();
        }

        /**
         * Observers are not kept; new data is shown by setting the adapter again rather than by
         * notifying observers.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getCount() {
            return mailboxes.size();
        }

        @Override
        public Object getItem(int i) {
            return mailboxes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return ((UCContactRuntime)getItem(i)).MailboxID;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are MailboxID values, which identify a mailbox whatever its row position.
            return true;
        }

        @Override
        public View getView(int itemNo, View convertView, ViewGroup parent) {
            MailboxListItem line;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                line = (MailboxListItem)inflater.inflate(R.layout.mailbox_list_item, parent, false);
                convertView = line;
            }
            else if (convertView instanceof MailboxListItem) {
                line = (MailboxListItem) convertView;
            }
            else {
                // A recycled view that is not a MailboxListItem is returned unchanged.
                return convertView;
            }
            UCContactRuntime mbx = (UCContactRuntime)getItem(itemNo);
            // Even rows get the alternate shading: row 0 is alt, row 1 is not.
            boolean alt = (itemNo & 1) == 0;
            Bitmap bmp = mbx == null ? null :
                    rt.getImage(1, String.valueOf(mbx.MailboxID), 2, false, this, line, mbx);
            line.set(mbx, bmp, alt, offlineSuffix);
            return convertView;
        }

        @Override
        public int getItemViewType(int i) {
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

        @Override
        public void onMessage(Message msg) {
            // The base handler runs first for every message, before the list-specific cases.
            super.onMessage(msg);
            if (msg instanceof MessageScreenShown) {
                list.unpress();
            } else if (msg instanceof MessageSearchMailbox) {
                if (msg instanceof MessageSearchMailboxItem) {
                    setItem(((MessageSearchMailboxItem) msg).item);
                } else if (msg instanceof MessageSearchMailboxCount) {
                    MessageSearchMailboxCount m = (MessageSearchMailboxCount) msg;
                    // The search count message and the listing start message both open the Started
                    // stage and record the total.
                    loadStage = eLoadStage.Started;
                    itemsTotal = m.count;
                } else if (msg instanceof MessageSearchMailboxFinished) {
                    setItemsTotal();
                    setItemsFinished();
                }
            } else if (msg instanceof MessageMbxList) {
                if (msg instanceof MessageMbxListItem) {
                    setItem(((MessageMbxListItem) msg).mbx);
                } else if (msg instanceof MessageMbxListStarted) {
                    MessageMbxListStarted m = (MessageMbxListStarted) msg;
                    loadStage = eLoadStage.Started;
                    itemsTotal = m.totalSiz;
                } else if (msg instanceof MessageMbxListFinished) {
                    setItemsTotal();
                    setItemsFinished();
                }
            }
        } // onMessage

        public void setItemsTotal() {
            // Ceiling division. Example: 51 items with chunkSize 25 gives (51 + 24) / 25 = 3
            // pages; 0 items gives 0, which is raised to 1 below.
            long pagesTotal = (itemsTotal + chunkSize - 1) / chunkSize;
            ScrDirectoryContacts.this.pagesTotal = (int)pagesTotal;
            if (ScrDirectoryContacts.this.pagesTotal == 0)
                ScrDirectoryContacts.this.pagesTotal = 1;
        }

        public void setItem(UCContactRuntime mbx) {
            // An item arriving outside Started drops the stage to None, so later items and the
            // finish message are rejected too, and the title shows "...".
            if (loadStage != eLoadStage.Started) {
                loadStage = eLoadStage.None;
                return;
            }
            mailboxes.add(mbx);
        }

        public void setItemsFinished() {
            // A finish message without a preceding start also resets the stage to None, and the
            // page is never shown.
            if (loadStage != eLoadStage.Started) {
                loadStage = eLoadStage.None;
                return;
            }
            loadStage = eLoadStage.Loaded;
            // Attaching the adapter and refreshing the buttons and title are posted to the UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    list.setAdapter(Ui.this);
                    setButtons();
                    setTitle();
                }
            });
        }

        @Override
        public Dialog dialogCreatorCreate(int id) {
            // Only the pending navigator id creates a new dialog; any other id returns the current
            // dlgActive, for example one stored by mailboxSearchDialog.
            if (id == iddNavigator) {
                // Cleared so that showNavigator can request a navigator again.
                iddNavigator = 0;
                dlgActive = new DialogNavigator(activity, rt.rc.str(R.string.IDS_SCR_DIRECTORY), pageNo, pagesTotal, this);
                dlgActive.setOnDismissListener(this);
                rt.uiDialogRegister(dlgActive);
                return dlgActive;
            }
            return dlgActive;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            list.rememberPressed(view);
            // The mailbox opened is the clicked view's tag, not one looked up by position.
            rt.uiStackPush(new ScrMailbox(rt, (UCContactRuntime)view.getTag(), null), true);
        }

        @Override
        public void onPicture(UmPictureLoader source, int status, String callerText, final Bitmap bmp, Object consumerData, Object itemTag) {
            if (bmp == null)
                return;
            final MailboxListItem listItem = (MailboxListItem)consumerData;
            // The row may have been recycled for another mailbox since the request, so the
            // identity check drops stale pictures.
            if (listItem.getTag() != itemTag)
                return;
            final Object mbx = itemTag;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again on the UI thread, because the row can be rebound between
                        // posting and running.
                        if (listItem.getTag() != mbx)
                            return;
                        listItem.setImage(bmp, false);
                    } catch (Exception e) {
                        UcLog.e("ScrGroupContacts", e.toString());
                    }
                }
            });
        }

        public void mailboxSearchDialog(Dialog dialog) {
            dlgActive = dialog;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }
    } // class Ui

    /**
     * pageNo is 1-based; pagesTotal stays 0 until the first finished load.
     */
    int pageNo = 1;
    int pagesTotal = 0;

    /**
     * Normal order is None, Requested, Started, Loaded; an out-of-order item or finish message
     * sends it back to None.
     */
    enum eLoadStage {
        None,
        Requested,
        Started,
        Loaded
    }

    eLoadStage loadStage = eLoadStage.None;

    /**
     * Search mode: the page size and title come from the caller's search setup.
     */
    public ScrDirectoryContacts(Rt rt, MbxSearch.MbxSearchParams searchParameters, String title) {
        super(rt);
        searchMode = true;
        this.searchParameters = searchParameters;
        this.chunkSize = searchParameters.chunkSize;
        this.title = title;
    }

    /**
     * Department mode: the listing of depId uses a fixed page size of 25 rows.
     */
    public ScrDirectoryContacts(Rt rt, Long depId, String name) {
        super(rt);
        this.depId = depId;
        this.name = name;
        chunkSize = 25;
        this.depId = depId;
        this.name = name;
    }
    String genPageNoText() {
        // Example: Loaded with pageNo 2 and pagesTotal 5 gives ": 2/5"; a single page adds
        // nothing, and a load in progress shows the loading string.
        switch (loadStage) {
            case Loaded:
                if (pagesTotal > 1 && pageNo >= 1)
                    return ": " + Integer.toString(pageNo) + "/" + Integer.toString(pagesTotal);
                return "";
            case Requested:
            case Started: return ": " + rt.rc.str(R.string.ANDROID_STR_LOADING);
            case None: return "...";
        }
        return "...";
    }
}

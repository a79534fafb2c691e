/*
 * Screen for picking one or more mailboxes. The user types a name, a mailbox number or a number
 * range, and parseInput turns that text into search parameters. The Ui view then sends one mailbox
 * search request for SEARCH_CHUNK entries. Replies come in as messages: a count that creates the
 * result vector, items appended to it, and a finished marker that hands control to onSearchDoneInt
 * on the UI thread. Results go to ICaller, first for validation and then as the result, after
 * which the screen pops itself. Before any search the list can show recent mailboxes, and tapping
 * one runs a search for exactly that number.
 */
package com.ralvolio.UCMobile;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageNewMetrics;
import com.ralvolio.UCMobile.messages.MessageSearchMailbox;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxCount;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxFinished;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxItem;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ui.MailboxListItem;
import com.ralvolio.UCMobile.ui.UiRef;

import java.util.Vector;

public class MbxSearch extends UCScreen {

    /**
     * With TARGET_MULTIPLE every received item is handed back at once. With TARGET_ONE a result is
     * handed back only for a single match or a tapped row.
     */
    public static final int TARGET_ONE=1, TARGET_MULTIPLE=2;

    public interface ICaller
    {
        /**
         * Returns an error text, which is shown as a toast while the screen stays open, or null to
         * accept the contacts.
         */
        String mailboxSearchValidate(Vector<UCContactRuntime> contacts, MbxSearch screen, Object tag, long totalFound, int max);
        void mailboxSearchResult(Vector<UCContactRuntime> contacts, MbxSearch screen, Object tag, long totalFound, int max);
    }
    ICaller searcher;
    Object tag;
    String title;
    int targetCount = TARGET_ONE;
    boolean allowRecent;
    /**
     * Page size of every typed search request, and the max value passed to ICaller.
     */
    private static final int SEARCH_CHUNK = 25;

    public MbxSearch(Rt rt, ICaller searcher, String title, int targetCount, Object tag, boolean allowRecent) {
        super(rt);
        this.searcher = searcher;
        this.tag = tag;
        this.targetCount = targetCount;
        this.title = title;
        this.allowRecent = allowRecent;
    }

    /**
     * Returns the input unchanged when it is all ASCII digits, "" when any character is not a
     * digit, and null for null; for example "0123" stays "0123" and "12a" gives "".
     */
    public static String numberStripZeroes(String number)
    {
        if (number == null)
            return null;
        if (number.length()==0)
            return "";
        String ret = "";
        for (int i = 0; i < number.length(); i++)
        {
            char c = number.charAt(i);
            if (c < '0' || c > '9')
                return "";
            else
                ret = ret + c;
        }
        if (ret.length() == 0)
            return "0";
        return ret;
    }

    /**
     * True only for a non-empty string of ASCII digits; signs, spaces and other Unicode digits
     * give false.
     */
    public static boolean isNumber(String number)
    {
        if (number == null || number.length() == 0)
            return false;
        for (int i = 0; i < number.length(); i++)
        {
            char c = number.charAt(i);
            if (c < '0' || c >'9')
                return false;
        }
        return true;
    }

    /**
     * Parsed search request; startSearch sends its page, chunkSize, mailbox range and both name
     * parts.
     */
    public static class MbxSearchParams
    {
        public String mbxFrom = "";
        public String mbxTo = "";
        public String fname = "";
        public String lname = "";

        public long depId = -1;

        public int page = 1;
        public int chunkSize = SEARCH_CHUNK;
    }

    /**
     * Tries four readings in this order: "last, first" split at the first comma; a digit range
     * "a-b" where one end may be empty; a single number of at least three digits used as both
     * ends; otherwise words split at the first space into first and last name. Returns null only
     * for empty input.
     */
    public static MbxSearchParams parseInput(final String fname)
    {
        if (fname.length() == 0)
            return null;

        MbxSearchParams ret = new MbxSearchParams();

        int iComma = fname.indexOf(',');
        // Example: "Smith, John" gives lname "Smith" and fname "John"; a comma wins over any dash
        // or digits.
        if (iComma >= 0)
        {
            ret.mbxFrom = "";
            ret.mbxTo = "";
            ret.fname = fname.substring(iComma+1).trim();
            ret.lname = fname.substring(0, iComma).trim();
            return ret;
        }
        {
            int iDash = fname.indexOf('-');
            if (iDash >= 0)
            {
                String sTo = fname.substring(iDash + 1).trim();
                String sFrom = fname.substring(0, iDash).trim();
                boolean toIsNumber = isNumber(sTo);
                boolean fromIsNumber = isNumber(sFrom);
                // Accepted only when at least one end is a number and each end is either a number
                // or empty; "12-ab" or "a-b" fall through to the later rules.
                if ((toIsNumber || fromIsNumber) && (toIsNumber || sTo.length() == 0) && (fromIsNumber || sFrom.length() == 0))
                {
                    ret.mbxFrom = numberStripZeroes(sFrom);
                    ret.mbxTo = numberStripZeroes(sTo);
                    // A range needs an end of three or more digits. For example "5-9" falls
                    // through, is not a plain number, and ends up as fname "5-9".
                    if (ret.mbxFrom.length() >= 3 || ret.mbxTo.length() >= 3)
                    {
                        boolean swap;
                        // Orders the ends numerically without parsing. The longer string is the
                        // larger number, and equal lengths compare as text. For example,
                        // "900-1000" stays as is and "500-300" becomes 300..500. An empty end
                        // stays where it is, so "-500" becomes from "" to "500" and "100-" from
                        // "100" to "".
                        if (ret.mbxTo.length() > 0 && ret.mbxFrom.length() > ret.mbxTo.length())
                            swap = true;
                        else if (ret.mbxFrom.length() == ret.mbxTo.length())
                        {
                            swap = ret.mbxFrom.compareTo(ret.mbxTo) > 0;
                        }
                        else
                            swap = false;
                        if (swap)
                        {
                            String tmp = ret.mbxFrom;
                            ret.mbxFrom = ret.mbxTo;
                            ret.mbxTo = tmp;
                        }
                        ret.fname = "";
                        ret.lname = "";
                        return ret;
                    }
                }
            }
        }
        // Example: "1234" gives from and to both "1234"; "12" is too short and ends up as fname
        // "12".
        if (isNumber(fname))
        {
            String sNum = numberStripZeroes(fname);
            if (sNum.length()>=3)
            {
                ret.mbxTo = ret.mbxFrom = sNum;
                ret.fname = "";
                ret.lname = "";
                return ret;
            }
        }

        // Example: "John Smith" gives fname "John" and lname "Smith"; any further words stay in
        // lname, so "Anna Maria Lee" gives lname "Maria Lee".
        iComma = fname.indexOf(' ');
        if (iComma >= 0)
        {
            ret.lname = fname.substring(iComma+1).trim();
            ret.fname = fname.substring(0, iComma).trim();
            ret.mbxFrom = "";
            ret.mbxTo = "";
        }
        else
        {
            // A single word is searched as the first name only, without trimming.
            ret.fname = fname;
            ret.lname = "";
            ret.mbxFrom = "";
            ret.mbxTo = "";
        }

        return ret;
    }

    @Override
    protected IView createView(final ActivityMain activity) {
        return new Ui(activity);
    }

    @Override
    public String title() {
        return title;
    }

    /**
     * The screen layout and also the list's adapter. The adapter serves recent mailboxes while p
     * is null and allowRecent is set, and the found items otherwise.
     */
    class Ui extends ScrLinearLayout implements ListAdapter, AdapterView.OnItemClickListener, View.OnKeyListener, UmPictureLoader.IUmPicureConsumer
    {
        UcListView list;
        TextViewExt textNotes;
        UcImageButton buttonSearch;
        UcEditText inputSearch;
        UcLinearLayout searchBar;

        /**
         * Null until a search is parsed; reset to null when nothing is found, which switches the
         * list back to recent mailboxes.
         */
        MbxSearchParams p = null;
        long foundCount = 0;
        /**
         * Null until a count message arrives; if a search finishes while it is still null, the
         * search is reported as failed.
         */
        Vector<UCContactRuntime> foundItems = null;
        /**
         * Blocks new searches and row taps until the finished message arrives.
         */
        boolean searchStarted = false;
        String offlineSuffix = ", "+rt.rc.str(R.string.IDS_STA_CNT_OFFLINE);

        public Ui(final ActivityMain activity) {
            super(activity);
            if (allowRecent)
            {
                // Sorted and cut to ten entries before the adapter reads them by position.
                rt.cfg.recentMailboxes.sortRecentItems();
                rt.cfg.recentMailboxes.truncate(10);
            }

            searchBar = new UcLinearLayout(activity);
            searchBar.setWeightSum(1.0f);
            addView(searchBar);

            buttonSearch = new UcImageButton(activity) { public boolean performClick() { startSearch(); return super.performClick(); } };
            buttonSearch.setImageResource(R.drawable.view);
            buttonSearch.setMinimumWidth(40);
            buttonSearch.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            inputSearch = new UcEditText(activity);
            inputSearch.setOnKeyListener(this);
            inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                    startSearch();
                return false;
            }});
            inputSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            inputSearch.setCompoundDrawablesWithIntrinsicBounds(Rt.image(activity, R.drawable.user1), null, null, null);
            inputSearch.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            searchBar.addView(inputSearch);
            searchBar.addView(buttonSearch);

            textNotes = new TextViewExt(activity);
            textNotes.setTextColor(Color.GRAY);
            textNotes.setPadding(20, 10, 20, 0);
            addView(textNotes);

            list = new UcListView(activity);
            list.setOnItemClickListener(this);
            addView(list);

            setList();
        }

        /**
         * Chooses the list content from p and searchStarted: recent items, nothing while a search
         * runs, or the results. The adapter keeps no observers, so setting it again is what makes
         * the list read the new counts.
         */
        private void setList()
        {
            if (p == null)
            {
                //keine Suchfilter? Seznam posledních chat objektů z minulosti
                if (allowRecent && rt.cfg.recentMailboxes.items.size() > 0)
                {
                    textNotes.setText(rt.rc.str(R.string.IDS_RECENT));
                    list.setAdapter(this);
                }
                else
                    list.setAdapter(null);
            }
            else
            {
                if (searchStarted)
                {
                    list.setAdapter(null);
                    textNotes.setText(rt.rc.str(R.string.IDS_SEARCHING));
                }
                else
                {
                    list.setAdapter(this);
                    textNotes.setText(rt.rc.str(R.string.IDS_LANTALK_SEARCH_RESULTS));
                }
            }
        }

        /**
         * Does nothing while a search runs. Empty input shows a hint error and sends nothing.
         * Otherwise earlier results are cleared before the request so old items cannot mix with
         * new ones, and page p.page of SEARCH_CHUNK entries is requested, sorted by mailbox
         * number.
         */
        private void startSearch()
        {
            if (searchStarted)
                return;

            p = parseInput(inputSearch.getText().toString());
            if (p == null)
            {
                inputSearch.setError(rt.rc.str(R.string.IDS_NAME_OR_MAILBOXNO_HINT));
                return;
            }

            searchStarted = true;
            p.chunkSize = SEARCH_CHUNK;
            foundItems = null;
            foundCount = 0;
            setList();
            UiRef.hideKeyboard(inputSearch);

            rt.umst.UCSearchMailbox("", UCConst.SortBy.MailboxNumber, true, p.page, p.chunkSize, p.mbxFrom, p.mbxTo, p.fname, p.lname, true);
        }
        @Override
        public void onMessage(Message message)
        {
            super.onMessage(message);
            if (message instanceof MessageNewMetrics)
            {
                activity.runOnUiThread(new Runnable() { public void run() {
                    // Sets the input to the screen width minus 50 pixels, which leaves room for
                    // the search button.
                    inputSearch.setMinimumWidth(activity.screenWidth - 50);
                    inputSearch.setWidth(activity.screenWidth - 50); } });
            }
            else if (message instanceof MessageSearchMailbox)
            {
                if (message instanceof MessageSearchMailboxCount)
                {
                    // A count starts a new result vector with room for SEARCH_CHUNK entries; items
                    // that arrive before any count are dropped.
                    foundCount = ((MessageSearchMailboxCount) message).count;
                    foundItems = new Vector<UCContactRuntime>(SEARCH_CHUNK);
                }
                else if (message instanceof MessageSearchMailboxItem)
                {
                    if (foundItems == null)
                        return;
                    foundItems.add(((MessageSearchMailboxItem) message).item);
                }
                else if (message instanceof MessageSearchMailboxFinished)
                {
                    // The finish is handled on the UI thread, where the views may be changed; no
                    // count before the finish means the search failed.
                    activity.runOnUiThread(new Runnable(){public void run() {
                    searchStarted = false;
                    if (foundItems == null)
                    {
                        textNotes.setText(rt.rc.str(R.string.IDS_ERR_SEARCH_FAILED));
                        return;
                    }
                    onSearchDoneInt(); }});
                }
            }
        }

        /**
         * The caller can reject the items with an error text, shown as a toast while the screen
         * stays open; otherwise the items are passed on and this screen is removed from the UI
         * stack.
         */
        void putResult(Vector<UCContactRuntime> items)
        {
            String err = searcher.mailboxSearchValidate(items, MbxSearch.this, tag, foundCount, SEARCH_CHUNK);
            if (err != null)
            {
                rt.ntf().showToast(false, err, Rt.image(activity, R.drawable.error_50));
                return;
            }
            searcher.mailboxSearchResult(items, MbxSearch.this, tag, foundCount, SEARCH_CHUNK);
            rt.uiStackPop(MbxSearch.this);
        }
        /**
         * With TARGET_MULTIPLE all received items are returned, even when there are none. With one
         * target, zero matches shows a toast and goes back to the recent list, exactly one match
         * is returned at once, and several matches stay listed for the user to tap.
         */
        void onSearchDoneInt()
        {
            if (foundItems == null)
            {
                return;
            }
            setList();

            if (targetCount == TARGET_MULTIPLE)
            {
                // The caller gets its own vector holding the same contacts, separate from
                // foundItems.
                Vector<UCContactRuntime> items = new Vector<UCContactRuntime>(1);
                for (int i = 0; i < foundItems.size(); i++)
                    items.add(foundItems.get(i));
                putResult(items);
            }
            else if (foundCount == 0)
            {
                rt.ntf().showToast(false, rt.rc.str(R.string.ANDROID_STR_NO_MAILBOXES_FOUND), Rt.image(activity, R.drawable.view_50));
                p = null;
                foundItems = null;
                setList();
            }
            else if (foundCount == 1)
            {
                Vector<UCContactRuntime> items = new Vector<UCContactRuntime>(1);
                items.add(foundItems.get(0));
                putResult(items);
            }
            else
            {
                // more mailboxes match than one search chunk holds
                boolean tooMany = foundCount > SEARCH_CHUNK;
                // Only SEARCH_CHUNK entries were requested, so for example 40 matches list the
                // first 25 and show a toast whose %s becomes 25.
                if (tooMany)
                {
                    String msg = rt.rc.str(R.string.ANDROID_STR_TOO_MANY_MAILBOXES_FOUND).replace("%s", Integer.toString(SEARCH_CHUNK));
                    rt.ntf().showToast(false, msg, Rt.image(activity, R.drawable.view_50));
                }
            }
        }

        ///////////////ADAPTER/////////////////ADAPTER/////////////////

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getCount() {
            // In recent mode the count comes from size(5) on the recent list; otherwise it is the
            // number of items received so far.
            if (p == null && allowRecent)
                return rt.cfg.recentMailboxes.size(5);
            return foundItems == null ? 0 : foundItems.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only if it is a MailboxListItem; otherwise a new row is
            // inflated.
            MailboxListItem chat = null;
            if (convertView != null && convertView instanceof MailboxListItem)
                chat = (MailboxListItem) convertView;
            if (chat == null)
                chat = (MailboxListItem) LayoutInflater.from(getContext()).inflate(R.layout.mailbox_list_item, parent, false);

            if (p == null && allowRecent)
            {
                Cfg.RecentItem recentItem = rt.cfg.recentMailboxes.items.get(position);
                Bitmap bmp = null;
                // Entries with mbxId 0 get no picture request. A picture can arrive later through
                // onPicture, with this row as sender and the id or contact as tag.
                if (recentItem.mbxId != 0)
                    bmp = rt.getImage(1, String.valueOf(recentItem.mbxId), recentItem.title, 2, false, this, chat, Long.valueOf(recentItem.mbxId));
                // (position & 1) makes the last flag alternate between even and odd rows.
                chat.setSimple(recentItem.title, "", bmp, (position & 1) == 0);
                // tag2 carries the row's item, so onItemClick knows what was tapped.
                chat.setTag(R.id.tag2, recentItem);
            }
            else if (foundItems != null)
            {
                UCContactRuntime contact = foundItems.get(position);
                Bitmap bmp = contact == null ? null : rt.getImage(1, String.valueOf(contact.MailboxID), contact.toString(), 2, false, this, chat, contact);
                chat.set(contact, bmp, (position & 1) == 0, offlineSuffix);
                chat.setTag(R.id.tag2, contact);
            }
            return chat;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return getCount() < 1;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            list.rememberPressed(view);
            // Taps are ignored while a search runs, so a search result and a tapped row cannot
            // both be returned.
            if (searchStarted)
                return;
            Object o = view.getTag(R.id.tag2);
            if (o instanceof UCContactRuntime)
            {
                UCContactRuntime contact = (UCContactRuntime) o;
                Vector<UCContactRuntime> items = new Vector<UCContactRuntime>(1);
                items.add(contact);
                putResult(items);
            }
            else if (o instanceof Cfg.RecentItem)
            {
                // A recent item starts a search for exactly its stored number, one entry on page
                // one; the answer comes back through the same messages and onSearchDoneInt.
                Cfg.RecentItem recentItem = (Cfg.RecentItem) o;
                foundItems = null;
                foundCount = 0;
                searchStarted=true;
                rt.umst.UCSearchMailbox("", UCConst.SortBy.MailboxNumber, true, 1, 1, recentItem.data, recentItem.data, "", "", true);
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter or D-pad center on key down starts the search and consumes the key.
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER))
            {
                startSearch();
                return true;
            }
            return false;
        }

        @Override
        public void onPicture(UmPictureLoader imgLoader, int customId, String key, final Bitmap bmpRef, Object sender, final Object tag) {
            // The row's plain tag is compared with the request tag both here and again on the UI
            // thread, where the picture is set; if they differ the picture is dropped, since the
            // row may meanwhile have been reused for another item.
            if (bmpRef == null)
                return;
            final MailboxListItem listItem = (MailboxListItem) sender;
            if (listItem.getTag() != tag)
                return;
            activity.runOnUiThread(new Runnable() { public void run() {
                try {
                    if (listItem.getTag() != tag)
                        return;
                    listItem.setImage(bmpRef, false); } catch (Exception e) { UcLog.e("MbxSearch", e.toString()); } } });
        }
    }
}

/*
 * Shows the user's own mailbox entry, a search field and a list that holds either the groups with
 * their mailboxes or the sectioned results of a search. The list's rows live in the screen's items
 * field: refreshItems fills it, from the groups or from search results, then fires
 * dataSetObservable so the ListView asks the adapter again. Each text change runs doSearch, which
 * bumps searchNumber and starts a search; results come back through searcher, stale ones are
 * dropped, and the rest are shown on the UI thread. Runtime messages about groups and mailboxes
 * rebuild the list, and a shown screen with a queued dial opens the dialer.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Dialer;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.ScrAbout;
import com.ralvolio.UCMobile.ScrSettings;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGroupContactsPumped;
import com.ralvolio.UCMobile.messages.MessageGroupCreation;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxAdded;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRenamed;
import com.ralvolio.UCMobile.messages.MessageLocationChanged;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ucobjects.UCPhoneBase;
import com.ralvolio.UCMobile.ui.UiRef;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ScrNwPeople extends ScrNw {
    /**
     * Log tag for the screen's onMessage.
     */
    private static final String strIdentity = "UC.ScrNwPeople";

    /**
     * Current list rows, mixed by type: UCGroup headers, UCContactRuntime mailboxes, UCPhoneBase
     * phones and String section titles. It stays null until the adapter first reads it, which
     * builds the group rows; only refreshItems assigns it.
     */
    private ArrayList<Object> items = null;

    public ScrNwPeople(Rt rt) {
        super(rt);

    }

    @Override
    public String title() {
        return rt.rc.str(R.string.STR_PEOPLE);
    }

    @Override
    protected UCScreen.IView createView(ActivityMain am)
    {
        return new Ui(am);
    }

    /**
     * Base handling runs first. On a shown screen, one queued dial is taken per event and any
     * others stay queued. A null entry opens the dialer with no destination; otherwise the dialer
     * opens pre-filled from that destination.
     */
    @Override
    protected void onMessage(Message m) {
        super.onMessage(m);

        if (m instanceof MessageScreenShown)
        {
            if (rt.delayedDial.size() > 0)
            {
                Log.d(strIdentity, "onMessage() Have a queued dialing");

                Dialer.DialDest dest;
                // Takes the oldest entry under the lock of the queue itself.
                synchronized (rt.delayedDial) {dest = rt.delayedDial.remove(0);}

                if (dest == null) {
                    Log.d(strIdentity, "onMessage() Dialing: no destination specified");
                    rt.dialer(null).showDial();
                }
                else {
                    Log.d(strIdentity, "onMessage() Dialing: destination specified");
                    rt.dialer(null).showDialFromWithDestFormat(dest);
                }
            }
        }
    }

    @Override
    public String boundButton() {
        return "people";
    }

    @Override
    protected boolean persistentView() {
        return true;
    }


    /**
     * Owns the inflated layout and all its listeners. The screen keeps this view, so one Ui lives
     * across many showings.
     */
    class Ui extends UCScreen.Ui
    {
        private ListView list;
        private ViewGroup viewGroup;
        private EditText searchField;
        private UniListItem mbiMe;
        private ImageButton searchButton;
        private UCContactRuntime me;

        /**
         * Number of the newest search. It is volatile because the search callback reads it before
         * posting to the UI thread. Any result tagged with an older number is dropped.
         */
        private volatile int searchNumber = 0;
        /**
         * Set by the list's touch listener on ACTION_DOWN and read by the item click listener for
         * the same tap, which fires later. It depends on the touch callback running before the
         * click.
         */
        private boolean listMenuClick = false;
        /**
         * The ListView registers its observers here through the adapter. notifyChanged in
         * refreshItems makes it re-read the count and views.
         */
        private final DataSetObservable dataSetObservable = new DataSetObservable();

        public Ui(ActivityMain activity) {
            super(activity);

            viewGroup = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout_people, null, false);
            bind(viewGroup);

            // onShown has no body, so this call changes nothing yet.
            onShown();
        }

        /**
         * A null argument rebuilds the group view. An unpinned group gets a header row; an
         * expanded or pinned group also gets its members. Example: pinned A, expanded B, collapsed
         * C gives A's members, then B's header, then B's members, then C's header only. An
         * expanded group with no entry in mailboxesInGroups adds no members. A non-null argument
         * is used as given.
         */
        private void refreshItems(ArrayList<Object> searchResults)
        {
            if (searchResults == null)
            {
                searchResults = new ArrayList<Object>();

                try {
                    Vector<UCGroup> groups = rt.groups;
                    Hashtable<UCGroup, Vector<UCContactRuntime>> mailboxesInGroups = rt.mailboxesInGroups;

                    for (int i = 0; i < groups.size(); ++i) {
                        UCGroup g = groups.get(i);
                        if (!g.Pinned)
                            searchResults.add(g);
                        if (g.Expanded || g.Pinned) {
                            Vector<UCContactRuntime> mbs = mailboxesInGroups.get(g);
                            if (mbs != null)
                                searchResults.addAll(mbs);
                        }
                    }
                }
                catch (Exception e)
                {
                }

            }
            // The rows are replaced whole, so each row's position follows the newest build.
            // Callers off the UI thread go through reloadList.
            items = searchResults;

            dataSetObservable.notifyChanged();
        }

        private void bind(ViewGroup vg)
        {
            ViewGroup myMb = (ViewGroup)vg.findViewById(R.id.my_mailbox);
            mbiMe = UniListItem.create(activity);
            // Tapping the own entry works only when status changes are allowed. It calls
            // uiStackPop for ScrNwLocation and then pushes ScrNwLocationMain.
            mbiMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rt.umst.changeStatusAllowed)
                    {
                        rt.uiStackPop(ScrNwLocation.class, null);
                        rt.uiStackPush(new ScrNwLocationMain(rt));
                    }
                }
            });
            myMb.addView(mbiMe, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // A secured socket adds a 16 dp shield at the right of the own entry, centred
            // vertically. Example: density 2.0 gives a 32 px icon with a 16 px right margin.
            if (rt.threadSocket.IsSecured())
            {
                int iconSize = (int)(16 * activity.getResources().getDisplayMetrics().density);
                ImageView secured = new ImageView(activity);
                secured.setImageResource(R.drawable.shield_ok_16);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iconSize,iconSize);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.rightMargin = iconSize /2;
                mbiMe.addView(secured, lp);
            }

            // Kept in a field so a location change can refresh this entry without rebuilding the
            // list.
            me = rt.getMailboxById(rt.umst.mailboxId);
            mbiMe.setMailbox(me, rt);

            // The clear button is hidden but still wired. Clearing the text fires the text
            // watcher, so doSearch("") runs twice.
            vg.findViewById(R.id.button_clear).setVisibility(View.GONE);
            ((ImageButton)vg.findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchField.setText("");
                    doSearch("");
                }
            });
            searchButton = (ImageButton)vg.findViewById(R.id.button_search);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UiRef.hideKeyboard(searchField);

                    String s = searchField.getText().toString();
                    doSearch(s);
                }
            });
            // The search button is hidden as well. Searching runs from the text watcher instead.
            searchButton.setVisibility(View.GONE);

            searchField = (EditText)vg.findViewById(R.id.search_people_field);
            // Enter only hides the keyboard and consumes the action. The search has already run
            // from the text watcher.
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    UiRef.hideKeyboard(searchField);
                    return true;
                }
            });
            searchField.setHint(rt.rc.str(R.string.STR_SEARCH_OR_DIAL));
            searchField.setSingleLine();
            searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // Puts the clear icon in the right slot, which is index 2 of getCompoundDrawables
            // (left, top, right, bottom).
            searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.nw_clear24, 0);
            // Treats touches in a band at the right edge as presses of the clear icon. Example:
            // width 400, right padding 10 and icon width 48 give width 390, x1 = 337 and x2 = 405.
            // A touch at x = 350 falls in the band and x = 300 does not. Touches outside return
            // false, so the EditText handles them normally. Touches inside are all consumed. Only
            // ACTION_DOWN with non-empty text clears the field, and the text watcher then runs
            // doSearch("").
            searchField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Drawable drawable = searchField.getCompoundDrawables()[2];

                    int x = (int)event.getX();
                    Rect rc = drawable.getBounds();
                    int padding = v.getPaddingRight();
                    // These bounds use the view's width, in the same local coordinates as the
                    // touch x.
                    int width = v.getWidth() - padding, x1 = width - rc.width() - 5, x2 = v.getWidth() + 5;

                    if (x < x1 || x > x2)
                        return false;

                    if (    event.getAction() == MotionEvent.ACTION_DOWN
                         && searchField.getText().toString().length() > 0)
                        searchField.setText("");

                    return true;
                }
            });
            // Each edit starts a new search, so a fast typist leaves earlier searches stale.
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String s = searchField.getText().toString();
                    doSearch(s);
                }
            });

            list = (ListView)vg.findViewById(R.id.my_groups);

            list.setAdapter(new ListAdapter() {
                @Override
                public void registerDataSetObserver(DataSetObserver dataSetObserver) {
                    dataSetObservable.registerObserver(dataSetObserver);
                }

                @Override
                public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
                    dataSetObservable.unregisterObserver(dataSetObserver);
                }

                @Override
                public int getCount() {
                    // The first read builds the group rows. getItem and isEmpty also depend on
                    // this lazy build.
                    if (items == null)
                        refreshItems(null);

                    return items.size();
                }

                @Override
                public Object getItem(int i) {
                    if (items == null)
                        refreshItems(null);

                    return items.get(i);
                }

                // ORs a different high bit into the number for each kind. A group and a phone with
                // the same raw number therefore get different IDs; for example group Id 5 gives
                // 0x4000000000000005. Mailboxes use MailboxID unchanged, and any other type gets
                // 0. hasStableIds returning true rests on these IDs.
                @Override
                public long getItemId(int i) {
                    Object itm = getItem(i);

                    if (itm instanceof UCGroup)
                        return ((UCGroup)itm).Id | 0x4000000000000000L;
                    if (itm instanceof UCPhoneBase)
                        return ((UCPhoneBase)itm).syntheticId | 0x2000000000000000L;
                    if (itm instanceof String)
                        return ((String)itm).hashCode() | 0x1000000000000000L;
                    if (itm instanceof UCContactRuntime)
                        return ((UCContactRuntime)itm).MailboxID;

                    return 0;
                }

                @Override
                public boolean hasStableIds() {
                    return true;
                }

                // A recycled view is used as a header only if it is a TextView tagged
                // "layout_group_header"; otherwise a header is inflated. A recycled UniListItem is
                // reset before reuse for a mailbox or phone. Group headers show an icon that
                // depends on Expanded, plus a menu icon on the right that matches the touch
                // listener's 32 dp zone. Section titles show no icons. An item of any other type
                // gets a null view.
                @Override
                public View getView(int i, View convertView, ViewGroup viewGroup) {
                    TextView groupHeader = (convertView instanceof TextView) && "layout_group_header".equals(convertView.getTag())
                                            ? (TextView)convertView
                                            : null;

                    UniListItem itm = Convert.tryCast(convertView, UniListItem.class);
                    View res = null;
                    Object o = getItem(i);

                    if (o instanceof UCContactRuntime) {
                        if (itm == null)
                            itm = UniListItem.create(activity);
                        else
                            itm.reset();
                        res = itm;

                        UCContactRuntime c = (UCContactRuntime) o;
                        itm.setMailbox(c, rt);
                    }
                    else if (o instanceof UCGroup)
                    {
                        UCGroup g = (UCGroup)o;
                        if (groupHeader == null)
                        {
                            groupHeader = (TextView) LayoutInflater.from(activity).inflate(R.layout.layout_group_header, viewGroup, false);
                            res = groupHeader;
                        }
                        else
                            res = groupHeader;
                        groupHeader.setText(g.Name);
                        groupHeader.setCompoundDrawablesWithIntrinsicBounds(g.Expanded ? R.drawable.nw_gc16 : R.drawable.nw_ge16, 0, R.drawable.nw_menu32, 0);
                    }
                    else if (o instanceof String)
                    {
                        if (groupHeader == null)
                        {
                            groupHeader = (TextView) LayoutInflater.from(activity).inflate(R.layout.layout_group_header, viewGroup, false);
                            res = groupHeader;
                        }
                        else
                            res = groupHeader;
                        groupHeader.setText(o.toString());
                        groupHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    else if (o instanceof UCPhoneBase)
                    {
                        if (itm == null)
                            itm = UniListItem.create(activity);
                        else
                            itm.reset();
                        res = itm;

                        itm.setPhone((UCPhoneBase)o);
                    }

                    // The item becomes the view's tag, and the click and touch listeners dispatch
                    // on that tag.
                    if (res != null)
                        res.setTag(o);
                    return res;
                }

                // Headers of both kinds share type 1 so their views can be swapped. Mailboxes use
                // 2, phones 3 and anything else 0. getViewTypeCount must stay above the highest
                // type.
                @Override
                public int getItemViewType(int i) {
                    Object o = getItem(i);

                    if (o instanceof UCGroup)
                        return 1;
                    else if (o instanceof String)
                        return 1;
                    else if (o instanceof UCContactRuntime)
                        return 2;
                    else if (o instanceof UCPhoneBase)
                        return 3;
                    return 0;
                }

                @Override
                public int getViewTypeCount() {
                    return 4;
                }

                @Override
                public boolean isEmpty() {
                    return getCount() == 0;
                }

                // False because section-title rows are disabled.
                @Override
                public boolean areAllItemsEnabled() {
                    return false;
                }

                @Override
                public boolean isEnabled(int i) {
                    // Section titles (Strings) cannot be tapped. Every other row can.
                    Object itm = getItem(i);

                    if (itm instanceof String)
                        return false;

                    return true;
                }
            });

            // Looks only at the first pointer's ACTION_DOWN, and clears the flag first so an
            // earlier tap cannot leak into this one. Returning false leaves the ListView to handle
            // scrolling and fire the item click.
            list.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
                        return false;

                    listMenuClick = false;
                    if (event.getActionIndex() != 0)
                        return false;

                    int x = (int)event.getX(), y = (int)event.getY();
                    for (int i = 0; i < list.getChildCount(); ++i)
                    {
                        View v = list.getChildAt(i);
                        if (v.getVisibility() != View.VISIBLE)
                            continue;

                        // The child's bounds are in the list's coordinates, the same as the touch
                        // point.
                        Rect rc = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                        if (rc.contains(x, y) && v.getTag() instanceof UCGroup)
                        {
                            // taps on the menu icon at the right edge open the group screen
                            float boundary = v.getRight() - rt.getDensity() * 32.0F;
                            if (x > boundary)
                                listMenuClick = true;
                        }
                    }
                    return false;
                }
            });

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Object tag = view.getTag();
                    // Phones open the dialer from that phone. Mailboxes push ScrNwMailbox.
                    if (tag instanceof UCPhoneBase) {
                        UCPhoneBase p = (UCPhoneBase) tag;
                        rt.dialer(activity).showDialFrom(p);
                    }
                    else if (tag instanceof UCContactRuntime) {
                        UCContactRuntime c = (UCContactRuntime) tag;
                        rt.uiStackPush(new ScrNwMailbox(rt, c), false);
                    }
                    else if (tag instanceof UCGroup) {
                        UCGroup g = (UCGroup) tag;
                        // A tap in the menu zone opens the group screen and leaves the expansion
                        // unchanged.
                        if (listMenuClick)
                        {
                            rt.uiStackPush(new ScrNwGroup(rt, g));
                            return;
                        }
                        // Toggles expansion. If the group's mailboxes are not yet held, the
                        // contacts request is made with the arguments shown. The list is rebuilt
                        // at once, so the header icon updates even before members arrive.
                        g.Expanded = !g.Expanded;
                        if (!rt.mailboxesInGroups.containsKey(g))
                            rt.umst.UCGetContactsInGroup(g.Id, UCConst.SortBy.MailboxNumber, true, 1, 3000);
                        refreshItems(null);
                    }
                }
            });
        }

        /**
         * The counter is bumped before the empty check, so clearing the field also makes any
         * running search stale. An empty or null query hides the busy state and shows the groups
         * again. Otherwise searchNumber is passed as the token that comes back with the results.
         */
        private void doSearch(String toSearch)
        {
            ++searchNumber;

            if (toSearch == null || toSearch.length() == 0)
            {
                rt.showBusy(false, activity);
                refreshItems(null);
                return;
            }

            rt.showBusy(true, activity);
            rt.search(toSearch, Rt.SearchFlags.all, searcher, searchNumber, null);
        }

        /**
         * The number is checked on the calling thread to avoid a useless post, and again on the UI
         * thread because a newer search can start before the posted task runs.
         */
        private Rt.ISearcher searcher = new Rt.ISearcher() {
            @Override
            public void rtOnSearchResults(final boolean searchDone, final Rt.SearchResults results, Object token, final Object tag) {
                if (!(token instanceof Integer))
                    return;

                final int searchNumberCompleted = (Integer)token;
                if (searchNumberCompleted != searchNumber)
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (searchNumberCompleted != searchNumber)
                            return;

                        onSearchResults(searchDone, results, tag);
                    }
                });
            }
        };

        /**
         * Builds one section per non-empty result kind, in this order: phones, mailboxes,
         * contacts, each with a title row before its items. Example: 2 phones, no mailboxes and 1
         * contact give 5 rows: title, 2 phones, title, contact. The busy state clears only when
         * searchDone is true, so earlier calls show partial results.
         */
        private void onSearchResults(boolean searchDone, Rt.SearchResults results, Object tag)
        {
            if (searchDone)
                rt.showBusy(false, activity);

            ArrayList<Object> resItems = new ArrayList<Object>();

            if (results.phones.size() > 0)
            {
                resItems.add(rt.rc.str(R.string.STR_PHONES));
                resItems.addAll(results.phones);
            }

            if (results.mailboxes.size() > 0)
            {
                resItems.add(rt.rc.str(R.string.IPHONE_STR018));
                resItems.addAll(results.mailboxes);
            }

            if (results.contacts.size() > 0)
            {
                resItems.add(rt.rc.str(R.string.IDS_CONTACTS));
                resItems.addAll(results.contacts);
            }

            refreshItems(resItems);
        }

        /**
         * Posts the rebuild to the UI thread, so it can be called from any thread.
         */
        private void reloadList()
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshItems(null);
                }
            });
        }

        @Override
        public void onMessage(Message m) {
            if (m instanceof MessageScreenShown)
            {
                onShown();
            }
            else if (m instanceof MessageUiStackPop)
            {
                // Hides the keyboard when the screen stack is popped, so it does not stay open
                // over the next screen.
                UiRef.hideKeyboard(searchField);
            }
            else if (m instanceof MessageOptionMenu)
            {
                // Adds four entries to the option menu each time it is built: manage groups,
                // settings, logout and about.
                MessageOptionMenu om = (MessageOptionMenu)m;
                om.menu.add(rt.rc.str(R.string.STR_MANAGE_GROUPS)).setIcon(R.drawable.nw_group32).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        rt.uiStackPush(new ScrNwGroups(rt), false);
                        return true;
                    }
                });
                om.menu.add(rt.rc.str(R.string.IDS_SETTINGS)).setIcon(R.drawable.preferences).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        rt.uiStackPush(new ScrSettings(rt, ScrSettings.SettingsSet.All), false);
                        return true;
                    }
                });
                // Logging out calls rt.disconnect.
                om.menu.add(rt.rc.str(R.string.IDS_MNU_LOGOUT)).setIcon(R.drawable.plug_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        rt.disconnect();
                        return true;
                    }
                });
                om.menu.add(rt.rc.str(R.string.IDS_MNU_ABOUT)).setIcon(R.drawable.about).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        rt.uiStackPush(new ScrAbout(rt), false);
                        return true;
                    }
                });
            }
            else if (m instanceof MessageGroupMailboxAdded)
            {
                MessageGroupMailboxAdded x = (MessageGroupMailboxAdded)m;
                // Membership changes in collapsed unpinned groups do not show in the list, so no
                // reload is needed for them.
                if (x.group.Expanded || x.group.Pinned)
                    reloadList();
            }
            else if (m instanceof MessageGroupMailboxRemoved)
            {
                // As with additions, only an expanded or pinned group shows its members, so only
                // those trigger a reload.
                MessageGroupMailboxRemoved x = (MessageGroupMailboxRemoved)m;
                if (x.group.Expanded || x.group.Pinned)
                    reloadList();
            }
            else if (m instanceof MessageGroupContactsPumped || m instanceof MessageGroupCreation || m instanceof MessageGroupRemoved)
                reloadList();
            else if (m instanceof MessageGroupRenamed)
                reloadList();
            else if (m instanceof MessageMailboxChanged)
                reloadList();
            else if (m instanceof MessageLocationChanged)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mbiMe.setMailboxLocation(me);
                    }
                });
        }

        /**
         * Returns the same inflated layout on every call, because this Ui persists.
         */
        @Override
        public View asView() {
            return viewGroup;
        }

        private void onShown()
        {
        }

        @Override
        public void onReleaseView()
        {

        }
    }
}

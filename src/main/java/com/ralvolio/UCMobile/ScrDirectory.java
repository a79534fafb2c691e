/*
 * Shows one level of a department tree and a mailbox search box. The directory and its Ui share
 * departments and loadStage. Building the Ui while nothing has been asked calls
 * requestDepartments. On MessageDepartmentsFinished the directory's onMessage keeps the matching
 * departments and sets Loaded. Ui.onMessage then posts setList, which copies the departments into
 * shown and installs the Ui as the list's adapter. A tap on a row opens a deeper level or a
 * contacts screen, and a search opens a contacts screen of results.
 */
package com.ralvolio.UCMobile;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageDepartmentsFinished;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.ucobjects.UCDepartment;
import com.ralvolio.UCMobile.ui.UiRef;

import java.util.Vector;

/**
 * Company directory: the departments under one parent (0 is the root) and a search field. A
 * department with sub-departments opens another directory level; one without opens its mailboxes.
 */
class ScrDirectory extends UCScreen {
    /**
     * Only departments whose ParentId equals this value are kept. A nonzero value also adds the
     * extra row for the parent department in Ui.
     */
    long parentId;
    /**
     * Null at the root. Otherwise it is appended in brackets to the title, labels the extra row
     * and titles that row's contacts screen.
     */
    String name;
    Vector<UCDepartment> departments = new Vector<UCDepartment>();

    /**
     * Load progress: None (not asked yet), Requested (GETDEPARTMENTS sent, departments accepted)
     * and Loaded (finish received).
     */
    enum eLoadStage {
        None,
        Requested,
        Loaded
    }

    /**
     * Ui asks for departments only while this is None, so a view built again later reuses what is
     * already loaded.
     */
    eLoadStage loadStage = eLoadStage.None;

    public ScrDirectory(Rt rt) {
        // Opens the root level, which has no name.
        this(rt, 0L, null);
    }

    ScrDirectory(Rt rt, long parentId, String name) {
        super(rt);
        this.parentId = parentId;
        this.name = name;
    }

    @Override
    public String title() {
        String s = rt.rc.str(R.string.IDS_SCR_DIRECTORY);
        if (name != null)
            s = s + " [" + name + "]";
        // Example: at a level named Sales before loading finishes, the title reads the directory
        // string, then " [Sales]", then ": " and the loading string.
        if (loadStage != eLoadStage.Loaded)
            s = s + ": " + rt.rc.str(R.string.ANDROID_STR_LOADING);
        return s;
    }

    @Override
    protected IView createView(ActivityMain mainActivity) {
        return new Ui(mainActivity);
    }

    void requestDepartments() {
        // The stage is set before the request goes out, so an answer that arrives at once on
        // another thread is not ignored by onMessage. Clearing drops the departments of any
        // earlier load.
        loadStage = eLoadStage.Requested;
        departments.clear();
        rt.umst.UCGetDepartments(Long.valueOf(parentId));
    }

    /**
     * Rt keeps the departments of the last answer in rt.departments; they are taken here, also
     * while no view exists, and the view is told afterwards. Messages can arrive off the UI thread.
     */
    @Override
    protected void onMessage(Message m) {
        if (m instanceof MessageDepartmentsFinished) {
            // Every stacked directory level gets the message; only the one waiting takes the
            // answer, and only the departments under its parent.
            if (loadStage != eLoadStage.Requested)
                return;
            // The answer can hold departments of other parents. With parentId 5, only entries
            // whose ParentId is 5 are taken.
            Vector<UCDepartment> answer = rt.departments;
            for (int i = 0; i < answer.size(); i++) {
                UCDepartment dep = answer.get(i);
                if (dep.ParentId == parentId)
                    departments.add(dep);
            }
            // Set after the loop, so later finish messages are ignored by this level.
            loadStage = eLoadStage.Loaded;
        }
        // Reached by every other message and by an answer that was taken. A finish message that
        // was not awaited returns above and never gets here.
        super.onMessage(m);
    }

    class Ui extends ScrLinearLayout implements ListAdapter, AdapterView.OnItemClickListener {
        UcLinearLayout searchBar;
        UcEditText inputSearch;
        UcImageButton buttonSearch;
        TextViewExt textNotes;
        UcListView list;
        /**
         * Copy of the departments shown, taken on the UI thread when loading finished.
         */
        Vector<UCDepartment> shown = new Vector<UCDepartment>();

        public Ui(ActivityMain mainActivity) {
            super(mainActivity);

            searchBar = new UcLinearLayout(mainActivity);
            // With the input's weight of 1.0, the field takes whatever width the search button
            // leaves.
            searchBar.setWeightSum(1.0f);
            addView(searchBar);

            buttonSearch = new UcImageButton(mainActivity);
            buttonSearch.setImageResource(R.drawable.view);
            buttonSearch.setMinimumWidth(40);
            buttonSearch.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            buttonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSearch();
                }
            });

            inputSearch = new UcEditText(mainActivity);
            inputSearch.setHint(rt.rc.str(R.string.IDS_NAME_OR_MAILBOXNO_HINT));
            inputSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH)
                        startSearch();
                    // Returning false lets the editor's default handling of the action run as
                    // well.
                    return false;
                }
            });
            inputSearch.setCompoundDrawablesWithIntrinsicBounds(Rt.image(mainActivity, R.drawable.user1), null, null, null);
            inputSearch.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            searchBar.addView(inputSearch);
            searchBar.addView(buttonSearch);

            textNotes = new TextViewExt(mainActivity);
            textNotes.setTextColor(Color.GRAY);
            textNotes.setPadding(20, 10, 20, 0);
            addView(textNotes);

            addView(list = new UcListView(mainActivity));
            list.setOnItemClickListener(this);

            if (loadStage == eLoadStage.None)
                requestDepartments();
            // Right after a request this shows the loading text and leaves the list without an
            // adapter.
            setList();
        }

        /**
         * Runs on the UI thread only.
         */
        void setList() {
            if (loadStage != eLoadStage.Loaded) {
                list.setAdapter(null);
                textNotes.setText(rt.rc.str(R.string.ANDROID_STR_LOADING));
            } else {
                // The adapter reads only shown, so rows do not change while departments is
                // refilled off the UI thread.
                shown = new Vector<UCDepartment>(departments);
                // Data-set observers are ignored, so installing the adapter again is how the list
                // is refreshed.
                list.setAdapter(this);
                textNotes.setText("");
            }
            // Drops the loading suffix from the title once the stage is Loaded.
            activity.setTitle(title());
        }

        void startSearch() {
            MbxSearch.MbxSearchParams p = MbxSearch.parseInput(inputSearch.getText().toString());
            // parseInput returns null for input it does not accept, and the field then shows the
            // hint as its error.
            if (p == null) {
                inputSearch.setError(rt.rc.str(R.string.IDS_NAME_OR_MAILBOXNO_HINT));
                return;
            }
            UiRef.hideKeyboard(inputSearch);
            rt.uiStackPush(new ScrDirectoryContacts(rt, p, rt.rc.str(R.string.IDS_LANTALK_SEARCH_RESULTS)), true);
        }

        @Override
        public void onMessage(Message msg) {
            super.onMessage(msg);
            if (msg instanceof MessageScreenShown) {
                // Clears the row that onItemClick marked with rememberPressed.
                list.unpress();
            } else if (msg instanceof MessageDepartmentsFinished) {
                // setList touches views, and the message can arrive off the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setList();
                    }
                });
            }
        }

        /**
         * Below the root, the first row lists the mailboxes of the parent department itself.
         */
        int extraRows() {
            return parentId != 0 ? 1 : 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getCount() {
            // Example: below the root with 3 departments the count is 4, and row 0 is the parent
            // department.
            return extraRows() + shown.size();
        }

        @Override
        public Object getItem(int i) {
            if (i < extraRows())
                return null;
            // Rows after the extra one shift down by one. Below the root, row 2 gives
            // shown.get(1).
            return shown.get(i - extraRows());
        }

        @Override
        public long getItemId(int i) {
            // Ids are just positions, which is why hasStableIds returns false.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int itemNo, View convertView, ViewGroup parent) {
            // convertView is not reused, so every row gets a new cell. The parent row has no
            // department and gets null here.
            UCDepartment dep = (UCDepartment) getItem(itemNo);
            if (dep == null)
                return new LinearLayoutCell(activity, R.drawable.users1_50, name, null);
            // The folder icon marks departments with sub-departments. onItemClick expects the
            // department back as the view's tag, and null for the parent row.
            return new LinearLayoutCell(activity, dep.Childs ? R.drawable.folders_50 : R.drawable.businessmen_50, dep.Name, dep);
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
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Marks the row pressed before the next screen is pushed. The mark is cleared again on
            // MessageScreenShown.
            list.rememberPressed(view);
            // A null tag means the parent row, which opens the contacts of parentId itself. A
            // department with sub-departments opens another ScrDirectory level. Any other
            // department opens its own contacts.
            UCDepartment dep = (UCDepartment) view.getTag();
            if (dep == null)
                rt.uiStackPush(new ScrDirectoryContacts(rt, Long.valueOf(parentId), name), true);
            else if (dep.Childs)
                rt.uiStackPush(new ScrDirectory(rt, dep.Id, dep.Name), true);
            else
                rt.uiStackPush(new ScrDirectoryContacts(rt, Long.valueOf(dep.Id), dep.Name), true);
        }
    } // class Ui
}

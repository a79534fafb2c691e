/*
 * Lists the groups from rt.groups in one of two modes, chosen by whether a contact mailbox was
 * given. Without a mailbox, tapping a row opens that group's detail screen. With a mailbox, each
 * row shows a check when the contact is in the group, and a tap asks umst to remove or add the
 * contact. The Ui is its own list adapter over a copy of rt.groups. Messages about membership,
 * creation, removal or renames post run() to the UI thread, which retakes the copy and notifies
 * the ListView. An option-menu item opens a create-group dialog through the activity's dialog-id
 * callback.
 */
package com.ralvolio.UCMobile.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGroupCreation;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxAdded;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRenamed;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;

import java.util.Vector;

public class ScrNwGroups extends ScrNw
{
    /**
     * The contact whose membership is edited; null selects browse mode.
     */
    private UCContactRuntime mailbox;
    public ScrNwGroups(Rt _rt) { this(_rt, null); }
    public ScrNwGroups(Rt _rt, UCContactRuntime _mailbox)
    {
        super(_rt);
        mailbox = _mailbox;
    }
    @Override
    protected IView createView(ActivityMain _activity)
    {
        return new Ui(_activity);
    }
    protected class Ui extends UCScreen.Ui implements ListAdapter, Runnable
    {
        /**
         * Copy of rt.groups taken by prepareGroups. The adapter methods read only this copy, so
         * changes to rt.groups show up after the next prepareGroups.
         */
        private Vector<UCGroup> groups;
        private ViewGroup viewGroup;
        private ListView list;
        private Dialog dlgActive = null;
        private final DataSetObservable dataSetObservable = new DataSetObservable();
        /**
         * Id of a pending create-group dialog, with 0 meaning none is pending. createGroup refuses
         * to start another request while it is nonzero.
         */
        private int iddGroupCreate = 0;
        /**
         * Handed to acquireIdd so the activity can call createDlg with the id when it builds the
         * dialog.
         */
        private final ActivityMain.IDialogCreator dlgCreator = new ActivityMain.IDialogCreator()
        {
            @Override
            public Dialog dialogCreatorCreate(int _idd)
            {
                return createDlg(_idd);
            }
        };
        private LayoutInflater factory;

        public Ui(ActivityMain _activity)
        {
            super(_activity);
            factory = LayoutInflater.from(activity);
            viewGroup = (ViewGroup)factory.inflate(R.layout.layout_list, null, false);
            list = (ListView)viewGroup.findViewById(R.id.list);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long l)
                {
                    // The group is taken from the tag that getView set, not from the position. A
                    // row without a UCGroup tag is ignored.
                    UCGroup group = Convert.tryCast(view.getTag(), UCGroup.class);
                    if(group == null) return;
                    if(mailbox == null)
                    {
                        rt.uiStackPush(new ScrNwGroup(rt, group));
                    } else
                    {
                        // Membership is tested by reference in the group's member list, and with
                        // no list the tap does nothing. A contact already in the list is removed;
                        // otherwise it is added to rt.mailboxesToAdd and then added to the group.
                        // The check mark updates later, when the matching MailboxAdded or
                        // MailboxRemoved message arrives.
                        Vector<UCContactRuntime> members = rt.mailboxesInGroups.get(group);
                        if(members == null) return;
                        boolean contains = false;
                        for(int j = 0; j < members.size(); j++)
                        {
                            if(members.get(j) == mailbox)
                            {
                                contains = true;
                                break;
                            }
                        }
                        if(contains)
                        {
                            rt.umst.UCDelContact(group.Id, mailbox.MailboxID);
                        } else
                        {
                            rt.mailboxesToAdd.add(mailbox);
                            rt.umst.UCAddContact(group.Id, mailbox.MailboxID);
                        }
                    }
                }
            });
            // The first snapshot also installs this Ui as the adapter, which is when the ListView
            // registers its observer.
            prepareGroups(true);
        }

        /**
         * Always retakes the copy. The first call sets the adapter; later calls notify observers
         * so the ListView asks again for getCount and getView.
         */
        void prepareGroups(boolean initByAdapter)
        {
            groups = new Vector<UCGroup>(rt.groups);
            if(initByAdapter)
            {
                list.setAdapter(this);
            } else {
                dataSetObservable.notifyChanged();
            }
        }

        @Override
        public View asView() { return viewGroup; }

        @Override
        public void run()
        {
            prepareGroups(false);
        }

        @Override
        public void onMessage(Message _m)
        {
            if(_m instanceof MessageGroupMailboxRemoved)
            {
                // Only refreshes when the message's mailbox is this screen's mailbox, compared by
                // reference.
                if(((MessageGroupMailboxRemoved) _m).mailbox == mailbox) activity.runOnUiThread(this);
            } else if(_m instanceof MessageGroupMailboxAdded)
            {
                if(((MessageGroupMailboxAdded) _m).mailbox == mailbox) activity.runOnUiThread(this);
            } else if(_m instanceof MessageOptionMenu)
            {
                // A create-group item is added each time a MessageOptionMenu arrives.
                MenuItem mi = ((MessageOptionMenu) _m).menu.add(rt.rc.str(R.string.IDS_MNU_GRP_ADD));
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem)
                    {
                        createGroup();
                        return true;
                    }
                });
            } else if(_m instanceof MessageGroupCreation)
            {
                // A null group shows an alert with the cannot-add-workgroup string. Any other
                // group refreshes the list.
                if(((MessageGroupCreation)_m).group == null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder b = new AlertDialog.Builder(activity);
                            b.setMessage(rt.rc.str(R.string.IDS_CANT_ADD_WORKGROUP))
                                    .setPositiveButton(rt.rc.str(R.string.IDS_OK), null);
                            b.show();
                        }
                    });
                }
                else activity.runOnUiThread(Ui.this);
            } else if(_m instanceof MessageGroupRemoved || _m instanceof MessageGroupRenamed)
            {
                activity.runOnUiThread(this);
            }
        }

        private void createGroup()
        {
            // Returns early while a dialog id is pending, so repeated menu taps do not request a
            // second dialog.
            if(iddGroupCreate != 0) return;
            activity.showDialog(iddGroupCreate = activity.acquireIdd("ScrGroups.createGroup", dlgCreator));
        }

        public Dialog createDlg(int dialogId)
        {
            // Ids other than the pending one return null. Clearing iddGroupCreate lets the menu
            // start a new request later. dlgActive holds the dialog so the Create button can close
            // it.
            if(dialogId != iddGroupCreate) return null;
            iddGroupCreate = 0;
            dlgActive = new Dialog(activity);
            dlgActive.setTitle(rt.rc.str(R.string.IDS_WORKGROUP_ADD));
            LinearLayout holder = new LinearLayout(activity);
            holder.setOrientation(LinearLayout.VERTICAL);
            // Horizontal padding is a twentieth of the screen width on each side, and the field is
            // at least four fifths wide. For example, a 1080 px width gives 54 px padding and an
            // 864 px minimum field width.
            holder.setPadding(activity.screenWidth / 20, 8, activity.screenWidth / 20, 8);
            TextView label = new TextView(activity);
            label.setText(rt.rc.str(R.string.IDS_NAME));
            holder.addView(label);
            final EditText text = new EditText(activity);
            text.setMinimumWidth(activity.screenWidth * 4 / 5);
            holder.addView(text);
            TextView space = new TextView(activity);
            space.setMinimumHeight(20);
            holder.addView(space);
            Button btnSave = new Button(activity);
            btnSave.setText(rt.rc.str(R.string.IDS_CREATE));
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    String newName = text.getText().toString().trim();
                    // The dialog closes before the name is checked, so an empty or whitespace-only
                    // name just closes it. A valid name takes a number from rt.acquireGroupNumber,
                    // and the list refreshes when MessageGroupCreation arrives.
                    dlgActive.cancel();
                    dlgActive = null;
                    if(newName.length() > 0)
                        rt.umst.UCGroupAdd(rt.acquireGroupNumber(), newName, true);   // create group
                }
            });
            holder.addView(btnSave);
            ScrollView sv = new ScrollView(activity);
            sv.addView(holder);
            dlgActive.setContentView(sv);
            return dlgActive;
        }

        @Override
        public void onReleaseView()
        {
        }

        @Override
        public boolean isEmpty()
        {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public boolean isEnabled(int i)
        {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver o)
        {
            dataSetObservable.registerObserver(o);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver o)
        {
            dataSetObservable.unregisterObserver(o);
        }

        @Override
        public int getCount()
        {
            return groups.size();
        }

        @Override
        public Object getItem(int i)
        {
            return groups.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // Uses the group Id, which stays the same when the list order changes, matching
            // hasStableIds returning true.
            return groups.get(i).Id;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            UCGroup group = groups.get(i);
            View v;
            // A recycled view is reused only when it is a RelativeLayout; otherwise item_group is
            // inflated anew. Either way the tag is reset to the current group.
            if(view instanceof RelativeLayout)
            {
                v = view;
            } else v = factory.inflate(R.layout.item_group, null, false);
            v.setTag(group);
            TextView title = (TextView) v.findViewById(R.id.item_title);
            View checked = v.findViewById(R.id.checked);
            title.setText(group.Name);
            // In browse mode the check is always hidden. In contact mode it shows when the group's
            // member list contains the mailbox, and stays hidden when the group has no list.
            boolean isContactMode = mailbox != null;
            boolean mailboxIn = false;
            if (isContactMode) {
                Vector<UCContactRuntime> mbxs = rt.mailboxesInGroups.get(group);
                if (mbxs != null) mailboxIn = mbxs.contains(mailbox);
            }
            checked.setVisibility(mailboxIn ? View.VISIBLE : View.GONE);
            return v;
        }

        public int getItemViewType(int i)
        {
            return 0;
        }

        public int getViewTypeCount()
        {
            return 1;
        }
    }
}

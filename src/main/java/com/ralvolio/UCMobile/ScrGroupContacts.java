/*
 * Shows the contacts of one group as a list and lets the user add contacts, rename the group or
 * delete it. The inner Ui is both the list view and its own adapter, reading rows from
 * rt.mailboxesInGroups under this group. Because data-set observers are ignored, every refresh is
 * done by setting the adapter again on the UI thread when a matching message arrives. Menu actions
 * hand work to rt.umst: additions come back through the MbxSearch callback, and renaming goes
 * through a dialog id that ActivityMain hands out. Row pictures load asynchronously and are
 * applied only while the row still holds the same contact.
 */
package com.ralvolio.UCMobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGroupContactsPumped;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxAdded;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRenamed;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ui.MailboxListItem;

import java.util.Vector;

/*
 * screen with list of contacts inside a group
 * Allows adding contacts, renaming and deleting the group
 */
class ScrGroupContacts extends UCScreen
  {
    /**
     * Key into rt.mailboxesInGroups for this screen's rows; its Id is compared with the group id
     * carried by each incoming group message.
     */
    final UCGroup group;
    public String title()
      {
        return rt.rc.str(R.string.IDS_CONTACTS);
      }
    public ScrGroupContacts(Rt rt, UCGroup group)
      {
        super(rt);
        this.group = group;
      }
    //-------------------------------------------------------------------------
    class Ui extends ScrListView implements ListAdapter,MbxSearch.ICaller,AdapterView.OnItemClickListener,UmPictureLoader.IUmPicureConsumer
      {
        /**
         * Zero means no rename dialog is pending. Otherwise it holds the id obtained from
         * activity.acquireIdd, and createDlg answers only that id.
         */
        int iddGroupRename = 0;
        UcEditText etGroupName;
        
        /**
         * Returns null for any id other than the pending one, then clears the pending id so the
         * menu can request a new dialog. It builds a vertical form (label, name field prefilled
         * with the current name, spacer, save button) inside a ScrollView.
         */
        public Dialog createDlg(int id)
          {
            if (id != iddGroupRename)
                return null;
            iddGroupRename = 0;
            dlgActive = new Dialog(getContext());
            dlgActive.setOnDismissListener(this);
            dlgActive.setTitle(rt.rc.str(R.string.IDS_WORKGROUP_MODIFY));
            rt.uiDialogRegister(dlgActive);
            
            LinearLayout l = new LinearLayout(getContext());
            l.setOrientation(LinearLayout.VERTICAL);
            // Side padding is one twentieth of the screen width; for example, 720 px gives 36 px
            // on each side.
            l.setPadding(activity.screenWidth/20,8,activity.screenWidth/20,8);
            
              {
                TextView t = new TextView(getContext());
                t.setText(rt.rc.str(R.string.IDS_NAME));
                l.addView(t);
              }
             
              {
                etGroupName = new UcEditText(getContext());
                etGroupName.setText(group.Name);
                // The field is at least four fifths of the screen width; for example, 720 px gives
                // 576 px.
                etGroupName.setMinimumWidth(activity.screenWidth * 4/5);
                l.addView(etGroupName);
              }
              
              {
                TextView t = new TextView(getContext());
                t.setMinimumHeight(20);
                l.addView(t);
              }

              {
                ButtonExt b = new ButtonExt(getContext());
                b.setText(rt.rc.str(R.string.IDS_SAVE));
                
                b.setCompoundDrawablesWithIntrinsicBounds(Rt.image(getContext(), R.drawable.check2), null, null, null);
                
                b.setOnClickListener(new View.OnClickListener()
                  {
                    @Override
                    public void onClick(View v)
                      {
                        // The text is read before the dialog is cancelled. The dialog closes
                        // either way, but an empty or all-blank name sends no rename request.
                        String s = etGroupName.getText().toString().trim();
                        dlgActive.cancel();
                        dlgActive = null;
                        if (s.length() > 0)
                            rt.umst.UCGroupChangeName(group.Id, s);
                      };
                  });
                l.addView(b);
              }
            ScrollView scroll = new ScrollView(getContext());
            scroll.addView(l);
            dlgActive.setContentView(scroll);

            return dlgActive;
          };
        /**
         * Field initialisers such as list = this run before this body, so list is already set when
         * the adapter is attached. Contacts are requested only when the map has no entry for the
         * group, so a screen reopened on a known group shows cached rows at once.
         */
        public Ui(ActivityMain activity)
          {
            super(activity);
            list.setAdapter(this);
            list.setOnItemClickListener(this);
            
            if (!rt.mailboxesInGroups.containsKey(group))
              {
                rt.umst.UCGetContactsInGroup(group.Id, UCConst.SortBy.MailboxNumber, true, 1, 2000);
              }
          }
        /**
         * A recycled view that is not a MailboxListItem is returned unchanged and unbound.
         * Otherwise the row is bound to its contact, and the picture request passes the row as
         * context and the contact as item so onPicture can match them later.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
          {
            final MailboxListItem v;
            if (convertView == null)
              {
                LayoutInflater li = LayoutInflater.from(getContext());
                v = (MailboxListItem)li.inflate(R.layout.mailbox_list_item,parent,false);
              }
            else if (!(convertView instanceof MailboxListItem))
              {
                return convertView;
              }
            else
                v = (MailboxListItem)convertView;
            UCContactRuntime mbx = (UCContactRuntime)getItem(position);
            // The even-position flag alternates: rows 0, 2 and 4 pass true, while rows 1 and 3
            // pass false. A null contact gets no picture request.
            v.set(mbx, mbx == null ? null:rt.getImage(1,String.valueOf(mbx.MailboxID), 2, false, this, v, mbx),(position & 1)==0, offlineSuffix);
            return v;
          }

        @Override
        public boolean isEmpty()
          {
            return getCount() == 0; 
          }
        //=====================================================================
        @Override
        public void onMessage(Message mesg)
          {
            // The do/while(false) loop lets any branch leave early with break. The superclass sees
            // each message first, and a handled message stops here.
            do
              {
                super.onMessage(mesg);
                if (mesg.handled)
                    break;
                if (mesg instanceof MessageOptionMenu)
                  {
                    final MessageOptionMenu m = (MessageOptionMenu)mesg;
                    // Chosen contacts are returned to this Ui through mailboxSearchResult.
                    m.menu.add(rt.rc.str(R.string.ANDROID_STR_ADD_MAILBOX)).setIcon(R.drawable.user1_add).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                      {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                          {
                            String sMenuItem = rt.rc.str(R.string.ANDROID_STR_ADD_MAILBOX);
                            rt.uiStackPush(new MbxSearch(rt, Ui.this, sMenuItem, 1,null,true), true);
                            return true;
                          }
                      });
                    m.menu.add(rt.rc.str(R.string.IDS_SCR_WORKGROUP)).setIcon(R.drawable.users4_edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                      {
                        public boolean onMenuItemClick(MenuItem item)
                          {
                            // While a dialog id is pending, further taps are ignored, so a double
                            // tap cannot show the dialog twice.
                            if (iddGroupRename != 0)
                                return true;
                            activity.showDialog(iddGroupRename = activity.acquireIdd("ScrGroupContacts.edit", dlgCreator));
                            return true;
                          }
                      });
                    m.menu.add(rt.rc.str(R.string.IDS_MNU_GRP_DELETE)).setIcon(R.drawable.users4_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                      {
                        public boolean onMenuItemClick(MenuItem item)
                          {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(rt.rc.str(R.string.IDS_MNU_GRP_DELETE))
                                .setIcon(Rt.image(activity, R.drawable.delete_50))
                                .setMessage(rt.rc.str(R.string.IDS_STR_R_U_SURE))
                                .setPositiveButton(rt.rc.str(R.string.IDS_DELETE),
                                    new DialogInterface.OnClickListener()
                                      {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                          {
                                            // The group is removed from rt.groups, other screens
                                            // are told, the server delete is sent, and this screen
                                            // is popped last.
                                            dlgActive = null;
                                            rt.groups.remove(group);
                                            rt.uiStackSendMessage(new MessageGroupRemoved(group.Id));
                                            rt.umst.UCGroupDelete(group.Id);
                                            rt.uiStackPop(ScrGroupContacts.this);
                                          }
                                      })
                                  .setNegativeButton(rt.rc.str(R.string.IDS_MNU_CANCEL), null);
                            // The dismiss listener is attached after show(), because
                            // builder.show() creates the dialog.
                            dlgActive = builder.show(); 
                            dlgActive.setOnDismissListener(Ui.this);
                            rt.uiDialogRegister(dlgActive);
                            return true;
                          }
                      });
                  }
                else if (mesg instanceof MessageGroupMailboxAdded)
                  {
                    // Only changes to this group's membership rebind the adapter. Rebinding makes
                    // the list query getCount and getView again, which is this screen's only way
                    // to refresh.
                    if (((MessageGroupMailboxAdded)mesg).group.Id == group.Id)
                      {
                        activity.runOnUiThread(new Runnable()
                          {
                            @Override
                            public void run()
                              {
                                list.setAdapter(Ui.this);
                              }
                          });
                      }
                  }
                else if (mesg instanceof MessageGroupMailboxRemoved)
                  {
                    if (((MessageGroupMailboxRemoved)mesg).group.Id == group.Id)
                      {
                        activity.runOnUiThread(new Runnable()
                          {
                            @Override
                            public void run()
                              {
                                list.setAdapter(Ui.this);
                              }
                          });
                      }
                  }
                else if (mesg instanceof MessageGroupContactsPumped)
                  {
                    // The contacts requested in the constructor presumably land in
                    // rt.mailboxesInGroups, and this message for the same group id makes them
                    // appear.
                    if (((MessageGroupContactsPumped)mesg).groupId == group.Id)
                      {
                        activity.runOnUiThread(new Runnable()
                          {
                            @Override
                            public void run()
                              {
                                list.setAdapter(Ui.this);
                              }                            
                          });
                      }
                  }
                else if (mesg instanceof MessageGroupRenamed)
                  {
                    long gid = ((MessageGroupRenamed)mesg).groupId;
                    if (gid != group.Id)
                        break;
                  }
                else if (mesg instanceof MessageMailboxChanged)
                  {
                    // The match is by object identity against each current row. The scan stops at
                    // the first hit, so a contact shown once triggers one rebind.
                    final MessageMailboxChanged m = (MessageMailboxChanged)mesg;
                    for (int i = 0; i < getCount(); i++)
                      {
                        if (m.mailbox == getItem(i))
                          {
                            activity.runOnUiThread(new Runnable()
                              {
                                @Override
                                public void run()
                                  {
                                    list.setAdapter(Ui.this);
                                  }                            
                              });
                            break;
                          }
                      }
                  }
              } while (false);
          }
        /**
         * Each chosen contact is queued in rt.mailboxesToAdd and an add request goes to the
         * server; the list is not changed here. The rows appear when MessageGroupMailboxAdded for
         * this group triggers a rebind. An empty result does nothing.
         */
        @Override
        public void mailboxSearchResult(Vector<UCContactRuntime> res, MbxSearch search, Object ctxt, long user, int statusCode)
          {
            for (int i = 0; i < res.size(); i++)
              {
                UCContactRuntime ct = res.get(i);
                rt.mailboxesToAdd.add(ct);
                rt.umst.UCAddContact(group.Id, ct.MailboxID);   // add the contact
              }
          }
        @Override
        public String mailboxSearchValidate(Vector<UCContactRuntime> res, MbxSearch search, Object ctxt, long user, int statusCode)
          {
            // Returning null for every selection means the search never rejects a choice.
            return null;
          }
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {
            // The contact comes from the clicked view's tag, not from getItem(position). The group
            // is passed on to ScrMailbox.
            list.rememberPressed(view);
            rt.uiStackPush(new ScrMailbox(rt,(UCContactRuntime)view.getTag(), group),true);
          }
        /**
         * A null bitmap is ignored. The tag is checked here and again on the UI thread, because
         * the row may be recycled to another contact between the load and the posted update; a
         * stale bitmap is then dropped.
         */
        @Override
        public void onPicture(UmPictureLoader imgLoader, int type, String itemId, final Bitmap bmp, Object consumerCtx, final Object mbx)
          {
            if (bmp == null)
                return;
            final MailboxListItem listItem = (MailboxListItem)consumerCtx;
            if (listItem.getTag() != mbx)
                return;
            activity.runOnUiThread(new Runnable()
              {
                public void run()
                  {
                    try
                      {
                        if (listItem.getTag() != mbx)
                            return;
                        listItem.setImage(bmp, false);
                      }
                    catch (Exception x)
                      {
                        // A failure to set the image is only logged, so one bad picture cannot
                        // break the list.
                        UcLog.e("ScrGroupContacts", x.toString());
                      }
                  }
              });
          }
        
        @Override
        public int getViewTypeCount()
          {
            return 1;
          }
        @Override
        public int getItemViewType(int position)
          {
            return 0;
          }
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
        @Override
        public int getCount()
          {
            // With no entry for the group the count is 0, so the list is empty until contacts
            // arrive. getItem and getItemId assume the entry exists and are only valid for
            // positions below this count.
            return rt.mailboxesInGroups.containsKey(group) ? rt.mailboxesInGroups.get(group).size() : 0;
          }
        @Override
        public Object getItem(int position)
          {
            return rt.mailboxesInGroups.get(group).get(position);
          }
        @Override
        public long getItemId(int position)
          {
            return rt.mailboxesInGroups.get(group).get(position).MailboxID; 
          }
        @Override
        public boolean hasStableIds()
          {
            // Ids are MailboxID values, which stay with a contact however the rows are reordered.
            return true;
          }
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
          {
            
          }
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
          {
            
          }

        /**
         * Built once per Ui from the resource string and handed to every row when it is bound.
         */
        String offlineSuffix = ", " + rt.rc.str(R.string.IDS_STA_CNT_OFFLINE);
        UcListView list = this;
        /**
         * Routes ActivityMain's dialog creation back to createDlg for the id handed out by
         * acquireIdd under the "ScrGroupContacts.edit" key.
         */
        final ActivityMain.IDialogCreator dlgCreator = new ActivityMain.IDialogCreator()
          {
            @Override
            public Dialog dialogCreatorCreate(int id)
              {
                return Ui.this.createDlg(id);
              }
          };
      }


    @Override
    protected UCScreen.IView createView(ActivityMain activity)
      {
        return new Ui(activity);
      }
  }

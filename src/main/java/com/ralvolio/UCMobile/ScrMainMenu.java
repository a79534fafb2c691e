/*
 * Builds the app's root menu screen: a list of cells for MWI/AA, the current location, groups,
 * directory, Lantalk, call history, the call manager and an optional spatial-tracking notice,
 * whose order and content follow state held in rt. On MessageScreenShown the outer screen first
 * takes one queued dial from rt.delayedDial; if none is queued it runs the one-shot external
 * action stored in rt fields. That action, or a MessageExternalAction, leads to pushing the
 * matching screen onto rt's UI stack. The inner Ui is both the list view and its own adapter, and
 * refreshes cells on the UI thread when call, MWI, location or spatial-tracking messages arrive.
 * The screen is also the MbxSearch caller and opens a conversation with the first mailbox picked.
 */
package com.ralvolio.UCMobile;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.base.UCCallback;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageCallAdded;
import com.ralvolio.UCMobile.messages.MessageCallRemoved;
import com.ralvolio.UCMobile.messages.MessageExternalAction;
import com.ralvolio.UCMobile.messages.MessageLocationChanged;
import com.ralvolio.UCMobile.messages.MessageMwiChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageSpatialTrackingNotificationsControl;
import com.ralvolio.UCMobile.screens.ScrNwLocationMain;
import com.ralvolio.UCMobile.screens.ScrNwMailbox;
import com.ralvolio.UCMobile.screens.ScrNwPeople;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;

import java.util.Date;
import java.util.Vector;

/**
 * Main menu screen.
 */
public final class ScrMainMenu extends UCScreen implements MbxSearch.ICaller
{
    /**
     * Tag passed to UcLog and Log calls so this screen's entries can be told apart.
     */
    private static final String strIdentity = "UC.ScrMainMenu";

    public ScrMainMenu(Rt rt)
    {
        super(rt);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // MbxSearch.ICaller implementation
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * ICaller implementation. Called by MbxSearch control.
     */
    public void mailboxSearchResult(Vector<UCContactRuntime> alMbxs, MbxSearch ctl, Object paramIn, long paramLong, int paramInt)
    {
        // Only the first mailbox in the selection is opened; an empty vector opens nothing and
        // further entries are ignored.
        if (alMbxs.size() > 0)
        {
            ConversationUiFactory.tryToShow(alMbxs.get(0), rt, false, true);
        }
    }

    public String mailboxSearchValidate(Vector<UCContactRuntime> alMbxs, MbxSearch ctl, Object paramIn, long paramLong, int paramInt)
    {
        // Checks only the first mailbox: it returns the localized IPHONE_STR143 text when that
        // contact has LoggedIn and SMS both false, and null otherwise, including for an empty
        // selection. For example, LoggedIn false with SMS true gives null.
        if (alMbxs.size() > 0)
        {
            if (!alMbxs.get(0).LoggedIn && !alMbxs.get(0).SMS)
            {
                return rt.rc.str(R.string.IPHONE_STR143);
            }
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // UI Implementation
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    protected IView createView(com.ralvolio.UCMobile.ActivityMain activity)
    {
        // The screen's view is the inner Ui list, which reaches rt through this outer instance.
        return new Ui(activity);
    }

    private void checkExternalActions()
    {
        // Consumes the single external action stored in rt. All four rt fields are read and reset
        // before any dispatch, so a MessageExternalAction followed by a MessageScreenShown cannot
        // run the same action twice or reuse stale parameters. A null action means nothing is
        // pending.
        String action = rt.externalAction;
        if (action == null) return;
        long contactId = rt.externalActionParamLong;
        rt.externalActionParamLong = 0;
        int widgetId = rt.externalActionParamInt;
        rt.externalActionParamInt = 0;
        String dialNumber = rt.externalActionParamString;
        rt.externalActionParamString = null;
        rt.externalAction = null;

        // GROUPS, WDG_SETLOC_CFG, LANTALK and LOCATION must match exactly, while MAILBOX and
        // DIALER are prefix matches, so any action string starting with those names is accepted.
        if ("com.ralvolio.UCMobile.ACT_GROUPS".equals(action))
        {
            ScrNwPeople scr = new ScrNwPeople(rt);
            rt.uiStackPush(scr, true);
            scr.autoremove = true;
        }
        else if ("com.ralvolio.UCMobile.ACT_WDG_SETLOC_CFG".equals(action))
        {
            ScrLocation scrLocation = new ScrLocation(rt);
            rt.uiStackPush(scrLocation, true);
            // The callback captures widgetId read from the cleared rt field. When ScrLocation
            // reports false with a location set as extra, the choice becomes that widget's
            // configuration and the widget is redrawn.
            scrLocation.configurationModeCallback = new UCCallback()
            {
                public void ucCallback(boolean bValue, Object extra)
                {
                    if (!bValue && extra instanceof Cfg.LocationSetBase)
                    {
                        Cfg.LocationWidget widgetCfg = new Cfg.LocationWidget();
                        widgetCfg.copyFrom((Cfg.LocationSetBase) extra);
                        // Default icon, kept when no branch matches or when a lookup throws before
                        // assigning. Branches are tested in order, so availability and extension
                        // only count when locationId is negative. Example: locationId -1 with
                        // availability 1 gives imageIdForAvailability(true); locationId -1,
                        // availability -1 and extensionId 42 searches rt.phones for PhoneAddrID
                        // 42.
                        int iconId = R.drawable.uccm_32;
                        try
                        {
                            if (widgetCfg.locationId == 0)
                            {
                                iconId = R.drawable.calendar31;
                            }
                            else if (widgetCfg.locationId > 0)
                            {
                                // Configured from specific location.
                                for (int i = 0; i < rt.locations.size(); i++)
                                {
                                    // Linear search; the first matching LocationId wins, and an id
                                    // with no match keeps the default icon.
                                    UCLocation loc = rt.locations.get(i);
                                    if (loc.LocationId == widgetCfg.locationId)
                                    {
                                        iconId = Rt.imageIdForLocationType(loc.LocationType);
                                        break;
                                    }
                                }
                            }
                            else if (widgetCfg.availability >= 0)
                            {
                                // Available/not-available.
                                boolean avail = (widgetCfg.availability > 0);
                                iconId = Rt.imageIdForAvailability(avail);
                            }
                            else if (widgetCfg.extensionId > 0)
                            {
                                // Configured from a phone extension.
                                for (int i = 0; i < rt.phones.size(); i++)
                                {
                                    UCLocationPhone phone = rt.phones.get(i);
                                    if (phone.PhoneAddrID == widgetCfg.extensionId)
                                    {
                                        iconId = Rt.imageIdForExtensionType(phone.ExtType);
                                        break;
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {}
                        // The widget is marked configured only after the icon is chosen, and the
                        // config is saved before setupWidgetSetLoc redraws the widget from rt.cfg.
                        widgetCfg.imageId = iconId;
                        widgetCfg.configured = true;
                        rt.cfg.setWidgetLocation(widgetId, widgetCfg);
                        rt.cfg.save();

                        UCAppWidgetProviderSetLoc.setupWidgetSetLoc(rt, null, widgetId, rt.cfg, false, rt.currentLocation, null);
                    }
                }
            };
            scrLocation.autoremove = true;
        }
        else if ("com.ralvolio.UCMobile.ACT_LANTALK".equals(action))
        {
            // Passes true so the opened screen gets autoremove, unlike the menu-cell path through
            // doLantalk().
            doLantalk(true);
        }
        else if ("com.ralvolio.UCMobile.ACT_LOCATION".equals(action))
        {
            ScrNwLocationMain scrLoc = new ScrNwLocationMain(rt);
            rt.uiStackPush(scrLoc, true);
            scrLoc.autoremove = true;
        }
        else if (action.startsWith("com.ralvolio.UCMobile.ACT_MAILBOX"))
        {
            // Switch to particular mailbox.
            UCContactRuntime c = rt.getMailboxById(contactId);
            // A contactId of 0 or an unknown id yields null, and the action is dropped without a
            // log entry.
            if (c != null)
            {
                ScrNwMailbox scrNw = new ScrNwMailbox(rt, c);
                rt.uiStackPush(scrNw, true);
                scrNw.autoremove = true;
            }
        }
        else if (action.startsWith("com.ralvolio.UCMobile.ACT_DIALER"))
        {
            // A non-empty number is dialed as an external destination, used as both title and
            // extension; a null or empty one just opens the dialer.
            if (dialNumber != null && dialNumber.length() > 0)
            {
                Dialer.DialDest dest = new Dialer.DialDest();
                dest.title = dialNumber;
                dest.ext = dialNumber;
                dest.extType = UCConst.EXTTYPE_EXTERNAL;
                rt.dialer(null).showDialFromWithDestFormat(dest);
            }
            else
            {
                rt.dialer(null).showDial(true);
            }
        }
        else
        {
            // Unknown actions were already cleared above, so they are logged once and never
            // retried.
            UcLog.i(strIdentity, "External action ignored: " + action);
        }
    }

    private void doLantalk()
    {
        // Menu-cell entry: the opened screen does not get autoremove.
        doLantalk(false);
    }

    private void doLantalk(boolean removeSelf)
    {
        // Select other contact.
        if (rt.conversations.size() == 0)
        {
            MbxSearch ctl = new MbxSearch(rt, this, rt.rc.str(R.string.ANDROID_STR_NEW_CONVERSATION), 1, null, true);
            rt.uiStackPush(ctl, true);
            if (removeSelf) ctl.autoremove = true;
        }
        else
        {
            ScrConversations scrConversations = new ScrConversations(rt);
            rt.uiStackPush(scrConversations, true);
            if (removeSelf) scrConversations.autoremove = true;
        }
    }

    protected void onMessage(Message msg)
    {
        // The base handler runs first; this screen then acts only on screen-shown and
        // external-action messages.
        super.onMessage(msg);

        if (msg instanceof MessageScreenShown)
        {
            // Root screen, can manage action to switch to other screen.
            if (rt.delayedDial.size() > 0)
            {
                // Only one queued dial is consumed per screen-shown message. While a dial is
                // pending, external actions wait for a later MessageScreenShown or a
                // MessageExternalAction. The entry is removed while holding the vector's monitor.
                Log.d(strIdentity, "onMessage() Have a queued dialing");
                Dialer.DialDest dest;
                synchronized (rt.delayedDial)
                {
                    dest = rt.delayedDial.remove(0);
                }
                // A queued null entry means opening the dialer with no destination.
                if (dest == null)
                {
                    Log.d(strIdentity, "onMessage() Dialing: no destination specified");
                    rt.dialer(null).showDial();
                }
                else
                {
                    Log.d(strIdentity, "onMessage() Dialing: destination specified");
                    rt.dialer(null).showDialFromWithDestFormat(dest);
                }
            }
            else
            {
                checkExternalActions();
            }
        }
        else if (msg instanceof MessageExternalAction)
        {
            // Lets an action run without waiting for a screen-shown message.
            checkExternalActions();
        }
    }

    /**
     * The list view is its own ListAdapter and click listener. items holds the cells in display
     * order and getView returns them directly, so each cell is one persistent view and is never
     * recycled.
     */
    class Ui extends com.ralvolio.UCMobile.ScrListView implements ListAdapter, AdapterView.OnItemClickListener
    {
        UcListView list;

        LinearLayoutCell cellMwi;
        /**
         * Null unless spatial tracking is on and its notice is not suppressed; sortCells checks it
         * for null and onClickCell compares against it by identity.
         */
        LinearLayoutCell cellSpatial = null;
        LinearLayoutCell cellLocation;
        LinearLayoutCell cellGroups;
        LinearLayoutCell cellDirectory;
        LinearLayoutCell cellLantalk;
        LinearLayoutCell cellCallHistory;
        LinearLayoutCell cellCallman;

        /**
         * Display order rebuilt by sortCells; getCount and getView read it.
         */
        Vector<LinearLayoutCell> items = new Vector<LinearLayoutCell>();

        public Ui(ActivityMain a)
        {
            super(a);

            final int iSpace = 10;

            // list aliases this, so the padding, listener and adapter calls all act on the Ui
            // itself.
            list = this;
            list.setPadding(iSpace, iSpace, iSpace, iSpace);
            list.setOnItemClickListener(this);

            // Setup Main Menu cells.
            cellMwi = new LinearLayoutCell(a, 0, rt.rc.str(R.string.IDS_AA), null);
            // The location and call-manager cells start without text or image; setCellLocation and
            // setCellCallman fill them before the first sortCells.
            cellLocation = new LinearLayoutCell(a, 0, null, null);
            cellGroups = new LinearLayoutCell(a, R.drawable.users1_50, rt.rc.str(R.string.IPHONE_STR040), null);
            cellDirectory = new LinearLayoutCell(a, R.drawable.businessmen_50, rt.rc.str(R.string.IDS_SCR_DIRECTORY), null);
            cellLantalk = new LinearLayoutCell(a, R.drawable.messages_50, rt.rc.str(R.string.IDS_LANTALK), null);
            cellCallHistory = new LinearLayoutCell(a, R.drawable.scroll_dial_50, rt.rc.str(R.string.IPHONE_STR002), null);
            cellCallman = new LinearLayoutCell(a, null, null, null);
            // Setup spatial tracking notification cell.
            if (rt.spatialTracking == true && rt.cfg.suppressSpatialTrackingNotice == false)
            {
                // Spatial tracking active and notification not yet suppressed.
                cellSpatial = new LinearLayoutCell(a, R.drawable.environment_network_50, rt.rc.str(R.string.IDS_SPATIALTRACKING_TITLE), null);
            }

            // Cells are filled before sortCells sets the adapter, so the first draw already shows
            // MWI state, call state and location.
            setCellMwi();
            setCellCallman();
            setCellLocation();

            sortCells();
        }

        private void dialVoiceMail(String overrideNumber)
        {
            // The title is always the AA string. A non-empty argument makes the dial use
            // rt.cfg.aaNumber, with its type set by extTypeDetect; the only such caller passes
            // rt.cfg.aaNumber itself. A null or empty argument dials with EXTTYPE_VOICEMAIL and no
            // extension.
            Dialer.DialDest data = new Dialer.DialDest();
            data.title = rt.rc.str(R.string.IDS_AA);

            if (overrideNumber != null && overrideNumber.length() > 0)
            {
                data.ext = rt.cfg.aaNumber;
                data.extTypeDetect();
            }
            else
            {
                // No number given: dial in AA mode.
                data.extType = UCConst.EXTTYPE_VOICEMAIL;
            }

            rt.dialer(activity).showDialFrom(data);
        }

        private void sortCells()
        {
            // First go via mwi vs non-mwi.
            items.removeAllElements();

            // Show mwi cell on top only when needed.
            if (rt.mwi)
            {
                items.add(cellMwi);
            }
            // The location cell needs both the static Rt.rt and rt.currentLocation; until both
            // exist it is left out, and MessageLocationChanged calls this method again.
            if (Rt.rt != null && rt.currentLocation != null)
            {
                items.add(cellLocation);
            }
            items.add(cellGroups);
            items.add(cellDirectory);
            items.add(cellLantalk);
            items.add(cellCallHistory);
            items.add(cellCallman);
            if (!rt.mwi)
            {
                items.add(cellMwi);
            }
            if (cellSpatial != null)
            {
                items.add(cellSpatial);
            }

            // Force refresh of list.
            list.setAdapter(this);
        }

        /**
         * Dialog id of the pending MWI dialog; 0 means none. showMwiInfo sets it and the creator
         * clears it once it builds the dialog, so repeated taps before creation do not open a
         * second dialog.
         */
        private int iddMwi = 0;

        private ActivityMain.IDialogCreator dlgCreator = new ActivityMain.IDialogCreator()
        {
            // Any id other than the pending iddMwi returns null, so this creator only answers for
            // the id that showMwiInfo acquired.
            public Dialog dialogCreatorCreate(int id)
            {
                if (id != iddMwi)
                {
                    return null;
                }
                // The dialog is registered with rt and reports its dismissal to Ui, which is its
                // dismiss listener.
                dlgActive = new Dialog(getContext());
                rt.uiDialogRegister(dlgActive);
                dlgActive.setOnDismissListener(Ui.this);

                final CheckBox chkAaAskPassword;
                final CheckBox chkAaShowScreen;
                final ButtonExt btnDialVm;
                final UcEditText textAaNumber;

                dlgActive.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

                ScrollView scroll = new ScrollView(getContext());
                LinearLayout linear = new LinearLayout(getContext());
                linear.setOrientation(LinearLayout.VERTICAL);
                // Horizontal padding is one twentieth of the screen width, e.g. 36 px on each side
                // of a 720 px wide screen; vertical padding is fixed at 8.
                linear.setPadding(activity.screenWidth / 20, 8, activity.screenWidth / 20, 8);

                if (id == iddMwi)
                {
                    // Reset first so a later showMwiInfo can acquire a fresh id.
                    iddMwi = 0;
                    chkAaAskPassword = new CheckBox(getContext());
                    chkAaShowScreen = new CheckBox(getContext());
                    btnDialVm = new ButtonExt(getContext());
                    // textAaNumber is null in this dialog, so the Dial button saves only the two
                    // checkboxes and always ends in dialVoiceMail(null).
                    textAaNumber = null;

                    if (rt.mwi)
                    {
                        // Show 'Notes' only for MWI.
                        TextView notes = new TextView(getContext());
                        notes.setText(rt.rc.str(R.string.IDS_MWI_NOTES));
                        linear.addView(notes);
                        TextView spacer = new TextView(getContext());
                        spacer.setText(" ");
                        linear.addView(spacer);
                    }
                    chkAaAskPassword.setText(rt.rc.str(R.string.IDS_AA_ASK_PASSWORD));
                    chkAaAskPassword.setChecked(rt.cfg.aaAskPassword);
                    linear.addView(chkAaAskPassword);

                    TextView passwordInfo = new TextView(getContext());
                    passwordInfo.setText(rt.rc.str(R.string.IDS_AA_ASK_PASSWORD_NOTES));
                    linear.addView(passwordInfo);


                    chkAaShowScreen.setText(rt.rc.str(R.string.IDS_SHOW_SETTINGS));
                    chkAaShowScreen.setChecked(rt.cfg.aaShowSettings);
                    linear.addView(chkAaShowScreen);

                    TextView aaSettingsInfo = new TextView(getContext());
                    aaSettingsInfo.setText(rt.rc.str(R.string.IDS_SHOW_AA_SETTINGS_NOTES));
                    linear.addView(aaSettingsInfo);

                    btnDialVm.setText(rt.rc.str(R.string.IDS_DIAL));
                    btnDialVm.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View p1)
                        {
                            // The dialog is closed and dlgActive cleared before the settings are
                            // written, so dialing starts after the dialog is gone.
                            dlgActive.cancel();
                            dlgActive = null;

                            if (chkAaAskPassword != null)
                                rt.cfg.aaAskPassword = chkAaAskPassword.isChecked();
                            if (chkAaShowScreen != null)
                                rt.cfg.aaShowSettings = chkAaShowScreen.isChecked();
                            if (textAaNumber != null)
                                rt.cfg.aaNumber = textAaNumber.getText().toString().trim();
                            // Both checkboxes are persisted even when unchanged; unchecking 'show
                            // settings' here makes later MWI taps dial directly in showMwiInfo.
                            rt.cfg.save();
                            if (textAaNumber != null)
                            {
                                if (rt.cfg.aaNumber.length() > 0)
                                {
                                    dialVoiceMail(rt.cfg.aaNumber);
                                }
                            }
                            else
                            {
                                dialVoiceMail(null);
                            }
                        }
                    });
                    linear.addView(btnDialVm);

                    // The scroll view is set as content first and filled afterwards; either way
                    // linear ends up inside scroll.
                    dlgActive.setContentView(scroll);
                    scroll.addView(linear);

                    // The title reflects MWI state at the moment the dialog is created.
                    dlgActive.setTitle(rt.rc.str(rt.mwi ? R.string.ANDROID_STR_MWI_IS_ON : R.string.IDS_AA));

                    return dlgActive;
                }
                return dlgActive;
            }
        };

        private void showMwiInfo()
        {
            // With aaShowSettings off, a tap dials at once; otherwise the settings dialog is shown
            // through the activity's id-based dialog mechanism.
            if (rt.cfg.aaShowSettings != true)
            {
                dialVoiceMail(null);
                return;
            }
            // A dialog is already pending.
            if (iddMwi != 0) return;

            // acquireIdd ties a fresh id to dlgCreator, whose dialogCreatorCreate builds the
            // dialog when showDialog asks for that id.
            iddMwi = activity.acquireIdd("ScrMainMenu.showMwiInfo", dlgCreator);


            activity.showDialog(iddMwi);
        }

        public int getCount()
        {
            // The Location item is already left out by sortCells if Rt.rt or the current location is not ready.
            return items.size();
        }

        public Object getItem(int p1)
        {
            // The items are the cell views themselves, so getItem returns the same cell that
            // getView returns.
            return getView(p1, null, null);
        }

        public long getItemId(int p1)
        {
            // Ids are the cell's hashCode, which is why hasStableIds reports false.
            return getItem(p1).hashCode();
        }

        public View getView(int pos, View cv, ViewGroup parent)
        {
            // cv and parent are ignored and the stored cell is returned; pos must lie within items
            // or elementAt throws.
            return items.elementAt(pos);
        }

        private void checkSpatialTrackingNotificationCell()
        {
            // Re-checks the same condition as the constructor. When it holds, any old cell is
            // removed and a new one appended last, matching its place in sortCells. When it does
            // not, the cell leaves the list and cellSpatial becomes null, so clicks no longer
            // match it. Either way the adapter is reset to redraw.
            if (rt.spatialTracking == true && rt.cfg.suppressSpatialTrackingNotice == false)
            {
                // Enable spatial tracking now.
                items.removeElement(cellSpatial);
                cellSpatial = new LinearLayoutCell(activity, R.drawable.environment_network_50, rt.rc.str(R.string.IDS_SPATIALTRACKING_TITLE), null);

                items.add(cellSpatial);
                list.setAdapter(this);
                return;
            }
            items.removeElement(cellSpatial);
            cellSpatial = null;
            list.setAdapter(this);
        }

        public void onMessage(Message msg)
        {
            super.onMessage(msg);
            // A message already handled by the base list is not processed again.
            if (msg.handled) return;

            if (msg instanceof MessageCallAdded)
            {
                int callsCount = rt.callman.callsGetCount();
                // Only counts 1 and 2 change the cell after an add: 0 to 1 shows the remote party,
                // and 1 to 2 switches to the call-manager title. Going from 2 to 3 keeps that
                // title, so no refresh is needed.
                if (callsCount == 1 || callsCount == 2)
                {
                    // 1st call and added call.
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // Set call information.
                            setCellCallman();
                        }
                    });
                }
            }
            else if (msg instanceof MessageSpatialTrackingNotificationsControl)
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        checkSpatialTrackingNotificationCell();
                    }
                });
            }
            else if (msg instanceof MessageCallRemoved)
            {
                int callsCount = rt.callman.callsGetCount();
                // After a removal only counts 0 and 1 change the text, back to the no-call text or
                // the remaining call's party; 3 to 2 keeps the call-manager title.
                if (callsCount == 0 || callsCount == 1)
                {
                    // No calls or just 1 call remaining.
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // Set call information.
                            setCellCallman();
                        }
                    });
                }
            }
            else if (msg instanceof MessageMwiChanged)
            {
                // Both the icon and the list order depend on rt.mwi, so the cells are re-sorted
                // after the image is updated.
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Update MWI image and cell order.
                        setCellMwi();
                        sortCells();
                    }
                });
            }
            else if (msg instanceof MessageLocationChanged)
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Set correct image for location.
                        setCellLocation();
                        // The location cell joins the list once a location is known.
                        sortCells();
                    }
                });
            }
            else if (msg instanceof MessageOptionMenu)
            {
                // Adds About, Settings and Logout items. About and Settings push their screens
                // with false, unlike the true used by the menu cells, and Logout only calls
                // rt.disconnect.
                MessageOptionMenu msgMenu = (MessageOptionMenu) msg;

                msgMenu.menu.add(rt.rc.str(R.string.IDS_MNU_ABOUT)).setIcon(R.drawable.about).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem p1)
                    {
                        rt.uiStackPush(new ScrAbout(rt), false);
                        return true;
                    }
                });

                msgMenu.menu.add(rt.rc.str(R.string.IDS_SETTINGS)).setIcon(R.drawable.preferences).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem p1)
                    {
                        rt.uiStackPush(new ScrSettings(rt, ScrSettings.SettingsSet.All), false);
                        return true;
                    }
                });

                msgMenu.menu.add(rt.rc.str(R.string.IDS_MNU_LOGOUT)).setIcon(R.drawable.plug_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        rt.disconnect();
                        return true;
                    }
                });
            }
        }

        public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4)
        {
            // The pressed view is remembered before the type check, so non-cell rows are recorded
            // too.
            list.rememberPressed(p2);
            if (p2 instanceof LinearLayoutCell == false) return;

            LinearLayoutCell product = (LinearLayoutCell) p2;

            onClickCell(product);
        }

        private void onClickCell(LinearLayoutCell product)
        {
            // Cells are matched by identity, so a spatial cell rebuilt by
            // checkSpatialTrackingNotificationCell is matched through the current cellSpatial
            // field.
            if (product == cellMwi)
            {
                showMwiInfo();
            }
            else if (product == cellSpatial)
            {
                rt.showSpatialTrackingNotice(true);
            }
            else if (product == cellLocation)
            {
                rt.uiStackPush(new ScrLocation(rt), true);
            }
            else if (product == cellGroups)
            {
                rt.uiStackPush(new ScrGroups(rt), true);
            }
            else if (product == cellDirectory)
            {
                rt.uiStackPush(new ScrDirectory(rt), true);
            }
            else if (product == cellLantalk)
            {
                doLantalk();
            }
            else if (product == cellCallHistory)
            {
                rt.uiStackPush(new ScrCallHistory(rt), true);
            }
            else if (product == cellCallman)
            {
                this.doCallman();
            }
        }

        private void doCallman()
        {
            // Uses the live call count, not the cell's icon, so a stale cell still routes
            // correctly: with no calls the empty dialer opens, and with any call the call manager
            // opens.
            boolean dial = (rt.callman.callsGetCount() == 0);
            if (dial)
            {
                // Empty dialer.
                rt.dialer(activity).showDial();
            }
            else
            {
                rt.uiStackPush(new ScrCallMan(rt), true);
            }
        }

        private void setCellLocation()
        {
            // Before a location is known, the cell shows the unknown icon and '...' text and keeps
            // its current text color.
            if (rt.currentLocation == null)
            {
                this.cellLocation.imageview.setImageResource(R.drawable.unknown_50);
                this.cellLocation.textview.setText("...");
                return;
            }
            // The text is 'name (ext)' plus a reason suffix for a fixed location, e.g. 'Office
            // (201), ' followed by the until-change string when Till is 0.
            String strText = rt.currentLocation.LocationName + " (" + rt.currentLocation.Ext + ")";
            if (rt.currentLocation.LocFollowCurrent)
            {
                // A location that follows the current one gets the location icon with no overlay
                // and no suffix.
                this.cellLocation.imageview.setImageResource(rt.imageIdForCurrentLocation());
            }
            else
            {
                int locTill = rt.currentLocation.Till;

                int iconRid = 0; // Zero to skip over bitmap merging.
                // Till values 0, 1 and 2 each pick an overlay and a suffix; any other value keeps
                // iconRid 0 and leaves the text without a suffix.
                switch (locTill)
                {
                    case 0: // Until change.
                        iconRid = R.drawable.lock2;
                        strText += ", " + rt.rc.str(R.string.IDS_LOC_UNTILCHANGE);
                        break;
                    case 1: // Until scheduled change.
                        iconRid = R.drawable.date_time;
                        strText += ", " + rt.rc.str(R.string.IDS_LOC_UNTILSCHED);
                        break;
                    case 2: // Until time.
                        iconRid = R.drawable.alarmclock;
                        // The Time string is parsed by StringExt.UCDateToDate with false, then
                        // shifted by rt.umst.timeLocal before Rt.formatDate renders it.
                        Date tillDate = StringExt.UCDateToDate(rt.currentLocation.Time, false);
                        tillDate = rt.umst.timeLocal(tillDate);
                        strText += ", " + rt.rc.str(R.string.IDS_LOC_TILLTIME) + " " + Rt.formatDate(rt.rc, tillDate);
                        break;
                }
                // The status overlay chosen above is merged onto the current location icon.
                Bitmap bmp = Rt.bitmapMegred(getContext(), rt.imageIdForCurrentLocation(), iconRid);
                this.cellLocation.imageview.setImageBitmap(bmp);
            }
            this.cellLocation.textview.setText(strText);
            // ARGB colors: light grey text when the location is available, light red when it is
            // not.
            int colorGrey = (rt.currentLocation.Available) ? 0xFFCCCCCC : 0xFFFF7777;
            this.cellLocation.textview.setTextColor(colorGrey);
        }

        private void setCellMwi()
        {
            // With MWI on, a red LED overlay is merged onto the icon; with it off the plain
            // resource is restored.
            if (rt.mwi == true)
            {
                Bitmap bmp = Rt.bitmapMegred(getContext(), R.drawable.autoattendant_50, R.drawable.led_red_24);
                this.cellMwi.imageview.setImageBitmap(bmp);
            }
            else
            {
                this.cellMwi.imageview.setImageResource(R.drawable.autoattendant_50);
            }
        }

        private void setCellCallman()
        {
            // A count of 0 shows the no-call text. Exactly 1 shows the IDS_CALL_WITH text followed
            // by the remote name, or by the remote extension when the name is null or empty. Two
            // or more show the call-manager title.
            int count = rt.callman.callsGetCount();
            boolean dial = (count == 0);
            switch (count)
            {
                case 0:
                    this.cellCallman.textview.setText(rt.rc.str(R.string.IDS_SCR_DIALNO));
                    break;
                case 1:
                    try
                    {
                        // Any exception while reading the call, such as a null remotePhone when
                        // the name is empty, falls back to the call-manager title.
                        CallMan.Call c = rt.callman.callsGetAt(0);
                        String remoteName;
                        if (c.remoteName != null && c.remoteName.length() > 0)
                        {
                            remoteName = c.remoteName;
                        }
                        else
                        {
                            remoteName = c.remotePhone.ext;
                        }
                        this.cellCallman.textview.setText(rt.rc.str(R.string.IDS_CALL_WITH) + remoteName);
                    }
                    catch (Exception ex)
                    {
                        this.cellCallman.textview.setText(rt.rc.str(R.string.IDS_CALLMAN_TITLE));
                    }
                    break;
                default:
                    this.cellCallman.textview.setText(rt.rc.str(R.string.IDS_CALLMAN_TITLE));
                    break;
            }
            // The icon only separates no call from at least one call.
            this.cellCallman.imageview.setImageResource((dial) ? R.drawable.mobilephone2_50 : R.drawable.remote_dial_50);
        }

        public boolean areAllItemsEnabled()
        {
            // Every row is clickable; onClickCell decides what each cell does.
            return true;
        }

        public int getItemViewType(int p1)
        {
            // One view type for every row, since each row is its own stored cell.
            return 0;
        }

        public int getViewTypeCount()
        {
            return 1;
        }

        public boolean hasStableIds()
        {
            return false;
        }

        public boolean isEmpty()
        {
            // The list is never reported empty: sortCells always adds at least six cells, namely
            // Groups, Directory, Lantalk, Call history, Call manager and MWI.
            return false;
        }

        public boolean isEnabled(int p1)
        {
            return true;
        }

        /**
         * Observers are not kept, so changes to items never reach the list through notifications;
         * sortCells and checkSpatialTrackingNotificationCell redraw by calling setAdapter again
         * instead.
         */
        public void registerDataSetObserver(DataSetObserver p1)
        {
        }

        public void unregisterDataSetObserver(DataSetObserver p1)
        {
        }

    }
}

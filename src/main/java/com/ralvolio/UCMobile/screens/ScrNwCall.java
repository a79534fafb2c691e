/*
 * Shows one call as a screen: a large header item with the call's image, description and status,
 * above a list with one row for each currently enabled call action. Tapping a row passes its
 * action to doAction. Actions that need a destination open a ScrNwListDialog of phones and
 * locations, whose result comes back through onMessage as a MessageResult and re-enters doAction
 * with the chosen tag and the stored DIALOGTARGET value. Choosing manual entry or the address book
 * opens a further screen, whose answer arrives through the OK button, abTarget or
 * PhoneFormatResult and ends in dialTarget and doAction again. Call update and call removal
 * messages refresh the screen or pop it, on the UI thread, and the static helpers map an action to
 * its icon and label by comparing action ids.
 */
package com.ralvolio.UCMobile.screens;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.CallMan;
import com.ralvolio.UCMobile.Dialer;
import com.ralvolio.UCMobile.Dialer.DialDest;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.ScrAddressBook;
import com.ralvolio.UCMobile.ScrDial;
import com.ralvolio.UCMobile.ScrSettingsDial;
import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageCallRemoved;
import com.ralvolio.UCMobile.messages.MessageCallUpdate;
import com.ralvolio.UCMobile.screens.ScrNwListDialog.ActionDescription;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;
import com.ralvolio.UCMobile.ucobjects.UCPhone;
import com.ralvolio.UCMobile.ui.UniListItem;
import com.ralvolio.UCMobile.umst.PhoneFormatter;

import java.util.ArrayList;
import java.util.Vector;

public class ScrNwCall extends ScrNw {
    
    /**
     * The DIALOGTARGET values say which step a later dialog or address-book answer should
     * continue. They travel through tagInt1 of ScrNwListDialog, tagInt of ScrAddressBook or the
     * tag of ScrDial, and come back into doAction as its target; ACTIONS marks a tap on a row of
     * the action list itself.
     */
    protected final static int DIALOGTARGET_ANSWER = 1;
    protected final static int DIALOGTARGET_ACTIONS = 2;
    protected final static int DIALOGTARGET_TRANSFER = 3;
    protected final static int DIALOGTARGET_HANDOVER = 4;
    protected final static int DIALOGTARGET_STOPHOLD = 5;
    protected final static int DIALOGTARGET_RECALL = 6;
    
    /**
     * The call this screen shows. onMessage sets it to null once a MessageCallRemoved for it
     * arrives, after which run() does nothing.
     */
    private CallMan.Call call;
    
    public ScrNwCall(Rt rt, CallMan.Call call) {
        super(rt);
        this.call = call;
    }

    @Override
    protected UCScreen.IView createView(ActivityMain activity) {
        return new ScrNwCall.Ui(activity);
    }

    @Override
    public String title() {
        // Uses the same description that run() writes into the header item, so the title and the
        // header match.
        return ScrNwCalls.getCallDescription(call);
    }

    /**
     * Serves as its own ListAdapter over a prebuilt vector of row views. It is also the Runnable
     * that refreshes the header and rows on call updates, and the receiver of address-book and
     * phone-format results.
     */
    protected class Ui extends UCScreen.Ui implements ListAdapter, Runnable, ScrAddressBook.IAddressBookTarget, PhoneFormatter {

        /**
         * Large header item above the list; every run() rewrites its image, title and status.
         */
        private UniListItem mbiTop;
        private LayoutInflater factory;
               
        private ViewGroup viewGroup;
        /**
         * Holds the observers registered by the ListView; notifyChanged in run() makes the list
         * re-read getCount and getView after views is replaced.
         */
        private final DataSetObservable dataSetObservable = new DataSetObservable();
        /**
         * Prebuilt row views, one for each enabled action, each tagged with its CallMan.Action;
         * getActions() rebuilds the whole vector.
         */
        private Vector<View> views;
        private ListView list;
        /**
         * Set by doAnswer and read in the ANSWER branch of doAction once the destination dialog
         * returns, so it has to keep its value between the two calls.
         */
        private boolean answerRecord;

        public Ui(ActivityMain activity) {
            super(activity);

            factory = LayoutInflater.from(activity);
            try {
                viewGroup = (ViewGroup)factory.inflate(R.layout.layout_list_n_search, null, false);
            }
            catch (Exception e) {
                UcLog.ex(e);
            }

            // The layout supplies the list, a search section and a large mailbox area; the search
            // section is hidden and the mailbox area hosts the header item.
            viewGroup.findViewById(R.id.search_section).setVisibility(View.GONE);
            ViewGroup vg = (ViewGroup)viewGroup.findViewById(R.id.my_mailbox_large);
            vg.setVisibility(View.VISIBLE);
            vg.setMinimumHeight(activity.getSize(80));

            mbiTop = UniListItem.createLarge(activity);
            // Tapping the header opens the dial settings screen on top of this one.
            mbiTop.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    rt.uiStackPush(new ScrSettingsDial(rt), false);
                }

            });

            // run() writes into mbiTop, so the header must be created first; this fills in the
            // header texts before the header is attached to the layout.
            run();
            vg.addView(mbiTop, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            // Rebuilds the rows from the call state before the adapter is attached, so the first
            // getCount already sees them.
            views = getActions();
            
            list = (ListView)viewGroup.findViewById(R.id.list);
            
            // Each row's tag is the action it stands for; activateObject ignores tags that are not
            // actions and actions that are disabled.
            list.setOnItemClickListener(new OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    activateObject(view.getTag());
                }

            });
            // Attaching the adapter lets the ListView register through registerDataSetObserver, so
            // later run() calls refresh it.
            list.setAdapter(this);
        }

        /**
         * Builds the destination picker, where the tag of each entry decides what doAction later
         * does. A Double (0.0) opens the address book and a Float (0f) opens manual entry. A null
         * tag leaves the phone null when the action fires. The device's own number is a String,
         * and each configured phone is passed as its UCPhone object. Only the type of the zero
         * matters, which is why one is written 0.0 and the other 0f.
         */
        private void showPhonesDialog(int target, String message, int imgId_use_default, boolean allow_use_default, boolean allow_address_book) {
            ArrayList<ActionDescription> actions = new ArrayList<ActionDescription>();
            
            // put actions to bring up the address book and the custom input dialog ---------------------------------------------
            
            if ( allow_address_book )
            {
                actions.add( new ActionDescription( rt.rc.str( R.string.ANDROID_STR_ADDRESSBOOK ), R.drawable.nw_address32, 0.0 ) );
                actions.add( new ActionDescription( rt.rc.str( R.string.ANDROID_STR_SPECIFY ), R.drawable.nw_modify32, 0f  ) );
            }
            
            if ( allow_use_default )
                actions.add( new ActionDescription( rt.rc.str( R.string.IDS_CALLMAN_USE_DEFAULT ), imgId_use_default, null ) );
            
            // add locations ---------------------------------------------------------------------------------------------------
            
            String ownLocation = rt.ownPhoneNumberFormatted;
            // The own-device entry is added only when a formatted own number is known; null and an
            // empty string both leave it out.
            if (ownLocation != null && ownLocation.length() > 0) {
                actions.add(new ActionDescription(rt.rc.str(R.string.IDS_CALLMAN_THIS_DEVICE_NUMBER), R.drawable.nw_locations_mobile32, ownLocation));
            }

            // One entry for each configured phone, in rt.phones order, labelled with its extension
            // and given an icon chosen from its extension type.
            for ( int i = 0; i < rt.phones.size(); i++)
            {
                UCPhone phone = rt.phones.get( i );
                actions.add( new ActionDescription( phone.Extension, Rt.imageIdForExtensionType( phone.ExtType ), phone ) );
            }
            
            ScrNwListDialog screen = new ScrNwListDialog(rt, message, actions);
            // tag1 lets onMessage tell results meant for this screen from results of other
            // dialogs, and tagInt1 carries the target back into doAction.
            screen.tag1 = ScrNwCall.this;
            screen.tagInt1 = target;            
            rt.uiStackPush(screen);
        }

        /**
         * Remembers whether recording was asked for, then asks where to answer. The address-book
         * and manual entries are left out, and "use default" is offered with the answer or
         * answer-and-record icon.
         */
        private void doAnswer(final boolean bRecord) {
            answerRecord = bRecord;
            showPhonesDialog(DIALOGTARGET_ANSWER, 
                        bRecord ? rt.rc.str(R.string.IDS_CALLMAN_ANSWERNREC_AT_TITLE)
                                : rt.rc.str(R.string.IDS_CALLMAN_ANSWER_AT_TITLE), 
                        bRecord ? R.drawable.nw_actions_answer_record : R.drawable.nw_actions_answer, true, false);

        }
        
        /*
         * The destination may be a raw destination or a contact.
         */
        public void dialTarget(ScrDial dd, Dialer.DialDest dest, UCContactRuntime contact ) {
            // dd.tag must hold the Integer target that was set when the dial screen was opened.
            dialTarget(((Integer) dd.tag).intValue(), dest, contact);            
        }

        /**
         * Turns a picked destination into a CallMan.Phone, checking dest before contact. A raw
         * destination keeps its extension, type and PBX node, and the type is detected when it is
         * unknown. A contact is dialled at its mailbox with an empty PBX node. When both are null
         * a pending transfer is rolled back, which pairs with doTransferPrepare in doAction; for
         * other targets nothing happens.
         */
        private void dialTarget( int target, DialDest dest, UCContactRuntime contact ){
            if (contact != null || dest != null) {
                CallMan.Phone phone;
                if (dest != null) {
                    phone = new CallMan.Phone(dest.ext, dest.extType, dest.pbxNodeId);
                    if (phone.extType == UCConst.EXTTYPE_UNKNOWN)
                        phone.extTypeDetect();
                } else {
                    phone = new CallMan.Phone(contact.Mailbox, UCConst.EXTTYPE_MAILBOX, "");
                }
                doAction(phone, target);
            } else if ( target == DIALOGTARGET_TRANSFER )
                call.doTransferRollback(); 
                
        }
        
        /**
         * Central dispatcher; param is a dialog tag, an entered string, a built phone or, for
         * ACTIONS, the tapped action. It is first resolved into phone, which stays null for a null
         * param and for an action. Then target picks what fires. Float and Double tags only open a
         * follow-up screen and return, and the destination picked there re-enters this method.
         */
        private void doAction( Object param, int target ){

            CallMan.Phone phone = null;
            if (param != null) {
                
                if (param instanceof CallMan.Phone)
                    phone = (CallMan.Phone)param;
                else if (param instanceof Float || param instanceof Double) {
                    // The transfer is prepared before the follow-up screen opens; dialTarget rolls
                    // it back if that screen yields no destination.
                    if ( target == DIALOGTARGET_TRANSFER )
                        call.doTransferPrepare();
                    
                    if ( param instanceof Float ) {
                        final ScrNwDialog screen = new ScrNwDialog(rt);
                        
                        screen.setTitle(rt.rc.str(R.string.IDS_DIAL_DESTINATION));
                                                
                        LinearLayout ll = new LinearLayout( activity );
                        ll.setOrientation( LinearLayout.VERTICAL );
                        // add padding
                        int padding  = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics() );                        
                        ll.setPadding( padding, padding, padding, padding );
                        
                        // add edit box for custom phone input
                        final EditText phoneInput = new EditText( activity );
                        phoneInput.setHint( rt.rc.str( R.string.IDS_PHONENUMBER ) );
                        phoneInput.setInputType( InputType.TYPE_CLASS_PHONE );
                        ll.addView( phoneInput );
                        
                        screen.setFocus(phoneInput);
                        screen.attachKeyboard(phoneInput);
                       
                        View spacer = new View( activity );
                        spacer.setMinimumHeight( padding );
                        ll.addView( spacer );
                        
                        Button ok = new Button( activity );
                        ok.setText( rt.rc.str( R.string.IDS_MNU_ACCEPT ) );
                        ok.setOnClickListener( new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The typed text re-enters doAction as a String with the same
                                // target, so rt.callman.createPhone builds the phone from it; an
                                // empty text is passed on as it is.
                                doAction(phoneInput.getText().toString(), target);
                                screen.dismiss();
                            }
                        });
                        ll.addView( ok );

                        ScrollView scroll = new ScrollView( activity );
                        scroll.addView( ll );
                        
                        screen.setContentView( scroll );
                        
                        rt.uiStackPush( screen, true );
                    } else {
                        // The address book reports back through abTarget, which reads tagInt to
                        // recover the target.
                        ScrAddressBook screen = new ScrAddressBook(rt, this);
                        screen.tagInt = target;
                        rt.uiStackPush(screen, true);
                    }
                    return;
                } else if (param instanceof String) {
                    // Reached for the device's own number from the picker and for text typed into
                    // the manual entry dialog.
                    phone = rt.callman.createPhone((String)param);
                } else if (param instanceof UCLocationPhone) {
                    // A location phone keeps its own extension type and PBX node, overriding
                    // whatever createPhone set.
                    UCLocationPhone locationPhone = (UCLocationPhone)param;
                    phone = rt.callman.createPhone(locationPhone.Extension);
                    phone.extType = locationPhone.ExtType;
                    phone.pbxId = locationPhone.PBXNodeID;
                }                
            }
            
            // Plain answer wins unless recording was asked for and answer-and-record is enabled;
            // answer-and-record is also used when plain answer is disabled. E.g. answerRecord true
            // with both enabled fires actionAnswerAndRec; answerRecord false with only
            // answer-and-record enabled also fires it; with neither enabled nothing fires.
            if (target == DIALOGTARGET_ANSWER) {
                if (call.actionAnswer.enabled && !(answerRecord && call.actionAnswerAndRec.enabled))
                    call.actionAnswer.fire(phone);
                else if (call.actionAnswerAndRec.enabled)
                    call.actionAnswerAndRec.fire(phone);
            } else if (target == DIALOGTARGET_ACTIONS) {
                // Here param is the tapped action, compared by identity with the call's own action
                // objects. Actions that need a destination open the picker; the rest fire at once
                // without a phone. Handover and transfer offer the address book and manual entry
                // but not "use default", while stop-hold and recall offer all three.
                CallMan.Action action = (CallMan.Action)param;
                if (action == call.actionAnswer)
                    doAnswer(false);
                else if (action == call.actionAnswerAndRec)
                    doAnswer(true);
                else if (action == call.actionHandover)
                    showPhonesDialog(DIALOGTARGET_HANDOVER, getCallActionDescription(rt.rc, action), getCallActionImageId(action), false, true );
                else if (action == call.actionTransfer)
                    showPhonesDialog(DIALOGTARGET_TRANSFER, getCallActionDescription( rt.rc, action ), getCallActionImageId(action), false, true );
                else if (action == call.actionHold)
                    call.actionHold.fire();
                else if (action == call.actionStopHold)
                    showPhonesDialog(DIALOGTARGET_STOPHOLD, getCallActionDescription( rt.rc, action ), getCallActionImageId(action), true, true);
                else if (action == call.actionTakeMsg)
                    call.actionTakeMsg.fire();
                else if (action == call.actionRecordStart)
                    call.actionRecordStart.fire();
                else if (action == call.actionRecordPause)
                    call.actionRecordPause.fire();
                else if (action == call.actionRecordContinue)
                    call.actionRecordContinue.fire();
                else if (action == call.actionRecordStop)
                    call.actionRecordStop.fire();
                else if (action == call.actionRecall)
                    showPhonesDialog(DIALOGTARGET_RECALL, getCallActionDescription( rt.rc, action ), getCallActionImageId(action), true, true);
                else if (action == call.actionCallback)
                    call.actionCallback.fire();
                else if (action == call.actionRemove)
                    call.actionRemove.fire();
                else if (action == call.actionHangup)
                    call.actionHangup.fire();
            } else if (target == DIALOGTARGET_TRANSFER) {
                // With a concrete destination the transfer action is enabled before firing; with a
                // null phone its flag is left as it is.
                if (phone != null) {
                    call.actionTransfer.enabled = true;
                }
                call.actionTransfer.fire(phone);
            } else if (target == DIALOGTARGET_HANDOVER) {
                call.actionHandover.fire(phone);
            } else if (target == DIALOGTARGET_STOPHOLD) {
                call.actionStopHold.fire(phone);
            } else if (target == DIALOGTARGET_RECALL) {
                call.actionRecall.fire(phone);
            } 
        }
        
        
        /**
         * Runs only enabled actions; a tag of any other type gives null from tryCast and is
         * ignored.
         */
        private void activateObject(Object o) {
            CallMan.Action action = Convert.tryCast(o, CallMan.Action.class);
            if (action != null) {
                if (action.enabled) {
                    doAction(action, DIALOGTARGET_ACTIONS);
                } 
            }
        }
        
        
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            // While views is null the list reports no rows.
            return views == null ? 0 : views.size();
        }

        @Override
        public Object getItem(int position) {
            return views.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the hash of the action id, so with hasStableIds true a row keeps its
            // id across rebuilds; an item that is not a View gives 0.
            View v = Convert.tryCast(getItem(position), View.class);
            if (v == null) {
                return 0;
            } else {
                CallMan.Action action = (CallMan.Action)Convert.tryCast(v.getTag(),CallMan.Action.class);
                return action.id.hashCode();
            }
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are prebuilt, so convertView is not reused and each position returns its own
            // view.
            return (View)getItem(position);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            dataSetObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            dataSetObservable.unregisterObserver(observer);
        }

        private View createAction(String text, Object img, Object tag) {
            UniListItem item = UniListItem.create(factory);
            // The label is prefixed with a line break before it is set as the title.
            item.setTitle("\n" + text);
            item.setImage(img);
            item.setTag(tag);
            return item;
        }
        
        /**
         * Lists the enabled actions in a fixed order, answer first and remove last. Each row's tag
         * is the action object that activateObject and getItemId read back.
         */
        private Vector<View> getActions() {
            Vector<View> actions = new Vector<View>();
            if (call.actionAnswer.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionAnswer), 
                                    getCallActionImageId(call.actionAnswer), call.actionAnswer));
            }
            if (call.actionAnswerAndRec.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionAnswerAndRec), 
                        getCallActionImageId(call.actionAnswerAndRec), call.actionAnswerAndRec));
            }
            if (call.actionHandover.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionHandover), 
                        getCallActionImageId(call.actionHandover), call.actionHandover));
            }
            if (call.actionTransfer.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionTransfer), 
                        getCallActionImageId(call.actionTransfer), call.actionTransfer));
            }
            if (call.actionHold.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionHold), 
                        getCallActionImageId(call.actionHold), call.actionHold));
            }
            if (call.actionStopHold.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionStopHold), 
                        getCallActionImageId(call.actionStopHold), call.actionStopHold));
            }
            if (call.actionTakeMsg.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionTakeMsg), 
                        getCallActionImageId(call.actionTakeMsg), call.actionTakeMsg));
            }
            if (call.actionRecordStart.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionRecordStart), 
                        getCallActionImageId(call.actionRecordStart), call.actionRecordStart));
            }
            if (call.actionRecordPause.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionRecordPause), 
                        getCallActionImageId(call.actionRecordPause), call.actionRecordPause));
            }
            if (call.actionRecordContinue.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionRecordContinue), 
                        getCallActionImageId(call.actionRecordContinue), call.actionRecordContinue));
            }
            if (call.actionRecordStop.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionRecordStop), 
                        getCallActionImageId(call.actionRecordStop), call.actionRecordStop));
            }
            if (call.actionRecall.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionRecall), 
                        getCallActionImageId(call.actionRecall), call.actionRecall));
            }
            if (call.actionCallback.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionCallback), 
                        getCallActionImageId(call.actionCallback), call.actionCallback));
            }
            if (call.actionHangup.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionHangup), 
                        getCallActionImageId(call.actionHangup), call.actionHangup));
            }
            if (call.actionRemove.enabled) {
                actions.add(createAction(getCallActionDescription(rc, call.actionRemove), 
                        getCallActionImageId(call.actionRemove), call.actionRemove));
            }
            return actions;
        }

        @Override
        public void run() {
            // Once the call has been removed there is nothing to show, and onMessage pops the
            // screen.
            if (call == null)
                return;
            mbiTop.setImage(ScrNwCalls.getCallImageId(call));
            mbiTop.setTitle(ScrNwCalls.getCallDescription(call));
            mbiTop.setDescription(ScrNwCalls.getCallComplexStatus(rc, call));

            // Rows are rebuilt from the current enabled flags, then the observers are told so the
            // ListView redraws.
            views = getActions();
            dataSetObservable.notifyChanged();
        }

        @Override
        public void onReleaseView() {
        }

        @Override
        public View asView() {
            return viewGroup;
        }

        @Override
        public void onMessage(Message message) {
            // The removed call is cleared at once so any queued run() exits early, and the pop is
            // posted to the UI thread.
            if (message instanceof MessageCallRemoved) {
                MessageCallRemoved m = (MessageCallRemoved)message;
                if (call == m.call) {
                    call = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rt.uiStackPop(ScrNwCall.this);
                        }
                    });
                }
                
            } else if (message instanceof MessageCallUpdate) { 
                MessageCallUpdate m = (MessageCallUpdate)message;
                if (m.call == call) {
                    // run() replaces views and updates the header, so it is posted to the UI
                    // thread.
                    activity.runOnUiThread(this);
                }
            } else if (message instanceof ScrNwListDialog.MessageResult) {
                ScrNwListDialog.MessageResult m = (ScrNwListDialog.MessageResult)message;
                // Acts only on results from dialogs this screen opened, and only when a choice was
                // made; the chosen entry's tag and the stored target go to doAction.
                if (m.dialog.tag1 == ScrNwCall.this && m.result != null) {
                    int dialog_target = m.dialog.tagInt1;
                    doAction(m.result.tag, dialog_target);
                }
            }
        }        
        
        /**
         * This Ui formats numbers itself: ScrDial gets it as the formatter, and the result arrives
         * in PhoneFormatResult.
         */
        public PhoneFormatter dialTargetNeedFormat(ScrDial dd) {
            return this;
        }

        @Override
        public void PhoneFormatResult(String phoneOriginal, String title, String phoneFormatted, boolean found, Object tag) {
            // tag carries the Integer target. Every plus sign is removed from the formatted
            // number, e.g. "+4930123" becomes "4930123", and the type is left unknown so that
            // dialTarget detects it.
            Integer target = Convert.tryCast(tag, Integer.class);
            final Dialer.DialDest dest = new Dialer.DialDest();            
            dest.ext = phoneFormatted.replace("+", "");                
            dest.pbxNodeId = "";
            dest.extType = UCConst.EXTTYPE_UNKNOWN;
            dialTarget(target.intValue(), dest, null);
        }

        @Override
        public void abTarget(DialDest dd, ScrAddressBook ad ) {
            // tagInt was set when doAction opened the address book.
            dialTarget(ad.tagInt, dd, null);            
        }
        
    }
    
    
    /**
     * Maps an action to its icon by comparing its id with the ids of the actions on the same call.
     * The first match wins, and an id that matches none gets the unknown-call icon.
     */
    public static int getCallActionImageId(CallMan.Action action) {
        if (action.id.equals(action.call.actionAnswer.id))
            return R.drawable.nw_actions_answer; 
        if (action.id.equals(action.call.actionAnswerAndRec.id))
            return R.drawable.nw_actions_answer_record; 
        if (action.id.equals(action.call.actionCallback.id))
            return R.drawable.nw_actions_callback; 
        if (action.id.equals(action.call.actionHandover.id))
            return R.drawable.nw_actions_handover; 
        if (action.id.equals(action.call.actionHangup.id))
            return R.drawable.nw_actions_hangup; 
        if (action.id.equals(action.call.actionHold.id))
            return R.drawable.nw_actions_hold; 
        if (action.id.equals(action.call.actionRecall.id))
            return R.drawable.nw_actions_recall; 
        if (action.id.equals(action.call.actionRecordContinue.id))
            return R.drawable.nw_actions_record_continue; 
        if (action.id.equals(action.call.actionRecordPause.id))
            return R.drawable.nw_actions_record_pause; 
        if (action.id.equals(action.call.actionRecordStart.id))
            return R.drawable.nw_actions_record_start; 
        if (action.id.equals(action.call.actionRecordStop.id))
            return R.drawable.nw_actions_record_stop; 
        if (action.id.equals(action.call.actionRemove.id))
            return R.drawable.nw_actions_remove; 
        if (action.id.equals(action.call.actionStopHold.id))
            return R.drawable.nw_actions_stop_hold; 
        if (action.id.equals(action.call.actionTakeMsg.id))
            return R.drawable.nw_actions_take_message; 
        if (action.id.equals(action.call.actionTransfer.id))
            return R.drawable.nw_actions_transfer; 
        return R.drawable.nw_calls_unknown;
    }

    /**
     * Uses the same id matching as getCallActionImageId but returns the localized label, or "?"
     * when no action matches.
     */
    public static String getCallActionDescription(UCMobileRC rc, CallMan.Action action) {
        if (action.id.equals(action.call.actionAnswer.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_ANSWER);
        if (action.id.equals(action.call.actionAnswerAndRec.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_ANSWERNREC);
        if (action.id.equals(action.call.actionCallback.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_CALLBACK);
        if (action.id.equals(action.call.actionHandover.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_HANDOVER);
        if (action.id.equals(action.call.actionHangup.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_HANGUP);
        if (action.id.equals(action.call.actionHold.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_HOLD);
        if (action.id.equals(action.call.actionRecall.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_RECALL);
        if (action.id.equals(action.call.actionRecordContinue.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_RECCONTINUE);
        if (action.id.equals(action.call.actionRecordPause.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_RECPAUSE);
        if (action.id.equals(action.call.actionRecordStart.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_RECSTART);
        if (action.id.equals(action.call.actionRecordStop.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_RECSTOP);
        if (action.id.equals(action.call.actionRemove.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_REMOVE);
        if (action.id.equals(action.call.actionStopHold.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_STOPHOLD);
        if (action.id.equals(action.call.actionTakeMsg.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_TAKEMSG);
        if (action.id.equals(action.call.actionTransfer.id))
            return rc.str(R.string.IDS_CALLMAN_ACT_TRANSFER);
        return "?";
    }

}

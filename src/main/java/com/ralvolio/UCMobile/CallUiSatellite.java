/*
 * Gives one call three buttons (default, more, remove) and the pop-up dialogs that turn taps into
 * the call's actions. A tap on more or default builds a list of buttons. showDialog stores that
 * list and requests a dialog id, and dialogCreator later builds the dialog from the stored title
 * and items. Every list button routes back to onClick, which reads the button's tag and lets
 * doAction dispatch on it and on dialogTarget, the flow that built the list. Flows that need a
 * destination phone may open the dialer or address book, whose results return through dialTarget,
 * PhoneFormatResult or abTarget and then reach doAction again.
 */
package com.ralvolio.UCMobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;
import com.ralvolio.UCMobile.ucobjects.UCPhone;
import com.ralvolio.UCMobile.umst.PhoneFormatter;

import java.util.Vector;

class CallUiSatellite implements View.OnClickListener, ScrDial.IDialTarget, PhoneFormatter, ScrAddressBook.IAddressBookTarget
{
	private CallMan.Call				call = null;
	/**
	 * When true, updateUi makes all three buttons invisible, whatever the call state.
	 */
	public boolean						hidden = false;
	private ActivityMain				activity;
	
    /**
     * Id of a dialog that has been requested but not yet created; 0 means none is pending.
     */
    private int							iddMenu = 0;
    private static final int			DIALOGTARGET_ANSWER = 1;
    private static final int			DIALOGTARGET_ACTIONS = 2;
    private static final int			DIALOGTARGET_TRANSFER = 3;
    private static final int			DIALOGTARGET_HANDOVER = 4;
    private static final int			DIALOGTARGET_STOPHOLD = 5;
    private static final int			DIALOGTARGET_RECALL = 6;
    private static final int			DIALOGTARGET_ANSWERNREC = 7;
    
    public UcImageButton				buttonDefault, buttonMore, buttonRemove;
    
    private UCScreen					popOnCallRemove;
    
    /**
     * dialogItems and dialogTitle hand content from showDialog to dialogCreator, which clears both
     * once it has used them.
     */
    private Vector<View>				dialogItems = null;
    private String						dialogTitle = null;
    private Dialog						dialog = null;
    /**
     * Holds one of the DIALOGTARGET_ values and must be set before the list is shown, because
     * doAction reads it when a list button is clicked.
     */
    private int							dialogTarget = 0;
    
    public CallUiSatellite(ActivityMain activity, UCScreen popOnCallRemove)
    {
    	this.activity = activity;
    	this.popOnCallRemove = popOnCallRemove;
    	
    	buttonDefault = new UcImageButton(activity);
    	buttonDefault.setOnClickListener(new View.OnClickListener() {public void onClick(View view){onDefaultButton();}});
    	
    	buttonMore = new UcImageButton(activity);
    	buttonMore.setImageResource(R.drawable.remotecontrol_50);
    	buttonMore.setOnClickListener(new View.OnClickListener() {public void onClick(View view){onMoreButton();}});
    	
    	buttonRemove = new UcImageButton(activity);
    	buttonRemove.setImageResource(R.drawable.delete2_50);
    	buttonRemove.setOnClickListener(new View.OnClickListener() {public void onClick(View view){onRemoveButton();}});
    }
    
	/**
	 * The id of the given action is compared with each action of its own call, and the first match
	 * picks the icon. An action matching none of them gets the unknown icon.
	 */
	public static int getCallActionImageId(CallMan.Action action)
	{
		if (action.id.equals(action.call.actionAnswer.id)) return R.drawable.answer_50;
		if (action.id.equals(action.call.actionAnswerAndRec.id)) return R.drawable.answernrec_50;
		if (action.id.equals(action.call.actionCallback.id)) return R.drawable.callback_50;
		if (action.id.equals(action.call.actionHandover.id)) return R.drawable.handover_50;
		if (action.id.equals(action.call.actionHangup.id)) return R.drawable.hangup_50;
		if (action.id.equals(action.call.actionHold.id)) return R.drawable.hold_50;
		if (action.id.equals(action.call.actionRecall.id)) return R.drawable.recall_50;
		if (action.id.equals(action.call.actionRecordContinue.id)) return R.drawable.recordcontinue_50;
		if (action.id.equals(action.call.actionRecordPause.id)) return R.drawable.recordpause_50;
		if (action.id.equals(action.call.actionRecordStart.id)) return R.drawable.recordstart_50;
		if (action.id.equals(action.call.actionRecordStop.id)) return R.drawable.recordstop_50;
		if (action.id.equals(action.call.actionRemove.id)) return R.drawable.remove_50;
		if (action.id.equals(action.call.actionStopHold.id)) return R.drawable.stophold_50;
		if (action.id.equals(action.call.actionTakeMsg.id)) return R.drawable.takemsg_50;
		if (action.id.equals(action.call.actionTransfer.id)) return R.drawable.transfer_50;
		return R.drawable.unknown_50;
	}
	
	/**
	 * Matching works as in getCallActionImageId, in the same order; an unmatched action yields
	 * "?".
	 */
	public static String getCallActionDescription(UCMobileRC rc, CallMan.Action action)
	{
		if (action.id.equals(action.call.actionAnswer.id)) return rc.str(R.string.IDS_CALLMAN_ACT_ANSWER);
		if (action.id.equals(action.call.actionAnswerAndRec.id)) return rc.str(R.string.IDS_CALLMAN_ACT_ANSWERNREC);
		if (action.id.equals(action.call.actionCallback.id)) return rc.str(R.string.IDS_CALLMAN_ACT_CALLBACK);
		if (action.id.equals(action.call.actionHandover.id)) return rc.str(R.string.IDS_CALLMAN_ACT_HANDOVER);
		if (action.id.equals(action.call.actionHangup.id)) return rc.str(R.string.IDS_CALLMAN_ACT_HANGUP);
		if (action.id.equals(action.call.actionHold.id)) return rc.str(R.string.IDS_CALLMAN_ACT_HOLD);
		if (action.id.equals(action.call.actionRecall.id)) return rc.str(R.string.IDS_CALLMAN_ACT_RECALL);
		if (action.id.equals(action.call.actionRecordContinue.id)) return rc.str(R.string.IDS_CALLMAN_ACT_RECCONTINUE);
		if (action.id.equals(action.call.actionRecordPause.id)) return rc.str(R.string.IDS_CALLMAN_ACT_RECPAUSE);
		if (action.id.equals(action.call.actionRecordStart.id)) return rc.str(R.string.IDS_CALLMAN_ACT_RECSTART);
		if (action.id.equals(action.call.actionRecordStop.id)) return rc.str(R.string.IDS_CALLMAN_ACT_RECSTOP);
		if (action.id.equals(action.call.actionRemove.id)) return rc.str(R.string.IDS_CALLMAN_ACT_REMOVE);
		if (action.id.equals(action.call.actionStopHold.id)) return rc.str(R.string.IDS_CALLMAN_ACT_STOPHOLD);
		if (action.id.equals(action.call.actionTakeMsg.id)) return rc.str(R.string.IDS_CALLMAN_ACT_TAKEMSG);
		if (action.id.equals(action.call.actionTransfer.id)) return rc.str(R.string.IDS_CALLMAN_ACT_TRANSFER);
		return "?";
	}
	
	public void setCall(CallMan.Call call)
	{
		this.call = call;
	}
	
    private void showDialog(String titleFormat, Vector<View> viewsToAdd)
    {
    	// A request that is still pending blocks a second one, so the stored title and items
    	// cannot be overwritten before the dialog is built.
    	if (iddMenu != 0)return;
    	
    	dialogTitle = titleFormat;
    	dialogItems = viewsToAdd;
    	
    	iddMenu = activity.acquireIdd("ScrCallManItem.showDialog", dialogCreator);
    	activity.showDialog(iddMenu);
    }
    
    ActivityMain.IDialogCreator dialogCreator = new ActivityMain.IDialogCreator()
    {
    	public Dialog dialogCreatorCreate(int id)
    	{
    		// Only answers for the id this satellite requested. Resetting iddMenu here allows the
    		// next showDialog call.
    		if (id != iddMenu)return null;
    		iddMenu = 0;
    		
    		final Rt rt = activity.rt;
    		
    		dialog = new Dialog(activity);
    		rt.uiDialogRegister(dialog);
    		dialog.setOnDismissListener(new Dialog.OnDismissListener()
    		{
    			public void onDismiss(DialogInterface dialog)
    			{
    				// Unregisters the dismissed argument, not the field, which may already be
    				// cleared or replaced by a newer dialog.
    				rt.uiDialogUnregister((Dialog)dialog);
    			}
    		});
			dialog.setTitle(dialogTitle);
			dialogTitle = null;
			
			LinearLayout ll = new LinearLayout(activity);
	        // For example, with a screen 1080 pixels wide the list is at least 972 wide, with 54
	        // pixels of padding on each side.
	        ll.setMinimumWidth(activity.screenWidth * 9 / 10);
	        ll.setOrientation(LinearLayout.VERTICAL);
	        ll.setPadding(activity.screenWidth / 20, 8, activity.screenWidth / 20, 8);
			
	        for (int n = 0; n < dialogItems.size(); n ++) ll.addView(dialogItems.get(n));
	        dialogItems = null;
			
			ScrollView sv = new ScrollView(activity);
	        sv.addView(ll);
			
			dialog.setContentView(sv);
			return dialog;
    	}
    };
    
    private void doAnswer(boolean andRecord)
    {
		// Opens the destination list, which includes the use-default entry but not the address
		// book or dialer entries.
		showPhonesDialog(
				andRecord ? DIALOGTARGET_ANSWERNREC : DIALOGTARGET_ANSWER,
				activity.rt.rc.str(andRecord ? R.string.IDS_CALLMAN_ANSWERNREC_AT_TITLE : R.string.IDS_CALLMAN_ANSWER_AT_TITLE),
				andRecord ? R.drawable.answernrec_50 : R.drawable.answer_50, true, false);
    }
    
    private void onDefaultButton()
    {
		if (call == null)return;
		// Answering is preferred over hangup. If plain answer is enabled, andRecord is false; if
		// only answer-and-record is enabled, andRecord is true.
		if (call.actionAnswer.enabled || call.actionAnswerAndRec.enabled) doAnswer(!call.actionAnswer.enabled);
		else if (call.actionHangup.enabled) call.actionHangup.fire();
    }
    
    public void updateUi()
    {
    	boolean noEnabledAction = false;
    	// Icon priority matches onDefaultButton: answer, then answer-and-record, then hangup.
    	// noEnabledAction can only become true when a call is set.
    	if (call != null)
    	{
			if (call.actionAnswer.enabled) buttonDefault.setImageResource(getCallActionImageId(call.actionAnswer));
			else if (call.actionAnswerAndRec.enabled) buttonDefault.setImageResource(getCallActionImageId(call.actionAnswerAndRec));
			else if (call.actionHangup.enabled) buttonDefault.setImageResource(getCallActionImageId(call.actionHangup));
			else
			{
	    		buttonDefault.setImageResource(R.drawable.unknown_50);
	    		noEnabledAction = true;
			}
    	}
    	buttonDefault.setVisibility(noEnabledAction || hidden || call == null ? View.INVISIBLE : View.VISIBLE);
		buttonMore.setVisibility(hidden || call == null ? View.INVISIBLE : View.VISIBLE);
		buttonRemove.setVisibility(hidden || call == null ? View.INVISIBLE : View.VISIBLE);
   }
    
    private void onMoreButton()
    {
    	showActions(true);
    }
    
    /**
     * With more true (the more button), plain answer and remove are left out, since the default
     * and remove buttons already cover them. Answer-and-record appears only when plain answer is
     * also enabled. With more false, every enabled action is listed, remove included.
     */
    public void showActions(boolean more)
    {
    	if (call == null)return;
    	Vector<View> actions = new Vector<View>();
    	if (more)
    	{
    		if (call.actionAnswer.enabled && call.actionAnswerAndRec.enabled)
    		{
	    		CallMan.Action action = call.actionAnswerAndRec;
				actions.add(newButton(
					getCallActionDescription(activity.rt.rc, action),
					getCallActionImageId(action), action));
    		}
    	}
    	else
    	{
			CallMan.Action actionAnswer = call.actionAnswer;
			if (actionAnswer.enabled) actions.add(newButton(
					getCallActionDescription(activity.rt.rc, actionAnswer),
					getCallActionImageId(actionAnswer), actionAnswer));
				
			CallMan.Action actionAnswerAndRec = call.actionAnswerAndRec;
			if (actionAnswerAndRec.enabled) actions.add(newButton(
					getCallActionDescription(activity.rt.rc, actionAnswerAndRec),
					getCallActionImageId(actionAnswerAndRec), actionAnswerAndRec));
    	}
		CallMan.Action actionHandover = call.actionHandover;
		if (actionHandover.enabled) actions.add(newButton(
				getCallActionDescription(activity.rt.rc, actionHandover),
				getCallActionImageId(actionHandover), actionHandover));
		
		CallMan.Action actionTransfer = call.actionTransfer;
		if (actionTransfer.enabled) actions.add(newButton(
				getCallActionDescription(activity.rt.rc, actionTransfer),
				getCallActionImageId(actionTransfer), actionTransfer));
		
		CallMan.Action actionHold = call.actionHold;
		if (actionHold.enabled) actions.add(newButton(
				getCallActionDescription(activity.rt.rc, actionHold),
				getCallActionImageId(actionHold), actionHold));
		
		CallMan.Action actionStopHold = call.actionStopHold;
		if (actionStopHold.enabled) actions.add(newButton(
				getCallActionDescription(activity.rt.rc, actionStopHold),
				getCallActionImageId(actionStopHold), actionStopHold));
		
		CallMan.Action actionTakeMsg = call.actionTakeMsg;
		if (actionTakeMsg.enabled) actions.add(newButton(
				getCallActionDescription(activity.rt.rc, actionTakeMsg),
				getCallActionImageId(actionTakeMsg), actionTakeMsg));
		
		CallMan.Action actionRecordStart = call.actionRecordStart;
		if (actionRecordStart.enabled) actions.add(newButton(
				getCallActionDescription(activity.rt.rc, actionRecordStart),
				getCallActionImageId(actionRecordStart), actionRecordStart));

		CallMan.Action actionRecordPause = call.actionRecordPause;
		if (actionRecordPause.enabled) actions.add(newButton(
				getCallActionDescription(activity.rt.rc, actionRecordPause),
				getCallActionImageId(actionRecordPause), actionRecordPause));
		
		CallMan.Action actionRecordContinue = call.actionRecordContinue;
		if (actionRecordContinue.enabled) actions.add(newButton(
				getCallActionDescription(activity.rt.rc, actionRecordContinue),
				getCallActionImageId(actionRecordContinue), actionRecordContinue));
	
		CallMan.Action actionRecordStop = call.actionRecordStop;
		if (actionRecordStop.enabled) actions.add(newButton(
				getCallActionDescription(activity.rt.rc, actionRecordStop),
				getCallActionImageId(actionRecordStop), actionRecordStop));
			
		CallMan.Action actionRecall = call.actionRecall;
		if (actionRecall.enabled) actions.add(newButton(
				getCallActionDescription(activity.rt.rc, actionRecall),
				getCallActionImageId(actionRecall), actionRecall));
		
		CallMan.Action actionCallback = call.actionCallback;
		if (actionCallback.enabled) actions.add(newButton(
				getCallActionDescription(activity.rt.rc, actionCallback),
				getCallActionImageId(actionCallback), actionCallback));
		
		if (!more)
		{
			CallMan.Action actionRemove = call.actionRemove;
			if (actionRemove.enabled) actions.add(newButton(
					getCallActionDescription(activity.rt.rc, actionRemove),
					getCallActionImageId(actionRemove), actionRemove));
		}
			
		// An empty list shows a warning toast instead of an empty dialog.
		if (actions.size() > 0)
		{
			dialogTarget = DIALOGTARGET_ACTIONS;
			showDialog(activity.rt.rc.str(R.string.IDS_ACTIONS), actions);
		}
		else activity.rt.ntf().showToast(true, activity.rt.rc.str(R.string.IDS_NO_ACTIONS), R.drawable.warning_50);
    }
    
    /**
     * Entries appear in this order: address book and manual entry (only with showAddressBook), use
     * default (null tag), this device's own number (String tag), then one entry per configured
     * phone in rt.phones.
     */
    private void showPhonesDialog(
    		int dialogTarget,
    		String title, int imageId, 
    		boolean useDefaultActionAvilable, boolean showAddressBook)
    {
    	this.dialogTarget = dialogTarget;
    	Vector<View> phones = new Vector<View>();

    	if (showAddressBook)
    	{
			// Double tag opens the address book, Float tag opens the dialer
			phones.add(newButton(
					activity.rt.rc.str(R.string.ANDROID_STR_ADDRESSBOOK), R.drawable.address_book2_50,
					Double.valueOf(0.0)));
			phones.add(newButton(
					activity.rt.rc.str(R.string.ANDROID_STR_SPECIFY), R.drawable.view_50,
					Float.valueOf(0.0f)));
    	}
		
    	if (useDefaultActionAvilable) phones.add(newButton(activity.rt.rc.str(R.string.IDS_CALLMAN_USE_DEFAULT), imageId, null));
		
		String ownPhoneNumberFormatted = activity.rt.ownPhoneNumberFormatted;
		// A null or empty own number adds no entry.
		if (ownPhoneNumberFormatted != null && ownPhoneNumberFormatted.length() > 0)
			phones.add(newButton(activity.rt.rc.str(R.string.IDS_CALLMAN_THIS_DEVICE_NUMBER), R.drawable.mobilephone1_50, ownPhoneNumberFormatted));
		
		for (int n = 0; n < activity.rt.phones.size(); n ++)
		{
			UCPhone phone = activity.rt.phones.get(n);
			phones.add(newButton(phone.Extension, Rt.imageIdForExtensionType(phone.ExtType), phone));
		}

		showDialog(title, phones);
	}
    
	public void onClick(View v)
	{
		// The dialog is dismissed before the field is cleared, so its dismiss listener still
		// unregisters it.
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
		
		// If the call was removed while the list was open, the tap does nothing.
		if (call == null) return;
		doAction(v.getTag());
	}
	
	private void doAction(Object tag)
	{
		// Stays null for the use-default entry, and fire(null) is then passed on.
		CallMan.Phone phone = null;
		if (tag != null)
		{
			if (tag instanceof CallMan.Phone) phone = (CallMan.Phone)tag;
			else if (tag instanceof Float || tag instanceof Double)
			{
				// A transfer is prepared before the screen opens; dialTarget rolls it back if that
				// screen returns nothing.
				if (dialogTarget == DIALOGTARGET_TRANSFER) call.doTransferPrepare();
				if (tag instanceof Float) activity.rt.uiStackPush(new ScrDial(activity.rt, this), true);
				else activity.rt.uiStackPush(new ScrAddressBook(activity.rt, this), true);
				return;
			}
			else if (tag instanceof String) phone = activity.rt.callman.createPhone((String)tag);
			else if (tag instanceof UCLocationPhone)
			{
				UCLocationPhone locPhone = (UCLocationPhone)tag;
				phone = activity.rt.callman.createPhone(locPhone.Extension);
				phone.extType = locPhone.ExtType;
				phone.pbxId = locPhone.PBXNodeID;
			}
		}


		// For the answer-and-record flow, answer-and-record is fired if enabled, otherwise plain
		// answer. For the plain answer flow, the last branch falls back to answer-and-record when
		// plain answer is disabled.
		if (dialogTarget == DIALOGTARGET_ANSWER || dialogTarget == DIALOGTARGET_ANSWERNREC)
		{
			if (dialogTarget == DIALOGTARGET_ANSWERNREC && call.actionAnswerAndRec.enabled) call.actionAnswerAndRec.fire(phone);
			else if (call.actionAnswer.enabled) call.actionAnswer.fire(phone);
			else if (call.actionAnswerAndRec.enabled) call.actionAnswerAndRec.fire(phone);
		}
		else if (dialogTarget == DIALOGTARGET_ACTIONS)
		{
			// In this flow every tag comes from showActions and is an action of the current call,
			// so identity comparison selects the branch.
			CallMan.Action action = (CallMan.Action)tag;
			// Answer, handover, transfer, stop-hold and recall open a second list to choose a
			// phone. The other actions fire at once.
			if (action == call.actionAnswer) doAnswer(false);
			else if (action == call.actionAnswerAndRec) doAnswer(true);
			else if (action == call.actionHandover)showPhonesDialog(
					DIALOGTARGET_HANDOVER,
					getCallActionDescription(activity.rt.rc, action), getCallActionImageId(action),
					false, true);
			else if (action == call.actionTransfer) showPhonesDialog(
					DIALOGTARGET_TRANSFER,
					getCallActionDescription(activity.rt.rc, action), getCallActionImageId(action),
					false, true);
			else if (action == call.actionHold) call.actionHold.fire();
			else if (action == call.actionStopHold) showPhonesDialog(
					DIALOGTARGET_STOPHOLD,
					getCallActionDescription(activity.rt.rc, action), getCallActionImageId(action),
					true, true);
			else if (action == call.actionTakeMsg) call.actionTakeMsg.fire();
			else if (action == call.actionRecordStart) call.actionRecordStart.fire();
			else if (action == call.actionRecordPause) call.actionRecordPause.fire();
			else if (action == call.actionRecordContinue) call.actionRecordContinue.fire();
			else if (action == call.actionRecordStop) call.actionRecordStop.fire();
			else if (action == call.actionRecall) showPhonesDialog(
					DIALOGTARGET_RECALL,
					getCallActionDescription(activity.rt.rc, action), getCallActionImageId(action),
					true, true);
			else if (action == call.actionCallback) call.actionCallback.fire();
			else if (action == call.actionRemove) call.actionRemove.fire();
		}
		else if (dialogTarget == DIALOGTARGET_TRANSFER)
		{
			call.actionTransfer.fire(phone);
		}
		else if (dialogTarget == DIALOGTARGET_HANDOVER)
		{
			call.actionHandover.fire(phone);
		}
		else if (dialogTarget == DIALOGTARGET_STOPHOLD)
		{
			call.actionStopHold.fire(phone);
		}
		else if (dialogTarget == DIALOGTARGET_RECALL)
		{
			call.actionRecall.fire(phone);
		}
	}
    
    /**
     * The tag carries what doAction dispatches on: a phone object, a number string, a Float or
     * Double marker, a call action, or null.
     */
    private ButtonExt newButton(String text, int imageId, Object tag)
    {
        ButtonExt button = new ButtonExt(activity);
        button.setTag(tag);
        button.setText(text);
        button.setCompoundDrawablesWithIntrinsicBounds(Rt.image(activity, imageId), null, null, null);
        button.setOnClickListener(this);
        return button;
    }
    
    private void onRemoveButton()
    {
    	if (call == null)return;
    	// The field is cleared before firing, so any handler running during or after the fire
    	// returns early.
    	CallMan.Call temp = call;
    	call = null;
    	temp.actionRemove.fire();
    	
    	// The screen is popped only if one was passed to the constructor.
    	if (popOnCallRemove != null) activity.rt.uiStackPop(popOnCallRemove);
    }

	public void dialTarget(ScrDial scr, Dialer.DialDest dialDest, UCContactRuntime contact)
	{
		// Both arguments null means the dialer or address book returned no destination. A transfer
		// prepared in doAction is then rolled back.
		if (contact == null && dialDest == null)
		{
			if (dialogTarget == DIALOGTARGET_TRANSFER) call.doTransferRollback();
			return;
		}
		
		CallMan.Phone dialTarget;
		if (dialDest != null)
		{
			// A destination of unknown type has its type detected from the number. A contact
			// yields its mailbox, with mailbox type and an empty PBX id.
			dialTarget = new CallMan.Phone(dialDest.ext, dialDest.extType, dialDest.pbxNodeId);
			if (dialTarget.extType == UCConst.EXTTYPE_UNKNOWN) dialTarget.extTypeDetect();
		}
		else dialTarget = new CallMan.Phone(contact.Mailbox, UCConst.EXTTYPE_MAILBOX, "");

		// The phone goes back through doAction, where dialogTarget, still set from the list that
		// opened the screen, chooses which action fires.
		doAction(dialTarget);
    }

	public void PhoneFormatResult(String phoneOriginal, String title, String phoneFormatted, boolean found, Object tag)
	{
		// The destination is given an unknown type and an empty PBX id, so dialTarget runs type
		// detection on the number.
		Dialer.DialDest dialDest = new Dialer.DialDest();
		// A "+" prefix is stripped, so "+15551234" becomes "15551234". Only the formatted number is
		// used.
		dialDest.ext = phoneFormatted.replace("+", "");
		dialDest.pbxNodeId = "";
		dialDest.extType = UCConst.EXTTYPE_UNKNOWN;
		dialTarget(null, dialDest, null);
	}
	
	public void abTarget(Dialer.DialDest dialDest, ScrAddressBook abook)
	{
		// A null dialDest is handled like a cancel in dialTarget, including the transfer rollback.
		dialTarget(null, dialDest, null);
	}
	
	/**
	 * The dialer is given this object as its formatter, so formatted numbers come back through
	 * PhoneFormatResult.
	 */
	public PhoneFormatter dialTargetNeedFormat(ScrDial dial)
	{
		return this;
	}
}

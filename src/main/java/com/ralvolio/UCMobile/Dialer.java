/*
 * Decides how to place a call to a destination: either a direct call through the device telephony
 * or a callback request sent through rt.umst from a chosen source number (a registered extension,
 * a typed number, the device's own phone or the current location's extension). Each showDialFrom
 * overload builds a DialDest, sometimes running it through umst.PhoneFormat first, and then
 * showDialFrom(DialDest) stores it in the shared dest field. tryBatchDial then tries to dial
 * silently using the saved callback settings, and if it cannot, the DialogFrom screen lets the
 * user pick a source and saves that choice. Both paths end in reqDial, which records the recent
 * dial and sends UCCall or UCVoiceMail. Because tryBatchDial, DialogFrom and reqDial all read
 * dest, it must be set before any of them runs.
 */
package com.ralvolio.UCMobile;

import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.messages.MessageRecentDialsUpdate;
import com.ralvolio.UCMobile.screens.ScrNwDialog;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;
import com.ralvolio.UCMobile.ucobjects.UCPhoneBase;
import com.ralvolio.UCMobile.umst.PhoneFormatter;

import java.util.Vector;

/**
 * Also serves as its own PhoneFormatter and mailbox search callback, so a formatted number or a
 * found contact goes straight into showDialFrom.
 */
public class Dialer implements MbxSearch.ICaller, PhoneFormatter
{
	private static final String IDENTITY="UC.Dialer";

	/**
	 * When null, getActivity falls back to the runtime's current activity, so a Dialer built
	 * without an activity still finds one when it needs to show UI.
	 */
	private ActivityMain activity=null;
	private Rt rt;
	/**
	 * The destination of the dial in progress. If a format callback reaches reqDial after another
	 * showDialFrom call, it reads the newer destination.
	 */
	private DialDest dest;

	public Dialer(Rt rt_, ActivityMain activity_) {
		rt=rt_;
		activity=activity_;
	}

	private ActivityMain getActivity() {
		if(activity!=null) return activity;
		return rt.currentActivityGet();
	}

	/**
	 * Classifies by the length of the parsed number. Null or empty input, or a null or empty
	 * parse, gives UNKNOWN; more than six characters gives EXTERNAL, otherwise INTERNAL. For
	 * example, a parse of length 4 is INTERNAL and one of length 7 is already EXTERNAL.
	 */
	public static int extTypeDetect(String re) {
		if(re==null) return UCConst.EXTTYPE_UNKNOWN;
		if(re.length()==0) return UCConst.EXTTYPE_UNKNOWN;
		String pn=ScrDial.parsePhoneNo(re, false, false);
		if(pn==null) return UCConst.EXTTYPE_UNKNOWN;
		if(pn.length()==0) return UCConst.EXTTYPE_UNKNOWN;
		return pn.length()>6 ? UCConst.EXTTYPE_EXTERNAL : UCConst.EXTTYPE_INTERNAL;
	}

	public void showDial() { showDial(false); }
	public void showDial(boolean autoremove) {
		ScrDial scr=new ScrDial(rt, null);
		rt.uiStackPush(scr, true);
		// The flag is set after the push, so the screen is already on the stack when it changes.
		if(autoremove) scr.autoremove=true;
	}

	/**
	 * Dials without the dialog by using the saved callback kind. It returns false when
	 * show-each-time is set, when no source number is found or when anything throws, and
	 * showDialFrom then opens DialogFrom instead.
	 */
	private boolean tryBatchDial() {
		try {
			boolean canPlaceCalls=rt.tel.canPlaceAndReceiveCalls();
			// Checked before any dialing, so the show-each-time setting overrides every saved
			// choice, direct calls included.
			if(rt.cfg.callBackShowEachTime) return false;

			// Try direct call
			if(rt.cfg.callBackAllowDirect && dest.extType==UCConst.EXTTYPE_EXTERNAL && canPlaceCalls) {
				// A direct call needs three things: the config allows it, the destination is
				// external and the device can call. The raw typed input is preferred over the
				// stored ext.
				rt.tel.placeCall(dest.getWithUserInputPreferable());
				return true;
			}

			// Get number to dial
			String re="";
			int retype=UCConst.EXTTYPE_EXTERNAL;
			String nodeId="";
			// Reformatting happens only if this stays true and the number is external. The device
			// kind clears it when a formatted own number is already cached, and internal numbers
			// are never sent for formatting.
			boolean re_parse=true;
			boolean showBanner=false;

			switch(rt.cfg.callBackKind)
			{
				case Cfg.CALLBACK_KIND_REGISTERED: // Registered extension
					// Looks up the saved PhoneAddrID in rt.phones; with no match, re stays empty
					// and the method returns false.
					long id=rt.cfg.callBackRegistered;
					for(int ix=0; ix<rt.phones.size(); ix++) {
						UCLocationPhone phchk=(UCLocationPhone)rt.phones.elementAt(ix);
						if(phchk.PhoneAddrID==id) {re=phchk.Extension; retype=phchk.ExtType; nodeId=phchk.PBXNodeID; break; }
					}
					break;

				case Cfg.CALLBACK_KIND_SPECIFIED: // Specified number
					// An unparseable saved number sends the user to the dialog instead.
					if(ScrDial.parsePhoneNo(rt.cfg.callBackSpecified)==null) return false;
					re=rt.cfg.callBackSpecified;
					retype=extTypeDetect(rt.cfg.callBackSpecified);
					break;

				case Cfg.CALLBACK_KIND_DEVICE: // Own phone
					// Without a device able to call, re stays empty and the method returns false.
					if(!canPlaceCalls) break;
					// A cached formatted own number is dialed as is; otherwise the configured raw
					// number is parse-checked and formatted later if it is external.
					if(rt.ownPhoneNumberFormatted.length()==0) {
						if(ScrDial.parsePhoneNo(rt.cfg.ownPhone)==null) return false;
						re=rt.cfg.ownPhone;
					} else {
						re=rt.ownPhoneNumberFormatted;
						re_parse=false;
					}
					retype=extTypeDetect(re);
					showBanner=true;
					break;

				case Cfg.CALLBACK_KIND_CURRENT:  // Current location extension
					re=rt.currentLocation.Ext;
					retype=rt.currentLocation.ExtType;
					break;
			}
			// Every route that found no number ends here, as does any callBackKind without a case
			// above, which leaves re empty.
			if(re==null || re.length()==0) return false;

			// Format number
			if(re_parse && retype==UCConst.EXTTYPE_EXTERNAL) re_parse=true; else re_parse=false;

			// Show banner
			if(showBanner) rt.showCallBackBanner();

			// Dial
			reqDial(re_parse, re, retype, nodeId);
			// A true result means a dial request was started, which may finish later after
			// formatting, so showDialFrom skips the dialog.
			return true;

		} catch(Exception e) {
			Log.e(IDENTITY, "tryBatchDial() "+e.toString());
			return false;
		}
	}

	/**
	 * Sends dest.ext to the formatter, then overwrites ext with the formatted value and detects
	 * the type again on that same dest object. showDialFrom is posted with runOnUiThread because
	 * it may push a dialog.
	 */
	public void showDialFromWithDestFormat(final DialDest dest) {
		Log.d(IDENTITY, "showDialFromWithDestFormat()");
		PhoneFormatter resulter=new PhoneFormatter() {
			@Override
			public void PhoneFormatResult(String raw, String title, String formatted, boolean found, Object tag) {
				Log.d(IDENTITY,"showDialFromWithDestFormat() Got result");
				dest.ext=formatted;
				dest.extTypeDetect();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(IDENTITY, "showDialFromWithDestFormat() Starting showDialFrom()");
						showDialFrom(dest);
					}
				});
			}
		};
		rt.umst.PhoneFormat(resulter, dest.ext, null, null);
	}

	/**
	 * Forces the recent-dial fields to this item's data, title and mailbox id, so redialing
	 * refreshes the same recent entry. The type is detected only after formatting.
	 */
	public void showDialFrom(Cfg.RecentItem ri) {
		DialDest dest=new DialDest();
		dest.title=ri.title;
		dest.ext=ri.data;
		dest.auxSet(ri.data, ri.title, ri.mbxId, true);
		showDialFromWithDestFormat(dest);
	}

	/**
	 * Only an UNKNOWN type is formatted and detected again; a known type keeps the phone's ext,
	 * type and node id unchanged.
	 */
	public void showDialFrom(UCPhoneBase ph) {
		DialDest dest=new DialDest();
		dest.title=ph.getTitle();
		dest.ext=ph.Extension;
		dest.extType=ph.ExtType;
		dest.pbxNodeId=ph.PBXNodeID;
		if(ph.ExtType==UCConst.EXTTYPE_UNKNOWN)
			showDialFromWithDestFormat(dest);
		else
			showDialFrom(dest);
	}

	/**
	 * The unforced auxSet fills the recent-dial fields from ext and title only when the caller
	 * left them null, so forced values from the recent-item and contact paths survive. dest is
	 * assigned before tryBatchDial, which reads it.
	 */
	public void showDialFrom(DialDest dest_) {
		Log.d(IDENTITY, "showDialFrom()");
		dest_.auxSet(dest_.ext, dest_.title, 0, false);
		dest=dest_;

		if(!tryBatchDial()) {
			Log.d(IDENTITY, "showDialFrom() Starting UI");
			// With no activity to host the dialog, the request ends here without dialing.
			if(getActivity()==null) return;
			rt.uiStackPush(new DialogFrom(rt, getActivity()));
		}
	}

	/**
	 * Marks the destination as a mailbox and forces a recent entry whose data is the mailbox
	 * followed by a colon, keyed by the mailbox id. It skips formatting.
	 */
	public void showDialFrom(UCContactRuntime cntr) {
		DialDest dest=new DialDest();
		dest.title=cntr.toString();
		dest.ext=cntr.Mailbox;
		dest.extType=UCConst.EXTTYPE_MAILBOX;
		dest.auxSet(cntr.Mailbox+":", cntr.toString(), cntr.MailboxID, true);
		showDialFrom(dest);
	}

	/**
	 * When reformatting, the dial continues in the formatter callback with the formatted number
	 * and an empty node id; otherwise it dials at once with the given node id. retype is copied to
	 * a final local so the anonymous callback can capture it.
	 */
	private void reqDial(boolean reformat, String re, int retype, String nodeId) {
		if(reformat) {
			final int _retype=retype;
			PhoneFormatter cb=new PhoneFormatter() {
				@Override
				public void PhoneFormatResult(String raw, String title, String formatted, boolean found, Object tag) {
					reqDial(formatted, _retype, "");
				}
			};
			rt.umst.PhoneFormat(cb, re, null, null);
		} else {
			reqDial(re, retype, nodeId);
		}
	}

	/**
	 * If dest carries recent data, updates and sorts the recent list, saves the config and
	 * notifies the screens. It then sends the request: voicemail goes to UCVoiceMail with the
	 * source number, and everything else goes to UCCall with both the source (re, retype, nodeId)
	 * and the destination from dest.
	 */
	private void reqDial(String re, int retype, String nodeId) {

		// Set recent
		if(dest.auxRecentData!=null) {
			rt.cfg.recentDials.updateRecentItem(dest.auxRecentData, dest.auxRecentTitle, dest.auxRecentMbx);
			rt.cfg.recentDials.sortRecentItems();
			rt.cfg.save();
			rt.uiStackSendMessage(new MessageRecentDialsUpdate());
		}

		// Dial
		if(dest.extType==UCConst.EXTTYPE_VOICEMAIL) {
			rt.umst.UCVoiceMail(re, retype, nodeId, !rt.cfg.aaAskPassword);
		} else {
			rt.umst.UCCall(re, retype, nodeId, dest.ext, dest.extType, dest.pbxNodeId, false);
		}

		// Waiting toaster
		rt.ntf().showToast(false, rt.rc.str(R.string.ANDROID_STR_CALL_REQUESTED), R.drawable.nw_actions_answer);
	}

///////////////////////////////////////////////////////////////////////////
// DialogFrom implementation
///////////////////////////////////////////////////////////////////////////

	class DialogFrom extends ScrNwDialog
	{
		/**
		 * Enabled only through checkEnableDial, which runs again on each radio change, spinner
		 * selection and key event in the editable fields.
		 */
		private ButtonExt btnDial=null;
		private CheckBox chkShow=null;
		private RadioGroup group=null;
		private RadioButton radioDirect=null;
		private RadioButton radioCurrent=null;
		private RadioButton radioRegistered=null;
		private RadioButton radioSelf=null;
		private RadioButton radioManual=null;
		private LinearLayout layoutWorkArea=null;
		private EditText textDirect=null;
		/**
		 * Shows rt.phones as it was when the dialog opened, because the adapter is built from an
		 * array made by toArray.
		 */
		private Spinner extensions=null;
		private UcEditText textSelf=null;
		private UcEditText textManual=null;
		private UcEditText textCurrent=null;

		/**
		 * Builds the layout and adds radios only for sources that apply, then preselects the radio
		 * for the saved kind. The checked-change listener is attached before that preselection, so
		 * the first choice also fills the work area and runs checkEnableDial.
		 */
		public DialogFrom(final Rt rt, ActivityMain act) {
			super(rt);
			setTitle(dest.toString());

			// Starts as the saved kind but is replaced by the direct option when direct calls are
			// both allowed and available, so such a destination opens with Direct checked.
			int cbk=rt.cfg.callBackKind;

			// Content
			LinearLayout maincont=new LinearLayout(act);
			maincont.setOrientation(LinearLayout.VERTICAL);
			// Uses a twentieth of the screen width as padding on each side and four fifths of it
			// as the minimum width; a 1080 px screen gives 54 px padding and an 864 px minimum
			// width.
			maincont.setPadding(act.screenWidth/20, 8, act.screenWidth/20, 8);
			maincont.setMinimumWidth(act.screenWidth*4/5);
			ScrollView sview=new ScrollView(act);
			sview.addView(maincont);
			setContentView(sview);

			// Label
			TextView tx_dialfrom=new TextView(act);
			tx_dialfrom.setTextSize(16);
			tx_dialfrom.setText(rt.rc.str(R.string.ANDROID_STR_DIAL_FROM));
			tx_dialfrom.setGravity(Gravity.CENTER);
			maincont.addView(tx_dialfrom);

			// Check
			chkShow=new CheckBox(act);
			chkShow.setText(rt.rc.str(R.string.IPHONE_STR007));
			chkShow.setChecked(rt.cfg.callBackShowEachTime);
			maincont.addView(chkShow);

			// Radio group
			group=new RadioGroup(act);
			maincont.addView(group);

			// Item direct (each)
			if(rt.tel.canPlaceAndReceiveCalls() && dest.extType==UCConst.EXTTYPE_EXTERNAL) {
				if(rt.cfg.callBackAllowDirect) cbk=Cfg.CALLBACK_KIND_FAKE_DIRECT;
				// The direct option exists only for external destinations on a device that can
				// call; otherwise radioDirect and textDirect stay null.
				radioDirect=new RadioButton(act);
				radioDirect.setText(rt.rc.str(R.string.ANDROID_STR_DIRECT_CALL));
				group.addView(radioDirect);
			}

			// Item current
			radioCurrent=new RadioButton(act);
			radioCurrent.setText(rt.rc.str(R.string.ANDROID_STR_USE_CURRENT_EXT));
			group.addView(radioCurrent);

			// Item registered
			radioRegistered=new RadioButton(act);
			radioRegistered.setText(rt.rc.str(R.string.ANDROID_STR_USE_REGISTERED_EXT));
			group.addView(radioRegistered);

			// Item specified
			radioManual=new RadioButton(act);
			radioManual.setText(rt.rc.str(R.string.ANDROID_STR_SPECIFY));
			group.addView(radioManual);

			// Item self
			if(rt.tel.canPlaceAndReceiveCalls()) {
				// Self callback needs a device that can place and receive calls; otherwise
				// radioSelf and textSelf stay null, which the listeners check for.
				radioSelf=new RadioButton(act);
				radioSelf.setText(rt.rc.str(R.string.ANDROID_STR_SELF_CALLBACK));
				group.addView(radioSelf);
			}

			// Data area
			layoutWorkArea=new LinearLayout(act);
			layoutWorkArea.setOrientation(LinearLayout.VERTICAL);
			maincont.addView(layoutWorkArea);

			// Direct edit text
			if(radioDirect!=null) {
				textDirect=new EditText(act);
				// Disabled, so it only shows a description and cannot be edited.
				textDirect.setEnabled(false);
				textDirect.setText(rt.rc.str(R.string.ANDROID_STR_DIRECT_CALL_DESC));
			}

			// Extensions
			extensions=new Spinner(act);
			ArrayAdapter<Object> adapter=new ArrayAdapter<Object>(act,
				android.R.layout.simple_spinner_item, rt.phones.toArray());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			extensions.setAdapter(adapter);

			// Previous selected registered
			try {
				// Preselects the spinner row whose PhoneAddrID matches the saved registered
				// extension; with no match the default row stays selected. A failure is only
				// logged, so the dialog still opens.
				long id=rt.cfg.callBackRegistered;
				for(int ix=0; ix<rt.phones.size(); ix++) {
					UCLocationPhone phone=(UCLocationPhone)rt.phones.elementAt(ix);
					if(phone.PhoneAddrID==id) { extensions.setSelection(ix); break; }
				}
			} catch(Exception e) { Log.e(IDENTITY, "createDialogDialFrom() Selecting a registered extension: "+e.toString()); }

			extensions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) { checkEnableDial(); }
				@Override
				public void onNothingSelected(AdapterView<?> parent) { checkEnableDial(); }
			});

			// Own phone edit text
			if(radioSelf!=null) {
				textSelf=new UcEditText(act);
				textSelf.setInputType(InputType.TYPE_CLASS_PHONE);
				textSelf.setText(rt.cfg.ownPhone);
				textSelf.setHint(rt.rc.str(R.string.IDS_PHONENUMBER));
				textSelf.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int kchk, KeyEvent kev) {
						// Returns false so the field still handles the key itself.
						checkEnableDial();
						return false;
					}
				});
			}

			// Specified phone edit text
			textManual=new UcEditText(act);
			textManual.setInputType(InputType.TYPE_CLASS_PHONE);
			textManual.setHint(rt.rc.str(R.string.IDS_PHONENUMBER));
			textManual.setText(rt.cfg.callBackSpecified);
			textManual.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int kchk, KeyEvent kev) {
					checkEnableDial();
					return false;
				}
			});

			// Current location edit text
			textCurrent=new UcEditText(act);
			textCurrent.setInputType(InputType.TYPE_CLASS_PHONE);
			// Read-only; the current location extension is written into it when its radio is
			// chosen.
			textCurrent.setFocusable(false);
			textCurrent.setEnabled(false);

			// Dial
			btnDial=new ButtonExt(act);
			btnDial.setText(rt.rc.str(R.string.IDS_DIAL));
			btnDial.setEnabled(false);
			btnDial.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { doDialogDial(); }
			});
			maincont.addView(btnDial);

			// Selection changed
			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int id) {
					// Shows only one editor at a time, replaced on each selection change.
					layoutWorkArea.removeAllViews();
					if(radioRegistered!=null && radioRegistered.isChecked()) {
						layoutWorkArea.addView(extensions);
					} else if(radioCurrent!=null && radioCurrent.isChecked()) {
						layoutWorkArea.addView(textCurrent);
						textCurrent.setText(rt.currentLocation.Ext);
					} else if(radioSelf!=null && radioSelf.isChecked()) {
						layoutWorkArea.addView(textSelf);
					} else if(radioDirect!=null && radioDirect.isChecked()) {
						layoutWorkArea.addView(textDirect);
					} else if(radioManual!=null && radioManual.isChecked()) {
						layoutWorkArea.addView(textManual);
					}
					checkEnableDial();
				}
			});

			// Select the default option for the callback kind
			switch(cbk) {
				case Cfg.CALLBACK_KIND_REGISTERED:
					if(radioRegistered!=null) radioRegistered.setChecked(true);
					break;

				case Cfg.CALLBACK_KIND_SPECIFIED:
					if(radioManual!=null) radioManual.setChecked(true);
					break;

				case Cfg.CALLBACK_KIND_DEVICE:
					if(radioSelf!=null) radioSelf.setChecked(true);
					break;

				case Cfg.CALLBACK_KIND_FAKE_DIRECT:
					if(radioDirect!=null) radioDirect.setChecked(true);
					break;

				case Cfg.CALLBACK_KIND_CURRENT:
					if(radioCurrent!=null) radioCurrent.setChecked(true);
					break;
			}
	}

	/**
	 * Enables the button only for a usable choice: registered with a row selected, current or
	 * direct always, and self or specified when the trimmed text parses to a non-empty number.
	 * Every other case, including an exception, falls through to disabling it.
	 */
	private void checkEnableDial()
	{
		try {
			// Registered
			if(radioRegistered!=null && radioRegistered.isChecked() && extensions.getSelectedItem()!=null)
				{ btnDial.setEnabled(true); return; }

			// Current
			if(radioCurrent!=null && radioCurrent.isChecked())
				{ btnDial.setEnabled(true); return; }

			// Self
			if(radioSelf!=null && radioSelf.isChecked()) {
				String pn=ScrDial.parsePhoneNo(textSelf.getText().toString().trim());
				if(pn!=null && pn.length()>0)
					{ btnDial.setEnabled(true); return; }
			} else {
				// Direct
				if(radioDirect!=null && radioDirect.isChecked()) { btnDial.setEnabled(true); return; }

				// Specified number
				if(radioManual!=null && radioManual.isChecked()) {
					String pn=ScrDial.parsePhoneNo(textManual.getText().toString().trim());
					if(pn!=null && pn.length()>0)
						{ btnDial.setEnabled(true); return; }
				}
			}

		} catch(Exception e) { Log.e(IDENTITY,"checkEnableDial() "+e.toString()); }

		// Nope
		btnDial.setEnabled(false);
	}

	/**
	 * Saves the chosen kind and its data to the config before dialing, so the next showDialFrom
	 * can take the same route silently in tryBatchDial unless show-each-time stays checked. A
	 * parse failure or a missing selection returns and leaves the dialog open.
	 */
	private void doDialogDial() {
		try {
			// Init defaults
			int retype=UCConst.EXTTYPE_EXTERNAL;
			String re="";
			String nodeId="";
			boolean reformat=true;

			// Remember whether to show this dialog each time
			if(chkShow!=null) rt.cfg.callBackShowEachTime=chkShow.isChecked();

			// Registered
			if(radioRegistered!=null && radioRegistered.isChecked()) {
				UCLocationPhone vt=(UCLocationPhone)extensions.getSelectedItem();
				if(vt==null) {
					Log.w(IDENTITY,"doDialogDial() No extension selected");
					return;
				}
				rt.cfg.callBackKind=Cfg.CALLBACK_KIND_REGISTERED;
				rt.cfg.callBackRegistered=vt.PhoneAddrID;
				rt.cfg.save();
				re=vt.Extension;
				retype=vt.ExtType;
				nodeId=vt.PBXNodeID;

			// Current
			} else if(radioCurrent!=null && radioCurrent.isChecked()) {
				rt.cfg.callBackKind=Cfg.CALLBACK_KIND_CURRENT;
				rt.cfg.save();
				re=rt.currentLocation.Ext;
				retype=rt.currentLocation.ExtType;

			// Self
			} else if(radioSelf!=null && radioSelf.isChecked()) {
				// Stores the raw trimmed text, not the parsed form, as ownPhone. A changed number
				// clears the cached formatted number so the old one is not dialed.
				String ph=textSelf.getText().toString().trim();
				String phf=ScrDial.parsePhoneNo(ph);
				if(phf==null) {
					Log.w(IDENTITY, "doDialogDial() Can not parse own number");
					return;
				}
				if(!ph.equals(rt.cfg.ownPhone)) {
					rt.cfg.ownPhone=ph;
					rt.ownPhoneNumberFormatted="";
				}
				rt.cfg.callBackKind=Cfg.CALLBACK_KIND_DEVICE;
				rt.cfg.save();
				// Uses the raw ownPhone with reformat still on when no formatted number is cached;
				// otherwise dials the cached formatted number unchanged.
				if(rt.ownPhoneNumberFormatted.length()==0 && rt.cfg.ownPhone.length()>0) {
					re=rt.cfg.ownPhone;
					retype=extTypeDetect(re);
				} else {
					// Already formatted, no need to reformat
					re=rt.ownPhoneNumberFormatted;
					retype=extTypeDetect(re);
					reformat=false;
				}
				if(retype==UCConst.EXTTYPE_EXTERNAL) rt.showCallBackBanner();

			// Direct
			} else if(radioDirect!=null && radioDirect.isChecked()) {
				// Choosing direct saves callBackAllowDirect as true, so later external dials go
				// straight to placeCall in tryBatchDial. This path sends no callback request and
				// records no recent entry.
				rt.cfg.callBackAllowDirect=true;
				rt.cfg.save();
				rt.tel.placeCall(dest.getWithUserInputPreferable());
				dismiss();
				return;

			// Specified number
			} else if(radioManual!=null && radioManual.isChecked()) {
				// Unlike the self path, the parsed form is what gets stored and dialed here.
				re=ScrDial.parsePhoneNo(textManual.getText().toString().trim());
				if(re==null) {
					Log.w(IDENTITY,"doDialogDial() Can not parse specified number");
					return;
				}
				rt.cfg.callBackKind=Cfg.CALLBACK_KIND_SPECIFIED;
				rt.cfg.callBackSpecified=re;
				rt.cfg.save();
				retype=extTypeDetect(re);
			}

			// Dial
			boolean reparse=false;
			if(reformat && retype==UCConst.EXTTYPE_EXTERNAL) reparse=true;
			// Dismissed before reqDial, so the dialog is gone even if formatting finishes later.
			dismiss();
			reqDial(reparse, re, retype, nodeId);

		} catch(Exception e) { Log.e(IDENTITY,"doDialogDial() "+e.toString()); }
	}

	}

///////////////////////////////////////////////////////////////////////////
// Dial destination
///////////////////////////////////////////////////////////////////////////

	// Helper class that carries all the dial information
	public static class DialDest
	{
		/**
		 * When empty, toString falls back to ext.
		 */
		public String title="";
		public String ext="";
		/**
		 * The number as the user typed it, set by PhoneFormatResult; direct device calls prefer it
		 * over ext.
		 */
		public String extUserInput="";
		/**
		 * Stays EXTERNAL until set or detected from ext.
		 */
		public int extType=UCConst.EXTTYPE_EXTERNAL;
		public String pbxNodeId="";

		/**
		 * The recent-dial entry that reqDial records; while it is null, nothing is recorded.
		 */
		public String auxRecentData=null;
		public String auxRecentTitle=null;
		public long auxRecentMbx=0;

		public DialDest() {
		}

		public DialDest(String ext_) {
			ext=ext_;
			extTypeDetect();
		}

		/**
		 * force always overwrites; without force, only the first set counts. For example, the
		 * contact path forces the mailbox plus a colon, and the later unforced call in
		 * showDialFrom leaves it unchanged.
		 */
		public void auxSet(String userInput, String title, long mbx, boolean force) {
			if(force || auxRecentData==null) {
				auxRecentData=userInput;
				auxRecentTitle=title;
				auxRecentMbx=mbx;
			}
		}

		public String getWithUserInputPreferable() {
			if(extUserInput!=null && extUserInput.length()>0) return extUserInput;
			if(ext!=null && ext.length()>0) return ext;
			return "";
		}

		/**
		 * Uses the reverse order of getWithUserInputPreferable; both return an empty string when
		 * neither field is set.
		 */
		public String getWithInternalValuePreferable() {
			if(ext!=null && ext.length()>0) return ext;
			if(extUserInput!=null && extUserInput.length()>0) return extUserInput;
			return "";
		}

		public void extTypeDetect() {
			// Must be called again after ext changes, since extType is not updated on its own.
			extType=Dialer.extTypeDetect(ext);
		}

		@Override
		public String toString() { return title!=null && title.length()>0 ? title : ext; }
	}

///////////////////////////////////////////////////////////////////////////
// MbxSearch.ICaller
///////////////////////////////////////////////////////////////////////////

	@Override
	public void mailboxSearchResult(Vector<UCContactRuntime> result, MbxSearch search, Object tag, long id, int err) {
		// Dials from the first contact in the result; err and the other entries are not read.
		showDialFrom(result.get(0));
	}

	@Override
	public String mailboxSearchValidate(Vector<UCContactRuntime> result, MbxSearch search, Object tag, long id, int err) {
		return null;
	}

///////////////////////////////////////////////////////////////////////////
// PhoneFormatter
///////////////////////////////////////////////////////////////////////////

	@Override
	public void PhoneFormatResult(String raw, String title, String formatted, boolean found, Object tag) {
		// Handles a format request that used this Dialer as the callback. The title falls back to
		// the formatted number, the raw input is kept for direct calls and the type is detected
		// from the formatted value.
		DialDest dest=new DialDest();
		dest.title=title!=null && title.length()>0 ? title : formatted;
		dest.ext=formatted;
		dest.extUserInput=raw;
		dest.extTypeDetect();
		showDialFrom(dest);
	}
}

/*
 * Builds the dial settings screen as a scrolling form whose widgets write into rt.cfg as soon as
 * the user changes them. The constructor first adds the callback checkboxes. It then adds a radio
 * group whose checked button decides two things: which single editor appears in a shared work
 * area, and which callback kind is stored. The group listener is installed before the closing
 * switch checks a button, so the initial selection already fills the work area. When the screen is
 * popped, the config is saved and the UI stack is told that the dial config changed.
 */
package com.ralvolio.UCMobile;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageDialConfigChanged;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;

/**
 * Outer screen whose only own behaviour is creating the Ui view for the activity.
 */
public class ScrSettingsDial extends UCScreen {

	class Ui extends ScrScrollView {

		private static final String strIdentity = "UC.ScrSettingsDial";
		
		// Constructor for the class
		public Ui(ActivityMain ma) {
			
			super(ma, true);
	

			// Create the show each time checkbox
			
			final CheckBox chkShow = new CheckBox(activity);
			{
				chkShow.setText(rt.rc.str(R.string.IPHONE_STR007));
				chkShow.setChecked(rt.cfg.callBackShowEachTime);
				chkShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Only the in-memory config changes here; it is written to storage by
						// rt.cfg.save() when the screen is popped.
						rt.cfg.callBackShowEachTime = chkShow.isChecked();
					}
				});
			
				layout.addView(chkShow);
			}
			
			// Make (optional) checkbox for direct calls

			addText("", 15);

			// The direct-call option and its description appear only when rt.tel reports that the
			// device can place and receive calls.
			if (rt.tel.canPlaceAndReceiveCalls()) {

				final CheckBox chkDirectCalls = new CheckBox(activity);
				{
					chkDirectCalls.setText(rt.rc.str(R.string.IPHONE_STR009));
					chkDirectCalls.setChecked(rt.cfg.callBackAllowDirect);
					chkDirectCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							rt.cfg.callBackAllowDirect = chkDirectCalls.isChecked();
						}
					});

					layout.addView(chkDirectCalls);
				}
				addText(rt.rc.str(R.string.ANDROID_STR_DIRECT_CALL_DESC), 0);
			}
		
			// Make radio buttons for ways to do callbacks
			
			final RadioGroup group = new RadioGroup(activity);
			layout.addView(group);

			// Holds exactly one editor at a time, chosen by the radio group listener, and sits
			// directly below the group.
			final LinearLayout layoutWorkArea = new LinearLayout(activity);
			layoutWorkArea.setOrientation(LinearLayout.VERTICAL);
			layout.addView(layoutWorkArea);
			
			// Use current extension to call back
			
			final RadioButton radioCurrent = new RadioButton(activity);
			radioCurrent.setText(rt.rc.str(R.string.ANDROID_STR_USE_CURRENT_EXT)); 
			group.addView(radioCurrent);

			// Display-only field; its text is filled with the current extension each time the
			// current-extension radio becomes checked.
			final UcEditText textCurrent = new UcEditText(activity);
			textCurrent.setInputType(InputType.TYPE_CLASS_PHONE);
			textCurrent.setFocusable(false);
			textCurrent.setEnabled(false);

			// Use registered extension to call back...
			
			final RadioButton radioRegistered = new RadioButton(activity);
			radioRegistered.setText(rt.rc.str(R.string.ANDROID_STR_USE_REGISTERED_EXT)); 
			group.addView(radioRegistered);
			
			final Spinner extensions = new Spinner(activity);
			
			// Spinner positions follow the order of rt.phones, which the selection listener relies
			// on when it maps a position back with elementAt.
			ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(activity, android.R.layout.simple_spinner_item, rt.phones.toArray());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			extensions.setAdapter(adapter);
			
			// Pre-select current phone
			
			try {
				// Linear search for the phone whose PhoneAddrID equals the stored id. For example,
				// an id found at index 2 selects position 2. If no phone matches, the spinner
				// stays on its default position.
				long currentPhone = rt.cfg.callBackRegistered;
				
				for (int index = 0; index < rt.phones.size(); index++) {
					UCLocationPhone phone = rt.phones.elementAt(index);
					
					if (phone.PhoneAddrID == currentPhone) {
						extensions.setSelection(index);
						break;
					}
				}
			} catch (Exception e) {
				Log.e(strIdentity, ".ctor()");
			}
			
			extensions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					try {
						// A position outside rt.phones throws and is swallowed, leaving the
						// previously stored id unchanged.
						UCLocationPhone phone = rt.phones.elementAt(position);
						rt.cfg.callBackRegistered = phone.PhoneAddrID;
					} catch (Exception e) {
					}
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// Zero is stored to mean that no registered phone is chosen.
					rt.cfg.callBackRegistered = 0;
				}
				
			});
			
			// Enter a specific number for callbacks
			
			final RadioButton radioManual = new RadioButton(activity);
			radioManual.setText(rt.rc.str(R.string.ANDROID_STR_SPECIFY));
			group.addView(radioManual);
			
			final UcEditText textManual = new UcEditText(activity);
			textManual.setInputType(InputType.TYPE_CLASS_PHONE);
			textManual.setHint(rt.rc.str(R.string.IDS_PHONENUMBER));
			textManual.setText(rt.cfg.callBackSpecified);
			
			textManual.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					// Updated on every edit, typed or from the on-screen keyboard, so the config
					// holds the latest text without waiting for focus loss.
					rt.cfg.callBackSpecified = s.toString();
				}
			});
			
			
			// Call back on our own number, only if we are integrated into the phone.
			
			final RadioButton radioSelf = rt.tel.canPlaceAndReceiveCalls() ? new RadioButton(activity) : null;
			final UcEditText textSelf = new UcEditText(activity);
			
			if (radioSelf != null) {
				radioSelf.setText(rt.rc.str(R.string.ANDROID_STR_SELF_CALLBACK)); 
				group.addView(radioSelf);
				
				textSelf.setText(rt.cfg.ownPhone);
				textSelf.setHint(rt.rc.str(R.string.IDS_PHONENUMBER));
				
				textSelf.addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					public void afterTextChanged(Editable s) {
						// The number is stored trimmed. Clearing the cached formatted number lets
						// onMessage reformat it when the screen is popped.
						rt.cfg.ownPhone = s.toString().trim();
						rt.ownPhoneNumberFormatted = "";
					}
				});
			}
			
				// Set up the selective view...

			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				
				@Override
				public void onCheckedChanged(RadioGroup arg0, int arg1) {
					
					// Emptying the work area first keeps exactly one editor visible. It also
					// detaches the previous editor, so the same view can be added again later.
					layoutWorkArea.removeAllViews();
					
					if (radioRegistered.isChecked()) {
						layoutWorkArea.addView(extensions);
						rt.cfg.callBackKind = Cfg.CALLBACK_KIND_REGISTERED;
					} else if ((radioSelf != null) && radioSelf.isChecked()) {
						layoutWorkArea.addView(textSelf);
						rt.cfg.callBackKind = Cfg.CALLBACK_KIND_DEVICE;
					} else if (radioManual.isChecked()) {
						layoutWorkArea.addView(textManual);
						rt.cfg.callBackKind = Cfg.CALLBACK_KIND_SPECIFIED;
					} else if (radioCurrent.isChecked()) {
						layoutWorkArea.addView(textCurrent);
						
						// Refreshed on every switch to this option, so it shows the extension of
						// rt.currentLocation at that moment.
						textCurrent.setText(rt.currentLocation.Ext);
						
						rt.cfg.callBackKind = Cfg.CALLBACK_KIND_CURRENT;
					}
				}
				
			});

			// Select whichever the settings say

			switch (rt.cfg.callBackKind)
			{
			// Checking a button fires the group listener, which fills the work area and writes the
			// same callBackKind back.
			case Cfg.CALLBACK_KIND_REGISTERED: radioRegistered.setChecked(true); break;
			case Cfg.CALLBACK_KIND_SPECIFIED: radioManual.setChecked(true); break;
			case Cfg.CALLBACK_KIND_DEVICE: 
				if (radioSelf != null)
					radioSelf.setChecked(true); 
				break;
			// Any unknown kind, including CALLBACK_KIND_CURRENT, falls back to the current extension;
			// CALLBACK_KIND_DEVICE without self-callback support leaves nothing checked.
			default: radioCurrent.setChecked(true); break;
			}
			
		}

		/**
		 * Adds a text line to the form; a height of zero or less keeps the view's default height.
		 */
		TextView addText(String text, int height) {
			
			TextView view = new TextView(getContext());

			if (height > 0) {
				view.setHeight(height);
			}

			view.setText(text);
			layout.addView(view);
			
			return view;
		}
		
		@Override
		public void onMessage(Message mmsg) {
			super.onMessage(mmsg);
			
			if (mmsg instanceof MessageUiStackPop) {
				// An own number that is set but has an empty formatted cache, for example after
				// editing textSelf, is reformatted before the config is saved.
				if ( (rt.ownPhoneNumberFormatted.length() == 0) && (rt.cfg.ownPhone.length() > 0) ) {
					rt.reformatOwnPhoneNumber();
				}
				rt.cfg.save();
				
				rt.uiStackSendMessage(new MessageDialConfigChanged());
			}
		}
	}
	
	// Constructor for the class
	
	public ScrSettingsDial(Rt rt) {
		super(rt);
	}
	
	@Override
	protected IView createView(ActivityMain ma) {
		return new Ui(ma);
	}
	
}

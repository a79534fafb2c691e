/*
 * Builds a settings screen whose sections are picked by a bit mask and whose extra behaviour is
 * picked by a list of option markers. Each control starts from the current value in rt.cfg or the
 * log backend and writes changes back as soon as they happen; most checkboxes share one listener
 * that copies every checkbox present into the config. Turning GPS on first asks for location
 * permissions, then asks the runtime to apply the change asynchronously. A back press closes the
 * screen: it may push the location screen, sends the protocol-extension command if it changed,
 * saves the config, then pops.
 */
package com.ralvolio.UCMobile;

import android.Manifest;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageBackPressed;
import com.ralvolio.UCMobile.messages.MessageGpsLocationControl;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageSpatialTrackingNotificationsControl;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;

import java.util.List;
import java.util.Vector;

/**
 * The constructor arguments are stored here and read later by the inner Ui when the view is
 * created.
 */
public class ScrSettings extends UCScreen {
	/**
	 * ARGB opaque black, used as the text colour of every section caption.
	 */
	static final int HIGHLIGHT = 0xFF000000;
	
	/**
	 * A typed bit mask: each Flag_ constant holds one bit, and the Ui shows a section when the
	 * value ANDed with that bit is above zero.
	 */
	public static class SettingsSet {
		private SettingsSet(int v) { val = v; }
		private final int val;
		public int value() { return val; }
		
		public static final SettingsSet Flag_Connectivity = new SettingsSet(0x00000001);
		public static final SettingsSet Flag_Proto = new SettingsSet(0x00000002);
		public static final SettingsSet Flag_Phone = new SettingsSet(0x00000004);
		public static final SettingsSet Flag_Ntf = new SettingsSet(0x00000008);
		public static final SettingsSet Flag_Aa = new SettingsSet(0x00000010);
		public static final SettingsSet Flag_Dial = new SettingsSet(0x00000020);
		public static final SettingsSet Flag_Positioning = new SettingsSet(0x00000040);
		public static final SettingsSet Flag_Debug = new SettingsSet(0x00000080);

		/**
		 * Example: 0x01 | 0x04 | 0x80 = 0x85, which shows the connectivity, telephony and debug
		 * sections and hides the rest.
		 */
		public static final SettingsSet StartScreen = new SettingsSet(
				Flag_Connectivity.value() | Flag_Phone.value() | Flag_Debug.value() );
		/**
		 * Sets every bit below the sign bit, so each flag test in the Ui passes; the value stays
		 * positive, so the "> 0" checks hold.
		 */
		public static final SettingsSet All = new SettingsSet(0x7FFFFFFF); 
	}
	
	/**
	 * Markers with no state; the Ui compares them by identity through List.contains, so only these
	 * two instances have any effect.
	 */
	public static class OptionsSet {
		private OptionsSet() { }
		
		public static final OptionsSet Opt_TransitToPositioningScreen = new OptionsSet();
		public static final OptionsSet Opt_BoundedScreen = new OptionsSet(); 
	}
	
	SettingsSet settings;
	List<OptionsSet> options;
	
	/**
	 * Uses an empty options list, so neither option marker is active.
	 */
	public ScrSettings(Rt rt, SettingsSet _settings) {
		this(rt, _settings, new Vector<OptionsSet>(0));
	}

	public ScrSettings(Rt rt, SettingsSet _settings, List<OptionsSet> _options) {
		super(rt);
		settings = _settings;
		options = _options;
	}

	@Override
	public String title() {
		return rt.rc.str(R.string.IDS_SETTINGS);
	}

	@Override
	public String boundButton() {
		// Returns an empty string when the bounded option is present and null otherwise.
		return options.contains(OptionsSet.Opt_BoundedScreen) ? "" : null;
	}

	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	/**
	 * Builds the whole layout in its constructor. It also acts as the shared checkbox listener, so
	 * every checkbox built with setOnCheckedChangeListener(this) ends up in onCheckedChanged
	 * below.
	 */
	class Ui extends ScrScrollView implements CompoundButton.OnCheckedChangeListener {
		
		/**
		 * Read on back press: the location services screen is pushed only if this is set and GPS
		 * ended up on.
		 */
		private boolean pushPositioningScreenIfEnabled = false;
		/**
		 * Used once, at the first MessageScreenShown, to tick the GPS checkbox for the user.
		 */
		private boolean forcePositioningOn = false;
		
		/**
		 * Fixed switches; with both of these false, the positioning section overwrites the
		 * accuracy and poll period settings every time it is built.
		 */
		private static final boolean gpsPollingPeriod = false;
		private static final boolean gpsAccuracyLimit = false; 
		private static final boolean gpsSimpleModes = true;

		/**
		 * True only when the protocol section was built; it gates both the copy into
		 * protoMobileExtensions and the request sent on close.
		 */
		boolean setupProto = false;
		UcEditText editNumber = null;
		CheckBox chkCallbackAA = null;
		UcEditText editCallbackAA = null;
		CheckBox chkGps = null;
		CheckBox chkNtfPopup;
		CheckBox chkSuppressWarn = null;
		TextView captionPosMode = null;
		RadioGroup groupPos = null;
		RadioButton radioPosGps = null;
		RadioButton radioPosNet = null;
		RadioButton radioPosAll = null;
		TextViewExt textPosNotes = null;
		SeekBar seekPosAccuracy = null;
		TextViewExt textPosAccuracy = null;
		TextView captionPosAccuracy = null;
		SeekBar seekGpsPollPeriod = null;
		TextViewExt textGpsPollPeriod = null;
		TextView captionGpsPollPeriod = null;
		/**
		 * When true, popping the screen calls rt.updateGpsPollPeriod().
		 */
		boolean gpsPollPeriodChanged = false;

		CheckBox chkStartOnBoot;
		CheckBox chkOutboundCallControl;
				
		CheckBox chkProtoMwi;
		CheckBox chkProtoNtfOnline;
		CheckBox chkProtoNtfPhone;
		CheckBox chkProtoNtfLocation;
		CheckBox chkProtoNtfTyping;
		CheckBox chkProtoCallman;
		
		CheckBox chkNtfLanMsg;
		CheckBox chkNtfNewCall;
		CheckBox chkNtfMwi;

		CheckBox chkAppIco;
		CheckBox chkAaAskPassword;
		CheckBox chkAaShowScreen;

		CheckBox chkSaveLogs;
		
		
		public Ui(ActivityMain activity) {
			super(activity, true);
			
			// The options list is null-checked because the three-argument constructor stores
			// whatever list it is given.
			if (options != null && options.contains(OptionsSet.Opt_TransitToPositioningScreen)) {
				pushPositioningScreenIfEnabled = true;
				forcePositioningOn = true;
			}
			
			// Example: with StartScreen (0x85), 0x85 & 0x01 = 1 > 0, so this section is built.
			if ((settings.value() & SettingsSet.Flag_Connectivity.value())>0) {
				TextView caption = new TextView(activity);
				caption.setText(rt.rc.str(R.string.IDS_OPT_NET));
				caption.setTextColor(HIGHLIGHT);
				caption.setGravity(Gravity.CENTER);
				prepareCaption(caption);
				layout.addView(caption);
								
				//
				// Start-on-boot
				//
				chkStartOnBoot = new CheckBox(activity);
				chkStartOnBoot.setText(rt.rc.str(R.string.IDS_OPT_START_ON_BOOT));
				// The initial state is set before the listener is attached, so loading the config
				// value does not fire onCheckedChanged.
				chkStartOnBoot.setChecked(rt.cfg.startOnBoot);
				chkStartOnBoot.setOnCheckedChangeListener(this);
				layout.addView(chkStartOnBoot);
			}
			
			if ((settings.value() & SettingsSet.Flag_Phone.value())>0) {
				TextView caption = new TextView(activity);
				caption.setText(rt.rc.str(R.string.IDS_CFG_SECTION_TELEPHONY));
				caption.setTextColor(HIGHLIGHT);
				caption.setGravity(Gravity.CENTER);
				prepareCaption(caption);
				layout.addView(caption);
				
				//
				// Phone number input
				//			
				final TextView lblOwnNumber = new TextView(activity);
				lblOwnNumber.setText(rt.rc.str(R.string.IDS_CFG_TELEPHONY_OWNNUMBER));
				lblOwnNumber.setGravity(Gravity.LEFT);
				layout.addView(lblOwnNumber);
		
				editNumber = new UcEditText(activity);
				editNumber.setSingleLine();
				editNumber.setInputType(InputType.TYPE_CLASS_PHONE);
				editNumber.setText(rt.cfg.ownPhone);
				editNumber.addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					public void afterTextChanged(Editable s) {
						// Each edit, typed or from the on-screen keyboard, rereads the whole field
						// trimmed and clears the formatted number, so it is rebuilt once the
						// screen is popped.
						rt.cfg.ownPhone = s.toString().trim();
						rt.ownPhoneNumberFormatted = "";
					}
				});
				editNumber.setGravity(Gravity.RIGHT);
				layout.addView(editNumber);
				
				//
				// Outbound call control
				//
				chkOutboundCallControl = new CheckBox(activity);
				chkOutboundCallControl.setText(rt.rc.str(R.string.IDS_OUTBOUND_CALL_CONTROL));
				chkOutboundCallControl.setChecked(rt.cfg.callOutboundControl);
				chkOutboundCallControl.setOnCheckedChangeListener(this);
				layout.addView(chkOutboundCallControl);
		
				// The auto-answer controls appear only when the telephony layer reports it can
				// auto-answer.
				if (rt.tel.canAutoAnswer()) {
					// The labels are created before the checkbox so its listener can capture them;
					// editCallbackAA is a field, read only when the listener fires, after it has
					// been assigned below.
					final TextView lblCallbackAANumber = new TextView(activity);
					final TextView lblCallbackAANumberDesc = new TextView(activity);
					
					//
					// Callback autoanswer
					//
					chkCallbackAA = new CheckBox(activity);
					chkCallbackAA.setText(rt.rc.str(R.string.IDS_CALLBACK_AA));
					chkCallbackAA.setChecked(rt.cfg.callBackAutoanswer);
					// Uses its own listener instead of the shared one, so it can also switch the
					// enabled state of the number label, field and description along with the
					// config flag.
					chkCallbackAA.setOnCheckedChangeListener(
							new CheckBox.OnCheckedChangeListener() {
								public void onCheckedChanged(CompoundButton buttonView, boolean newValue) {
									rt.cfg.callBackAutoanswer = newValue;
									lblCallbackAANumber.setEnabled(newValue);
									lblCallbackAANumberDesc.setEnabled(newValue);
									editCallbackAA.setEnabled(newValue);
								}});
					layout.addView(chkCallbackAA);

					//
					// Phone number input
					//			
					lblCallbackAANumber.setEnabled(rt.cfg.callBackAutoanswer);
					lblCallbackAANumber.setText(rt.rc.str(R.string.IDS_CALLBACK_SRV_NUM));
					lblCallbackAANumber.setGravity(Gravity.LEFT);
					layout.addView(lblCallbackAANumber);
			
					editCallbackAA = new UcEditText(activity);
					editCallbackAA.setEnabled(rt.cfg.callBackAutoanswer);
					editCallbackAA.setSingleLine();
					editCallbackAA.setInputType(InputType.TYPE_CLASS_PHONE);
					editCallbackAA.setText(rt.cfg.callBackAutoanswerFrom);
					editCallbackAA.addTextChangedListener(new TextWatcher() {
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						public void afterTextChanged(Editable s) {
							// The config follows each edit in the field, not just the final text.
							rt.cfg.callBackAutoanswerFrom = s.toString();
						}});
					editCallbackAA.setGravity(Gravity.RIGHT);
					layout.addView(editCallbackAA);
		
					lblCallbackAANumberDesc.setEnabled(rt.cfg.callBackAutoanswer);
					lblCallbackAANumberDesc.setText(rt.rc.str(R.string.IDS_CALLBACK_SRV_NUM_DESC));
					lblCallbackAANumberDesc.setGravity(Gravity.LEFT);
					layout.addView(lblCallbackAANumberDesc);
				}
			}
			
			//
			// Dial
			//
			if ((settings.value() & SettingsSet.Flag_Dial.value())>0) {
				// Opens the dial settings as a separate screen instead of building the controls
				// here.
				ButtonExt btnDial = new ButtonExt(activity);
				btnDial.setText(rt.rc.str(R.string.IDS_DIAL_OPTIONS));
				btnDial.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rt.uiStackPush(new ScrSettingsDial(rt), false);
					}
				});
				layout.addView(btnDial);
			}
			
			//
			// Positioning/GPS
			//
			if ((settings.value() & SettingsSet.Flag_Positioning.value())>0) {
				TextView caption = new TextView(activity);
				// Top padding separates this caption from the section above.
				caption.setPadding(0, 10, 0, 0);
				caption.setText(rt.rc.str(R.string.IDS_POSITIONING_SETTINGS));
				caption.setTextColor(HIGHLIGHT);
				caption.setGravity(Gravity.CENTER);
				prepareCaption(caption);
				layout.addView(caption);
				
				// Spatial tracking notice option
				if (rt.spatialTracking && rt.loggedIn && rt.initialized) {
					chkSuppressWarn = new CheckBox(activity);
					chkSuppressWarn.setText(rt.rc.str(R.string.IDS_SPATIALTRACKING_OPTION));
					chkSuppressWarn.setChecked(rt.cfg.suppressSpatialTrackingNotice);
					chkSuppressWarn.setOnCheckedChangeListener(
							new CheckBox.OnCheckedChangeListener() {
								public void onCheckedChanged(CompoundButton buttonView, boolean suppressSpatialTrackingNotice) {
									rt.cfg.suppressSpatialTrackingNotice = suppressSpatialTrackingNotice; 
									// A message goes to the UI stack so other screens can react to
									// the changed notice setting.
									rt.uiStackSendMessage(new MessageSpatialTrackingNotificationsControl());
								}});
					layout.addView(chkSuppressWarn);
					
					TextView notes = new TextView(activity);
					notes.setText(rt.rc.str(R.string.IDS_SPATIALTRACKING_OPTION_NOTES));
					layout.addView(notes);
				}
				
				// GPS Positioning
				chkGps = new CheckBox(activity);
				chkGps.setText(rt.rc.str(R.string.IDS_GPS_POSITIONING_ENABLE));
				chkGps.setChecked(rt.cfg.gps);
				chkGps.setOnCheckedChangeListener(
					new CheckBox.OnCheckedChangeListener() {
						// isChecked is final so the permission callback, which may run later, can
						// still read it.
						public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
							// The change is applied only when permission is granted; on denial,
							// rt.cfg.gps and the positioning state are left as they were.
							App.IPermissionCallbackSimple permissionsCallback = new App.IPermissionCallbackSimple() {
								@Override
								public void onPermissionResult(boolean granted) {
									if(!granted) {
										return;
									}

									rt.cfg.gps = isChecked;
									// The mode controls are re-enabled here only when the spatial
									// tracking checkbox is absent, so in this branch their enabled
									// state simply follows rt.cfg.gps.
									if (chkSuppressWarn==null) {
										if (groupPos!=null) {
											groupPos.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
											captionPosMode.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
		
											if (textPosNotes!=null)
												textPosNotes.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
											if (radioPosGps!=null)
												radioPosGps.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
											radioPosNet.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
											radioPosAll.setEnabled(rt.cfg.gps || chkSuppressWarn != null);
										}
									}
									// Called after each applied change, so the runtime turns
									// positioning on or off to match the new flag.
									updateGpsCfg();
								}
							};
							// Permissions are requested only when turning GPS on; turning it off
							// applies directly by calling the callback as if granted.
							if (isChecked) {
								activity.runOnPermissions(new String[]{
										Manifest.permission.ACCESS_COARSE_LOCATION,
										Manifest.permission.ACCESS_FINE_LOCATION,
										}, permissionsCallback);
							} else {
								permissionsCallback.onPermissionResult(true);
							}
						}});
				layout.addView(chkGps);

				// The mode radio group exists only when the positioning services offer a choice;
				// otherwise groupPos and its buttons stay null.
				if (rt.positioningServices.hasChoice()) {
					groupPos = new RadioGroup(activity);
					captionPosMode = new TextView(activity);
					radioPosNet = new RadioButton(activity);
					radioPosAll = new RadioButton(activity);
					
					// The mode controls are usable when GPS is on or when the spatial tracking
					// option is shown.
					groupPos.setEnabled((rt.cfg.gps || chkSuppressWarn != null));
					captionPosMode.setEnabled((rt.cfg.gps));

					if (textPosNotes!=null)
						textPosNotes.setEnabled((rt.cfg.gps || chkSuppressWarn != null));
					if (radioPosGps!=null)
						radioPosGps.setEnabled((rt.cfg.gps || chkSuppressWarn != null));
					radioPosNet.setEnabled((rt.cfg.gps || chkSuppressWarn != null));
					radioPosAll.setEnabled((rt.cfg.gps || chkSuppressWarn != null));

					captionPosMode.setPadding(0, 15, 0, 0);
					captionPosMode.setText(rt.rc.str(R.string.IDS_POSITIONING_MODE));
					captionPosMode.setGravity(Gravity.LEFT);
					layout.addView(captionPosMode);
					
					layout.addView(groupPos);

					if (textPosNotes!=null) {
						layout.addView(textPosNotes);
						textPosNotes.setTextColor(Color.GRAY);
						textPosNotes.setPadding(20, 0, 0, 0);
					}
					
					// The buttons are added in the order network, GPS (if present), mixed.
					groupPos.addView(radioPosNet);
					if (radioPosGps!=null) groupPos.addView(radioPosGps);
					groupPos.addView(radioPosAll);
					
					// Setup Text
					radioPosNet.setText(rt.rc.str(R.string.IDS_POSITIONING_MODESIMPLE_NETWORK));
					radioPosAll.setText(rt.rc.str(R.string.IDS_POSITIONING_MODESIMPLE_MIXED));
					
					// Set value (provider bits: 1 = GPS, 2 = network)
					if ( (rt.cfg.gpsProviders & 3) == 3 )
					{
						radioPosAll.setChecked(true);
						if (textPosNotes!=null)
							textPosNotes.setText(rt.rc.str(R.string.IDS_POSITIONING_MODE_MIXED_DESC));
					} else if (radioPosGps!=null && (rt.cfg.gpsProviders & 1)>0) {
						radioPosGps.setChecked(true);
						if (textPosNotes!=null)
							textPosNotes.setText(rt.rc.str(R.string.IDS_POSITIONING_MODE_GPS_DESC));
					} else if ((rt.cfg.gpsProviders & 2)>0) {
						radioPosNet.setChecked(true);
						if (textPosNotes!=null)
							textPosNotes.setText(rt.rc.str(R.string.IDS_POSITIONING_MODE_NETWORK_DESC));
					} else {
						// Writes 2 so the config agrees with the network button that is now
						// selected.
						radioPosNet.setChecked(true);
						rt.cfg.gpsProviders = 2;
					}

					// Value change bindings
					groupPos.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// Maps the selected button to provider bits (GPS 1, network 2, mixed
							// 3), updates the description if shown, then applies the change.
							if (radioPosGps!=null && radioPosGps.isChecked()) {
								rt.cfg.gpsProviders = 1;
								if (textPosNotes!=null)
									textPosNotes.setText(rt.rc.str(R.string.IDS_POSITIONING_MODE_GPS_DESC));
							} else if (radioPosNet.isChecked()) {
								rt.cfg.gpsProviders = 2;
								if (textPosNotes!=null)
									textPosNotes.setText(rt.rc.str(R.string.IDS_POSITIONING_MODE_NETWORK_DESC));
							} else if (radioPosAll.isChecked()){
								rt.cfg.gpsProviders = 3;
								if (textPosNotes!=null)
									textPosNotes.setText(rt.rc.str(R.string.IDS_POSITIONING_MODE_MIXED_DESC));
							}
							updateGpsCfg();
						}
					});
				}
				
				// Positioning accuracy control
				if (!gpsAccuracyLimit) {
					// Float.MAX_VALUE means no fix is rejected for its accuracy.
					rt.cfg.gpsAccuracy = Float.MAX_VALUE;
				}
				
				// Positioning poll period control
				if (!gpsPollingPeriod) {
					// Resets the poll period to 1 each time the positioning section is built.
					rt.cfg.gpsPollPeriod = 1;
				}
			}

			// Proto
			if (((settings.value() & SettingsSet.Flag_Proto.value())>0) && rt.protoMobileExtensionsSetup) {
				TextView caption = new TextView(activity);
				caption.setText("Protocol features");
				caption.setTextColor(HIGHLIGHT);
				caption.setGravity(Gravity.CENTER);
				prepareCaption(caption);
				layout.addView(caption);

				chkProtoMwi = new CheckBox(activity);
				chkProtoMwi.setText("MWI indication");
				// Each protocol checkbox mirrors the value field of one entry in
				// rt.cfg.protoMobileExtensions and is written back by the shared listener.
				chkProtoMwi.setChecked(rt.cfg.protoMobileExtensions.mwi.value);
				chkProtoMwi.setOnCheckedChangeListener(this);
				layout.addView(chkProtoMwi);

				chkProtoNtfOnline = new CheckBox(activity);
				chkProtoNtfOnline.setText("Track online presence");
				chkProtoNtfOnline.setChecked(rt.cfg.protoMobileExtensions.ntfOnline.value);
				chkProtoNtfOnline.setOnCheckedChangeListener(this);
				layout.addView(chkProtoNtfOnline);

				chkProtoNtfPhone = new CheckBox(activity);
				chkProtoNtfPhone.setText("Track phone status");
				chkProtoNtfPhone.setChecked(rt.cfg.protoMobileExtensions.ntfPhone.value);
				chkProtoNtfPhone.setOnCheckedChangeListener(this);
				layout.addView(chkProtoNtfPhone);

				chkProtoNtfLocation = new CheckBox(activity);
				chkProtoNtfLocation.setText("Track location");
				chkProtoNtfLocation.setChecked(rt.cfg.protoMobileExtensions.ntfLocation.value);
				chkProtoNtfLocation.setOnCheckedChangeListener(this);
				layout.addView(chkProtoNtfLocation);

				chkProtoNtfTyping = new CheckBox(activity);
				chkProtoNtfTyping.setText("Lantalk typing");
				chkProtoNtfTyping.setChecked(rt.cfg.protoMobileExtensions.ntfTyping.value);
				chkProtoNtfTyping.setOnCheckedChangeListener(this);
				layout.addView(chkProtoNtfTyping);

				chkProtoCallman = new CheckBox(activity);
				chkProtoCallman.setText("Call management");
				chkProtoCallman.setChecked(rt.cfg.protoMobileExtensions.callman.value);
				chkProtoCallman.setOnCheckedChangeListener(this);
				layout.addView(chkProtoCallman);
				
				// Set last, once every protocol checkbox exists.
				setupProto = true;
			}
			
			// Notifications
			if ((settings.value() & SettingsSet.Flag_Ntf.value())>0) {
				// Top padding separates the notifications caption from the section above.
				TextView caption = new TextView(activity);
				caption.setPadding(0, 15, 0, 0);
				caption.setText(rt.rc.str(R.string.ANDROID_STR_SETTINGS_NTF));
				caption.setTextColor(HIGHLIGHT);
				caption.setGravity(Gravity.CENTER);
				prepareCaption(caption);
				layout.addView(caption);

				TextView ntftip = new TextView(activity);
				ntftip.setText(rt.rc.str(R.string.ANDROID_STR_SETTINGS_NTF_TIP));
				layout.addView(ntftip);

				chkNtfLanMsg = new CheckBox(activity);
				chkNtfLanMsg.setText(rt.rc.str(R.string.ANDROID_STR_SETTINGS_NTF_LANTALK));
				chkNtfLanMsg.setChecked(rt.cfg.ntfLantalk);
				chkNtfLanMsg.setOnCheckedChangeListener(this);
				layout.addView(chkNtfLanMsg);

				chkNtfNewCall = new CheckBox(activity);
				chkNtfNewCall.setText(rt.rc.str(R.string.ANDROID_STR_SETTINGS_NTF_NEWCALL));
				chkNtfNewCall.setChecked(rt.cfg.ntfNewCall);
				chkNtfNewCall.setOnCheckedChangeListener(this);
				layout.addView(chkNtfNewCall);
				
				chkNtfMwi = new CheckBox(activity);
				chkNtfMwi.setText(rt.rc.str(R.string.ANDROID_STR_SETTINGS_NTF_MWI));
				chkNtfMwi.setChecked(rt.cfg.ntfMwi);
				chkNtfMwi.setOnCheckedChangeListener(this);
				layout.addView(chkNtfMwi);
				
				// The status bar icon option has an extra side effect in the shared listener: the
				// app icon is refreshed when the value actually changes.
				chkAppIco = new CheckBox(activity);
				chkAppIco.setText(rt.rc.str(R.string.ANDROID_SHOW_STATUS_BAR_ICON));
				chkAppIco.setChecked(rt.cfg.statusBarIcon);
				chkAppIco.setOnCheckedChangeListener(this);
				layout.addView(chkAppIco);
			}

			// AA
			if ((settings.value() & SettingsSet.Flag_Aa.value())>0) {
				TextView caption = new TextView(activity);
				caption.setText(rt.rc.str(R.string.IDS_AA));
				caption.setTextColor(HIGHLIGHT);
				caption.setGravity(Gravity.CENTER);
				prepareCaption(caption);
				layout.addView(caption);
				
				//
				// Autoanswer controlling password
				//
				chkAaAskPassword = new CheckBox(activity);
				chkAaAskPassword.setText(rt.rc.str(R.string.IDS_AA_ASK_PASSWORD));
				chkAaAskPassword.setChecked(rt.cfg.aaAskPassword);
				chkAaAskPassword.setOnCheckedChangeListener(this);
				layout.addView(chkAaAskPassword);
				
				chkAaShowScreen = new CheckBox(activity);
				chkAaShowScreen.setText(rt.rc.str(R.string.IDS_SHOW_SETTINGS));
				chkAaShowScreen.setChecked(rt.cfg.aaShowSettings);
				chkAaShowScreen.setOnCheckedChangeListener(this);
				layout.addView(chkAaShowScreen);

				TextView notes = new TextView(activity);
				notes.setText(rt.rc.str(R.string.IDS_SHOW_AA_SETTINGS_NOTES));
				layout.addView(notes);
			}

			// Debug
			if ((settings.value() & SettingsSet.Flag_Debug.value())>0) {
				// The debug section appears only when a disk log backend exists and allows
				// control; with Flag_Debug set but no such backend, nothing is shown.
				final UcLog.Backend backend = UcLog.getDiskBackend();
				if (backend!=null && backend.canControl()) {
					TextView l = new TextView(activity);
					l.setText(rt.rc.str(R.string.STR_DEBUG_OPTIONS));
					l.setTextColor(HIGHLIGHT);
					l.setGravity(Gravity.CENTER);
					prepareCaption(l);
					layout.addView(l);
					
					chkSaveLogs = new CheckBox(activity);
					chkSaveLogs.setText(rt.rc.str(R.string.STR_WRITE_LOGS));
					// Its state comes from whether the backend is active, not from rt.cfg.
					chkSaveLogs.setChecked(backend.isActive());
					chkSaveLogs.setOnCheckedChangeListener(this);
					layout.addView(chkSaveLogs);

					ButtonExt sendLogs = new ButtonExt(activity);
					sendLogs.setText(rt.rc.str(R.string.STR_SEND_LOGS));
					sendLogs.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// prepareReport reports whether a new report began; the toast says so,
							// or that a report is already in progress.
							final boolean started = backend.prepareReport(rt, rt);
							rt.ntf().showToast(false, rt.rc.str(started ? R.string.STR_DEBUG_REPORT_STARTED : R.string.STR_DEBUG_REPORT_IN_PROGRESS), R.drawable.nw_events32);
						}
					});
					layout.addView(sendLogs);
				}
			}
		}

		/**
		 * Keeps the caption's current typeface family and makes it bold.
		 */
		private void prepareCaption(TextView caption) {
			caption.setTypeface(caption.getTypeface(), Typeface.BOLD);
		}
		
		private void updateGpsCfg() {
			// Applies the current GPS settings asynchronously. On success the UI stack is told to
			// refresh location control; on failure only a toast is shown.
			rt.enableGpsAsync(activity, new PositioningServices.AsyncOpResult() {
				public void onPositioningServicesOpResult(boolean ok) {
					if (ok)
						rt.uiStackSendMessage(new MessageGpsLocationControl());
					else {
						rt.ntf().showToast(false, rt.rc.str(R.string.IDS_GEO_DETECT_ERR), R.drawable.nw_events32);
					}
				}});
		}
		
		/**
		 * Runs only from the back press handler. The order is: send the protocol command if
		 * needed, save the config, then pop this screen.
		 */
		private void doClose() {
			// Flush settings object into file
			if (setupProto)
				if (rt.cfg.protoMobileExtensions.isChanged())
					rt.umst.UCRequestSend(rt.cfg.protoMobileExtensions.umstGetCmd(), false);

			// Saving happens before the pop, so the stored config already holds every change when
			// the screen leaves the stack.
			rt.cfg.save();
			rt.uiStackPop(ScrSettings.this);
		}
		
		@Override
		public void onMessage(Message msg) {
			// On pop, the poll period is reapplied only if it was changed.
			if (msg instanceof MessageUiStackPop) {
				if (gpsPollPeriodChanged)
					rt.updateGpsPollPeriod();
			} else if (msg instanceof MessageScreenShown) {
				// Ticking chkGps goes through its listener, so the permission request and
				// updateGpsCfg run as if the user had ticked it; if it is already checked,
				// setChecked does not fire the listener.
				if (forcePositioningOn)
					if (chkGps!=null) {
						forcePositioningOn = false;
						chkGps.setChecked(true);
					}
			} else if (msg instanceof MessageBackPressed) {
				((MessageBackPressed)msg).ignore = true; 
				// The back press is marked handled and ignored here because this screen closes
				// itself through doClose.
				msg.handled = true;
				// The location services screen is pushed before this one is popped, and only when
				// the option is set and GPS is on.
				if (pushPositioningScreenIfEnabled) {
					if (rt.cfg.gps)
						rt.uiStackPush(new ScrLocationServices(rt), true);
				}
				doClose();
				// Returns early, so the base class never sees the back press.
				return;
			}

			// Example: editing the number to "555 1234" clears the formatted copy; on pop the
			// number is non-empty and the formatted copy is empty, so it is rebuilt after the base
			// class has handled the pop.
			boolean needPhoneRefresh = (msg instanceof MessageUiStackPop);
			super.onMessage(msg);
			if (needPhoneRefresh && rt.cfg.ownPhone.length()>0 && rt.ownPhoneNumberFormatted.length()==0)
				rt.reformatOwnPhoneNumber();
		}

		/**
		 * Ignores which checkbox fired (apart from the log one) and copies the state of every
		 * checkbox present into the config; the null checks skip controls whose section was not
		 * built.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Flush settings object
			if (buttonView==chkSaveLogs) {
				final UcLog.Backend backend = UcLog.getDiskBackend();
				if (backend!=null)
					backend.setActive(isChecked);
				return;
			}
			
			if (chkStartOnBoot!=null)
				rt.cfg.startOnBoot = chkStartOnBoot.isChecked();
			
			if (chkNtfPopup!=null)
				rt.cfg.notificationPopup = chkNtfPopup.isChecked();
			
			if (chkNtfLanMsg!=null)
				rt.cfg.ntfLantalk = chkNtfLanMsg.isChecked();
			if (chkNtfNewCall!=null)
				rt.cfg.ntfNewCall = chkNtfNewCall.isChecked();
			if (chkNtfMwi!=null)
				rt.cfg.ntfMwi = chkNtfMwi.isChecked();
			
			if (chkAppIco!=null) {
				final boolean value = chkAppIco.isChecked();
				// updateAppIcon runs only on a real change, since this method also runs when any
				// other shared checkbox is toggled.
				if (rt.cfg.statusBarIcon!=value) {
					rt.cfg.statusBarIcon = value;
					rt.updateAppIcon(true);
				}
			}
			
			if (chkAaAskPassword!=null)
				rt.cfg.aaAskPassword = chkAaAskPassword.isChecked();

			if (chkAaShowScreen!=null)
				rt.cfg.aaShowSettings = chkAaShowScreen.isChecked();
			
			if (chkOutboundCallControl!=null)
				rt.cfg.callOutboundControl = chkOutboundCallControl.isChecked();

			// The protocol values are copied only when that section was built, so
			// protoMobileExtensions is not touched otherwise.
			if (setupProto) {
				if (chkProtoMwi != null)
					rt.cfg.protoMobileExtensions.mwi.value = chkProtoMwi.isChecked();
				if (chkProtoNtfOnline != null)
					rt.cfg.protoMobileExtensions.ntfOnline.value = chkProtoNtfOnline.isChecked();
				if (chkProtoNtfPhone != null)
					rt.cfg.protoMobileExtensions.ntfPhone.value = chkProtoNtfPhone.isChecked();
				if (chkProtoNtfLocation != null)
					rt.cfg.protoMobileExtensions.ntfLocation.value = chkProtoNtfLocation.isChecked();
				if (chkProtoNtfTyping != null)
					rt.cfg.protoMobileExtensions.ntfTyping.value = chkProtoNtfTyping.isChecked();
				if (chkProtoCallman != null)
					rt.cfg.protoMobileExtensions.callman.value = chkProtoCallman.isChecked();
			}
		}
	}
}

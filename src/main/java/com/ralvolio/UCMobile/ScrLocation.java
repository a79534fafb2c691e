/*
 * Lets the user change the current location, availability or extension or, when a callback is set,
 * build a location shortcut instead. The inner Ui is the list view, its own ListAdapter and a
 * dialog creator. setMode rebuilds a list of cell views, and onItemClick acts on each cell's
 * tagInt. Choosing a location (or, in configuration mode, an availability) in main mode stores it
 * in locSelected or avSelected and switches to schedule mode. A schedule row then either sends a
 * UCCurrentLocation to rt.umst or, in configuration mode, asks for a name and hands a
 * Cfg.LocationSetBase to configurationModeCallback. Open dialogs are kept in dlgActive and
 * registered with rt.
 */
package com.ralvolio.UCMobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.base.UCCallback;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageBackPressed;
import com.ralvolio.UCMobile.messages.MessageGpsLocationControl;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;

import java.util.ArrayList;
import java.util.Vector;

final public class ScrLocation extends UCScreen {
	
	/**
	 * A non-null callback puts the screen in configuration mode. askForNameAndReport calls it with
	 * false and the built location.
	 */
	public UCCallback configurationModeCallback = null;
	public boolean isConfigurationMode() {
		return configurationModeCallback!=null;
	}
	
	public ScrLocation(Rt rt) {
		super(rt);
	}

	@Override
	public String title() {
		// The title depends on the mode, so the callback must be set before the title is read for
		// it to show the shortcut title.
		if(isConfigurationMode()) {
			return rt.rc.str(R.string.IDS_LOCATION_SHORTCUT);
		}
		return rt.rc.str(R.string.IDS_LOCATION);
	}

	/**
	 * The list view is its own adapter: rows come from cells, and the temporary-number edit dialog
	 * is built through dialogCreatorCreate.
	 */
	class Ui extends ScrListView implements AdapterView.OnItemClickListener, ListAdapter, ActivityMain.IDialogCreator {

		/**
		 * MODE_MAIN lists availability, extensions, locations and positioning. MODE_SCHEDULE lists
		 * a back row and the time options for the earlier choice.
		 */
		private final int MODE_NONE = 0;
		private final int MODE_MAIN = 1;
		private final int MODE_SCHEDULE = 2;
		int currentMode = MODE_NONE;
		

		/**
		 * Stored in each cell's tagInt and used by onItemClick to pick the action. Cells tagged
		 * TAG_HEADER are reported as disabled by isEnabled.
		 */
		private final int TAG_HEADER = 0;
		private final int TAG_FOLLOWCURRENT = 1;
		private final int TAG_AVAILABILITY = 2;
		private final int TAG_LOCATION = 3;
		private final int TAG_EXTENSION = 4;
		private final int TAG_EXTENSION_TMP = 5;
		private final int TAG_BACK = 6;
		private final int TAG_SCHEDULE = 7;
		private final int TAG_LOCSRV = 8;
		
		/**
		 * These two tags are added only in configuration mode, in place of the single availability
		 * toggle.
		 */
		private final int TAG_AVAILABLE = 101;
		private final int TAG_UNAVAILABLE = 102;

		/**
		 * Kept from the last main-mode build so the icon and label can be refreshed without
		 * rebuilding the list.
		 */
		LinearLayoutCell cellLocSvc;
		LinearLayoutCell cellExtTmp;
		
		/**
		 * Rows in display order; getView returns these same instances, so a row's view and its
		 * data are one object.
		 */
		ArrayList<View> cells = new ArrayList<View>();
		UcListView list;

		/**
		 * Choices made in main mode and read in schedule mode; setMode clears both for any mode
		 * other than MODE_SCHEDULE. A null avSelected means no availability was chosen.
		 */
		UCLocation locSelected = null;
		Boolean avSelected = null;
		
		public Ui(ActivityMain activity) {
			super(activity);
			setPadding(10, 10, 10, 10);
			list = this;
			list.setOnItemClickListener(this);
			// setMode fills cells and sets this as adapter; the later setAdapter call repeats
			// that.
			setMode(MODE_MAIN);
			list.setAdapter(this);
			list.setDividerHeight(1);
			list.setDivider(Rt.image(activity, R.drawable.empty_dot));
		}
		
		@Override
		public void onMessage(Message msg) {
			if(msg instanceof MessageBackPressed) {
				// In schedule mode, Back returns to the main list and is marked handled and
				// ignored, so the screen stays open. In main mode it falls through to super.
				if(currentMode==MODE_SCHEDULE) {
					msg.handled = true;
					((MessageBackPressed) msg).ignore = true;    
					setMode(MODE_MAIN);
					return;
				}
			} else if(msg instanceof MessageGpsLocationControl) {
				// Only refreshes the positioning icon, which exists only outside configuration
				// mode.
				if(!isConfigurationMode()) {
					cellLocSvcUpdate();
				}
			} else if(msg instanceof MessageOptionMenu) {
				if(!isConfigurationMode()) {
					((MessageOptionMenu) msg).menu.add(rt.rc.str(R.string.IDS_POSITIONING)).setIcon(R.drawable.environment_network).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							onLocSvcUserRequest();
							return true;
						}
					});			
				}
			}
			super.onMessage(msg);
		}

		private void showLocationServices() {
			if(isConfigurationMode()) {
				return;
			}
			// The new screen is pushed before this one is popped, so it replaces this screen on
			// the stack.
			rt.uiStackPush(new ScrLocationServices(rt), true);
			rt.uiStackPop(ScrLocation.this);
		}
		private void showLocationServicesCfg() {
			if(isConfigurationMode()) {
				return;
			}
			// Opens settings limited to the positioning flag, with the option to go on to the
			// positioning screen afterward.
			Vector<ScrSettings.OptionsSet> opts = new Vector<ScrSettings.OptionsSet>(1);
			opts.add(ScrSettings.OptionsSet.Opt_TransitToPositioningScreen);
			ScrSettings.SettingsSet settings = ScrSettings.SettingsSet.Flag_Positioning;
			ScrSettings config = new ScrSettings(rt, settings, opts);	
			rt.uiStackPush(config, true);
			rt.uiStackPop(ScrLocation.this);
		}
		
		private void onLocSvcUserRequest() {
			if(!rt.cfg.gps) {
				promptGpsOn();
			} else {
				showLocationServices();
			}
		}
		
		/**
		 * Only reached in configuration mode, so configurationModeCallback is set when OK runs.
		 * The name field is prefilled by priority: "follow calendar" for location id 0, then the
		 * chosen location's name, then the availability label, else the generic shortcut label. OK
		 * stores the trimmed name, reports the location and closes the screen.
		 */
		private void askForNameAndReport(final Cfg.LocationSetBase location) {
			final UcEditText editName = new UcEditText(activity);
			editName.setSingleLine();
			editName.setInputType(InputType.TYPE_CLASS_TEXT);
			String hint = rt.rc.str(R.string.IDS_LOCATION_SHORTCUT);
			if(location.locationId==0) {
				hint = rt.rc.str(R.string.IPHONE_FOLLOW_CALENDAR);
			} else if(location.runtimeLocation!=null) {
				hint = location.runtimeLocation.LocationName;
			} else if(location.availability!=-1) {
				// A positive availability gives the "available" label; 0 gives "unavailable".
				hint = rt.rc.str(location.availability>0?R.string.IDS_SET_AVAILABLE:R.string.IDS_SET_UNAVAILABLE);
			}
			editName.setText(hint);
			editName.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			LinearLayout editAlertLayout = new LinearLayout(activity);
			editAlertLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			editAlertLayout.setPadding(8, 0, 8, 0);
			editAlertLayout.addView(editName);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(rt.rc.str(R.string.IDS_LOCATION_SHORTCUT))
			.setIcon(Rt.image(activity, R.drawable.bookmark_50))
			.setView(editAlertLayout)
			.setMessage(rt.rc.str(R.string.IDS_NAME))
			.setPositiveButton(rt.rc.str(R.string.IDS_CAP_OK), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dlgActive = null;
					location.name = editName.getText().toString().trim();
					configurationModeCallback.ucCallback(false, location);
					rt.uiStackPop(ScrLocation.this);
				}
			})
			.setNegativeButton(rt.rc.str(R.string.IDS_MNU_CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dlgActive = null;
				}
			});
			dlgActive = builder.show();
			rt.uiDialogRegister(dlgActive);
			// The Ui is the dismiss listener, and the dialog is also registered with rt so it can
			// be tracked there.
			dlgActive.setOnDismissListener(this);
			
			// Focus is requested after 500 ms on a background thread, then posted back to the UI
			// thread, because views may only be touched there.
			new Thread() {
				public void run() {
					try {
						java.lang.Thread.sleep(500);
					} catch (Exception e) {							
					}; 
					activity.runOnUiThread(new Runnable() {
						public void run() {
							editName.requestFocus();
						}
					});
				}
			}.start();			
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// The view is the LinearLayoutCell itself, since getView hands out the stored cells;
			// its tagInt and tag carry all the data needed.
			list.rememberPressed(view);
			
			LinearLayoutCell cell = (LinearLayoutCell) view;
			
			if(cell.tagInt==TAG_BACK) {
				setMode(MODE_MAIN);
				return;
			}
			
			// In configuration mode nothing is sent to rt.umst. Follow-calendar reports at once
			// with location id 0. A schedule row reports its time option with availability as 1 or
			// 0 and the chosen location, each only if picked. Other tags fall through, and
			// location or availability rows move to schedule mode.
			if(isConfigurationMode()) {
				Cfg.LocationSetBase loc = new Cfg.LocationSetBase();
				if(cell.tagInt==TAG_FOLLOWCURRENT) {
					loc.locationId = 0;
					askForNameAndReport(loc);
					return;
				} else if(cell.tagInt==TAG_SCHEDULE) {
					loc.timeOption = ((Integer)cell.getTag()).intValue();
					if(avSelected!=null) {
						loc.availability = avSelected?1:0;
					}
					if(locSelected!=null) {
						loc.locationId = locSelected.LocationId;
						loc.runtimeLocation = locSelected;
					}
					askForNameAndReport(loc);
					return;
				}
			}

			// Each case either fills currentLocation to send, sets cancelMode after a mode change,
			// or handles the tap itself through a dialog. An exception here is caught and nothing
			// is sent.
			try {
				UCCurrentLocation currentLocation = null;
				boolean cancelMode = false;
				boolean forgetLocation = false;
				switch(cell.tagInt) {
				case TAG_FOLLOWCURRENT:
					currentLocation = new UCCurrentLocation();
					break;
				case TAG_AVAILABILITY:
					// Starts from a copy of the current location made manual, then flips
					// Available. forgetLocation requests a fresh current location after sending.
					currentLocation = new UCCurrentLocation(rt.currentLocation);
					currentLocation.prepareManual();
					currentLocation.Available = !currentLocation.Available;
					forgetLocation = true;
					break;
				case TAG_LOCATION:
					// The cell's tag is the UCLocation it was built from; the choice is kept for
					// the schedule rows.
					locSelected = (UCLocation) cell.getTag();
					setMode(MODE_SCHEDULE);
					cancelMode = true;
					break;
				case TAG_EXTENSION:
					UCLocationPhone phone = (UCLocationPhone) cell.getTag();
					currentLocation = new UCCurrentLocation(rt.currentLocation);
					currentLocation.prepareManual();
					currentLocation.Ext = phone.Extension;
					currentLocation.ExtId = phone.PhoneAddrID;
					currentLocation.ExtType = phone.ExtType;
					forgetLocation = true;
					break;
				case TAG_EXTENSION_TMP:
					// Without a saved number the editor opens directly; with one, the user is
					// asked whether to apply it or edit it.
					if(rt.cfg.tmpPhone==null || rt.cfg.tmpPhone.length()==0) {
						editTmpNumber();
					} else {
						promptTempNumber();
					}
					break;
				case TAG_SCHEDULE:
					// The cell's Integer tag is the time option; for example, the 15-minute row
					// carries 5. Outside configuration mode, schedule mode is reached only through
					// a location row, so locSelected is set here. A refresh is requested only when
					// the scheduled location is the current one.
					currentLocation = UCCurrentLocation.createScheduled(((Integer)cell.getTag()).intValue(), rt.umst);
					currentLocation.LocationId = locSelected.LocationId;
					if(locSelected.LocationId==rt.currentLocation.LocationId) {
						forgetLocation = true;
					}
					currentLocation.Available = locSelected.AvailableByDefault;
					// For a temporary location the current extension is carried over into the
					// scheduled location.
					if(locSelected.LocationType==UCLocation.LOCT_TEMPORARY) {
						currentLocation.ExtId = rt.currentLocation.ExtId;
						currentLocation.Ext = rt.currentLocation.Ext;
						currentLocation.ExtType = rt.currentLocation.ExtType;
					}
					break;
				case TAG_LOCSRV:
					onLocSvcUserRequest();
					break;
				case TAG_AVAILABLE:
				case TAG_UNAVAILABLE:
					// Configuration mode only: the choice is kept in avSelected for the schedule
					// step.
					avSelected = cell.tagInt==TAG_AVAILABLE;
					setMode(MODE_SCHEDULE);
					cancelMode = true;
					break;
				}
				
				if(cancelMode) {
					return;
				}
				
				// Only location-changing cases reach this point. The update is sent, the current
				// location is fetched again if needed, and the screen closes.
				if(currentLocation!=null) {
					rt.umst.UCSetLocation(currentLocation);
					if(forgetLocation) {
						rt.umst.UCGetCurrentLocation();
					}
					rt.uiStackPop(ScrLocation.this);
				}
			} catch(Exception e) {
			}
		}
		
		/**
		 * Asked when positioning is off. Yes opens the positioning settings, and No only clears
		 * dlgActive.
		 */
		private void promptGpsOn() {
			AlertDialog.Builder dlgReportComments = new AlertDialog.Builder(activity);
			dlgReportComments.setTitle(rt.rc.str(R.string.ANDROID_STR_LOCATION_SVC))
			.setIcon(Rt.image(activity, R.drawable.compass_50))
			.setMessage(rt.rc.str(R.string.IDS_LOCSVC_ON_QUESTION))
			.setPositiveButton(rt.rc.str(R.string.IPHONE_POSITIVE1), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dlgActive = null;
					showLocationServicesCfg();
				}
			})
			.setNegativeButton(rt.rc.str(R.string.IPHONE_NEGATIVE1), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dlgActive = null;
				}
			});
			dlgActive = dlgReportComments.show();
			dlgActive.setOnDismissListener(this);
			rt.uiDialogRegister(dlgActive);
		}

		/**
		 * Positive applies the saved temporary number; negative opens the editor to change it.
		 */
		private void promptTempNumber() {
			AlertDialog.Builder dlgReportComments = new AlertDialog.Builder(activity);
			dlgReportComments.setTitle(rt.rc.str(R.string.IPHONE_STR107))
			.setIcon(Rt.image(activity, R.drawable.extension_internal_50))
			.setMessage(rt.rc.str(R.string.IDS_EXTENSION_EDIT_QUESTION))
			.setPositiveButton(rt.rc.str(R.string.IDS_EXTENSION_EDIT_ANSWER_SET), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dlgActive = null;
					setTmpNumber();
				}
			})
			.setNegativeButton(rt.rc.str(R.string.IDS_EXTENSION_EDIT_ANSWER_EDIT), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dlgActive = null;
					editTmpNumber();
				}
			});
			dlgActive = dlgReportComments.show();
			rt.uiDialogRegister(dlgActive);
			dlgActive.setOnDismissListener(this);
		}
		
		/**
		 * Null or empty numbers are ignored without a message. A number shorter than 3 characters
		 * is rejected with a toast, for example "12" (length 2), while "123" is applied. The
		 * extension id is set to 0 and its type is detected from the text. The update is sent,
		 * refreshed and the screen closes.
		 */
		private void setTmpNumber() {
			if(rt.cfg.tmpPhone==null) {
				return;
			}
			if(rt.cfg.tmpPhone.length()==0) {
				return;
			}
			if(rt.cfg.tmpPhone.length()<3) {
				rt.ntf().showToast(false, rt.rc.str(R.string.IDS_EXTENSION_TOO_SHORT), R.drawable.error);
				return;
			}
			UCCurrentLocation currentLocation = new UCCurrentLocation(rt.currentLocation);
			currentLocation.prepareManual();
			currentLocation.Ext = rt.cfg.tmpPhone;
			currentLocation.ExtId = 0;
			currentLocation.ExtType = Dialer.extTypeDetect(currentLocation.Ext);
			rt.umst.UCSetLocation(currentLocation);
			rt.umst.UCGetCurrentLocation();
			rt.uiStackPop(ScrLocation.this);
		}
		
		

		/**
		 * Header rows sit between selectable rows, so not every item is enabled.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// A cell is enabled when it is not a header. A position with no cell throws, is caught
			// and counts as disabled.
			try {
				LinearLayoutCell cell = (LinearLayoutCell) getView(position, null, null);
				if(cell.tagInt!=TAG_HEADER) {
					return true;
				}
			} catch(Exception e) {
			}
			return false;
		}

		/**
		 * Observers are not kept; setMode calls setAdapter again after rebuilding cells so the
		 * list picks up the new rows.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			return cells.size();
		}

		/**
		 * Item objects and ids are not used, because onItemClick reads everything from the clicked
		 * view.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Non-zero from the time editTmpNumber acquires an id until dialogCreatorCreate builds the
		 * dialog. This blocks a second request in that window.
		 */
		private int iddEdit = 0;
        private UcEditText phone = null;
		
		@Override
		public Dialog dialogCreatorCreate(final int idd) {
			// Builds a dialog only for the id acquired by editTmpNumber, then resets iddEdit so
			// the editor can be requested again.
			if(idd!=iddEdit) {
				return null;
			}
			iddEdit = 0;
			phone = new UcEditText(activity);
			dlgActive = new Dialog(activity);
			dlgActive.setTitle(rt.rc.str(R.string.IDS_TEMP_LOC_NUMBER_EDIT_TITLE));
			dlgActive.setOnDismissListener(this);
			rt.uiDialogRegister(dlgActive);			
			LinearLayout list = new LinearLayout(activity);
			list.setOrientation(LinearLayout.VERTICAL);
			// Side padding is a twentieth of the screen width and the minimum width four fifths;
			// at 720 px that gives 36 px padding and 576 px width.
			list.setPadding(activity.screenWidth/20, 8, activity.screenWidth/20, 8);
			list.setMinimumWidth((activity.screenWidth*4)/5);
			
			phone.setText(rt.cfg.tmpPhone);
			phone.setInputType(InputType.TYPE_CLASS_PHONE);
			list.addView(phone);

			ButtonExt save = new ButtonExt(activity);
			save.setText(rt.rc.str(R.string.IDS_TEMP_LOC_NUMBER_EDIT_ACT_SAVE));
			// Save stores the number, persists the configuration and refreshes the
			// temporary-number row without changing the location.
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					rt.cfg.tmpPhone = phone.getText().toString();
					rt.cfg.save();
					cellExtTmpUpdate();
					dlgActive.dismiss();
				}
			});
			list.addView(save);
			
			ButtonExt apply = new ButtonExt(activity);
			apply.setText(rt.rc.str(R.string.IDS_TEMP_LOC_NUMBER_EDIT_ACT_APPLY));
			// Apply stores the number in configuration without saving it, closes the dialog and
			// applies it through setTmpNumber.
			apply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					rt.cfg.tmpPhone = phone.getText().toString();
					dlgActive.dismiss();
					setTmpNumber();
				}
			});
			list.addView(apply);

			ScrollView view = new ScrollView(activity);
			view.addView(list);
			dlgActive.setContentView(view);
			dlgActive.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			return dlgActive;
		}

		private void editTmpNumber() {
			// A request is already waiting for its dialog to be created.
			if(iddEdit!=0) {
				return;
			}
			iddEdit = activity.acquireIdd("ScrLocation.editTmpNumber", this);
			activity.showDialog(iddEdit);
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}
		
		private LinearLayoutCell headerCell(String name, boolean topSeparator) {
			LinearLayoutCell cell = LinearLayoutCell.createHeaderCell(activity, name, topSeparator);
			cell.tagInt = TAG_HEADER;
			return cell;
		}
		
		/**
		 * A colored compass is shown when GPS is on and a gray one when it is off.
		 */
		private void cellLocSvcUpdate() {
			if(cellLocSvc==null) {
				return;
			}
			int icon = rt.cfg.gps?R.drawable.compass_50:R.drawable.compass_gray_50;
			cellLocSvc.imageview.setImageResource(icon);
		}

		/**
		 * cellExtTmp exists only once a temporary location's list has been built. The number is
		 * appended to the label only when non-empty.
		 */
		private void cellExtTmpUpdate() {
			if(cellExtTmp!=null) {
				String tmp = rt.rc.str(R.string.IPHONE_STR011);
				if(rt.cfg.tmpPhone!=null&&rt.cfg.tmpPhone.length()>0) {
					tmp += " "+rt.cfg.tmpPhone;
				}
				cellExtTmp.textview.setText(tmp);
			}
		}
		
		/**
		 * Rebuilds all rows for the given mode. With no current location the list stays empty.
		 */
		private void setMode(int mode) {
			if(mode!=MODE_SCHEDULE) {
				avSelected = null;
				locSelected = null;
			}
			currentMode = mode;
	    	cells.clear();
	    	if(rt.currentLocation!=null) {
		    	switch(currentMode) {
		    	case MODE_MAIN:
		    		if(isConfigurationMode()) {
			    		// Configuration mode begins with a description row, tagged as a header so
			    		// it cannot be tapped.
			    		LinearLayoutCell cell19 = new LinearLayoutCell(activity);
			    		cell19.setOrientation(LinearLayout.VERTICAL);
			    		cell19.addTextView();
			    		cell19.textview.setText(rt.rc.str(R.string.IDS_WIDGET_LOC_SHORTCUT_DESC));
			    		cell19.textview.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
			    		cell19.setPadding(10, 4, 10, 0);
			    		cell19.tagInt = TAG_HEADER;
				    	cells.add(cell19);
		    		}
		    		// The first header drawn has no top separator; every later one does.
		    		boolean headerAbove = false;
		    		// The follow-calendar row is hidden when the current location already follows
		    		// the calendar, except in configuration mode, where it is a shortcut choice.
		    		if(rt.currentLocation.LocFollowCurrent && !isConfigurationMode()) {
		    			// do not insert "follow current"
		    		} else {
		    	    	cells.add(headerCell(rt.rc.str(R.string.IDS_LOC_USECALENDAR), headerAbove));
		    	    	headerAbove = true;
			    	    cells.add(new LinearLayoutCell(activity, R.drawable.nw_calendar32, rt.rc.str(R.string.IPHONE_FOLLOW_CALENDAR), TAG_FOLLOWCURRENT));
		    		}
		    		cells.add(headerCell(rt.rc.str(R.string.IDS_AVAILABILITY), headerAbove));
		    		headerAbove = true;
		    		if(isConfigurationMode()) {
			    		cells.add(new LinearLayoutCell(activity, R.drawable.bullet_ball_glass_green, rt.rc.str(R.string.IDS_SET_AVAILABLE), TAG_AVAILABLE));
			    		cells.add(new LinearLayoutCell(activity, R.drawable.bullet_ball_glass_red, rt.rc.str(R.string.IDS_SET_UNAVAILABLE), TAG_UNAVAILABLE));		    			
		    		} else {
			    		// The toggle offers the opposite of the current state: when available it
			    		// shows "set unavailable".
			    		int icon = rt.currentLocation.Available?R.drawable.switch2unavail_50:R.drawable.switch2avail_50;
			    		String s = rt.rc.str(rt.currentLocation.Available?R.string.IDS_SET_UNAVAILABLE:R.string.IDS_SET_AVAILABLE);
			    		cells.add(new LinearLayoutCell(activity, icon, s, TAG_AVAILABILITY));		    			
		    		}
		    		if(!isConfigurationMode()) {
			    		// A temporary location lists rt.phones and adds the temporary-number cell;
			    		// any other type lists rt.phonesLocation. Nothing in this section is added
			    		// when the chosen vector is null.
			    		boolean temporary = rt.currentLocation.LocationType==UCLocation.LOCT_TEMPORARY;
			    		Vector<UCLocationPhone> array = temporary?rt.phones:rt.phonesLocation;
			    		if(array!=null) {
			    	    	cells.add(headerCell(rt.rc.str(R.string.IPHONE_STR068), headerAbove));
			    			for(int i=0; i<array.size(); i++) {
			    				UCLocationPhone phone = array.get(i);
			    				int icon = Rt.imageIdForExtensionType(phone.ExtType);
			    	    		LinearLayoutCell cell = new LinearLayoutCell(activity, icon, phone.toString(), phone);	    		
			    	    	    cells.add(cell);
			    	    	    cell.tagInt = TAG_EXTENSION;
			    	    	    // The extension in use is matched by PhoneAddrID and shown in
			    	    	    // yellow.
			    	    	    if(phone.PhoneAddrID==rt.currentLocation.ExtId) {
			    	    	    	cell.textview.setTextColor(Color.YELLOW);
			    	    	    }
			    			}
			    			if(temporary) {
			    	    		// Created without text; cellExtTmpUpdate fills in the label and
			    	    		// saved number right after.
			    	    		LinearLayoutCell cell = new LinearLayoutCell(activity, R.drawable.edit_50, null, rt.cfg.tmpPhone);	    		
			    	    	    cells.add(cell);
			    	    	    cell.tagInt = TAG_EXTENSION_TMP;
			    	    	    cellExtTmp = cell;
			    	    	    cellExtTmpUpdate();
			    	    	}
			    		}
		    		}
		    		cells.add(headerCell(rt.rc.str(R.string.IPHONE_STR067), headerAbove));

		    		// Locations are sorted before listing. The current one is highlighted only
		    		// outside configuration mode, where that highlight would mean nothing for a
		    		// shortcut.
		    		rt.locationsSort();
		    		for(int i=0; i<rt.locations.size(); i++) {
		    			UCLocation location = rt.locations.get(i);
		    			int icon = Rt.imageIdForLocationType(location.LocationType);
		    			LinearLayoutCell cell = new LinearLayoutCell(activity, icon, location.LocationName, location);
			    		cells.add(cell);
			    		cell.tagInt = TAG_LOCATION;
			    		if(location.LocationId==rt.currentLocation.LocationId) {
			    	    	if(!isConfigurationMode()) {
				    	    	cell.textview.setTextColor(Color.YELLOW);
			    	    	}
			    	    }
		    		}
		    		if(!isConfigurationMode()) {
			    		cells.add(headerCell(rt.rc.str(R.string.ANDROID_STR_LOCATION_SVC), true));
			    		LinearLayoutCell cell = new LinearLayoutCell(activity, R.drawable.environment_network_50, rt.rc.str(R.string.IDS_POSITIONING), TAG_LOCSRV);
			    		cells.add(cell);
			    		cellLocSvc = cell;
			    		cellLocSvcUpdate();
		    		}
		    		break;
		    	case MODE_SCHEDULE:
		    		// Each schedule row's Integer tag is the time option passed on: 1 until the
		    		// next scheduled change, 0 until changed, 3 to 9 for the fixed durations and
		    		// 10 till tomorrow. "%s" in the label is replaced by the amount.
		    		cells.add(new LinearLayoutCell(activity, R.drawable.nw_back32, rt.rc.str(R.string.IDS_MNU_BACK), TAG_BACK));
			    	cells.add(headerCell(rt.rc.str(R.string.IPHONE_STR106), false));
			    		LinearLayoutCell cell10 = new LinearLayoutCell(activity, R.drawable.nw_calendar32, rt.rc.str(R.string.IDS_LOC_UNTILSCHED), Integer.valueOf(1));
			    		cells.add(cell10);
			    		cell10.tagInt = TAG_SCHEDULE;
			    		
			    		LinearLayoutCell cell1 = new LinearLayoutCell(activity, R.drawable.nw_actions_hold, rt.rc.str(R.string.IDS_LOC_UNTILCHANGE), Integer.valueOf(0));
			    		cells.add(cell1);
			    	    cell1.tagInt = TAG_SCHEDULE;

			    		LinearLayoutCell cell2 = new LinearLayoutCell(activity, R.drawable.nw_timeline32, rt.rc.str(R.string.ANDROID_STR_FOR_NEXT_X_MIN).replace("%s", "5"), Integer.valueOf(3));
			    		cells.add(cell2);
			    	    cell2.tagInt = TAG_SCHEDULE;
	
			    		LinearLayoutCell cell = new LinearLayoutCell(activity, R.drawable.nw_timeline32, rt.rc.str(R.string.ANDROID_STR_FOR_NEXT_X_MIN).replace("%s", "10"), Integer.valueOf(4));
			    		cells.add(cell);
			    	    cell.tagInt = TAG_SCHEDULE;
			    	    
			    		LinearLayoutCell cell3 = new LinearLayoutCell(activity, R.drawable.nw_timeline32, rt.rc.str(R.string.ANDROID_STR_FOR_NEXT_X_MIN).replace("%s", "15"), Integer.valueOf(5));
			    		cells.add(cell3);
			    	    cell3.tagInt = TAG_SCHEDULE;

			    		LinearLayoutCell cell4 = new LinearLayoutCell(activity, R.drawable.nw_timeline32, rt.rc.str(R.string.ANDROID_STR_FOR_NEXT_X_MIN).replace("%s", "30"), Integer.valueOf(6));
			    		cells.add(cell4);
			    	    cell4.tagInt = TAG_SCHEDULE;

			    		LinearLayoutCell cell5 = new LinearLayoutCell(activity, R.drawable.nw_timeline32, rt.rc.str(R.string.ANDROID_STR_FOR_NEXT_1_HOUR), Integer.valueOf(7));
			    		cells.add(cell5);
			    	    cell5.tagInt = TAG_SCHEDULE;

			    		LinearLayoutCell cell6 = new LinearLayoutCell(activity, R.drawable.nw_timeline32, rt.rc.str(R.string.ANDROID_STR_FOR_NEXT_X_HOURS).replace("%s", "2"), Integer.valueOf(8));
			    		cells.add(cell6);
			    	    cell6.tagInt = TAG_SCHEDULE;

			    		LinearLayoutCell cell7 = new LinearLayoutCell(activity, R.drawable.nw_timeline32, rt.rc.str(R.string.ANDROID_STR_FOR_NEXT_X_HOURS).replace("%s", "4"), Integer.valueOf(9));
			    		cells.add(cell7);
			    	    cell7.tagInt = TAG_SCHEDULE;
			    	    
			    	    LinearLayoutCell cell9 = new LinearLayoutCell(activity, R.drawable.nw_timeline32, rt.rc.str(R.string.ANDROID_STR_TILL_TOMORROW), Integer.valueOf(10));
			    		cells.add(cell9);
			    	    cell9.tagInt = TAG_SCHEDULE;
			    	    
		    		break;
		    	}
	    	}
	    	// Resetting the adapter makes the list redraw from the rebuilt cells, since data-set
	    	// observers are not kept.
	    	list.setAdapter(this);
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View arg1, ViewGroup arg2) {
			return cells.get(pos);
		}
	}
	
	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}
}

/*
 * Shows an editor screen for one saved location definition and writes the edits back into the
 * shared configuration. Ui builds either a name field plus a size spinner, or only explanatory
 * text when the definition is the configuration's "undefined" placeholder. It also builds a row
 * that shows which location is set and a map button. The map button opens a dialog built by
 * MyDialogCreator, whose buttons pass a Long code back through setLocationRequested. Leaving the
 * screen or confirming a delete goes through finishEdit, which saves the configuration, broadcasts
 * a MessageLocationDefinitionUpdate and pops the screen.
 */
package com.ralvolio.UCMobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageBackPressed;
import com.ralvolio.UCMobile.messages.MessageLocationDefinitionUpdate;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.screens.ScrNwMap;
import com.ralvolio.UCMobile.ucobjects.UCLocation;

import java.util.ArrayList;

class ScrLocationServicesEdit extends UCScreen {
	/**
	 * The definition being edited, changed in place: locationId as soon as a dialog choice is
	 * made, and distance and name only in finishEdit.
	 */
	Cfg.LocationDefinition loc;

	/**
	 * Builds the location picker dialog on request and acts as the click listener for every button
	 * in it.
	 */
	class MyDialogCreator implements ActivityMain.IDialogCreator, View.OnClickListener {
		Ui ui;
		Dialog dialog;
		public MyDialogCreator(Ui ui) {
			this.ui = ui;
		}

		/**
		 * The tag is the choice code that onClick hands to setLocationRequested unchanged.
		 */
		private ButtonExt newButton(String text, int resId, Object locId) {
			final ButtonExt btn = new ButtonExt(ui.activity);
			btn.setTag(locId);
			btn.setText(text);
			btn.setCompoundDrawablesWithIntrinsicBounds(Rt.image(ui.activity, resId),null,null,null);
			btn.setOnClickListener(this);
			return btn;
		}

		@Override
		public Dialog dialogCreatorCreate(int id) {
			// The dialog is built only for the id that browseLocation acquired. Resetting that id
			// to 0 lets browseLocation open the picker again later.
			if (id != ui.iddLocationSelect)
				return null;
			ui.iddLocationSelect = 0;
			final Dialog dialogLocal
			=dialog = new Dialog(ui.activity);
			// Registration is paired with the unregister in the dismiss listener. dialogLocal is
			// the final copy that the listener captures.
			rt.uiDialogRegister(dialog);
			dialog.setOnDismissListener(
				new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						rt.uiDialogUnregister(dialogLocal);
					}
				}
			);
			dialog.setTitle(rt.rc.str(R.string.ANDROID_STR_LOCATION_TO_SET));
			final LinearLayout layout = new LinearLayout(ui.activity);
			// With screenWidth 720, for example, the minimum width is 648 and the side padding is
			// 36.
			layout.setMinimumWidth(ui.activity.screenWidth * 9 / 10);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(ui.activity.screenWidth/20,8,ui.activity.screenWidth/20,8);

			// Not assigned
			layout.addView(newButton(rt.rc.str(R.string.ANDROID_STR_LOCATION_NONE),R.drawable.empty,new Long(-1)));
			// Autoselect
			layout.addView(newButton(rt.rc.str(R.string.IDS_LOC_USECALENDAR),Rt.imageIdForScheduleFollow(),new Long(0)));
			// List of locations
			rt.locationsSort();
			for (int i = 0; i < rt.locations.size(); i++) {
				UCLocation loc = rt.locations.get(i);
				final ButtonExt btn = newButton(loc.LocationName,Rt.imageIdForLocationType(loc.LocationType),new Long(loc.LocationId));
				layout.addView(btn);
			}
			// Spacer
			final TextView txt = new TextView(ui.activity);
			txt.setMinHeight(20);
			layout.addView(txt);
			// Close
			layout.addView(newButton(rt.rc.str(R.string.IDS_MNU_CANCEL),R.drawable.nw_delete32,null));

			// Insert
			ScrollView sv = new ScrollView(ui.activity);
			sv.addView(layout);
			dialog.setContentView(sv);
			return dialog;
		}

		/**
		 * cancel() also dismisses the dialog, so the dismiss listener unregisters it.
		 */
		public void onClick(View v) {
			ui.setLocationRequested(v.getTag());
			dialog.cancel();
		}
	}

	class Ui extends ScrScrollView {
		private final static String strIdentity = "UC.ScrLocationServicesEdit"; 
		int iddLocationSelect = 0;
		boolean finished = false;
		MyDialogCreator dialogCreator = null;

		TextView labelName = null;
		TextView labelLocation;
		TextView labelDistance = null;
		TextView textLocation;
		UcEditText txtName = null;
		UcImageButton buttonLocation;
		Spinner spinDistance = null;
		/**
		 * An identity comparison with the configuration's placeholder object. When true, the name
		 * and size editors and the Delete menu item are left out.
		 */
		boolean undefinedLocation = loc == rt.cfg.locationUndefined;

		public Ui(ActivityMain activity) {
			super(activity, true);
			TextView txt;
			if (undefinedLocation) {
				// "Outside your known areas"
				txt = new TextView(activity);
				txt.setGravity(Gravity.CENTER);
				txt.setText(rt.rc.str(R.string.IDS_GPS_LOC_OUTSIDE));
				layout.addView(txt);
				// spacing
				txt = new TextView(getContext());
				txt.setMinimumHeight(10);
				layout.addView(txt);

				// "the address here should not belong to any of your known areas"
				txt = new TextView(activity);
				txt.setText(rt.rc.str(R.string.IDS_GPS_LOC_OUTSIDE_DESC));
				layout.addView(txt);
				// spacing
				txt = new TextView(getContext());
				txt.setMinimumHeight(20);
				layout.addView(txt);
			} else {
				// Name:______
				labelName = new TextView(activity);
				labelName.setGravity(Gravity.CENTER);
				labelName.setText(rt.rc.str(R.string.ANDROID_STR_LOCATION_NAME));
				layout.addView(labelName);

				txtName = new UcEditText(activity);
				txtName.setText(loc.name);
				layout.addView(txtName);

				// Size: [House|Campus|Town]
				labelDistance = new TextView(activity);
				labelDistance.setGravity(Gravity.CENTER);
				labelDistance.setText(rt.rc.str(R.string.ANDROID_STR_LOCATION_SIZE));
				layout.addView(labelDistance);

				spinDistance = new Spinner(activity);
				String strDistances[] = {
					rt.rc.str(R.string.ANDROID_STR_LOCATION_SIZE_HOUSE),
					rt.rc.str(R.string.ANDROID_STR_LOCATION_SIZE_CAMPUS),
					rt.rc.str(R.string.ANDROID_STR_LOCATION_SIZE_TOWN)
				};
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,strDistances);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinDistance.setAdapter(adapter);
				spinDistance.setPrompt(rt.rc.str(R.string.ANDROID_STR_LOCATION_SIZE));
				// Maps the stored distance to a spinner slot: for example, 150 gives House, 800
				// gives Campus and 7000 gives Town. These are the values finishEdit writes back,
				// so the selection survives a round trip.
				if (loc.distance <= 400)
					spinDistance.setSelection(0);
				else if (loc.distance <= 4000)
					spinDistance.setSelection(1);
				else
					spinDistance.setSelection(2);
				// Attach to layout
				layout.addView(spinDistance);
			}
			// 'Automatically selected as' | 'Change...'
			labelLocation = new TextView(activity);
			labelLocation.setGravity(Gravity.CENTER);
			labelLocation.setText(rt.rc.str(R.string.ANDROID_STR_LOCATION_TO_SET));
			layout.addView(labelLocation);

			final TableLayout table = new TableLayout(activity);
			table.setColumnStretchable(0,true);
			final TableRow row = new TableRow(activity);
			table.addView(row);
			layout.addView(table);

			textLocation = new TextView(activity);
			textLocation.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			row.addView(textLocation);

			buttonLocation = new UcImageButton(activity);
			buttonLocation.setImageResource(R.drawable.nw_map32);
			buttonLocation.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						browseLocation();
					}
				}
			);
			row.addView(buttonLocation);
			// Fills textLocation once the button exists, because the label's width depends on that
			// button.
			updateLocationToSetRepresentation();
		}
		
		/**
		 * Asks for confirmation. Only the positive button calls finishEdit(true); the negative
		 * button just closes the dialog.
		 */
		void deleteLocation() {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(rt.rc.str(R.string.IDS_MNU_ITM_DELETE)).setIcon(Rt.image(activity,R.drawable.nw_delete32)).
				setMessage(rt.rc.str(R.string.IDS_STR_R_U_SURE)).setPositiveButton(rt.rc.str(R.string.IDS_DELETE),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						finishEdit(true);
					}
				}).setNegativeButton(rt.rc.str(R.string.IDS_MNU_CANCEL),null);
			rt.uiDialogRegister(dlgActive = builder.show());
			dlgActive
			.setOnDismissListener(this);
		}

		// Called by MyDialogCreator.onClick()
		void setLocationRequested(Object what) {
			// A null tag comes from the Cancel button and leaves the current choice unchanged.
			if (what == null)
				return;
			final Long r = (Long)what;
			loc.locationId = r.longValue();
			updateLocationToSetRepresentation();
		}
		
		void browseLocation() {
			// A nonzero id means a request to build the dialog is still pending, so repeated taps
			// are ignored.
			if (iddLocationSelect != 0)
				return;
			if (dialogCreator == null)
				dialogCreator = new MyDialogCreator(this);
			iddLocationSelect = activity.acquireIdd("ScrLocationServices.browseLocation",dialogCreator);
			activity.showDialog(iddLocationSelect);
		}
	
		private void updateLocationToSetRepresentation() {
			String textId;
			int imageId;
			// Decodes the same codes used as button tags: -1, 0, or a LocationId looked up in
			// rt.locations.
			if (loc.locationId == -1) {
				// Not assigned case
				textId = rt.rc.str(R.string.ANDROID_STR_LOCATION_NONE);
				imageId = R.drawable.empty;
			} else if (loc.locationId == 0) {
				// 'Automatically selected as (whatever calendar says)'
				textId = rt.rc.str(R.string.IDS_LOC_USECALENDAR);
				imageId = Rt.imageIdForScheduleFollow();
			} else {
				// Confirmed location case
				textId = "?";
				imageId = R.drawable.nw_calls_unknown;
				for (int i = 0; i < rt.locations.size(); i++) {
					final UCLocation ucLoc = rt.locations.get(i);
					if (ucLoc.LocationId == loc.locationId) {
						textId = ucLoc.LocationName;
						imageId = Rt.imageIdForLocationType(ucLoc.LocationType);
						break;
					}
				}
			}
			textLocation.setText(textId);
			textLocation.setCompoundDrawablesWithIntrinsicBounds(Rt.image(activity,imageId),null,null,null);
			textLocation.setMaxWidth(activity.screenWidth - buttonLocation.getWidth());
		}

		private void finishEdit(boolean deleteLoc) {
			// Makes a second trigger, for example a back press followed by a stack-pop message,
			// return without saving or popping again.
			if (finished)
				return;
			finished = true;
			if (deleteLoc) {
				// Remove the location
				try {
					Log.d(strIdentity,"Removing location: " + loc.name);
				} catch (Exception e) {
				}
				rt.cfg.locations.removeElement(loc);
			} else {
				// Update the location apply changes
				if (spinDistance != null) {
					final int sel = spinDistance.getSelectedItemPosition();
					switch (sel) {
					case 0:
						loc.distance = 150;
						break;
					case 1:
						loc.distance = 800;
						break;
					default:
						loc.distance = 7000;
						break;
					}						
				}
				// txtName and spinDistance are null for the undefined placeholder, so its name and
				// distance are kept.
				if (txtName != null)
					loc.name = txtName.getText().toString().trim();
				try {
					Log.d(strIdentity,"Saving location: " + loc.name);
				} catch (Exception e) {
				}
			}
			// Save &  notify
			rt.cfg.save();
			rt.uiStackSendMessage(new MessageLocationDefinitionUpdate(loc,deleteLoc));
			rt.uiStackPop(ScrLocationServicesEdit.this);
		}

		@Override
		public void onMessage(final Message message) {
			if (message instanceof MessageBackPressed) {
				// Marks the back press as consumed and commits the edits instead of using the
				// default back behaviour.
				message.handled = true;	// Processed
				((MessageBackPressed)message).ignore = true;	// Default behaviour does nothing
				finishEdit(false);
			} else if (message instanceof MessageUiStackPop) {
				finishEdit(false);
			} else if (message instanceof MessageOptionMenu && !undefinedLocation) {
				final MessageOptionMenu msg = (MessageOptionMenu)message;
				msg.menu.add(rt.rc.str(R.string.IDS_DELETE)).
					setIcon(R.drawable.nw_delete32).
					setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							deleteLocation();
							return true;
						}
					});
				if (activity.canGooglePlay())
					msg.menu.add(rt.rc.str(R.string.STR_SHOW_ON_MAP)).
					setIcon(R.drawable.nw_map32).
					setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// Wraps this single definition as a one-item list for the map screen,
							// using its name as both the item title and the screen title.
							final ScrNwMap.Item locItem = new ScrNwMap.Item();
							locItem.latitude = loc.latitude;
							locItem.longitude = loc.longitude;
							locItem.accuracy = loc.accuracy;
							locItem.distance = loc.distance;
							locItem.title = loc.name;
							locItem.picList = R.drawable.nw_map32;
							final ArrayList<ScrNwMap.Item> items = new ArrayList<ScrNwMap.Item>(1);
							items.add(locItem);
							rt.uiStackPush(new ScrNwMap(rt, items, locItem.title));
							return true;
						}
					});
			}
			// Every message is still passed to the base class, including those handled above.
			super.onMessage(message);
		}
	}

	public ScrLocationServicesEdit(Rt rt, Cfg.LocationDefinition loc) {
		super(rt);
		this.loc = loc;
	}

	public String title() {
		return rt.rc.str(R.string.ANDROID_STR_LOCATION_EDIT);
	}

	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}
}

/*
 * Shows the groups held in rt.groups as a list screen. Its inner Ui is both the list view and that
 * list's own adapter. Tapping a row opens that group's contacts screen. A long press offers rename
 * and delete, while the options menu, or showing the screen with no groups, opens a create dialog.
 * Dialogs are requested by id through activity.showDialog, built later by createDlg, and results
 * arrive as messages in onMessage, which resets the adapter on the UI thread so the rows are
 * rebuilt.
 */
package com.ralvolio.UCMobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageGroupCreation;
import com.ralvolio.UCMobile.messages.MessageGroupRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRenamed;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.ucobjects.UCGroup;

class ScrGroups extends UCScreen {

	public ScrGroups(Rt rt) {
		super(rt);
	}

	@Override
	public String title() {
		return rt.rc.str(R.string.IPHONE_STR040);
	}

	@Override
	protected UCScreen.IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	class Ui extends ScrListView implements ListAdapter, AdapterView.OnItemClickListener {
		UcListView list;
		UCGroup group; // for onCreateContextMenu
		/**
		 * Id of the pending rename dialog; it stays nonzero from the menu click until
		 * createDlgRename takes it, so a second click in between does nothing.
		 */
		int iddGroupRename = 0;
		View pressed = null;

		public Ui(ActivityMain activity) {
			super(activity);
			list = this;
			list.setAdapter(this);
			list.setOnItemClickListener(this);
			list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					if (info == null || info.targetView == null) {
						return;
					}
					// The tapped row's tag is kept in a field because the rename and delete
					// handlers run later and must act on this same group.
					group = (UCGroup) info.targetView.getTag();
					if (group == null) {
						return;
					} else {
						createContextMenuForCell(menu, v);
					}
				}
			});
		}

		/**
		 * Id of the pending create dialog, with the same set-then-consume rule as iddGroupRename.
		 */
		int iddGroupCreate = 0;

		/**
		 * Passed to acquireIdd for both the create and the rename ids, so createDlg must work out
		 * which dialog an id stands for.
		 */
		final ActivityMain.IDialogCreator dlgCreator = new ActivityMain.IDialogCreator() {
			@Override
			public Dialog dialogCreatorCreate(int id) {
				return Ui.this.createDlg(id);
			}
		};

		/**
		 * Returns null for any id other than the pending rename id, letting createDlg go on to the
		 * create check; clearing the id lets a later rename be requested.
		 */
		public Dialog createDlgRename(int id) {
			if (id != iddGroupRename) {
				return null;
			}
			iddGroupRename = 0;

			dlgActive = new Dialog(getContext());
			dlgActive.setOnDismissListener(this);
			dlgActive.setTitle(rt.rc.str(R.string.IDS_WORKGROUP_MODIFY));
			rt.uiDialogRegister(dlgActive);
			LinearLayout container = new LinearLayout(getContext());
			container.setOrientation(LinearLayout.VERTICAL);
			container.setPadding(activity.screenWidth / 20, 8, activity.screenWidth / 20, 8);

			TextView tv = new TextView(getContext());
			tv.setText(rt.rc.str(R.string.IDS_NAME));

			container.addView(tv);
			final UcEditText text = new UcEditText(getContext());
			// Prefilled with the name of the group taken when the context menu was opened.
			text.setText(group.Name);
			text.setMinimumWidth(activity.screenWidth * 4 / 5);
			container.addView(text);

			TextView br = new TextView(getContext());
			br.setMinimumHeight(20);
			container.addView(br);

			ButtonExt btn = new ButtonExt(getContext());
			btn.setText(rt.rc.str(R.string.IDS_SAVE));
			btn.setCompoundDrawablesWithIntrinsicBounds(Rt.image(getContext(), R.drawable.check2), null, null, null);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String str = text.getText().toString().trim();
					// The dialog closes before the input is checked, so a blank or all-whitespace
					// name just closes it with no change.
					dlgActive.cancel();
					dlgActive = null;
					if (str.length() > 0) {
						// The list is not redrawn here; that happens in onMessage when a
						// MessageGroupRenamed arrives.
						rt.umst.UCGroupChangeName(group.Id, str);
					}
				}
			});
			container.addView(btn);

			ScrollView scroll = new ScrollView(getContext());
			scroll.addView(container);
			dlgActive.setContentView(scroll);
			return dlgActive;
		}

		public Dialog createDlg(int id) { // dialog for group creation
			// Rename is tried first so one creator serves both ids: the pending rename id gives
			// the rename dialog, the pending create id gives this one, and any other id gives
			// null.
			Dialog ret = createDlgRename(id);
			if (ret != null) {
				return ret;
			}
			if (id != iddGroupCreate) {
				return null;
			}
			iddGroupCreate = 0;

			dlgActive = new Dialog(getContext());
			dlgActive.setTitle(rt.rc.str(R.string.IDS_WORKGROUP_ADD));
			dlgActive.setOnDismissListener(this);
			rt.uiDialogRegister(dlgActive);
			LinearLayout container = new LinearLayout(getContext());
			container.setOrientation(LinearLayout.VERTICAL);
			container.setPadding(activity.screenWidth / 20, 8, activity.screenWidth / 20, 8);

			TextView tv = new TextView(getContext());
			tv.setText(rt.rc.str(R.string.IDS_NAME));

			container.addView(tv);
			final UcEditText text = new UcEditText(getContext());
			text.setMinimumWidth(activity.screenWidth * 4 / 5);
			container.addView(text);

			TextView br = new TextView(getContext());
			br.setMinimumHeight(20);
			container.addView(br);

			ButtonExt btn = new ButtonExt(getContext());
			btn.setText(rt.rc.str(R.string.IDS_CREATE));
			btn.setCompoundDrawablesWithIntrinsicBounds(Rt.image(activity, R.drawable.check2), null, null, null);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String str = text.getText().toString().trim();
					dlgActive.cancel();
					dlgActive = null;
					if (str.length() > 0) {
						// The result comes back as a MessageGroupCreation, which onMessage hands
						// to creationResult.
						rt.umst.UCGroupAdd(rt.acquireGroupNumber(), str, true);
					}
				}
			});
			container.addView(btn);

			ScrollView scroll = new ScrollView(getContext());
			scroll.addView(container);
			dlgActive.setContentView(scroll);
			return dlgActive;
		}

		@Override
		public int getCount() {
			// Any failure while reading rt.groups makes the list look empty instead of breaking
			// the draw.
			try {
				return rt.groups.size();
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			try {
				return rt.groups.get(position);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			try {
				// The group Id is the row id, and 0 is used for a null entry or an error;
				// hasStableIds reports these ids as stable.
				UCGroup gr = rt.groups.get(position);
				if (gr == null) {
					return 0;
				}
				return gr.Id;
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				UCGroup gr = rt.groups.get(position);
				// A new cell is built on each call and convertView is never reused; the cell is
				// given the group, which is later read back from the row's tag.
				return new LinearLayoutCell(activity, R.drawable.users2_50, gr.Name, gr);
			} catch (Exception e) {
				// An empty view keeps the list drawing when a position is out of range.
				return new View(activity);
			}
		}

		/**
		 * No observers are kept, so the list can only learn of changes when setAdapter is called
		 * again, as onMessage and creationResult do.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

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
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		/**
		 * Runs on the UI thread because the message may arrive from elsewhere; a null group means
		 * creation failed and shows an alert, otherwise the adapter is reset so the new row
		 * appears.
		 */
		void creationResult(final UCGroup grp) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (grp == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(rt.rc.str(R.string.IDS_CANT_ADD_WORKGROUP)).setPositiveButton(rt.rc.str(R.string.IDS_OK), null);
						dlgActive = builder.show();
						dlgActive.setOnDismissListener(Ui.this);
						rt.uiDialogRegister(dlgActive);
					} else {
						list.setAdapter(Ui.this);
					}
				}
			});
		}

		private void createGroup() {
			// While a create dialog is pending, further requests from the menu or screen-shown are
			// ignored.
			if (iddGroupCreate != 0) {
				return;
			}
			iddGroupCreate = activity.acquireIdd("ScrGroups.createGroup", dlgCreator);
			activity.showDialog(iddGroupCreate);
		}

		private void createContextMenuForCell(ContextMenu menu, View v) {
			MenuItem item = menu.add(rt.rc.str(R.string.IDS_SCR_WORKGROUP)).setIcon(R.drawable.users4_edit);

			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					if (iddGroupRename != 0) {
						return true;
					}
					// The id is stored before the dialog is shown, because showDialog calls back
					// into createDlg, which compares against it.
					activity.showDialog(iddGroupRename = activity.acquireIdd("ScrGroups.editGroup", dlgCreator));
					return true;
				}
			});

			item = menu.add(rt.rc.str(R.string.IDS_MNU_GRP_DELETE)).setIcon(R.drawable.users4_delete);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(group.Name).setIcon(Rt.image(activity, R.drawable.delete_50))
							.setMessage(rt.rc.str(R.string.IDS_STR_R_U_SURE))
							.setPositiveButton(rt.rc.str(R.string.IDS_DELETE), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The group is removed locally and other screens are told
									// before the delete request is sent, so the list no longer
									// shows it whatever the request does.
									dlgActive = null;
									rt.groups.remove(group);
									rt.uiStackSendMessage(new MessageGroupRemoved(group.Id));
									rt.umst.UCGroupDelete(group.Id);
								}
							}).setNegativeButton(rt.rc.str(R.string.IDS_MNU_CANCEL), null);
					dlgActive = builder.show();
					dlgActive.setOnDismissListener(Ui.this);
					rt.uiDialogRegister(dlgActive);
					return true;
				}
			});
		}

		@Override
		public void onMessage(Message msg) {
			super.onMessage(msg);
			// Nothing more is done if the base screen already handled the message.
			if (msg.handled) {
				return;
			}
			if (msg instanceof MessageScreenShown) {
				if (rt.groups.size() == 0) { // auto-popup "Add Group" dialog when there are no groups
					createGroup();
				}
			} else if (msg instanceof MessageOptionMenu) {
				MessageOptionMenu mm = (MessageOptionMenu) msg;
				mm.menu.add(rt.rc.str(R.string.IDS_MNU_GRP_ADD)).setIcon(R.drawable.users4_add)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								createGroup();
								return true;
							}
						});
			} else if (msg instanceof MessageGroupCreation) {
				creationResult(((MessageGroupCreation) msg).group);
			} else if (msg instanceof MessageGroupRemoved || msg instanceof MessageGroupRenamed) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						list.setAdapter(Ui.this);
					}
				});
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The pressed row is remembered before the contacts screen for the tapped group is
			// pushed.
			list.rememberPressed(view);
			UCGroup gr = (UCGroup) view.getTag();
			rt.uiStackPush(new ScrGroupContacts(rt, gr), true);
		}
	}
}

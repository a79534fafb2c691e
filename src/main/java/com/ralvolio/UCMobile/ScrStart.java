/*
 * Shows the start screen, which either summarises a saved login or offers an editable login form,
 * then connects. The summary mode is used when configured() finds a server, a positive port, a
 * mailbox and a password. It lists the account and the server as tappable lines plus a login
 * button; otherwise the form shows an account-kind spinner, mailbox, password, server and port.
 * construct() rebuilds the whole layout from the readonly flag. Tapping a summary line or the
 * Change menu item clears readonly and rebuilds the screen as the form. Login copies the form into
 * rt.cfg, saves it, requests a banner check and connects. The outer screen also connects at once
 * when it is shown with rt.reconnectionRequested set.
 */
package com.ralvolio.UCMobile;

import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.ui.UiRef;

import java.util.Vector;

/**
 * Outer screen: it creates the Ui and, on being shown, performs any reconnection that was
 * requested.
 */
class ScrStart extends UCScreen {
	
	private static final String strIdentity = "UC.ScrStart";
	
	// UI for this screen
	
	class Ui extends ScrScrollView {

		Spinner spinnerAccounts;
		TextView labelAccounts;
		
		TextView labelServer;
		TextView labelPort;
		TextView labelMailbox;
		TextView labelPassword;
		UcEditText editServer;
		UcEditText editPort;

		UcEditText editMailbox;
		UcEditText editPassword;

		ButtonExt btnLogin;
		
		/**
		 * True selects the summary layout. It starts as the result of configured() and is only
		 * ever set to false in this class.
		 */
		boolean readonly;

		/**
		 * Adds an empty horizontal row that acts as a vertical spacer of the given minimum height.
		 */
		private LinearLayout addPlaceholder(int height) {
			LinearLayout view = new LinearLayout(activity);
			view.setOrientation(LinearLayout.HORIZONTAL);
			view.setMinimumHeight(height);
			layout.addView(view);
			return view;
		}
		
		private void construct() {
			
			// Everything is removed first so that construct() can run again when the screen
			// switches from summary to form.
			layout.removeAllViews();
			
			btnLogin = new ButtonExt(activity);

			if (readonly) {

				final TextViewExt message = new TextViewExt(activity);
				message.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,50));
				message.setMinimumHeight(50);
				message.setText(rt.rc.str(R.string.IDS_ANDROID_START_SCREEN_TIP)); 
				message.setGravity(Gravity.CENTER);
				layout.addView(message);
				
				addPlaceholder(20);
				
				View.OnClickListener toggle = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// The server line carries tag 1, so tapping it focuses editServer. The
						// account line carries tag 0, and tapping it focuses editMailbox unless
						// SSO has hidden that field.
						boolean mailbox = ((Integer)v.getTag()) == 1;
						
						readonly = false;
						
						// Must run before requestFocus, because the editors it focuses are created
						// by the rebuild.
						construct();

						if (mailbox)
							editServer.requestFocus();
						else if (editMailbox.getVisibility() == View.VISIBLE) {
							editMailbox.requestFocus();
						}
					}
				};

				// The account text is the SSO label, or mailbox@company when a company is set,
				// otherwise the mailbox alone. For example, mailbox "205" with company "7" gives
				// "205@7".
				String acct = rt.cfg.useSso ? 
					rt.rc.str(R.string.SINGLE_SIGNON) : 
					(((rt.cfg.userCompany != null) && (rt.cfg.userCompany.length() > 0)) ? 
							rt.cfg.userMailbox + "@" + rt.cfg.userCompany :
							rt.cfg.userMailbox );
				
				LinearLayoutCell line = new LinearLayoutCell(activity, R.drawable.user1_50, acct, null);
				line.setTag(0);
				line.textview.setTypeface(line.textview.getTypeface(), Typeface.BOLD);
				line.setOnClickListener(toggle);
				layout.addView(line);

				acct = rt.cfg.umstServer + ":" + Integer.toString(rt.cfg.umstPort);
				line = new LinearLayoutCell(activity, R.drawable.server_50, acct, null);
				line.setTag(1);
				line.textview.setTypeface(line.textview.getTypeface(), Typeface.BOLD);
				line.setOnClickListener(toggle);
				layout.addView(line);

				addPlaceholder(20);

				layout.addView(btnLogin);
			} else {
			
				setupAccountSpinner();
				
				labelMailbox = createLabel(rt.rc.str(R.string.IDS_CFG_MAILBOX));
				editMailbox = createEdit(combineCompanyAndMailbox(), false, false);
				labelPassword = createLabel(rt.rc.str(R.string.IDS_CFG_PASSWORD));
				editPassword = createEdit(rt.cfg.userPassword, true, false);
				
				addPlaceholder(20);
				
				labelServer = createLabel(rt.rc.str(R.string.IDS_CFG_SERVER));
	
				RelativeLayout lay = new RelativeLayout(activity);
				lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				layout.addView(lay);
				
				// Layout rules for the server editor: full width of lay, anchored to its left
				// edge.
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				rlp.alignWithParent = true;
				rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rlp.addRule(RelativeLayout.ALIGN_BASELINE);
				rlp.addRule(RelativeLayout.LEFT_OF, R.id.btnSend);
				
				// Added to the RelativeLayout rather than straight to the form, so the rules above
				// apply.
				editServer = createEdit(lay, rt.cfg.umstServer, false, false);
				editServer.setLayoutParams(rlp);
				
				labelPort = createLabel(rt.rc.str(R.string.IDS_CFG_PORT));
				editPort = createEdit(Integer.toString(rt.cfg.umstPort), false, true);
				
				addPlaceholder(20);;
	
				layout.addView(btnLogin);
			}

			btnLogin.setText(rt.rc.str(R.string.IDS_MNU_LOGIN));

			btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A manual login clears reconnectionPossible before connecting.
					rt.reconnectionPossible = false;
					doLogin();
					
				}
			});
		}
		
		// Constructor for the class

		public Ui(ActivityMain ma) {
			super(ma, true);
			// 20 density-scaled pixels of padding on the left, top and right; none at the bottom.
			int pad = (int) (ma.density() * 20);
			layout.setPadding(pad, pad, pad, 0);
			
			readonly = configured();
			construct();
		}

		/**
		 * Needs a non-empty server, a positive port, a mailbox and a password; the company is not
		 * checked.
		 */
		boolean configured() {
			return ((rt.cfg.umstServer != null) && (rt.cfg.umstServer.length() > 0)) &&
				(rt.cfg.umstPort > 0)													&&
				((rt.cfg.userMailbox != null) && (rt.cfg.userMailbox.length() > 0))		&&
				((rt.cfg.userPassword != null) && (rt.cfg.userPassword.length() > 0));
		}

		private void setupAccountSpinner() {
			// The label, spinner and selection listener are created only when labelAccounts is
			// still null. The adapter and the selection are set on every call.
			boolean fresh = labelAccounts == null;
			
			if (fresh) {
				labelAccounts = createLabel(rt.rc.str(R.string.ANDROID_STR_SSO_SELECT_ACCOUNT_LABEL));
				spinnerAccounts = createSpinner();
			}
			
			Vector<String> vals = new Vector<String>();
			// Index 0 is the legacy account and index 1 is SSO. The visibility listener, the saved
			// selection and doLogin all depend on this order.
			vals.add(rt.rc.str(R.string.ANDROID_STR_SSO_ACCOUNT_LEGACY));
			vals.add(rt.rc.str(R.string.SINGLE_SIGNON));
			
			String[] strvals = new String[vals.size()];
			vals.toArray(strvals);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, strvals);
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAccounts.setAdapter(adapter);

			if (fresh) {
				
				spinnerAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					// Events from Spinner views		

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Position 0 (legacy) shows the mailbox and password fields, while SSO
						// hides them. The listener uses fields that construct assigns right after
						// this method returns.
						boolean visible = position <= 0;

						labelMailbox.setVisibility(visible ? View.VISIBLE : View.GONE);			
						editMailbox.setVisibility(visible ? View.VISIBLE : View.GONE);			

						labelPassword.setVisibility(visible ? View.VISIBLE : View.GONE);			
						editPassword.setVisibility(visible ? View.VISIBLE : View.GONE);			
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// With nothing selected, the spinner falls back to the legacy account.
						try {
							((Spinner)parent).setSelection(0);
						} catch (Exception e) {
						}
					}
				});
			}
			
			int selected = rt.cfg.useSso ? 1 : 0;
			
			spinnerAccounts.setSelection(selected);
		}

		private void doLogin() {
			UiRef.hideKeyboard(this);
			
			// In summary mode the saved config is used unchanged; only the form copies its fields
			// back first.
			if (!readonly) {
				if ((editServer != null) && (editPort != null)) {
					rt.cfg.umstServer = editServer.getText().toString().trim();
				
					try {
						// Port text that does not parse as an integer is ignored, keeping the
						// previous port.
						rt.cfg.umstPort = Integer.parseInt(editPort.getText().toString().trim());
					} catch (Exception e) {
					}
				}
				
				// Any position past 0, which here means SSO, turns single sign-on on.
				rt.cfg.useSso = spinnerAccounts.getSelectedItemPosition() > 0;
				
				String[] pair = splitMailboxAndCompany();
				rt.cfg.userMailbox = pair[0];
				rt.cfg.userCompany = pair[1];
				
				Log.d(strIdentity, "Mbx/company: " + rt.cfg.userMailbox + "/" + rt.cfg.userCompany);
		
				rt.cfg.userPassword = editPassword.getText().toString().trim();
				rt.cfg.save();
			}
			
			// The banner check is requested before the connection starts, in both modes.
			rt.requestBannerCheck(true);
			rt.connect();
		}

		private String combineCompanyAndMailbox() {
			String company = rt.cfg.userCompany == null ? "" : rt.cfg.userCompany;
			String mailbox = rt.cfg.userMailbox == null ? "" : rt.cfg.userMailbox;

			// The inverse of splitMailboxAndCompany: an empty company gives the mailbox alone,
			// otherwise mailbox@company.
			return company.length() == 0 ? mailbox : mailbox + "@" + company;
		}
		
		private String[] splitMailboxAndCompany() {

			String value = editMailbox.getText().toString().trim();
			
			Log.d(strIdentity, "splitMailboxAndCompany() Value: " + value);
			
			// Only the first '@' is used. In "a@b@7", for example, the company part is "b@7".
			int pos = value.indexOf('@');

			Log.d(strIdentity, "splitMailboxAndCompany() Index: " + String.valueOf(pos));
			
			if (pos >= 0) {
				String company = value.substring(pos+1);
				String mailbox = value.substring(0,pos);

				Log.d(strIdentity, "splitMailboxAndCompany() Mbx/cmp " + mailbox + "/" + company);
				
				// The text is split only when the part after '@' parses as an integer. "205@7"
				// becomes {"205", "7"}, while "jo@host" stays whole as the mailbox with an empty
				// company.
				if (Convert.tryParseInt(company, null) != null) {
					return new String[]{mailbox, company};
				} else {
					Log.d(strIdentity, "splitMailboxAndCompany() Company is not a number, so mailbox is: " + value);
				}
			}

			return new String[]{value, ""};
		}

		private TextView createLabel(String caption) {
			TextView lbl = new TextView(activity);
			lbl.setText(caption);
			layout.addView(lbl);
			return lbl;
			
		}


		private Spinner createSpinner() {
			Spinner lc = new Spinner(activity);

			layout.addView(lc);
			
			return lc;
		}


		private UcEditText createEdit(String text, boolean password, boolean numeric) {
			return createEdit(layout, text, password, numeric);
		}
		
		/**
		 * Builds a single-line, right-aligned editor. The password flag uses password text input,
		 * with a digits key listener when it is also numeric. The numeric flag alone uses number
		 * input, and neither flag uses email-address text input.
		 */
		private UcEditText createEdit(ViewGroup containerForView, String text, boolean password, boolean numeric) {
			UcEditText edit;
			
			edit = new UcEditText(activity);
			edit.setSingleLine();

			if (password) {
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				if (numeric) {
					edit.setKeyListener(new DigitsKeyListener());
				}
				
			} else if (numeric) {
				edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				
			} else {
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
			
			edit.setText(text);
			
			edit.setGravity(Gravity.RIGHT);
			containerForView.addView(edit);
			
			return edit;
		}

		@Override
		public void onMessage(Message mmsg) {
			super.onMessage(mmsg);
			
			// Stops here if the base class has already handled the message.
			if (mmsg.handled)
				return;

			if (mmsg instanceof MessageScreenShown) {
				if (readonly) { 
				}
			} else if (mmsg instanceof MessageOptionMenu) {
		
				MessageOptionMenu mmenu = (MessageOptionMenu) mmsg;
			
				// About and Settings are always added; Change is added only in summary mode.
				MenuItem itm = mmenu.menu.add(rt.rc.str(R.string.IDS_MNU_ABOUT));
			
				itm.setIcon(R.drawable.about);
				itm.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {

						rt.uiStackPush(new ScrAbout(rt), false);
						
						return true;
					}
					
				});
				
				if (readonly) {
				
					itm = mmenu.menu.add(rt.rc.str(R.string.IDS_CHANGE));
				
					itm.setIcon(R.drawable.edit);
					itm.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
							// Switches to the form like tapping a summary line does, but without
							// moving focus.
							readonly = false;
							construct();
							
							return true;
						}
						
					});

				}
				
				itm = mmenu.menu.add(rt.rc.str(R.string.IDS_SETTINGS));
				
				itm.setIcon(R.drawable.preferences);
				itm.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {

						rt.uiStackPush(new ScrSettings(rt, ScrSettings.SettingsSet.StartScreen), false);
						
						return true;
					}
					
				});
				
			}
		}
	}
	
	// Constructor for the class
	
	public ScrStart(Rt rt) {
		super(rt);
	}

	@Override 
	protected IView createView(ActivityMain ma) {
		return new Ui(ma);
	}

	/**
	 * No button is bound to this screen.
	 */
	@Override
	public String boundButton() {
		return null;
	}
	
	@Override
	public void onMessage(Message mmsg) {
		super.onMessage(mmsg);
		
		if (mmsg instanceof MessageScreenShown) {
			
			// The one-shot flag is cleared before connecting, so a later screen-shown message does
			// not reconnect again.
			if (rt.reconnectionRequested) {
				rt.reconnectionRequested = false;
				Log.w(strIdentity, "Instant reconnection");
				rt.connect();
			}
		}
	}

	
}

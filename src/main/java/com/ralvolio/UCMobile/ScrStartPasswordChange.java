/*
 * Lets the user set a new password before logging in, and can also show a user name reported for
 * the account. The outer screen keeps the reported name, with an empty string treated as absent,
 * and the Ui view builds the form from it. Login passes the stored configuration password as the
 * old one, the typed new password and the reported name to rt.connectChangePassword. Cancel and
 * Back both return to ScrStart.
 */
package com.ralvolio.UCMobile;

import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageBackPressed;

class ScrStartPasswordChange extends UCScreen {

	private String userNameReported;

	class Ui extends ScrScrollView {
		private UcEditText editOldPassword;
		private UcEditText editNewPassword;
		private CheckBox chkShowPassword;
		private ButtonExt btnLogin;
		private final static boolean askOldPwd = false;
		
		public Ui(ActivityMain context)
		{
			super(context, true);
			setPadding(10, 10, 10, 10);
			// Spacing of 3 mm converted to pixels for the current display, used as padding around
			// the notes and the user name.
			int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 3, getResources().getDisplayMetrics());

			TextView lbl;
			
			lbl = label(rt.rc.str(R.string.IDS_PASSWORD_CHANGE_NOTES));
			// getTextSize returns pixels, so the size is set back in pixels to scale it by exactly
			// 1.2.
			lbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, lbl.getTextSize() * 1.2f);
			lbl.setTypeface(null, Typeface.BOLD);
			lbl.setGravity(Gravity.CENTER_HORIZONTAL);
			lbl.setPadding(0, 0, 0, margin);
			layout.addView(lbl);

			// The user name block appears only when the constructor received a non-empty name.
			if (userNameReported != null) {
				TextView tv;
				tv = label(rt.rc.str(R.string.A_NEWUSERNAME_INTRO));
				layout.addView(tv);
				tv = label(userNameReported);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 1.3f);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setPadding(0, margin, 0, margin);
				layout.addView(tv);
				tv = label(rt.rc.str(R.string.A_NEWUSERNAME_NOTES));
				tv.setPadding(0, 0, 0, margin);
				layout.addView(tv);
			}
			
			chkShowPassword = new CheckBox(getContext());
			// Starts checked, so the new password shows as typed; unchecking adds the password
			// variation, which masks it.
			chkShowPassword.setChecked(true);
			chkShowPassword.setText(rt.rc.str(R.string.IDS_SHOW_PASSWORD));
			chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					int inputType = isChecked ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
					editNewPassword.setInputType(inputType);
				}
			});
			
			layout.addView(chkShowPassword);

			layout.addView(label(rt.rc.str(R.string.IDS_PASSWORD_NEW)));
			editNewPassword = new UcEditText(getContext());
			editNewPassword.setSingleLine();
			editNewPassword.setGravity(Gravity.RIGHT);
			layout.addView(editNewPassword);
			
			// Login button
        	btnLogin = new ButtonExt(context);
			btnLogin.setText(" " + rt.rc.str(R.string.IDS_MNU_LOGIN) + " ");
			btnLogin.setMinimumWidth(80);
			btnLogin.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View arg0)
				{
					rt.reconnectionPossible = false;
					doLogin();
				}
			});
			btnLogin.setGravity(Gravity.CENTER);
			layout.addView(btnLogin);

			// Exit button
        	ButtonExt btnExit = new ButtonExt(context);
			btnExit.setText(" " + rt.rc.str(R.string.IDS_MNU_CANCEL) + " ");
			btnExit.setMinimumWidth(80);
			btnExit.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View arg0)
				{
					rt.uiStackInitPush(new ScrStart(rt));
				}
			});
			btnExit.setGravity(Gravity.CENTER);
			layout.addView(btnExit);
		}
		
		void doLogin()
		{
			// The old password is not typed on this screen; it comes from the saved configuration,
			// and the new one is sent exactly as entered, even if empty.
			String oldPassword = rt.cfg.userPassword;
			rt.connectChangePassword(oldPassword, editNewPassword.getText().toString(), userNameReported);
		}
		
		TextView label(String caption)
		{
			TextView view = new TextView(getContext());
			view.setText(caption);
			return view;
		}

		@Override
		public void onMessage(Message msg)
		{
			if (msg instanceof MessageBackPressed)
			{
				((MessageBackPressed)msg).ignore = true;
				msg.handled = true;
				rt.uiStackInitPush(new ScrStart(rt));
				return;
			}
		}
	}
	
	public ScrStartPasswordChange(Rt rt_, String userName)
	{
		super(rt_);
		// Null and empty names both become null, which the Ui checks to hide the user name block.
		userNameReported = (userName != null && userName.length() > 0) ? userName : null;
	}

	@Override
	public String boundButton() {
		return null;    // no HW buttons on this screen
	}

	@Override
	protected IView createView(ActivityMain context) {
		return new Ui(context);
	}

}

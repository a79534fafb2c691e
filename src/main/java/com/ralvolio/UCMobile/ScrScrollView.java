/*
 * Base ScrollView for screens, optionally wrapping a padded vertical LinearLayout. It tracks at
 * most one active dialog, clearing it on dismiss or cancel and dismissing it when a
 * MessageUiStackPop arrives.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;

class ScrScrollView extends ScrollView implements UCScreen.IView, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener{
	/**
	 * Only stored and returned here.
	 */
	protected boolean needAutoremove = false;
	protected Dialog dlgActive = null;
	protected LinearLayout layout;
	protected ActivityMain activity;

	public ScrScrollView(ActivityMain activity,boolean withLayout) {
		super(activity);
		this.activity=activity;

		if(withLayout)
		{
			layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(10, 10, 10, 10);
			addView(layout);
		}
	}
	public boolean getAutoremove(){
		return needAutoremove;
	}
	public void setAutoremove(boolean needAutoremove){
		this.needAutoremove = needAutoremove;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		dlgActive = null;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		dlgActive = null;
	}
	@Override
	public void onMessage(Message m) {
		if(m instanceof MessageUiStackPop)
		{
			if(dlgActive != null){
				try{
					// Dismiss failures are swallowed and the field is cleared regardless.
					dlgActive.dismiss();
				}catch (Exception e) {}
				dlgActive = null;
			}
		}
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Layout exceptions are swallowed so one failing child does not end the layout pass.
		try{
			super.onLayout(changed, l, t, r, b);
		}catch (Exception e) {
		}
	}
	@Override
	public Activity getActivity() {
		return activity;
	}
	@Override
	public View asView() {
		return this;
	}
	@Override
	public void onReleaseView() {
	}
}

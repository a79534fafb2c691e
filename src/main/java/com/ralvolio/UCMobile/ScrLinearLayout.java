/*
 * Serves as a vertical LinearLayout base for screens, built on the application context, that
 * tracks at most one open dialog in dlgActive. A stack pop dismisses that dialog, while dismissal
 * or cancellation only clears the field. Any exception thrown while laying out children is
 * swallowed, so the layout pass ends quietly.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;

class ScrLinearLayout  extends LinearLayout
    implements UCScreen.IView, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener
{
    protected ActivityMain activity;
    /**
     * Only cleared in this class; whatever dialog is stored here is dismissed on a stack pop.
     */
    protected Dialog dlgActive = null;

    public ScrLinearLayout(ActivityMain activity)
    {
        super(activity.getApplicationContext());
        this.activity = activity;
        this.setOrientation(VERTICAL);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        dlgActive = null;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        dlgActive = null;
    }

    @Override
    public void onMessage(Message message)
    {
        // Errors from dismiss are ignored so dlgActive is cleared even when the dialog can no
        // longer be dismissed.
        if (message instanceof MessageUiStackPop)
        {
            if (dlgActive != null)
            {
                try
                {
                    dlgActive.dismiss();
                }
                catch(Exception ex)
                {
                }
                dlgActive = null;
            }
        }
    }

    @Override
    protected void onLayout (boolean changed,
                            int l,
                            int t,
                            int r,
                            int b)
    {
        try
        {
            super.onLayout(changed, l, t, r, b);
        }
        catch(Exception ex)
        {
        }
    }

    @Override
    public Activity getActivity()
    {
        return activity;
    }

    @Override
    public View asView()
    {
        return this;
    }

    @Override
    public void onReleaseView()
    {
    }

}

/*
 * Wraps UcListView as a screen view: each message first goes to handleMessage, and a stack pop
 * also dismisses the dialog held in dlgActive. It keeps rt from the activity, unregisters dialogs
 * from rt on dismissal and carries an autoremove flag that is only stored and read here.
 * Exceptions from laying out children are swallowed.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;

class ScrListView extends UcListView
    implements UCScreen.IView, DialogInterface.OnDismissListener
{
    protected Rt rt;
    protected ActivityMain activity;
    protected Dialog dlgActive = null;
    /**
     * Defaults to false; getAutoremove and setAutoremove only return and store it.
     */
    protected boolean needAutoremove = false;

    public ScrListView(ActivityMain activity)
    {
        super(activity);
        this.activity = activity;
        this.rt = activity.rt;
    }

    public boolean getAutoremove() { return needAutoremove; }
    public void setAutoremove(boolean val) { needAutoremove = val; }

    @Override
    public void onMessage(Message message)
    {
        // handleMessage runs before the pop handling, so it sees a pop while any tracked dialog is
        // still open.
        this.handleMessage(message);

        if (message instanceof MessageUiStackPop)
        {
            // Errors from dismiss are ignored so the field is still cleared.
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

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        // Unlike the pop path, dismissal also unregisters the dismissed dialog from rt, even after
        // dlgActive was cleared. Only the tracked dialog is cleared: a dialog opened from another's
        // click handler is tracked by then.
        rt.uiDialogUnregister((Dialog)dialogInterface);
        if (dlgActive == dialogInterface)
            dlgActive = null;
    }
}

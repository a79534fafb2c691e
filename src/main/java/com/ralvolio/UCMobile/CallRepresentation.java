/*
 * Builds a vertical stack of icon-and-text rows describing one call: status, remote name,
 * extension, direction and recording state. The constructor keeps the call, ties a CallUiSatellite
 * to it and runs refresh once; refresh can be called again to update the rows in place. Each row
 * view is created on first need and reused, and rows whose data is empty are taken out of the
 * layout until data appears. A click is passed on to the satellite to show its actions.
 */
package com.ralvolio.UCMobile;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.ui.ImageTextView;

class CallRepresentation extends LinearLayout {
    ImageTextView vName = null;
    ImageTextView vNumber = null;
    ImageTextView vDirection = null;
    ImageTextView vStatus = null;
    ImageTextView vRecStatus = null;
    ImageTextView vDuration = null;
    ActivityMain activity;
    CallMan.Call call;
    CallUiSatellite satellite;

    public CallRepresentation(ActivityMain a, CallMan.Call call2) {
        super(a);
        activity = a;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        call = call2;
        satellite = new CallUiSatellite(a, null);
        satellite.setCall(call2);
        refresh();
    }

    public void click() {
        satellite.showActions(false);
    }

    public void refresh() {
        // Rows are created lazily so that repeated refresh calls reuse the same views instead of
        // stacking new ones.
        if (vStatus == null) {
            vStatus = new ImageTextView(getContext());
        }

        vStatus.image.setImageResource(ScrCallManItem.getCallImageId(call));
        vStatus.text.setText(ScrCallManItem.getCallStatusText( activity.rt.rc, call));

        // Adding goes through addViewSafe so a row already in the layout is not added twice on
        // later refreshes.
        addViewSafe(vStatus);

        if (call.remoteName.length() > 0) {
            if (vName == null) {
                vName = new ImageTextView(getContext(), 32);
                vName.image.setImageResource(R.drawable.dude3_50);
            }

            vName.text.setText( call.remoteName);
            addViewSafe(vName);
        } else {
            // The name row may never have been created, so removal must tolerate null.
            removeViewSafe(vName);
        }

        if (call.remotePhone.ext.length() > 0) {
            if (vNumber == null) {
                vNumber = new ImageTextView(getContext(), 32);
                vNumber.image.setImageResource(R.drawable.address_book2_50);
            }

            vNumber.text.setText( call.remotePhone.ext);
            addViewSafe(vNumber);
        } else {
            removeViewSafe(vNumber);
        }

        if (vDirection == null) {
            vDirection = new ImageTextView(getContext(), 32);
        }

        // Outgoing calls show the dialed icon and text, and incoming calls the answered icon and
        // text.
        vDirection.text.setText(activity.rt.rc.str( call.outgoing ? R.string.IDS_OUTGOING : R.string.IDS_ANSWERED));
        vDirection.image.setImageResource(call.outgoing ? R.drawable.dialed_50 :  R.drawable.answered_50);

        addViewSafe(vDirection);

        // A recording row is shown only while recordStateGet is nonzero.
        if (call.recordStateGet() != 0) {
            if (vRecStatus == null) {
                vRecStatus = new ImageTextView(getContext(), 32);
            }

            vRecStatus.image.setImageResource(ScrCallManItem.getCallRecordingImageId( call));
            vRecStatus.text.setText(ScrCallManItem.getCallRecordStatus( activity.rt.rc, call));

            addViewSafe(vRecStatus);
        } else {
            removeViewSafe( vRecStatus);
        }
    }

    private void removeViewSafe(View v) {
        if (v != null) {
            removeView(v);
        }
    }

    private void addViewSafe(View v) {
        // indexOfChild returns -1 for a view that is not a child; such a view is appended at the
        // end, so a row that comes back after removal sits below rows added earlier.
        if (indexOfChild(v) < 0) {
            addView(v);
        }
    }

    public CallMan.Call getCall() {
        return call;
    }
}

/*
 * Shows the details of one call-history entry. It has rows for caller ID, number, direction, date
 * and duration, then an Actions header with two actions: call back and remove. The Ui builds every
 * row view once in its constructor, keeps them in items, and acts as its own adapter, so getView
 * returns those same instances. Call back opens the dialer prefilled from the entry. Remove asks
 * for confirmation, deletes the entry, tells the other screens on the stack, and closes this one.
 */
package com.ralvolio.UCMobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.messages.MessageCallHistoryUpdate;
import com.ralvolio.UCMobile.ucobjects.UCCallHistory;

import java.util.Vector;

class ScrCall extends UCScreen{
    /**
     * The entry shown. Its CallerId and Number are read with length(), so they must not be null.
     */
    UCCallHistory call;

    public ScrCall(Rt rt, UCCallHistory call){
        super(rt);
        this.call = call;
    }

    @Override public String title() {
        return rt.rc.str(R.string.IDS_SCR_CALLHISTORY_DTL);
    }

    @Override protected IView createView(ActivityMain activity){
        return new Ui(activity);
    }

    class Ui extends ScrListView implements ListAdapter, android.widget.AdapterView.OnItemClickListener {
        UcListView list;
        LinearLayoutCell cellCallback;
        LinearLayoutCell cellRemove;
        Vector<View> items;

        public Ui(ActivityMain activity) {
            super(activity);
            items = new Vector<View>();
            // Horizontal padding shared by the information rows. It is sized through the
            // activity's getSize.
            int paddingPx = activity.getSize(14);

            list = this;
            list.setPadding(10, 10, 10, 10);
            list.setOnItemClickListener(this);

            // The caller ID and number rows are added only when their text is non-empty, so the
            // row count can vary from entry to entry.
            if (call.CallerId.length() > 0) {
                items.add(new LinearLayoutCell(activity, R.drawable.nw_people32, call.CallerId, null));
                items.lastElement().setPadding(paddingPx, 0, paddingPx, 0);
                items.lastElement().setMinimumHeight(32);
            }
            if (call.Number.length() > 0) {
                items.add(new LinearLayoutCell(activity, R.drawable.nw_address32, call.Number, null));
                items.lastElement().setPadding(paddingPx, 0, paddingPx, 0);
                items.lastElement().setMinimumHeight(32);
            }

            int iconid;
            int stringid;
            // Missed is checked only for incoming calls. An outgoing call always gets the outgoing
            // icon and label.
            if (call.Incoming) {
                if (call.Missed) {
                    iconid = R.drawable.nw_calls_missed;
                    stringid = R.string.IDS_MISSED;
                } else {
                    iconid = R.drawable.nw_calls_incoming;
                    stringid = R.string.IDS_ANSWERED;
                }
            } else {
                iconid = R.drawable.nw_calls_outgoing;
                stringid = R.string.IDS_OUTGOING;
            }

            items.add(new LinearLayoutCell(activity, iconid, rt.rc.str(stringid), null));
            items.lastElement().setPadding(paddingPx, 0, paddingPx, 0);
            items.lastElement().setMinimumHeight(32);

            items.add(new LinearLayoutCell(activity, R.drawable.nw_calendar32, call.getDate(), null));
            items.lastElement().setPadding(paddingPx, 0, paddingPx, 0);
            items.lastElement().setMinimumHeight(32);

            // The duration row is left out for zero-length calls, for example missed ones.
            if (call.Duration > 0) {
                items.add(new LinearLayoutCell(activity, R.drawable.nw_timeline32, call.getDuration(), null));
                items.lastElement().setPadding(paddingPx, 0, paddingPx, 0);
                items.lastElement().setMinimumHeight(32);
            }

            items.add(LinearLayoutCell.createHeaderCell(activity, rt.rc.str(R.string.IDS_ACTIONS)));

            // The non-null tag marks a cell as clickable for isEnabled. The information rows pass
            // null and stay disabled. The label depends on whether the call was incoming.
            cellCallback = new LinearLayoutCell(activity, R.drawable.nw_actions_answer,
                                                    rt.rc.str(call.Incoming ? R.string.IPHONE_STR025 : R.string.IPHONE_STR026), new Object());
            items.add(cellCallback);
            setActionCell(cellCallback);

            cellRemove = new LinearLayoutCell(activity, R.drawable.nw_actions_remove, rt.rc.str(R.string.IPHONE_STR027), new Object());
            items.add(cellRemove);
            setActionCell(cellRemove);

            list.setAdapter(this);
        }

        /**
         * Action cells get a bigger minimum icon size and left padding only, unlike the
         * information rows, which are padded on both sides.
         */
        private void setActionCell(LinearLayoutCell cell) {
            int size = activity.getSize(45);
            cell.imageview.setMinimumHeight(size);
            cell.imageview.setMinimumWidth(size);
            cell.setPadding(activity.getSize(10), 0, 0, 0);
        }

        public void onItemClick(android.widget.AdapterView<?> parentView, android.view.View vview, int n, long l) {
            // The press is recorded before the type check, so taps on any row are recorded.
            list.rememberPressed(vview);

            if (!(vview instanceof LinearLayoutCell)) return;
            LinearLayoutCell view = (LinearLayoutCell) vview;

            // Cells are compared by identity. This works because getView always returns the
            // instances stored in items.
            if (view == cellCallback) {
                Dialer.DialDest dest = new Dialer.DialDest();
                dest.title = call.FriendlyDescription();
                dest.ext = call.Number;
                // The extension type is detected after ext is set, because it depends on the
                // number just assigned.
                dest.extTypeDetect();
                rt.dialer(activity).showDialFrom(dest);
            } else if (view == cellRemove) {
                removeItem();
            }
        }

        /**
         * Nothing is deleted until the positive button is pressed. Cancel only closes the dialog.
         */
        private void removeItem() {
            AlertDialog.Builder message = new AlertDialog.Builder(activity);
            message.setTitle(rt.rc.str(R.string.IDS_MNU_ITM_DELETE));
            message.setIcon(Rt.image(activity, R.drawable.nw_actions_remove));
            message.setMessage(rt.rc.str(R.string.IDS_STR_R_U_SURE));

            message.setPositiveButton(
                                    rt.rc.str(R.string.IDS_DELETE),
                                    new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // After the delete, an update message is sent across
                                            // the UI stack so call-history lists can refresh, and
                                            // then this screen closes, since its entry is gone.
                                            rt.umst.UCDeleteCall(call.Incoming, call.CallId);

                                            rt.uiStackSendMessage(new MessageCallHistoryUpdate());
                                            rt.uiStackPop(ScrCall.this);
                                        }
                            });

            message.setNegativeButton(rt.rc.str(R.string.IDS_MNU_CANCEL), null);
            Dialog alert = message.show();
            alert.setOnDismissListener(this);
            rt.uiDialogRegister(alert);
        }

        /**
         * Relies on getView returning the stored cell, so a tag set at construction decides if a
         * row can be tapped.
         */
        public boolean isEnabled(int position) {
            View view = getView(position, null, null);
            return view.getTag() != null;
        }

        public boolean areAllItemsEnabled() {
            return false;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            // The id is the row position, because the row list never changes after it is built.
            return position;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Ignores the recycled view and the parent, and always returns the same prebuilt cell for
         * each position.
         */
        public View getView(int position, View v, ViewGroup parent) {
            return items.get(position);
        }

        public int getViewTypeCount() {
            return 1;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isEmpty() {
            return false;
        }

        public void registerDataSetObserver(android.database.DataSetObserver observer) {
        }

        public void unregisterDataSetObserver(android.database.DataSetObserver observer) {
        }
    }
}

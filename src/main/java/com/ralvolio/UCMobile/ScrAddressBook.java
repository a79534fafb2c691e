/*
 * Shows the device's contacts in a list with a quick-search field, and only once READ_CONTACTS is
 * granted. Tapping a contact with exactly one number picks it at once. A contact with several
 * numbers turns the same list into that contact's numbers, with a ".." row on top to go back. A
 * picked number goes to the delegate, if one was given, or else is added to recent dials and
 * passed to the dialer. The inner Ui is its own adapter and reads every row from the shared
 * contactAccess cursor, so rendering and clicks both move that cursor. phoneListMode chooses
 * whether the rows are contacts or phone numbers.
 */
package com.ralvolio.UCMobile;

import android.Manifest;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;

/**
 * Shows the addressbook of the system.
 */
public class ScrAddressBook extends UCScreen {

    /**
     * Called with the chosen destination. It is called with null when the screen is removed before
     * any number was delivered to it.
     */
    public interface IAddressBookTarget {
        void abTarget(Dialer.DialDest destination, ScrAddressBook screen);
    }

    public int tagInt;    //free for user to use as desired
    /**
     * Cleared right after a number is delivered, so the later onRemove does not send a second,
     * null result.
     */
    IAddressBookTarget customCaller;

    public ScrAddressBook(Rt rt, IAddressBookTarget delegate) {
        super(rt);
        customCaller = delegate;
    }

    @Override protected void onRemove() {
        super.onRemove();
        // If the screen closes without a pick, the delegate still gets a null destination, so it
        // is not left waiting.
        if (customCaller != null) customCaller.abTarget(null, this);
    }

    @Override public String title() {
        return rt.rc.str(R.string.ANDROID_STR_ADDRESSBOOK);
    }

    @Override protected IView createView(ActivityMain activity){
        return new Ui(activity);
    }

    class Ui extends ScrLinearLayout implements ListAdapter {
        private ClsContactAccessLvl5    contactAccess;
        private UcListView              list;
        private boolean                 phoneListMode = false;
        private UcEditText              lookup;
        private TableLayout             tableQuickSearch;


        public Ui(final ActivityMain activity){
            super(activity);
            // The view stays empty until the permission result arrives. If permission is denied,
            // the screen pops itself, and ctor never runs, so contactAccess and list stay null.
            activity.runOnPermissions(
                    new String[] {Manifest.permission.READ_CONTACTS},
                    new App.IPermissionCallbackSimple() {
                        @Override
                        public void onPermissionResult(boolean granted) {
                            if (granted) {
                                ctor();
                            } else {
                                activity.rt.uiStackPop(ScrAddressBook.this);
                            }
                        }
                    });
        }

        /**
         * Builds the search row above the list and runs the first, unfiltered query. It must run
         * before any adapter method is called, because those methods use contactAccess.
         */
        private void ctor() {
            contactAccess = new ClsContactAccessLvl5(activity.getContentResolver());

            tableQuickSearch = new TableLayout(activity);
            // Column 1 holds the search field, so it takes the spare width and the icon in column
            // 0 keeps its own size.
            tableQuickSearch.setColumnStretchable(1, true);
            addView(tableQuickSearch);

            TableRow tr;
            ImageView imageview;

            tr = new TableRow(activity);
            imageview = new ImageView(activity);
            imageview.setImageResource(R.drawable.nw_address32);

            lookup = new UcEditText(activity);
            lookup.setHint(rt.rc.str(R.string.IDS_QUICK_SEARCH));
            lookup.setGravity(Gravity.FILL_HORIZONTAL);
            lookup.setInputType(InputType.TYPE_CLASS_TEXT);
            lookup.addTextChangedListener(new TextWatcher() {

                // Every edit re-queries with the whole text and drops back to contact mode, even
                // if a phone list was showing.
                public void afterTextChanged(Editable s) {
                    // The adapter is detached and then attached again around the re-query. The
                    // data-set observer methods do nothing, so reattaching is the only way the
                    // list picks up the new row count.
                    list.setAdapter(null);
                    phoneListMode = false;
                    cursorAddressBookUpdate(lookup.getText().toString());
                    list.setAdapter(Ui.this);
                    list.invalidate();
                }

                public void beforeTextChanged(CharSequence s, int start,int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,int before, int count){
                }

            });

            tr.addView(imageview);
            tr.addView(lookup);
            tableQuickSearch.addView(tr);

            list = new UcListView(activity);
            // A null filter gives the first, unfiltered contact list.
            cursorAddressBookUpdate(null);
            list.setAdapter(this);

            list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                public void onItemClick(android.widget.AdapterView<?> parentView,
                        android.view.View itemView, int position, long id) {
                    // In phone mode the cursor already holds the phones of the tapped contact,
                    // left there by the switch to the phones view below.
                    if (phoneListMode) {
                        //contact is selected, we're showing phones of contact
                        if (position == 0) {
                            //.. at top of list
                            list.setAdapter(null);
                            // Tapping ".." re-runs the contact query with the current search text,
                            // which puts the cursor back on contacts.
                            phoneListMode = false;
                            cursorAddressBookUpdate(lookup.getText().toString());
                            list.setAdapter(Ui.this);
                            list.invalidate();
                        } else {
                            // Row 0 is "..", so row n is phone n-1. For example, the third row,
                            // position 2, reads phone 1.
                            contactAccess.moveToPosition(position - 1);
                            String phoneNumber = contactAccess.getPhoneNumber();
                            // An empty number only shows a toast, and the screen stays open.
                            if (phoneNumber == null || phoneNumber.length() == 0){
                                rt.ntf().showToast(true,
                                    rt.rc.str(R.string.IDS_CONTACT_WITH_NO_NUMBER),
                                    Rt.image(activity, R.drawable.nw_address32));
                            } else {
                                // The delegate path hands over the number and closes the screen.
                                // It returns before recent dials are updated and before anything
                                // is dialed.
                                if (customCaller != null) {
                                    customCaller.abTarget(new Dialer.DialDest(phoneNumber), ScrAddressBook.this);
                                    customCaller = null;
                                    rt.uiStackPop(ScrAddressBook.this);
                                    return;
                                }
                                // The screen is popped first. Then the number is stored in recent
                                // dials, the config is saved, and the number is formatted and
                                // dialed together with the contact name.
                                rt.uiStackPop(ScrAddressBook.this);
                                rt.cfg.recentDials.updateRecentItem(phoneNumber, phoneNumber, 0);
                                rt.cfg.save();
                                rt.umst.PhoneFormat(rt.dialer(activity), phoneNumber,
                                                            contactAccess.contactGetName(), null);
                            }
                        }
                    } else {
                        // With no contacts, row 0 is only the placeholder, so a tap on it does
                        // nothing.
                        if (position == 0 && contactAccess.getCount() == 0) return;
                        contactAccess.moveToPosition(position);
                        // The cursor is first set on the tapped contact, then switched to that
                        // contact's phones. From here getCount counts phone numbers, not contacts.
                        contactAccess.switchToPhonesView();
                        if (contactAccess.getCount() == 0) {
                            // Switching back for a contact with no numbers keeps the contact rows
                            // valid for the list that is still showing.
                            contactAccess.switchToContactsView();
                            rt.ntf().showToast(true,
                                rt.rc.str(R.string.IDS_CONTACT_WITH_NO_NUMBER),
                                Rt.image(activity, R.drawable.nw_address32));
                        } else if( contactAccess.getCount() == 1) {
                            // With exactly one number, the phone list is skipped and that number
                            // is used just as a tapped phone row would be.
                            contactAccess.moveToPosition(0);
                            String phoneNumber = contactAccess.getPhoneNumber();
                            if (customCaller != null) {
                                customCaller.abTarget(new Dialer.DialDest(phoneNumber), ScrAddressBook.this);
                                customCaller = null;
                                rt.uiStackPop(ScrAddressBook.this);
                                return;
                            }
                            rt.uiStackPop(ScrAddressBook.this);
                            rt.cfg.recentDials.updateRecentItem(phoneNumber, phoneNumber, 0);
                            rt.cfg.save();
                            rt.umst.PhoneFormat(rt.dialer(activity), phoneNumber,
                                                            contactAccess.contactGetName(), null);
                        } else {
                            // With two or more numbers, the cursor stays on the phones view and
                            // the list is rebuilt in phone mode. For 3 numbers that gives 4 rows.
                            list.setAdapter(null);
                            phoneListMode = true;
                            list.setAdapter(Ui.this);
                            list.invalidate();
                        }
                    }
                }
            });
            addView(list);
        }

        /**
         * Only the "no contacts" placeholder is disabled. The ".." row is position 0 only while
         * phones are shown, and the count is above zero then.
         */
        public boolean isEnabled(int position) {
            if (position > 0) return true;
            if (contactAccess.getCount() > 0) return true;
            return false;
        }

        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Never returns 0. Phone mode adds the ".." row, and an empty contact list shows one
         * placeholder row. For example, 0 contacts gives 1 row and 2 phones give 3 rows.
         */
        @Override public int getCount() {
            int count =contactAccess.getCount();
            if (phoneListMode) return count + 1; //top row is .. to go up

            if (count == 0) return 1;   //single row to tell user there's no numbers
            return count;
        }

        @Override public Object getItem(int position) {
            return null;
        }

        @Override public long getItemId(int position) {
            return 0;
        }

        @Override public int getItemViewType(int position) {
            return 0;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused only when it is a RelativeLayout. Any other view is
            // replaced by a newly inflated simple_list_item.
            if (!(view instanceof RelativeLayout)) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                view = inflater.inflate(R.layout.simple_list_item, null, false);
            }
            TextView descriptionTextView = (TextView)view.findViewById(R.id.description);
            ImageView pictureView = (ImageView)view.findViewById(R.id.picture);

            if (phoneListMode) {
                //first, top is .. to go back up
                if (position == 0) {
                    pictureView.setImageResource(R.drawable.nw_back32);
                    descriptionTextView.setText("..");
                } else {
                    // Rendering moves the shared cursor. This is why the click handler moves it
                    // again before it reads a number.
                    contactAccess.moveToPosition(position - 1);
                    String phoneNumber = contactAccess.getPhoneNumber();
                    // The type is refreshed before the checks. They run in the order fax, home,
                    // mobile, work, with a generic call icon as the fallback.
                    contactAccess.phoneRefreshType();

                    if( contactAccess.phoneIsFaxNumber()) {
                        pictureView.setImageResource(R.drawable.nw_fax32);
                    } else if( contactAccess.phoneIsHomeNumber()) {
                        pictureView.setImageResource(R.drawable.nw_home32);
                    } else if( contactAccess.phoneIsMobileNumber()) {
                        pictureView.setImageResource(R.drawable.nw_locations_mobile32);
                    } else if( contactAccess.phoneIsWorkNumber()) {
                        pictureView.setImageResource(R.drawable.nw_locations_office32);
                    } else {
                        pictureView.setImageResource(R.drawable.nw_call32);
                    }
                    descriptionTextView.setText(phoneNumber);
                }
            } else {
                // An empty contact list draws the single placeholder row that getCount reserves.
                if (position == 0 && contactAccess.getCount() == 0){
                    pictureView.setImageResource(R.drawable.nw_calls_unknown);
                    descriptionTextView.setText(rt.rc.str(R.string.IPHONE_EMPTY_LIST_PLACEHOLDER));
                } else {
                    contactAccess.moveToPosition(position);
                    pictureView.setImageResource(R.drawable.nw_people32);

                    String name = contactAccess.contactGetName();
                    String phoneNumber = contactAccess.getPhoneNumber();
                    // The number, when present, goes on a second, indented line. For example, name
                    // "Ann" and number "555" give "Ann\n  555".
                    if (phoneNumber != null && phoneNumber.length() > 0) name += "\n  " + phoneNumber;

                    descriptionTextView.setText(name);
                }
            }
            return view;
        }

        @Override public int getViewTypeCount() {
            return 1;
        }

        @Override public boolean hasStableIds() {
            return true;
        }

        /**
         * Always false, because getCount always leaves at least one row.
         */
        @Override public boolean isEmpty() {
            return false;
        }

        /**
         * Nothing is registered. Data changes reach the list only by resetting the adapter.
         */
        @Override public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        /**
         * Replaces the contact rows the cursor holds with those that match the filter.
         */
        private void cursorAddressBookUpdate(String filter) {
            contactAccess.queryContacts(filter);
        }
    }
}

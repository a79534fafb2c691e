/*
 * Gives list-style access to the device's Android contacts through two cursors: one over visible
 * contacts that have a phone number, and one over the phone numbers of a single contact. Call
 * queryContacts first; it builds the contact cursor and returns to the contact view.
 * switchToPhonesView then opens the phone rows of the contact the contact cursor is on. While that
 * phone cursor is open, moveToPosition, getCount and getPhoneNumber act on it instead of on the
 * contact list. phoneRefreshType stores the type of the current phone row, and the phoneIs* checks
 * read that stored value.
 */
package com.ralvolio.UCMobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

public class ClsContactAccessLvl5 extends ClsContactAccess {

    private static String strIdentity = "UCMobileLibLvl5";

    /**
     * contactGetId reads column 0, so _ID must stay the first entry.
     */
    private static String[] PEOPLE_PROJECTION = new String[]
    {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.DISPLAY_NAME
    };

    private static final String[] PHONE_NUMBER_PROJECTION = new String[] {

        ContactsContract.CommonDataKinds.Phone._ID,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.TYPE,
    };

    // Cursors
    private Cursor cursorAddressBook;
    /**
     * A non-null value means the phones view is active; the methods below switch between cursors
     * on this alone.
     */
    private Cursor cursorPhones = null;

    /**
     * Holds 0 until the first refresh and -1 after a failed read.
     */
    private int phoneNoType;

    public ClsContactAccessLvl5( ContentResolver cr){
        super(cr);
    }


    /**
     * Call this after each move on the phone cursor, because the phoneIs* checks read the stored
     * type and not the current row.
     */
    public void phoneRefreshType(){
        if ( cursorPhones == null)
            return;

        try
        {
            phoneNoType = cursorPhones.getInt(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        }
        catch( Exception ex )
        {
            phoneNoType = -1;
            Log.w(strIdentity, ex.toString());
        }
    }

    public boolean phoneIsFaxNumber() {

        // Both the home fax and the work fax types count as fax.
        if(  phoneNoType == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME
                || phoneNoType == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
            return true;
        else
            return false;
    }

    public boolean phoneIsHomeNumber() {
        if( phoneNoType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME )
            return true;
        else
            return false;
    }

    public boolean phoneIsMobileNumber() {
        if( phoneNoType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE )
            return true;
        else
            return false;
    }

    public boolean phoneIsWorkNumber() {
        // A work mobile number counts as work here, so phoneIsMobileNumber returns false for it.
        if( phoneNoType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK || phoneNoType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
            return true;
        else
            return false;
    }

    public String contactGetName(){
        return cursorAddressBook.getString(cursorAddressBook.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    }

    private long contactGetId(){
        return cursorAddressBook.getLong(0);
    }

    public boolean inPhonesView(){
        if ( cursorPhones == null)
            return false;
        else
            return true;
    }

    public void switchToContactsView(){
        // The phones cursor is closed and dropped.
        if ( cursorPhones != null)
            cursorPhones.close();
        cursorPhones = null;
    }

    public void switchToPhonesView(){
        // The id is a long, so it is appended straight into the clause; for example, id 42 selects
        // phone rows whose CONTACT_ID is 42.
        String strWhere = ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"="+(Long.toString(contactGetId()));
        // The contact cursor must be on a valid row, because contactGetId reads the current row.
        cursorPhones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_NUMBER_PROJECTION, strWhere, null, null);
    }

    /**
     * Lists contacts sorted by display name; a null or empty filter returns all visible contacts
     * that have a phone number.
     */
    public void queryContacts( String strContactNameFilter ){
        StringBuilder    sqb = new StringBuilder();

        sqb.append( "(" + ContactsContract.Contacts.HAS_PHONE_NUMBER );
        sqb.append( "=1)" );
        
        sqb.append(" AND ("+ContactsContract.Contacts.IN_VISIBLE_GROUP+"=1)");

        String[] arrContactNameFilter = null;
        boolean  optionalFiltering = false;

        if ( strContactNameFilter != null && strContactNameFilter.length() > 0)
        {
            // GLOB is case-sensitive, so the name and the pattern are both uppercased.
            sqb.append(" AND (UPPER(");
            sqb.append(ContactsContract.Contacts.DISPLAY_NAME);
            sqb.append(") GLOB ?)");

            // A one-letter filter is tried first as a prefix, so "a" becomes "A*"; longer filters
            // are matched anywhere, so "ann" becomes "*ANN*".
            if( strContactNameFilter.length() == 1 )
            {
              arrContactNameFilter = new String[1]; 
              arrContactNameFilter[0] = strContactNameFilter.toUpperCase()+"*"; 
              optionalFiltering = true;
            }
            else
            {
              arrContactNameFilter = new String[1]; 
              arrContactNameFilter[0] = "*"+strContactNameFilter.toUpperCase()+"*"; 
            }
        }

        // Query for contact names
        if ( cursorAddressBook != null)
            cursorAddressBook.close();
        cursorAddressBook = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, PEOPLE_PROJECTION, sqb.toString(), arrContactNameFilter, ContactsContract.Contacts.DISPLAY_NAME);

        // If optionalFiltering and no contacts found, widen the prefix match to a substring match and try again
        if( cursorAddressBook.getCount() == 0 && optionalFiltering )
        {
            cursorAddressBook.close();
            arrContactNameFilter[0] = "*"+strContactNameFilter.toUpperCase()+"*"; 
            cursorAddressBook = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, PEOPLE_PROJECTION, sqb.toString(), arrContactNameFilter, ContactsContract.Contacts.DISPLAY_NAME);
        }
        
        // Drops any open phone cursor so that positions and counts refer to the new contact list.
        switchToContactsView();
    }

    public boolean moveToPosition( int pos ){
        if ( cursorPhones != null)
        {
            return cursorPhones.moveToPosition(pos);
        }
        
        return cursorAddressBook.moveToPosition(pos);
    }

    /**
     * Returns "" in the contact view and "*error*" when the read fails.
     */
    public String getPhoneNumber() {
        try
        {
            if ( cursorPhones != null)
            {
                String strNumber = cursorPhones.getString( cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                return strNumber;
            }
            else
                return "";
        }
        catch( Exception ex )
        {
            Log.w(strIdentity, ex.toString());
            return "*error*";
        }
    }

    public int getCount(){
        if ( cursorPhones != null)
            return cursorPhones.getCount();
        else
            return cursorAddressBook.getCount();
    }

}

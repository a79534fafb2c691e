/*
 * Keeps string key-value pairs in one table of the SQLite database "uccm.db". A subclass
 * implements loadParams and saveParams, and in them calls getParam and setParam; those work only
 * while the database is open, which is inside those callbacks. loadEx makes the helper, opens the
 * database, calls loadParams and closes it again. save needs a successful load first. It skips the
 * write when hashCode() has not changed since the last load or save, and otherwise runs saveParams
 * in one transaction.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 
 * 
 * This class allows to store key-value pairs in SQLite DB
 * 
 *
 */
abstract class DbParamValueStorage
{
    /************************ Constants and Definitions **********************/

    private final static String strIdentity = "UC.DbParamValueStorage";

    /**
     * Value of hashCode() at the last load or successful save; change detection only works if
     * hashCode() changes when the stored values change.
     */
    protected int hashPrev = 0;
    
    // Contains name of the table
    final private String tableName;

    private Context context;
    /**
     * Raising this makes onUpgrade drop and recreate the table, which loses every stored pair.
     */
    private final int databaseVersion = 2;
    private static final String DATABASE_NAME = "uccm.db";
    
    /************************* private helper class **************************/
    private class DBHelper extends SQLiteOpenHelper
    {
        DBHelper(Context context)
        {
            super(context, DATABASE_NAME, null, databaseVersion);            
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.w(strIdentity, "Creating DB");
            // ID is the primary key, so each key holds one row and setParam overwrites it.
            db.execSQL( "CREATE TABLE " + tableName + " (ID TEXT PRIMARY KEY, VAL TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(strIdentity, "Upgrading DB " + oldVersion + " -> " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + tableName );
            onCreate(db);
        }
    }

    private DBHelper helper = null;
    private SQLiteDatabase db = null;

    /**
     * Returns defVal when no row has this key.
     */
    protected String getParam(String key, String defVal)
    {
        String     result;
        
        Cursor     cur = db.query(tableName, 
                new String[] {"VAL"}, 
                "ID=?", 
                new String[] {key},
                null, null, null);

        if(cur.getCount() > 0 && cur.moveToFirst() )
            result = cur.getString(0);
        else
            result = defVal;
        
        cur.close();
        
        return result;
    }

    protected void setParam(String key, String val)
    {
        // INSERT OR REPLACE deletes any row with the same ID and inserts the new one.
        db.execSQL("INSERT OR REPLACE INTO "+tableName+" (ID,VAL) VALUES (?,?)",
                new Object[] { key, val }
                );
    }
    
    public boolean save()
    {
        // Without a successful load there is no helper, so nothing can be saved.
        if( helper == null )
            return false;
        
        if ( !needSave() )
        {
            Log.d(strIdentity, "save() no need to save");
            return true;
        }
        
        boolean    bResult = true;
        
        try
        {
            db = helper.getWritableDatabase();

            // The transaction makes every setParam in saveParams commit together or not at all.
            db.beginTransaction();

            if ( saveParams() )
            {
                db.setTransactionSuccessful();

                // The snapshot is updated only on success, so a failed save still counts as
                // unsaved next time.
                setSaved();
                
                Log.d(strIdentity, "save() saved");
            }
            else
            {
                bResult = false;
                Log.d(strIdentity, "save() failed to save");
            }

            // If setTransactionSuccessful was not called, ending the transaction rolls back the
            // writes.
            db.endTransaction();
            db.close();
            db = null;
        }
        catch (Exception ex)
        {
            Log.e(strIdentity, "save() ex: " + ex.toString());
            bResult = false;
            if ( db != null )
            {
                if ( db.inTransaction() )
                    db.endTransaction();
                db.close();
            }
            db = null;
        }

        return bResult;
    }

    protected void setSaved()
    {
        Log.d(strIdentity, "setSaved()");
        hashPrev = hashCode();
    }
    
    protected boolean needSave()
    {
        boolean pred = hashPrev != hashCode();
        
        Log.d(strIdentity, pred? "needSave() Yes!" :"needSave() no");
        
        return pred;
    }

    public boolean load(){
        return loadEx(false);
    }

    public boolean loadEx(boolean readOnly)
    {
        // A second load after a successful one is refused; a failed load clears the helper so it
        // can be tried again.
        if( helper != null )
        {
            Log.d(strIdentity, "loadEx() Already loaded");
            return false;
        }

        helper = new DBHelper(context);
        
        try
        {
            if (readOnly)
                db = helper.getReadableDatabase();
            else
                db = helper.getWritableDatabase();

            loadParams();
            
            // Values that were just loaded count as saved, so save() writes nothing until they
            // change.
            setSaved();
            
            db.close();
            
            db = null;
            
            Log.d(strIdentity, "load() Done");
            return true;
        }
        catch( Exception ex )
        {
            Log.w(strIdentity, "Load: " + ex.toString());
            if ( db != null )
                db.close();
            db = null;
            helper = null;
        }

        Log.d(strIdentity, "load() Done with error");
        return false;
    }

    protected abstract boolean saveParams();
    protected abstract void loadParams();

    DbParamValueStorage(Context ctx, String table){
        context = ctx;
        tableName = table;
    }
}

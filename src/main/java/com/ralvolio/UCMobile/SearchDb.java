/*
 * Stores searchable entities in SQLite and answers full-text suggestion queries over them. The
 * entities table maps an identity to its label, a timestamp and the rowid of a row in an FTS3
 * table that holds the lowercased label. Writers call updatePrepare, then updateEntity any number
 * of times, then updateFinish, all inside one transaction held in _dbUpdate. match joins the two
 * tables and projects rows onto search-suggestion columns through a cached column map. The map's
 * second-line text comes from a localized string loaded by the constructor, either at once or on a
 * background thread.
 */
package com.ralvolio.UCMobile;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;

import java.util.HashMap;

public class SearchDb {
	public final static String TABLE_ENTITIES = "entities";
	public final static String TABLE_ENTITIESTEXT = "entities_text";
	public final static String FIELD_ENTITIES_IDENTITY = "identity";	// numbers are as TEXT in sqlite anyway
	public final static String FIELD_ENTITIES_LABEL = "label";
	public final static String FIELD_ENTITIES_TIMESTAMP = "timestamp";
	public final static String FIELD_ENTITIES_LINK2TEXT = "text_rowid";	// foreign key to TABLE_ENTITIESTEXT
	public final static String FIELD_ENTITIESTEXT_TEXT = "text_to_search";
    public final static int DATABASE_VERSION = 1;
    private final static String DATABASE_NAME = "uccache_db";
    /**
     * Set to null by close, so an instance isn't used for updates or queries after close.
     */
    private DbOpenHelper mDatabaseOpenHelper = null;
	/**
	 * Cached projection map for match, rebuilt by buildColumnMap once _columnMapValid has passed.
	 */
	private volatile HashMap<String, String> _columnMap = null;
	private volatile long _columnMapValid = System.currentTimeMillis();
	/**
	 * Already quoted as an SQL literal, because it is placed directly into the projection.
	 * loadDefaultRc replaces it.
	 */
	private volatile String strRcMailboxDefault = DatabaseUtils.sqlEscapeString("");
	private static String strIdentity = "UC.SearchDb";
	private static final long mapLifetime = 1000*20; // don't rebuild the column map too often
	/**
	 * Non-null only between updatePrepare and updateFinish, so one instance holds at most one open
	 * write transaction.
	 */
	private SQLiteDatabase _dbUpdate = null;
	/**
	 * Quoted SQL literal for the suggestion icon, placed directly into the projection.
	 */
	private static final String icoMailbox = DatabaseUtils.sqlEscapeString("android.resource://com.jaltatia.ilinkpro/" + String.valueOf(R.drawable.nw_people32));
	
	/**
	 * Mutable so that SearchCache can pool and reuse instances through init.
	 */
	public static class Entity {
		public String identity;
		public String title;
		
		public Entity(String identity, String title) {
			this.identity = identity;
			this.title = title;
		}
		
		public Entity init(String identity, String title) {
			this.identity = identity;
			this.title = title;
			return this;
		}
		
		public Entity update(String title) {
			this.title = title;
			return this;
		}
		
	}
	
    /**
     * Inside a service context the string loads synchronously. If that fails, it falls through to
     * the background thread.
     */
    public SearchDb(Context context) {
	    UcLog.init(context, "iLinkPro");
	    mDatabaseOpenHelper = new DbOpenHelper(context);
        if(context instanceof UCBaseService) {
            // if we are inside service context, apply rc immediately
            try {
                loadDefaultRc(((UCBaseService)context).rc);
                return;
            }
            catch (Exception ex) {
                UcLog.ex(ex);
            }
        }
	    // otherwise load the default rc asynchronously
	    new Thread() {
		    public void run() {
			    UncaughtExHandler.set(context);
			    try {
				    // Prefers the runtime's resources. Otherwise it uses the shared instance,
				    // switched to the configured language when the configuration loads.
				    if(Rt.rt != null && Rt.rt.rc != null) {
					    loadDefaultRc(Rt.rt.rc);
						return;
				    }
			    }
			    catch (Exception ex) {
				    // no luck, just proceed with the shared instance
			    }
			    // fall back to the shared rc with the configured language
			    UCMobileRC rc = UCMobileRC.instance;
			    try {
				    Cfg cfg = new Cfg(context);
				    if(cfg.loadEx(true)) {
					    rc.langCurrent = cfg.langCurrent;
				    }
			    }
			    catch (Exception e) {}

			    loadDefaultRc(rc);
		    }
	    }.start();
    }

	/**
	 * Returns now minus 7 days, or minus 10 days when fix is true. An unchanged label older than 7
	 * days gets its timestamp refreshed, and rows older than 10 days are deleted at
	 * updateFinish(true).
	 */
	public long getDbEntityTimeLimit(boolean fix) {
		return System.currentTimeMillis() - (1000L*60*60*24*(fix ? 10 : 7));
	}
	
	/**
	 * Throws if a transaction is already open. It opens the writable database and begins the
	 * transaction that updateFinish ends.
	 */
	public void updatePrepare() {
	    if(_dbUpdate != null) {
		    throw new RuntimeException("Already updating");
	    }
	    _dbUpdate = mDatabaseOpenHelper.getWritableDatabase();
		_dbUpdate.beginTransaction();
	}

	public void updateReset() {
	    if(_dbUpdate == null) {
		    throw new RuntimeException("Not updating");
	    }
		// The deletes run inside the open transaction, so they take effect only on commit.
		_dbUpdate.execSQL("DELETE FROM " + TABLE_ENTITIES);
		_dbUpdate.execSQL("DELETE FROM " + TABLE_ENTITIESTEXT);
	}
	
	/**
	 * Inserts or replaces the label for an identity, inside the open transaction.
	 */
	public void updateEntity(String identity, String title) {
        if(_dbUpdate == null) {
            throw new RuntimeException("Not updating");
        }
        String[] fields = new String[]{FIELD_ENTITIES_LABEL, FIELD_ENTITIES_TIMESTAMP};
        String[] args = new String[]{identity};
        Cursor c = _dbUpdate.query(TABLE_ENTITIES, fields, FIELD_ENTITIES_IDENTITY + " = ?", args, null, null, null);
		long rtext = -1;
        boolean update = false;
        if(c != null) {
            if(c.moveToFirst()) {
                // corner case: label not changed
                if(c.getString(0).equals(title)) {
                    if(c.getLong(1) < getDbEntityTimeLimit(false)) {
                        // close to aging..
                        ContentValues cv = new ContentValues();
	                    cv.put(FIELD_ENTITIES_TIMESTAMP, System.currentTimeMillis());
                        _dbUpdate.update(TABLE_ENTITIES, cv, FIELD_ENTITIES_IDENTITY + " = ?", args);
                    }
                    c.close();
                    return;
                }
                update = true;
            }
            c.close();
        }
        // Stored lowercase to line up with match, which lowercases its query.
        String strToSearch = title.toLowerCase();
		ContentValues cv = new ContentValues();
	    cv.put(FIELD_ENTITIESTEXT_TEXT, strToSearch);
		// The text row is inserted first so its rowid can be stored in the entity row as the link.
		rtext = _dbUpdate.insert(TABLE_ENTITIESTEXT, null, cv);
	    // update the existing row or insert a new one
	    // old text row will remain orphaned and will be deleted at the end
	    cv = new ContentValues();
	    cv.put(FIELD_ENTITIES_LABEL, title);
			// Identity is only set on insert, because the update is keyed by identity.
			if(update == false) {
				// no row, identity is new too
	    cv.put(FIELD_ENTITIES_IDENTITY, identity);
			}
	    cv.put(FIELD_ENTITIES_TIMESTAMP, System.currentTimeMillis());
	    cv.put(FIELD_ENTITIES_LINK2TEXT, rtext);
		if(update) {
	        _dbUpdate.update(TABLE_ENTITIES, cv, FIELD_ENTITIES_IDENTITY + " = ?", args);
		} else {
	        _dbUpdate.insert(TABLE_ENTITIES, null, cv);
		}
    }

	public void updateFinishSafe(boolean cleanup) {
		if(_dbUpdate == null) {
			return;
		}
		updateFinish(cleanup);
	}

    /**
     * Optionally deletes entities older than 10 days. It then deletes every text row that no
     * entity links to, which covers both replaced labels and aged-out entities. Finally it
     * commits, closes the connection and clears _dbUpdate.
     */
    public void updateFinish(boolean cleanup) {
	    if(_dbUpdate == null) {
		    throw new RuntimeException("Not updating");
	    }
	    if(cleanup) {
		    // clean up entities time-based
		    long limit = getDbEntityTimeLimit(true);
		    int rowsDeleted;
		    rowsDeleted = _dbUpdate.delete(TABLE_ENTITIES, FIELD_ENTITIES_TIMESTAMP + "<" + limit, null);
		    Log.d(strIdentity, "Entity table, old rows deleted: " + String.valueOf(rowsDeleted));
	    }
	    // in any case, clean up orphaned text records
	    int rowsDeleted = _dbUpdate.delete(TABLE_ENTITIESTEXT,
		    "NOT EXISTS (SELECT * FROM " + TABLE_ENTITIES + " WHERE " + TABLE_ENTITIESTEXT + ".rowid=" + FIELD_ENTITIES_LINK2TEXT + ")", null);
	    Log.d(strIdentity, "Text table, orphaned rows deleted: " + String.valueOf(rowsDeleted));
	    // Always marked successful, so endTransaction commits whatever was written.
	    _dbUpdate.setTransactionSuccessful();
	    _dbUpdate.endTransaction();
		_dbUpdate.close();
	    _dbUpdate = null;
    }

	private void loadDefaultRc(UCMobileRC rc) {
		strRcMailboxDefault = DatabaseUtils.sqlEscapeString(rc.str(R.string.IDS_MAILBOX));
	}

	public void close() {
		if(mDatabaseOpenHelper != null) {
			mDatabaseOpenHelper.close();
			mDatabaseOpenHelper = null;
		}
	}

	/**
	 * Synchronized so concurrent queries build the map only once. It returns the cached map for 20
	 * seconds. After that it reloads the string when the runtime is available, keeps the stale map
	 * when it isn't, and returns null if building throws.
	 */
	private synchronized HashMap<String, String> buildColumnMap() {
		try {
			if((_columnMap != null) && (System.currentTimeMillis() < _columnMapValid)) {
                // map is still fresh
				return _columnMap;
			}
			try {
				if(Rt.rt != null && Rt.rt.rc != null) {
					loadDefaultRc(Rt.rt.rc);
				} else
				if(_columnMap != null) {
					// reload is not possible, keep stale map
					return _columnMap;
				}
			}
			catch (Exception ex) {
				// no luck, just proceed with current values
			}
			_columnMapValid = System.currentTimeMillis() + mapLifetime;
			_columnMap = new HashMap<String, String>();
			// Each entry maps a suggestion column name to an SQL expression. The icon and
			// second-line entries are constant literals, so every row shows the same icon and
			// text.
			_columnMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1, FIELD_ENTITIES_LABEL + " AS " +
					SearchManager.SUGGEST_COLUMN_TEXT_1);
			_columnMap.put(SearchManager.SUGGEST_COLUMN_ICON_1, icoMailbox + " AS " +
					SearchManager.SUGGEST_COLUMN_ICON_1);
			_columnMap.put(SearchManager.SUGGEST_COLUMN_TEXT_2, strRcMailboxDefault + " AS " +
					SearchManager.SUGGEST_COLUMN_TEXT_2);
			// The identity serves both as the row id and as the intent data sent when a suggestion
			// is picked.
			_columnMap.put(BaseColumns._ID, FIELD_ENTITIES_IDENTITY + " AS " +
					BaseColumns._ID);
			_columnMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, FIELD_ENTITIES_IDENTITY + " AS " +
					SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
			return _columnMap;
		}
		catch (Exception e) {
			UcLog.e(strIdentity, e.toString());
			return null;
		}
	}

    /**
     * Returns a cursor already positioned on the first match, which the caller must close. It
     * returns null for null or blank input, when nothing matches, or on any exception.
     */
    public Cursor match(String criteria) {
        if(criteria == null) {
            return null;
        }
        try {
            criteria = criteria.trim();
            criteria = criteria.toLowerCase();
            if(criteria.length() == 0) {
                // empty query gives no entities suggested
                return null;
            }
            for(; criteria.indexOf("  ") >= 0; ) {
                // collapse repeated spaces
                criteria = criteria.replace("  ", " ");
            }
            // escape *, turn every word into a prefix query
            criteria = criteria.replace("*", "\\*");
            // Turns every word into a prefix term. Example: "  Jo  Sm " becomes "jo sm", then "jo*
            // sm*".
            criteria = criteria.replace(" ", "* ");
            criteria += "*";
            String[] proj = new String[] {
                    BaseColumns._ID,	// id field of the table. Number string actually
                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                    SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_ICON_1,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
            };
            String[] selArgs = new String[] {criteria};
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            // Joins each text row to the entity that links to it by rowid.
            builder.setTables(TABLE_ENTITIESTEXT + " INNER JOIN " + TABLE_ENTITIES + " ON (" +
                    TABLE_ENTITIESTEXT + ".rowid = " + TABLE_ENTITIES + "." + FIELD_ENTITIES_LINK2TEXT + ")");
            builder.setProjectionMap(buildColumnMap());
            Cursor c = builder.query(mDatabaseOpenHelper.getReadableDatabase(), proj, FIELD_ENTITIESTEXT_TEXT + " MATCH ?", selArgs, null, null, null);
            if(c == null) {
                return null;
            }
            // The check moves to the first row, so a returned cursor is on row one, not before it.
            if(c.moveToFirst() == false) {
                // no items matched - close cursor and return null
                c.close();
                return null;
            }
            return c;
        }
        catch(Exception ex) {
            UcLog.e(strIdentity, "Ex: " + ex.toString());
            return null;
        }
    }

    // opens and (re)creates the search database
    private static class DbOpenHelper extends SQLiteOpenHelper {
        /**
         * Holds the database passed to the helper callbacks, so drop and close can use it.
         */
        private SQLiteDatabase _database = null;

        DbOpenHelper(Context context)
        {
            super(context, DATABASE_NAME,	null, DATABASE_VERSION);
        }

        public void close() {
            try {
                if(_database != null) {
	                _database.close();
                }
            }
            catch(Exception ex) {
            }
            super.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // The UNIQUE constraints allow one row per identity and one entity per text row. The
            // FTS3 table's implicit rowid is the link target.
            _database = db;
            _database.execSQL("CREATE TABLE " + TABLE_ENTITIES + " (" +
                    FIELD_ENTITIES_IDENTITY + " TEXT UNIQUE," +
                    FIELD_ENTITIES_LABEL + " TEXT," +
                    FIELD_ENTITIES_TIMESTAMP + " INTEGER," +
                    FIELD_ENTITIES_LINK2TEXT + " INTEGER UNIQUE" +
            ");");
            // full-text search table
            _database.execSQL("CREATE VIRTUAL TABLE " + TABLE_ENTITIESTEXT + " USING fts3 (" +
                    FIELD_ENTITIESTEXT_TEXT + ");"
            );
        }

	    public void drop() {
		    UcLog.w(strIdentity, "Dropping tables if any");
		    // Acts only after a callback has set _database.
		    if(_database != null) {
			    _database.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTITIES);
			    _database.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTITIESTEXT);
		    }
	    }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            _database = db;
            UcLog.w(strIdentity, "Downgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            drop();
            onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            _database = db;
            UcLog.w(strIdentity, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            drop();
            onCreate(db);
        }
    }
}

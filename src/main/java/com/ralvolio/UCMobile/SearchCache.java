/*
 * Collects identity and title pairs from callers and writes them, in the background, to the search
 * database. Update calls put one pending entity per identity into a shared map. The thread started
 * by the constructor drains that map in batches of up to 50 into one SearchDb transaction,
 * recycles the written Entity objects through a pool, and closes the database after three idle
 * minutes. The login and logout calls bracket sessions, and a count of effective sessions decides
 * when updates pause and when the whole cache shuts down.
 */
package com.ralvolio.UCMobile;

import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;

import java.util.HashMap;
import java.util.Vector;

public class SearchCache {
	// a login counts as effective after 15 minutes or 50 updates since that login
	private final static long EFFECTIVE_LOGIN_MIN_RUN_TIME = 1000L*60*15;	// Fifteen minutes
	private final static long EFFECTIVE_LOGIN_MIN_UPDATES_COUNT = 50;
	
	/**
	 * Pending writes keyed by identity string, one entity per identity. Producers and the worker
	 * both lock on this map itself.
	 */
	private HashMap<String, SearchDb.Entity> searchEntities = new HashMap<String, SearchDb.Entity>();
	/**
	 * Entity objects already written to the database, reused by createEntityObject and trimmed by
	 * the worker while idle.
	 */
	private Vector<SearchDb.Entity> searchEntitiesObjPool = new Vector<SearchDb.Entity>();
	private final static String strIdentity = "SearchCache";
    /**
     * Used as a set of identities already accepted during the current login, so each identity
     * counts once toward lastLoginUpdatesCount. It is cleared on logout.
     */
    private HashMap<String, String> processedMailboxes = new HashMap<String, String>();
    private volatile boolean shutdown = false;
    private volatile long loginNumber = 0;
	/**
	 * Number of logouts that qualified as effective. A forced login resets it to 0.
	 */
	private volatile long effectiveLoginNumber = 0;
    private volatile long lastLoginTime = 0;
    private volatile boolean loggedIn = false;
    private volatile long lastLoginUpdatesCount = 0;
    /**
     * Set only by a login that finds exactly two effective logins, and cleared by the next login.
     * While set, update calls drop their input.
     */
    private volatile boolean pause = false;
    private Rt rt;
	
	/**
	 * The worker thread starts right away and runs until the shutdown flag is seen or an exception
	 * ends its loop.
	 */
	public SearchCache(Rt rt) {
		this.rt = rt;
		UcLog.init(rt, "iLinkPro");
		UcLog.d(strIdentity, "Created");
		new Thread() {
			public void run() {
				UncaughtExHandler.set(SearchCache.this.rt);
				loopUpdateSearchItems();
				UcLog.d(strIdentity, "Thread stopped");
			}
		}.start();
	}

    /**
     * Trace without a reset, counting effective logins: at 0 and 1 updates run, at 2 updates are
     * paused, at 3 they run again, and at 4 the cache shuts down and false is returned. A paused
     * session can still become effective by time.
     */
    public boolean login(boolean forceResetFirst) {
        // actual database update happens asynchronously
        if(shutdown) {
            UcLog.w(strIdentity, "login() In shutdown state");
            return false;
        }
        // Returns before touching the counters, so the login time and update count of the running
        // session stay as they are.
        if(loggedIn) {
            UcLog.w(strIdentity, "login() Already logged in");
            return true;
        }
        pause = false;
        ++loginNumber;
        lastLoginTime = System.currentTimeMillis();
        lastLoginUpdatesCount = 0;
        // Zeroing the count restarts the pause and shutdown thresholds.
        if(forceResetFirst) {
            UcLog.d(strIdentity, "login() rebuild");
            // proceed from scratch
            effectiveLoginNumber = 0;
        }
        else {
            UcLog.d(strIdentity, "login() effective login count " + String.valueOf(effectiveLoginNumber));
            // pause updates after 2 effective logins, stop after 4
            if(effectiveLoginNumber == 2) {
                pause = true;
            }
            else {
                if(effectiveLoginNumber == 4) {
                    UcLog.i(strIdentity, "login() Max effective login count reached, exiting...");
	                shutdown();
                    return false;
                }
            }
        }
        loggedIn = true;
        return true;
    }

    /**
     * Decides whether the session just ended counts as effective. Only the first call after a
     * login does anything.
     */
    public void logout() {
	    // not shutdown, just freeze
        if(shutdown) {
            return;
        }
        // Only the first logout after a login is counted; repeated calls return early.
        if(loggedIn == false) {
            return;
        }
        loggedIn = false;

        boolean effectiveLogin = false;
        // Clearing lets the next login accept and count the same identities again.
        synchronized(processedMailboxes) {
            processedMailboxes.clear();
        }
	    // The update count is checked first, and time only when it is below 50. Example: login at
	    // T and logout at T+16 min with 10 updates counts by time; logout at T+5 min with 10
	    // updates does not count.
	    if(lastLoginUpdatesCount >= EFFECTIVE_LOGIN_MIN_UPDATES_COUNT) {
            effectiveLogin = true;
            UcLog.d(strIdentity, "logout() +1 e.l.c., updates: " + String.valueOf(lastLoginUpdatesCount));
        }
        else if(System.currentTimeMillis() > (lastLoginTime + EFFECTIVE_LOGIN_MIN_RUN_TIME)) {
            effectiveLogin = true;
            UcLog.d(strIdentity, "logout() +1 e.l.c., by time");
        }
        else {
            UcLog.d(strIdentity, "logout() unchanged e.l.c.");
        }
        if(effectiveLogin) {
            ++effectiveLoginNumber;
        }
    }

    /**
     * Only sets the flag. The worker notices it at its next check, which can be up to 30 seconds
     * later, and then finishes and closes the database in its finally block.
     */
    public void shutdown() {
	    // stop everything
        if(shutdown) {
            return;
        }
        UcLog.d(strIdentity, "shutdown()");
        shutdown = true;
    }

	public void updateSearchCacheWithMailbox(long identity, String title) {
		// Converts the number to its decimal string so both overloads share the same keys.
		updateSearchCacheWithMailbox(String.valueOf(identity), title);
	}

	/**
	 * A later call for an identity already accepted in this login is ignored, even with a new
	 * title.
	 */
	public void updateSearchCacheWithMailbox(String identity, String title) {
	    // we'll collect small batches of items in searchEntities and update the database
	    // asynchronously once more entities are gathered
        if(pause || shutdown) {
            return;
        }
        synchronized(processedMailboxes) {
            if(processedMailboxes.containsKey(identity) == true) {
                return;
            }
            processedMailboxes.put(identity, identity);
            ++lastLoginUpdatesCount;
        }
		synchronized(searchEntities) {
            // An entry can still be pending from an earlier login, because logout clears
            // processedMailboxes while the worker may not have drained the map yet. The newest
            // title replaces the old one.
            if(searchEntities.containsKey(identity) == true) {
                searchEntities.get(identity).update(title);
            } else {
                searchEntities.put(identity, createEntityObject(identity, title));
            }
        }
    }
	
	private SearchDb.Entity createEntityObject(String identity, String title) {
		// An unlocked emptiness check skips the lock when the pool is empty. The locked recheck
		// guards against another thread emptying it in between. Taking from the end avoids
		// shifting elements.
		if(searchEntitiesObjPool.isEmpty() == false) {
			synchronized(searchEntitiesObjPool) {
				if(searchEntitiesObjPool.isEmpty() == false) {
					return searchEntitiesObjPool.remove(searchEntitiesObjPool.size() - 1).init(identity, title);
				}
			}
		}
		return new SearchDb.Entity(identity, title);
	}
	
	
    /**
     * Each cycle waits idle until entries exist, waits 30 seconds more to gather a larger batch,
     * opens the database if it is closed, begins a transaction, writes batches until the map is
     * empty, and commits with age cleanup.
     */
    private void loopUpdateSearchItems() {
		// thread that updates database once items to update are available
        Vector<SearchDb.Entity> entities = new Vector<SearchDb.Entity>();
        Vector<String> identities = new Vector<String>();
		SearchDb db = null;
		long dbCleanupTime = 0;
        try {
			for (; shutdown == false; ) {
				// sleep first to allow effective index updates
	            while(searchEntities.isEmpty()) {
					// close after 3 mins of inactivity
					if(db != null && System.currentTimeMillis() > dbCleanupTime) {
						db.close();
						db = null;
					}
	                Thread.sleep(1000L*30);
					if(shutdown) {
						break;
					}
					// maximise reuse by requesting slower trim on quite large lists
					synchronized (searchEntitiesObjPool) {
						// More than 100 pooled objects lose 10 per tick, 21 to 100 lose 1, and 20
						// or fewer are kept. Example: 150 becomes 140, and 25 becomes 24.
						if(searchEntitiesObjPool.size() > 100) {
							// huge list, trim faster
							for (int removed = 0; removed < 10; removed++) {
								searchEntitiesObjPool.removeElementAt(searchEntitiesObjPool.size() - 1);
							}
						} else
						if(searchEntitiesObjPool.size() > 20) {
							searchEntitiesObjPool.removeElementAt(searchEntitiesObjPool.size() - 1);
						}
					}
				}
				// small initial delay to let the cache gather some data
                Thread.sleep(1000L*30);
				if(shutdown) {
					break;
				}
				if(db == null) {
					SearchDb dbNew = new SearchDb(rt);
					// short delay after opening the database
					try {
						Thread.sleep(100);
					} finally {
						// The assignment sits in finally so that an interrupted sleep still leaves
						// the opened database in db for the finally block to close.
						db = dbNew;
					}
				}
				if(shutdown) {
					break;
				}
				// Opens the transaction that updateFinish or the finally block's updateFinishSafe
				// must close.
				db.updatePrepare();
				Thread.sleep(200);
                // full stop requested
                if(shutdown) {
                    break;
                }
	            // Keeps draining until the map is empty, including entries added while earlier
	            // batches were being written.
	            while(searchEntities.isEmpty() == false) {
					// search entities may come from different threads
	                synchronized(searchEntities) {
	                    for(String id : searchEntities.keySet()) {
		                    identities.add(id);
	                        entities.add(searchEntities.get(id));
		                    // limit batch size
		                    if(identities.size() >= 50) {
			                    break;
		                    }
	                    }
	                    // Keys are removed after the keySet loop, because removing inside it would
	                    // throw ConcurrentModificationException.
	                    for(String id : identities) {
	                        searchEntities.remove(id);
	                    }
                    }
		            identities.clear();
		            // Database writes happen outside the lock, so producers are not blocked during
		            // disk work.
		            for (int e = 0; e < entities.size(); e++) {
			            SearchDb.Entity en = entities.elementAt(e);
			            db.updateEntity(en.identity, en.title);
		            }
					if(shutdown) {
						break;
					}
					Thread.sleep(200);
                    if (shutdown) {
                        break;
                    }
                    // recycle processed entity objects
		            synchronized(searchEntitiesObjPool) {
			            searchEntitiesObjPool.addAll(entities);
		            }
					if(shutdown) {
						break;
					}
                    Thread.sleep(200);
					entities.clear();
				}
				// Commits the batches and deletes aged rows. The close deadline is then set three
				// minutes ahead.
				db.updateFinish(true);
				// close the database after 3 minutes without updates
				dbCleanupTime = System.currentTimeMillis() + 1000L*60*3;
            }
        }
        catch(Exception e) {
			// Any exception, including an interrupted sleep, sets shutdown, so later logins and
			// updates are refused.
			UcLog.e(strIdentity, "loopUpdateSearchItems() " + e.toString());
			shutdown = true;
        }
	    finally {
	        identities.clear();
		    entities.clear();
			if(db != null) {
				try {
					// Does nothing when no transaction is open. Otherwise it commits what was
					// written so far, without the age-based delete.
					db.updateFinishSafe(false);
				}
				catch(Exception e) {}
				try {
					db.close();
				}
				catch(Exception e) {}
		    }
	    }
    }
}

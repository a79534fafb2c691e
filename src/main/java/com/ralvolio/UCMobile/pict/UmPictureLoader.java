/*
 * Loads user pictures for mailboxes and contacts at a fixed set of pixel sizes. It keeps them in
 * an in-memory bitmap map, a SQLite table of image bytes with time marks, and a queue of HTTP
 * requests that one background thread, started in the constructor, works through. A caller of
 * getImage or getImageSized gets whatever bitmap is already at hand, from memory and then from the
 * table, or a rendered placeholder, and may have a request queued; the download later stores the
 * bytes, refreshes memory and calls each attached consumer. Access and request times are gathered
 * in two maps under dbAccessLock and written to the table by flush. Requests for the same key
 * share one queue entry through a chain of nested requests.
 */
package com.ralvolio.UCMobile.pict;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;
import com.ralvolio.UCMobile.ui.Ui;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class UmPictureLoader
{
	/**
	 * Limit on entries in cacheImages; the background thread trims the map down to this size when
	 * the queue is empty.
	 */
	private static final int MAX_CACHE_CAPACITY = 100;
	/**
	 * Starting usage count of a memory entry: each hit adds USAGE_COUNTER_INC_DELTA and each
	 * trimming sweep subtracts USAGE_COUNTER_DEC_DELTA, and entries at zero or below are the ones
	 * evicted.
	 */
	private static final int USAGE_COUNTER_INIT_VALUE = 2;
	private static final int USAGE_COUNTER_DEC_DELTA = 1;
	private static final int USAGE_COUNTER_INC_DELTA = USAGE_COUNTER_DEC_DELTA;

	/**
	 * Upper bound in bytes on a downloaded image, 51200; larger responses are dropped.
	 */
	public static final long MAX_IMG_SIZE = 50 * 1024;

	public static final int ENTITYKIND_MAILBOX = 1;
	public static final int ENTITYKIND_CONTACT = 2;

	public static final int MODE_PREFETCH = 1; // only retrieve from server
	public static final int MODE_REGULAR = 2; // regular
	/**
	 * Reads only memory and the table, since bAllowDownload is false and no server request is
	 * queued.
	 */
	public static final int MODE_LOCAL_ONLY = 3;

	private static final String TAG = "UmPictureLoader";

	/**
	 * Image id of a marker row whose img_updated and img_lastuse columns hold the time of the last
	 * flush to the table.
	 */
	private static final String SPECIAL_ID_LAST_DB_UPDATE = "last_db_update";

	/**
	 * Minimum gap before the server is asked again for a picture that is missing or was just
	 * requested.
	 */
	private static long RETRY_TIMEOUT = 2 * 60 * 1000; // 2 minutes
	/**
	 * Age after which a decoded stored picture is requested again.
	 */
	private static long VALIDITY_TIMEOUT = 60 * 60 * 1000; // 1 hour
	private static long FLUSH_DELAY = 30 * 60 * 1000; // 30 minutes

	public interface IUserpicRenderer
	{
		Bitmap render(int size, int color, String text);
	}

	/**
	 * Pending last-use times per composite key, written to img_lastuse by flush.
	 */
	private HashMap<String, Long> lastAccessCache = new HashMap<String, Long>();
	/**
	 * Pending server-request times per composite key, written to img_updated by flush and removed
	 * by storeImage once fresh data is in the table.
	 */
	private HashMap<String, Long> lastRequestTimeCache = new HashMap<String, Long>();
	private long lastFlush = 0;

	/**
	 * Decoded bitmaps by composite key, guarded by synchronizing on the map itself.
	 */
	private HashMap<String, CachedImage> cacheImages = new HashMap<String, CachedImage>(MAX_CACHE_CAPACITY + 5);

	private DBHelper helper = null;
	private SQLiteDatabase db;
	private String tableName;

	private float scalingFactor;
	private int defaultPictureSize;

	private IUserpicRenderer renderer = null;
 	/**
 	 * Placeholder bitmaps keyed by size and name, built by the renderer and kept for the loader's
 	 * lifetime.
 	 */
 	private HashMap<String, Bitmap> renderCache = new HashMap<String, Bitmap>();
	private static HashMap<String, Integer> renderColors = null;

	private String serverUri = null;

	private volatile boolean stopped = false;
	private volatile boolean paused = false;

	private Object queueAccessLock = new Object();
	/**
	 * Head of a singly linked queue through nextInQueue; the background thread takes requests from
	 * the head.
	 */
	private RequestMetadata queue = null;

	private long serverRequestNumber = 0;

	private static final String FIELD_S_IMAGE_ID = "img_id";
	private static final String FIELD_D_IMAGE_DATA = "img_data";
	private static final String FIELD_L_IMAGE_TIME = "img_time";
	private static final String FIELD_L_IMAGE_LAST_UPDATE = "img_updated";
	private static final String FIELD_L_IMAGE_LAST_USE = "img_lastuse";

	/**
	 * Guards the table and both pending time maps; being public, code outside the class can
	 * synchronize on it as well.
	 */
	public Object dbAccessLock = new Object();

	public interface IUmPicureConsumer
	{
		void onPicture(UmPictureLoader ld, int entityKind, String entityId, Bitmap bmp, Object tag1, Object tag2);
	}

	/**
	 * DBHelper has version 1 with empty onCreate and onUpgrade, so the table is created by
	 * checkCreateTable in the constructor; the helper is kept so stop can close it with the
	 * database.
	 */
	public static UmPictureLoader create(Context ctx, String dbName, String tableName, String serverUri, int defaultPictureSize, float scalingFactor)
	{
		final DBHelper helper = new DBHelper(ctx, dbName);
		final SQLiteDatabase db = helper.getWritableDatabase();

		UmPictureLoader ret = new UmPictureLoader(db, tableName, serverUri, defaultPictureSize, scalingFactor);
		ret.helper = helper;
		return ret;
	}

	private UmPictureLoader(SQLiteDatabase db, String tableName, String serverUri, int defaultPictureSize, float scalingFactor)
	{
		this.db = db;
		this.tableName = tableName;
		this.scalingFactor = scalingFactor;

		// The size is scaled to pixels and snapped to a supported step, e.g. 40 × 1.5 = 60 gives
		// 64.
		this.defaultPictureSize = calculateValidUserpicSize((int) (defaultPictureSize * scalingFactor));

		// Runs before the thread starts, so the table and its marker row exist before the first
		// download is stored.
		checkCreateTable();
		this.serverUri = serverUri;

		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Polls the queue every 600 ms when it is empty. With true, the memory-cache
				// trimming pass runs after each idle poll.
				threadProc(600, true);
			}
		});

		t.setName("Pic.Loader");
		t.start();
	}

	public void setRenderer(IUserpicRenderer r)
	{
		this.renderer = r;
	}

	/**
	 * Stamps the marker row with the current time in both time columns; flush calls it after
	 * writing pending times.
	 */
	private void setLastDbUpdate()
	{
		final long d = System.currentTimeMillis();
		final String s = String.valueOf(d);
		final String cmd = "UPDATE " + tableName + " SET " + FIELD_L_IMAGE_LAST_UPDATE + "=" + s + "," + FIELD_L_IMAGE_LAST_USE + "=" + s +
				" WHERE " + FIELD_S_IMAGE_ID + "='" + SPECIAL_ID_LAST_DB_UPDATE + "'";

		db.execSQL(cmd);
	}

	/**
	 * A missing marker row, read as 0, is added by insertParamLastUpdate. Otherwise rows whose
	 * last use is more than one hour ahead of the clock are deleted, and last-update marks more
	 * than an hour ahead are set to two validity timeouts in the past, so those pictures count as
	 * stale and are requested again. Example: with now = T, a mark of T + 5000000 exceeds T +
	 * 3600000 and becomes T − 7200000.
	 */
	private void checkDbTimeMarksConsistency()
	{
		final String cmd = "SELECT " + FIELD_L_IMAGE_LAST_UPDATE + " FROM " + tableName + " WHERE " + FIELD_S_IMAGE_ID + "='" + SPECIAL_ID_LAST_DB_UPDATE + "'";
		final Cursor crs = db.rawQuery(cmd, null);
		long val = 0;
		if (crs.moveToFirst())
		{
			final int index = 0;
			val = crs.getLong(index);
		}
		crs.close();

		if (val == 0) // no param record
			insertParamLastUpdate();
		else
		{
			final long timeLimit1 = System.currentTimeMillis() + 3600 * 1000;
			final String cmd1 = "DELETE FROM " + tableName + " WHERE " + FIELD_L_IMAGE_LAST_USE + ">" + String.valueOf(timeLimit1);
			db.execSQL(cmd1);

			// fix last update if needed
			final long timeLimit2 = System.currentTimeMillis() - VALIDITY_TIMEOUT * 2;
			final String cmd2 = "UPDATE " + tableName + " SET " + FIELD_L_IMAGE_LAST_UPDATE + "=" + String.valueOf(timeLimit2) +
					" WHERE " + FIELD_L_IMAGE_LAST_UPDATE + ">" + String.valueOf(timeLimit1);

			db.execSQL(cmd2);
		}
	}

	/**
	 * Creates the cache table keyed by image id, then repairs its time marks.
	 */
	private void checkCreateTable()
	{
		{
			final String cmd = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + FIELD_S_IMAGE_ID + " TEXT," + FIELD_D_IMAGE_DATA + " BLOB," + FIELD_L_IMAGE_TIME
					+ " INTEGER," + FIELD_L_IMAGE_LAST_UPDATE + " INTEGER," + FIELD_L_IMAGE_LAST_USE + " INTEGER," + " PRIMARY KEY (" + FIELD_S_IMAGE_ID + "))";

			db.execSQL(cmd);
		}

		checkDbTimeMarksConsistency();
	}

	/**
	 * Adds the marker row with no image data; dropCache needs it again after deleting every row.
	 */
	private void insertParamLastUpdate()
	{
		final long d = System.currentTimeMillis();
		final String s = String.valueOf(d);
		final String cmd = "INSERT INTO " + tableName + "(" + FIELD_S_IMAGE_ID + "," + FIELD_L_IMAGE_LAST_UPDATE + "," + FIELD_L_IMAGE_LAST_USE + ")" +
				"VALUES('" + SPECIAL_ID_LAST_DB_UPDATE + "'," + s + "," + s + ")";

		db.execSQL(cmd);
	}

	/**
	 * Drops all the data from cache table
	 */
	public void dropCache()
	{
		// The pending times are discarded rather than written, since every row they refer to is
		// deleted below.
		synchronized (dbAccessLock)
		{
			lastAccessCache.clear();
			lastRequestTimeCache.clear();
			db.execSQL("DELETE FROM " + tableName);
			insertParamLastUpdate();
			lastFlush = System.currentTimeMillis();
		}
	}

	/**
	 * Inserts or updates the row for id with the bytes, the server file time and the current time
	 * as last update. The rowid lookup picks the path, with 0 taken to mean no row exists. Null
	 * data is refused with false and nothing is written.
	 */
	private boolean storeImage(String id, byte[] data, long fileTime)
	{
		if (data == null)
		{
			UcLog.e(TAG, "setImage() Null-data for " + id);
			return false;
		}

		final long now = System.currentTimeMillis();
		final ContentValues values = new ContentValues();
		values.put(FIELD_D_IMAGE_DATA, data);
		values.put(FIELD_L_IMAGE_TIME, fileTime);
		values.put(FIELD_L_IMAGE_LAST_UPDATE, now);

		final String cond = FIELD_S_IMAGE_ID + "=?";
		synchronized (dbAccessLock)
		{
			final Cursor crs = db.query(tableName, fieldlistRowid, cond, new String[] { id }, null, null, null);
			long rowId = 0;
			if (crs.moveToFirst())
				rowId = crs.getLong(0);

			crs.close();

			if (rowId == 0) // new object
			{
				values.put(FIELD_S_IMAGE_ID, id); // only do it at new entity id insert
				db.insert(tableName, null, values);
			}
			else
				db.update(tableName, values, "rowid=" + String.valueOf(rowId), null);// existing object

			// remove from "request updated" cache because it's already fresh in db from this update
			lastRequestTimeCache.remove(id);
		}

		UcLog.d(TAG, "setImage() Image added for " + id + " (" + String.valueOf(data.length) + " bytes)");
		return true;
	}

	/**
	 * Flushes only when more than FLUSH_DELAY has passed since the last flush; e.g. with lastFlush
	 * at 1000000 ms, the next flush comes only after 2800000 ms.
	 */
	private void flushConditioned()
	{
		long nextRequested = lastFlush + FLUSH_DELAY;
		if (System.currentTimeMillis() > nextRequested)
			flush();
	}

	/**
	 * First pass writes each pending last-use time, together with its pending request time if
	 * there is one, by update, and inserts a bare row when no row has that id. Request times with
	 * no access time are then written alone in a second pass, both maps are cleared and the marker
	 * row is stamped. lastFlush is reset even when nothing is pending.
	 */
	public void flush()
	{
		synchronized (dbAccessLock)
		{
			lastFlush = System.currentTimeMillis();
			if (lastAccessCache.size() + lastRequestTimeCache.size() > 0)
			{
				for (String id : lastAccessCache.keySet())
				{
					Long utc = lastAccessCache.get(id);
					final Long utcLastUpdate = lastRequestTimeCache.get(id);

					final ContentValues values = new ContentValues();
					values.put(FIELD_L_IMAGE_LAST_USE, utc.longValue());

					if (utcLastUpdate != null)
					{
						values.put(FIELD_L_IMAGE_LAST_UPDATE, utcLastUpdate.longValue());
						// Removing the key here keeps it out of the second pass below.
						lastRequestTimeCache.remove(id);
					}

					final long nRows = db.update(tableName, values, FIELD_S_IMAGE_ID + "=?", new String[] { id });
					if (nRows == 0)
					{
						values.put(FIELD_S_IMAGE_ID, id);
						db.insert(tableName, null, values);
					}
				}

				lastAccessCache.clear();

				for (String id : lastRequestTimeCache.keySet()) // process remaining so it couldn't influence main cycle
				{
					final Long utcLastUpdate = lastRequestTimeCache.get(id);

					final ContentValues values = new ContentValues();
					values.put(FIELD_L_IMAGE_LAST_UPDATE, utcLastUpdate.longValue());

					final long nRows = db.update(tableName, values, FIELD_S_IMAGE_ID + "=?", new String[] { id });
					if (nRows == 0)
					{
						values.put(FIELD_S_IMAGE_ID, id);
						db.insert(tableName, null, values);
					}
				}

				lastRequestTimeCache.clear();

				setLastDbUpdate();
			}
		}
	}

	/**
	 * While paused, the background thread sleeps instead of taking requests, and queued requests
	 * stay in place.
	 */
	public void setPause(boolean p)
	{
		paused = p;
	}

	public boolean isPaused()
	{
		return paused;
	}

	/**
	 * Sets stopped at once, so new lookups return null and the loader thread leaves at its next
	 * check. A separate thread then flushes, closes the database and helper, and clears the queue.
	 * A second call returns immediately.
	 */
	public void stop()
	{
		if (stopped)
			return;

		UcLog.i(TAG, "Stop!");
		stopped = true;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				UncaughtExHandler.set(null);

				synchronized (dbAccessLock)
				{
					// flush takes dbAccessLock again; Java monitors are reentrant, so the nested
					// lock is held by the same thread.
					flush();
					if (helper != null)
					{
						db.close();
						db = null;
						helper.close();
						helper = null;
					}
				}

				synchronized (queueAccessLock)
				{
					// Requests still queued are dropped without calling their consumers.
					queue = null;
				}
			}
		}).start();
	}

	/**
	 * Projection used by storeImage to find the rowid of an existing row.
	 */
	private static final String[] fieldlistRowid = { "rowid" };

	/**
	 * The rowid plus every column; getImageInt reads the columns it needs by name.
	 */
	private static final String[] columnsAll = { "rowid", "*" };

	/**
	 * Key used both in memory and as the table id. Example: kind 2, id "abc" and size 64 give
	 * "2IabcS64".
	 */
	private static String getCompositeKey(int entityKind, String entityId, int size)
	{
		final StringBuilder sb = new StringBuilder(75);
		sb.append(entityKind);
		sb.append('I');
		sb.append(entityId);
		sb.append('S');
		sb.append(size);

		return sb.toString();
	}

	/**
	 * While not paused, takes the queue head and downloads it, numbering each request. When the
	 * queue is empty, sleeps for sleepPeriodMs and, if checkCachedByMemory is set, trims
	 * cacheImages. While paused, it only sleeps. An interrupt ends the thread.
	 */
	private void threadProc(long sleepPeriodMs, boolean checkCachedByMemory)
	{
		UcLog.i(TAG, "Thread started, param " + String.valueOf(sleepPeriodMs));

		UncaughtExHandler.set(null);

		while (true)
		{
			try
			{
				// A stopped loader gets past this check even while paused, so it can leave the
				// loop.
				if ((!paused) || stopped)
				{
					if (stopped)
						break;

					RequestMetadata req = null;
					synchronized (queueAccessLock)
					{
						if (queue != null)
						{
							req = queue;
							// Detaching only the head; its nested requests travel with it to the
							// download.
							queue = queue.nextInQueue;
						}
					}

					if (req != null)
					{
						if (stopped)
							break;

						downloadImageSimple(req, ++serverRequestNumber);
					}
					else
					{
						Thread.sleep(sleepPeriodMs);

						if (checkCachedByMemory)
						{
							// Removes entries whose usage count is at or below zero until the map
							// is back to MAX_CACHE_CAPACITY. If none qualify, every count drops by
							// one per sweep until some reach zero. Example: 103 entries all at 2
							// need two sweeps to reach 0, and then 3 of them are removed.
							synchronized (cacheImages)
							{
								Vector<String> vcRemove = null;
								while (cacheImages.size() > MAX_CACHE_CAPACITY)
								{
									if ((vcRemove == null) || (vcRemove.size() == 0))
									{
										for (String k : cacheImages.keySet())
										{
											CachedImage data = cacheImages.get(k);
											if (data.usageCounter <= 0)
											{
												if (vcRemove == null)
													vcRemove = new Vector<String>(MAX_CACHE_CAPACITY);

												vcRemove.add(k);
											}
										}
									}

									if ((vcRemove != null) && (vcRemove.size() > 0))
									{
										for (int i = 0; i < vcRemove.size(); i++)
										{
											String key = vcRemove.get(i);
											cacheImages.remove(key);
											UcLog.d(TAG, "Removed from memory cache: " + key);

											if (cacheImages.size() <= MAX_CACHE_CAPACITY)
												break;
										}

										if (cacheImages.size() <= MAX_CACHE_CAPACITY)
											break;

										vcRemove.clear();
									}

									if (vcRemove == null)
										vcRemove = new Vector<String>(MAX_CACHE_CAPACITY);

									// Sweeps repeat until at least one entry reaches zero, so the
									// next pass of the outer loop has a key to remove.
									while (vcRemove.size() < 1)
									{
										for (String key : cacheImages.keySet())
										{
											CachedImage obj = cacheImages.get(key);
											obj.usageCounter -= USAGE_COUNTER_DEC_DELTA;
											if (obj.usageCounter <= 0)
												vcRemove.add(key);
										}
									}
								}
							}
						}
					}
				}
				else
					Thread.sleep(sleepPeriodMs);
			}
			catch (InterruptedException e)
			{
				return;
			}

			if (stopped)
				break;
		}

		UcLog.i(TAG, "Thread exit, param " + String.valueOf(sleepPeriodMs));
	}

	/**
	 * One pending download: its composite key, target URI and consumer. nextInQueue links queue
	 * entries, while nestedRequest chains further callers for the same key, who are called by the
	 * same download after the queued entry itself.
	 */
	private static class RequestMetadata
	{
		public String imageId, entityId, uri;
		public int entityKind;
		public IUmPicureConsumer consumer;
		public RequestMetadata nestedRequest = null, nextInQueue = null;
		public Object tag1, tag2;

		RequestMetadata(String id, int kind, String entityId)
		{
			this.imageId = id;
			this.entityKind = kind;
			this.entityId = entityId;
		}
	}

	/**
	 * Passes no name for a placeholder, so a picture that is not yet available comes back as null.
	 */
	public Bitmap getImage(String mbxId, int entityKind, String entityId, int mode, boolean set1, IUmPicureConsumer callbackObject, Object tag1, Object tag2)
	{
		return getImage(mbxId, entityKind, entityId, null, mode, set1, callbackObject, tag1, tag2);
	}

	/**
	 * Looks up at the default size set in the constructor; any exception is logged and gives null.
	 */
	public Bitmap getImage(
			String mbxId,
			int entityKind,
			String entityId,
			String nameForDefaultRender,
			int mode,
			boolean isOpenEmailPage,
			IUmPicureConsumer callbackObject,
			Object tag1,
			Object tag2)
	{
		try
		{
			return getImageInt(mbxId, entityKind, entityId, nameForDefaultRender, defaultPictureSize, mode, isOpenEmailPage, callbackObject, tag1, tag2);
		}
		catch (Exception e)
		{
			UcLog.e(TAG, e.toString());
		}

		return null;
	}

	/**
	 * Passes no name for a placeholder to the fuller overload.
	 */
	public Bitmap getImageSized(
			String mbxId,
			int entityKind,
			String entityId,
			int size,
			int mode,
			boolean isOpenEmailPage,
			IUmPicureConsumer callbackObject,
			Object tag1,
			Object tag2)
	{
		return getImageSized(mbxId, entityKind, entityId, null, size, mode, isOpenEmailPage, callbackObject, tag1, tag2);
	}

	/**
	 * The size is given unscaled and is multiplied by scalingFactor before getImageInt snaps it to
	 * a step.
	 */
	public Bitmap getImageSized(
			String mbxId,
			int entityKind,
			String entityId,
			String nameForDefaultRender,
			int size,
			int mode,
			boolean isOpenEmailPage,
			IUmPicureConsumer callbackObject,
			Object tag1,
			Object tag2)
	{
		try
		{
			return getImageInt(mbxId, entityKind, entityId, nameForDefaultRender, (int) (scalingFactor * size), mode, isOpenEmailPage, callbackObject, tag1, tag2);
		}
		catch (Exception e)
		{
			UcLog.ex(e);
		}

		return null;
	}

	/**
	 * Adds req to the nested chain of a queued request with the same key, so it is called when
	 * that download finishes; if no such request is queued, req is not kept and its consumer is
	 * not called.
	 */
	private void attachRequest(RequestMetadata req)
	{
		synchronized (queueAccessLock)
		{
			RequestMetadata request = queue;
			while (request != null)
			{
				if (request.imageId.equals(req.imageId))
				{
					req.nestedRequest = request.nestedRequest;
					request.nestedRequest = req;
					break;
				}

				request = request.nextInQueue;
			}
		}
	}

	/**
	 * Appends req to the queue tail unless a request for the same key is already queued, in which
	 * case req joins that request's nested chain. With withQueueOptimization the existing request
	 * is also moved to the head. Example: queue A→B→C and a new request for C with optimization
	 * give C→A→B, with the new request nested under C.
	 */
	private void scheduleRequest(RequestMetadata req, boolean withQueueOptimization)
	{
		synchronized (queueAccessLock)
		{
			if (queue != null)
			{
				RequestMetadata prevRequest = null;
				RequestMetadata request = queue;
				while (request != null)
				{
					if (request.imageId.equals(req.imageId))
					{
						if (withQueueOptimization)
							if (request != queue)
							{
								prevRequest.nextInQueue = request.nextInQueue;

								request.nextInQueue = queue;
								queue = request;
							}

						req.nestedRequest = request.nestedRequest;
						request.nestedRequest = req;
						break;
					}

					prevRequest = request;
					request = request.nextInQueue;
				}

				// No match was found, so prevRequest is the tail; queue is non-null here, so
				// prevRequest was set.
				if (request == null)
					prevRequest.nextInQueue = req;
			}
			else
				queue = req;
		}
	}

	/**
	 * Resolves a picture in tiers: a memory hit raises its usage count and returns. Otherwise the
	 * table is read and the access is recorded, a server request is queued when due, and a bitmap
	 * or placeholder is returned. Returns null once stopped.
	 */
	private Bitmap getImageInt(
			String mbxId,
			int entityKind,
			String entityId,
			String nameForDefaultRender,
			int desiredSize,
			int mode,
			boolean isOpenEmailPage,
			IUmPicureConsumer callbackObject,
			Object tag1,
			Object tag2)
	{
		if (stopped)
			return null;

		final long now = System.currentTimeMillis();
		final long utcNow = now;

		// Snapping before building the key makes nearby sizes share one entry, e.g. 60 and 64 both
		// map to the key ending in S64.
		desiredSize = calculateValidUserpicSize(desiredSize);
		final String sizedId = getCompositeKey(entityKind, entityId, desiredSize);

		CachedImage objCache = null;

		synchronized (cacheImages)
		{
			objCache = cacheImages.get(sizedId);
		}

		if (objCache != null)
		{
			objCache.usageCounter += USAGE_COUNTER_INC_DELTA;
			objCache.lastUseTime = now;

			return handleRender(objCache.bmp, nameForDefaultRender, desiredSize, sizedId);
		}

		UcLog.i(TAG, "getImage " + sizedId);

		boolean jfGetRequestTurn = true;

		long imageDate2 = 0;
		byte[] imageData = null;
		Bitmap bmp = null;

		final boolean bAllowDownload = (mode != MODE_LOCAL_ONLY);

		boolean bDownloadRequested = false;
		synchronized (dbAccessLock)
		{
			if (mode == MODE_PREFETCH) // decide on a server request without loading the image
			{
				// A request recorded within RETRY_TIMEOUT suppresses a new one without reading the
				// table.
				Long lv = lastRequestTimeCache.get(sizedId);
				boolean jfProbeRequestTimeout = true;
				if (lv != null)
				{
					jfProbeRequestTimeout = now > (lv.longValue() + RETRY_TIMEOUT);
				}

				if (jfProbeRequestTimeout)
				{
					final String cmd = "SELECT " + FIELD_D_IMAGE_DATA + " IS NULL, " + FIELD_L_IMAGE_LAST_UPDATE +
							" FROM " + tableName + " WHERE " + FIELD_S_IMAGE_ID + "=?";

					final Cursor crs = db.rawQuery(cmd, new String[] { sizedId });
					if (crs.moveToFirst())
					{
						final int index = 0;
						final int jsNull = crs.getInt(index);

						final int index2 = 1;
						// Example: with RETRY_TIMEOUT of 120000 ms, a stored mark of 950000 and
						// now 1000000, 1000000 ≤ 1070000, so no request is made.
						final long prevLoadUtc = crs.getLong(index2);

						// stored record without data is not requested again; stored data only after the retry timeout
						jfProbeRequestTimeout = !(jsNull != 0 || now <= prevLoadUtc + RETRY_TIMEOUT);
					}

					crs.close();
				}

				if (jfProbeRequestTimeout && bAllowDownload)
					bDownloadRequested = true;
			}
			else
			{
				// Decodes the stored bytes; when they form a bitmap it goes into memory, and its
				// length and server file time are passed by buildRequest as CachedSize and
				// CachedTime.
				Cursor crs;
				try
				{
					final String cond = FIELD_S_IMAGE_ID + "=?";

					crs = db.query(tableName, columnsAll, cond, new String[] { sizedId }, null, null, null);

					long imageDate3 = 0;
					if (crs.moveToFirst())
					{
						final int index = crs.getColumnIndex(FIELD_D_IMAGE_DATA);
						final byte[] data = crs.getBlob(index);

						bmp = asImage(data);

						if (bmp != null)
						{
							synchronized (cacheImages)
							{
								objCache = new CachedImage(bmp);
								cacheImages.put(sizedId, objCache);
							}

							imageData = data;

							imageDate2 = crs.getLong(crs.getColumnIndex(FIELD_L_IMAGE_TIME));
						}

						imageDate3 = crs.getLong(crs.getColumnIndex(FIELD_L_IMAGE_LAST_UPDATE));
					}
					crs.close();

					// A request time not yet flushed overrides the table mark, so repeated calls
					// within the timeout don't queue again.
					Long lv = lastRequestTimeCache.get(sizedId);
					if (lv != null)
						imageDate3 = lv.longValue();

					if (bAllowDownload)
					{
						// A decoded picture is refreshed after VALIDITY_TIMEOUT and a missing one
						// retried after RETRY_TIMEOUT. Example: no bitmap, last request at 1000000
						// and now 1100000, which is not past 1120000, so no request.
						final long timeout = bmp != null ? VALIDITY_TIMEOUT : RETRY_TIMEOUT;
						jfGetRequestTurn = now > (imageDate3 + timeout);
					}
					else
						jfGetRequestTurn = false;

					if (jfGetRequestTurn)
						bDownloadRequested = true;
				}
				catch (Exception e)
				{
					// A failing query returns the placeholder without recording the access.
					return handleRender(null, nameForDefaultRender, desiredSize, sizedId);
				}
			}

			// Times are kept in memory only; flushConditioned below may write them to the table.
			lastAccessCache.put(sizedId, utcNow);

			if (bDownloadRequested)
				lastRequestTimeCache.put(sizedId, utcNow);
		}

		// With no download due but no bitmap, as in prefetch mode without a request, the caller is
		// only attached to a request already queued for the same key.
		if (bDownloadRequested || (bmp == null))
		{
			final RequestMetadata req = new RequestMetadata(sizedId, entityKind, entityId);
			req.uri = buildRequest(mbxId, entityKind, entityId, desiredSize, imageDate2, imageData != null ? imageData.length : 0);
			req.consumer = callbackObject;
			req.tag1 = tag1;
			req.tag2 = tag2;

			// isOpenEmailPage moves an already queued request for this key to the head of the
			// queue.
			if (bDownloadRequested)
				scheduleRequest(req, isOpenEmailPage);
			else
				attachRequest(req);
		}

		flushConditioned();

		bmp = handleRender(bmp, nameForDefaultRender, desiredSize, sizedId);
		return bmp;
	}

	/**
	 * Picks a color by the first character of s, which must be non-empty. Digits and listed
	 * upper-case letters map to four fixed colors, and any other character falls back to
	 * Ui.colorsSimple indexed by its code modulo the array length. The color map is built on the
	 * first call.
	 */
	public static int chooseColor(String s)
	{
		if (renderColors == null)
		{
			renderColors = new HashMap<String, Integer>();
			renderColors.put("147ADGJMPTW", 0xFF0094FF);
			renderColors.put("258BEHKNQUX", 0xFFB200FF);
			renderColors.put("369CFILORVY", 0xFFB6FF00);
			renderColors.put("0SZ?", 0xFF00FFFF);
		}

		int ret = 0;

		char c = s.charAt(0);

		for (String k : renderColors.keySet())
			if (k.indexOf(c) >= 0)
			{
				ret = renderColors.get(k).intValue();
				break;
			}

		// Zero doubles as "no group matched", since none of the four group colors is zero; e.g.
		// 'a', code 97, uses index 97 % length.
		if (ret == 0)
		{
			int index = c % Ui.colorsSimple.length;
			ret = Ui.colorsSimple[index];
		}

		return ret;
	}

	/**
	 * Snaps a size to one of seven steps, or 0 for non-positive input. The step can be below the
	 * input: 65 and 66 give 64, 100 to 150 give 128, 151 to 220 give 192, and anything above 220
	 * gives 256. Example: 140 gives 128.
	 */
	public static int calculateValidUserpicSize(int sz)
	{
		if (sz <= 0)
			return 0;

		if (sz <= 32)
			return 32;

		if (sz <= 48)
			return 48;

		if (sz <= 66)
			return 64;

		if (sz <= 99)
			return 96;

		if (sz <= 150)
			return 128;

		if (sz <= 220)
			return 192;

		return 256;
	}

	/**
	 * Returns bmp when it is present; otherwise a placeholder drawn by the renderer for the first
	 * letter of the name, cached per size and letter. With no renderer, or a null or empty name,
	 * nothing new is rendered and a missing cache entry gives null.
	 */
	private Bitmap handleRender(Bitmap bmp, String nameForDefaultRender, int desiredSize, String sizedId)
	{
		if (bmp != null)
			return bmp;

		String s = nameForDefaultRender;
		if (renderer != null)
			if (s != null && s.length() > 1)
				s = s.substring(0, 1);

		// Example: size 64 and name "Mail" with a renderer set give the key "64/M".
		final String key = String.valueOf(desiredSize) + "/" + s;
		Bitmap rendered = renderCache.get(key);

		if (rendered == null)
		{
			if (renderer != null)
				if (s != null)
					if (s.length() > 0)
					{
						final int color = chooseColor(s);
						rendered = renderer.render(desiredSize, color, s);
						renderCache.put(key, rendered);
					}
		}

		return rendered;
	}

	/**
	 * Joins the parameters with '&' when serverUri already has a '?', else starts a query with
	 * '?'. Any kind other than ENTITYKIND_MAILBOX is sent as Contact. CachedTime and CachedSize
	 * are added only when both are non-zero, that is when a decoded picture was read from the
	 * table.
	 */
	private String buildRequest(String mbxId, int entityKind, String entityId, int size, long cachedUtc, int cachedSize)
	{
		final StringBuilder sb = new StringBuilder(serverUri);
		sb.append(serverUri.contains("?") ? '&' : '?');

		final String sEntityKind = entityKind == ENTITYKIND_MAILBOX ? "Mailbox" : "Contact";
		sb.append("MbxId=");
		sb.append(mbxId);
		sb.append("&Entity=");
		sb.append(sEntityKind);
		sb.append("&EntityId=");
		sb.append(entityId);
		sb.append("&Size=");
		sb.append(size);

		if (cachedUtc != 0 && cachedSize != 0)
		{
			sb.append("&CachedTime=");
			sb.append(cachedUtc);
			sb.append("&CachedSize=");
			sb.append(cachedSize);
		}

		return sb.toString();
	}

	private void downloadImageSimple(RequestMetadata req, long requestNumber)
	{
		downloadImageSimpleOld(req, requestNumber);
	}

	/**
	 * Keeps only a 200 response of at most MAX_IMG_SIZE bytes that decodes as a bitmap and has a
	 * numeric FileTime header. It then stores the bytes, updates memory and calls each consumer in
	 * the nested chain. Any other outcome returns without calling consumers, and the recorded
	 * request time holds off a new request until its timeout.
	 */
	private void downloadImageSimpleOld(RequestMetadata req, long requestNumber)
	{
		HttpURLConnection conAtt = null;
		try
		{
			String uri = req.uri;
			if (uri.startsWith("http:")) // ssl is needed
				uri = uri.replace("http:", "https:");

			final URL webUrl = new URL(uri);

			UcLog.i(TAG, "Download: " + req.imageId);

			conAtt = (HttpURLConnection) webUrl.openConnection();
			conAtt.setDoInput(true);
			conAtt.setUseCaches(false);
			conAtt.connect();

			final int code = conAtt.getResponseCode();
			UcLog.i(TAG, "Download code: " + String.valueOf(code));

			// A 404 means the server has no picture and returns without a warning.
			if (code == 404)
				return;

			if (code != 200)
			{
				UcLog.w(TAG, "Server problem?");
				return;
			}

			final int contentLen = conAtt.getContentLength();

			if (contentLen > MAX_IMG_SIZE)
				return;

			final InputStream is = conAtt.getInputStream();
			int len;
			// With an unknown length (-1) the buffer is one byte over the limit, so a response
			// that fills it is caught as too large. Example: 51201 bytes read exceeds 51200 and is
			// dropped.
			int limit = contentLen >= 0 ? contentLen : (int) MAX_IMG_SIZE + 1;
			int psn = 0;

			byte[] imageBytes = new byte[limit];

			// Reads until exactly contentLen bytes arrive. An early end of stream discards the
			// partial data. Without a known length, the stream is read to its end within the size limit.
			while (true)
			{
				len = is.read(imageBytes, psn, limit - psn);
				if (len > 0)
					psn += len;

				if (len < 0)
				{
					if (contentLen >= 0 && psn < limit)
						return;
					break;
				}

				if (psn >= limit)
					break;
			}

			// Trims the buffer to the bytes actually read before decoding and storing.
			if (contentLen < 0)
			{
				if (psn > MAX_IMG_SIZE)
					return;
				imageBytes = Arrays.copyOf(imageBytes, psn);
			}

			final Bitmap bmp = asImage(imageBytes);
			if (bmp == null)
				return;

			long fileTime = 0;
			try
			{
				fileTime = Long.valueOf(conAtt.getHeaderField("FileTime"));
			}
			catch (Exception e)
			{
				UcLog.w(TAG, "No server file time");
				return;
			}

			// Stored under the composite key, which also clears the key's pending request time.
			storeImage(req.imageId, imageBytes, fileTime);

			// An existing entry keeps its usage count and only gets the new bitmap.
			synchronized (cacheImages)
			{
				final CachedImage objCache = cacheImages.get(req.imageId);
				if (objCache == null)
					cacheImages.put(req.imageId, new CachedImage(bmp));
				else
					objCache.bmp = bmp;
			}

			// Consumers are called on the loader thread, in chain order starting with the queued
			// request.
			RequestMetadata caller = req;
			while (caller != null)
			{
				if (caller.consumer != null)
					caller.consumer.onPicture(this, caller.entityKind, caller.entityId, bmp, caller.tag1, caller.tag2);

				caller = caller.nestedRequest;
			}
		}
		catch (Exception e)
		{
			UcLog.e(TAG, e.toString());
		}
		finally
		{
			if (conAtt != null)
				try
				{
					conAtt.disconnect();
				}
				catch (Exception e)
				{
				}
		}
	}

	/**
	 * Returns null for null, empty or undecodable data; decodeByteArray returns null for bytes it
	 * cannot decode.
	 */
	private Bitmap asImage(byte[] data)
	{
		Bitmap bmp = null;
		if (data != null)
			if (data.length != 0)
				try
				{
					bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
				catch (Exception e)
				{
				}

		return bmp;
	}

	/**
	 * Trimming uses only usageCounter; lastUseTime is set here and on memory hits.
	 */
	private static class CachedImage
	{
		public int usageCounter = USAGE_COUNTER_INIT_VALUE;
		public long lastUseTime = System.currentTimeMillis();
		public Bitmap bmp;

		CachedImage(Bitmap bmp)
		{
			this.bmp = bmp;
		}
	}

	/**
	 * Fixed schema version 1 with empty create and upgrade hooks; the table is created by
	 * checkCreateTable.
	 */
	private static class DBHelper extends SQLiteOpenHelper
	{
		DBHelper(Context ctx, String dbName)
		{
			super(ctx, dbName, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase arg0)
		{
		}

		@Override
		public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2)
		{
		}
	}
}

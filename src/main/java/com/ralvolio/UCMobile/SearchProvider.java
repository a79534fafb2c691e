package com.ralvolio.UCMobile;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * System search suggestions over the mailbox index of SearchDb. Read-only: inserts, updates and
 * deletes change nothing.
 */
public class SearchProvider extends ContentProvider
{
	private SearchDb searchDb = null;

	@Override
	public boolean onCreate()
	{
		return true;
	}

	/**
	 * Answers content://<authority>/search_suggest_query/<text>; the text is the last path segment
	 * unless it comes as the first selection argument. No match gives null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String criteria = null;
		if (selectionArgs != null && selectionArgs.length > 0)
		{
			criteria = selectionArgs[0];
		}
		else if (uri.getPathSegments().size() > 1 && SearchManager.SUGGEST_URI_PATH_QUERY.equals(uri.getPathSegments().get(0)))
		{
			criteria = uri.getLastPathSegment();
		}
		return getSearchDb().match(criteria);
	}

	private synchronized SearchDb getSearchDb()
	{
		if (searchDb == null)
		{
			searchDb = new SearchDb(getContext());
		}
		return searchDb;
	}

	@Override
	public String getType(Uri uri)
	{
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}

/*
 * Serves app files to other apps as read-only streams through a content provider whose authority
 * is the package name. dropAndRegister writes bytes into the cache directory and hands the path to
 * getUriAndRegisterPath, which stores a tag/path pair in shared preferences and returns a
 * /pre/<tag>/<name> URI. openFile resolves a URI either by mapping a /c/<name> segment into the
 * cache directory or by looking its tag up in the stored pairs, then opens the file. The
 * preference list is the state shared between the static helpers and the provider instance, so a
 * tag must be registered before its URI is opened.
 */
package com.briveza.os;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContentPublisher extends ContentProvider
{
    private static final int MATCH_CODE_CACHE = 1;
    private static final int MATCH_CODE_PREREGISTERED = 2;
    private static final int MAX_PREREGISTERED = 100;
    /**
     * The URI builders and the matcher set up in onCreate all use this value, so they agree on the
     * authority.
     */
    private static String getAuthority(Context context)
    {
        return (context.getPackageName());
    }

    private static SharedPreferences getPref(Context context)
    {
        // Mode 0 is private mode, and the file name is this class's canonical name, so every
        // caller shares one preference file.
        return (context.getSharedPreferences(ContentPublisher.class.getCanonicalName(), 0));
    }

    /**
     * Keys pathreg_0, pathreg_1 and so on are read until the first missing one, and entries
     * alternate tag then path.
     */
    private static ArrayList<String> getPathRegistrations(SharedPreferences pref)
    {
        ArrayList<String> regs = new ArrayList<String>();
        for (int i = 0; true; i++)
        {
            String v = pref.getString("pathreg_" + i, null);
            if (v == null)
            {
                break;
            }
            regs.add(v);
        }
        return (regs);
    }

    // Registrations are kept as consecutive tag/path pairs; the oldest pairs are dropped first.
    private static void setPathRegistrations(ArrayList<String> reg, SharedPreferences pref)
    {
        // With a cap of 100 pairs, a list of 202 entries loses its first two and keeps 200.
        while (reg.size() > (MAX_PREREGISTERED * 2))
        {
            reg.remove(0); reg.remove(0);
        }
        SharedPreferences.Editor editor = pref.edit();
        for (int i = 0; i < reg.size(); i++)
        {
            editor.putString("pathreg_" + i, reg.get(i));
        }
        editor.commit();
        return;
    }

    public static String getPathForName(Context context, String name)
    {
        return (context.getCacheDir().getAbsolutePath() + File.separator + name);
    }

    /**
     * The matcher accepts a single segment after c/, so a name containing a separator does not
     * resolve in openFile.
     */
    public static Uri getUriForName(Context context, String name)
    {
        return (Uri.parse("content://" + getAuthority(context) + "/c/" + name));
    }

    public static Uri dropAndRegister(Context context, byte[] bytes, String requestedName, String title) throws IOException
    {
        String name;
        // With no name given, the current time in hex becomes the name; for example, 1700000000000
        // ms gives 18bcfe56800.tmp.
        if ((requestedName == null) || (requestedName.length() == 0))
        {
            name = Long.toHexString(System.currentTimeMillis()) + ".tmp";
        }
        else
        {
            name = requestedName;
        }
        String path = getPathForName(context, name);
        File file;

        file = new File(path);
        if (file.exists())
        {
            file.delete();
        }
        FileOutputStream fos = new FileOutputStream(path);
        try
        {
            fos.write(bytes);
        }
        finally
        {
            // Closing in finally releases the stream even when write throws; the IOException then
            // propagates and nothing is registered.
            fos.close();
        }
        return (getUriAndRegisterPath(context, path, title));
    }

    public static Uri getUriAndRegisterPath(Context context, String path, String title)
    {
        String name;
        if ((title == null) || (title.length() <= 0))
        {
            // Without a title, the display name is the path's last segment; for example,
            // .../cache/a.pdf gives a.pdf.
            name = Uri.parse(path).getLastPathSegment();
        }
        else
        {
            name = title;
        }
        // The tag joins the path's hash and the current time in hex, so registering one path twice
        // yields two tags, and both are kept until trimmed.
        String tag = Integer.toHexString(path.hashCode()) + Long.toHexString(System.currentTimeMillis());
        SharedPreferences pref = getPref(context);
        ArrayList<String> regs = getPathRegistrations(pref);
        regs.add(tag);
        regs.add(path);
        setPathRegistrations(regs, pref);
        return (Uri.parse("content://" + getAuthority(context) + "/pre/" + tag + "/" + Uri.encode(name)));
    }

    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate()
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Any other shape, such as c/ with two segments, yields NO_MATCH, and openFile then
        // throws.
        uriMatcher.addURI(getAuthority(getContext()), "pre/*/*", MATCH_CODE_PREREGISTERED);
        uriMatcher.addURI(getAuthority(getContext()), "c/*", MATCH_CODE_CACHE);
        return (true);
    }

    /**
     * Deletion, typing, insertion, query and update are stubs that return zero or null.
     */
    @Override
    public int delete(Uri uri, String arg1, String[] arg2)
    {
        return (0);
    }

    @Override
    public String getType(Uri uri)
    {
        return (null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues arg1)
    {
        return (null);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        ParcelFileDescriptor pfd = null;
        Log.v(getClass().getCanonicalName(), "URI: " + uri);
        int code = uriMatcher.match(uri);
        String path;
        switch (code)
        {
            case MATCH_CODE_CACHE :
                // The segment arrives decoded, so it is confined by comparing canonical paths
                // rather than by its text.
                path = getPathForName(getContext(), uri.getLastPathSegment());
                if (!isInsideCacheDir(getContext(), path))
                {
                    Log.v(getClass().getCanonicalName(), "File not found");
                    throw (new FileNotFoundException("No such file: " + uri.getLastPathSegment()));
                }
                break;
            case MATCH_CODE_PREREGISTERED :
                List<String> segments = uri.getPathSegments();
                // The matcher guarantees exactly two segments after pre, so the tag is the
                // second-to-last.
                String tag = segments.get(segments.size() - 2);
                ArrayList<String> regs = getPathRegistrations(getPref(getContext()));
                String p = null;
                // Pairs are scanned oldest first and the first matching tag wins; a pair trimmed
                // by setPathRegistrations no longer resolves.
                for (int i = 0; i < regs.size(); i += 2)
                {
                    if (tag.equals(regs.get(i)))
                    {
                        p = regs.get(i + 1);
                        break;
                    }
                }
                if (p == null)
                {
                    Log.v(getClass().getCanonicalName(), "File not found");
                    throw (new FileNotFoundException("No such file: " + uri.getLastPathSegment()));
                }
                path = p;
                break;
            default :
                Log.v(getClass().getCanonicalName(), "Unsupported uri");
                throw (new FileNotFoundException("Unsupported uri: " + uri));
        }
        File file = new File(path);
        // Both branches still need the file to exist at open time, so a cache cleared after
        // registration gives FileNotFoundException.
        if (file.exists())
        {
            // The descriptor is read-only whatever mode the caller asked for.
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        else
        {
            Log.v(getClass().getCanonicalName(), "File not found");
            throw (new FileNotFoundException("No such file: " + uri.getLastPathSegment()));
        }
        return (pfd);
    }

    private static boolean isInsideCacheDir(Context context, String path)
    {
        try
        {
            String base = context.getCacheDir().getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The appended separator makes the cache directory itself and siblings such as cache2
            // fail the test; an IOException while canonicalising also counts as outside.
            return (target.startsWith(base + File.separator));
        }
        catch (IOException e)
        {
            return (false);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] arg1, String arg2, String[] arg3, String arg4)
    {
        return (null);
    }

    @Override
    public int update(Uri uri, ContentValues arg1, String arg2, String[] arg3)
    {
        return (0);
    }

}

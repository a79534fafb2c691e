/*
 * Collects static Android helpers: hidden-API calls through reflection (status bar, typeface
 * fields), cached fonts and package version, colour inversion of drawables and bitmaps, a Gmail
 * compose intent, a hashed installation id, soft-keyboard control, cache-folder cleanup and
 * rotating temp file names, preview scaling, file copying, and posting work to the main or
 * background threads. The methods are mostly independent of each other. Shared state is limited to
 * lazily filled statics: the font cache, the version fields, the inverting Paint, the main-thread
 * Handler and the request-code counter. None of these is ever cleared.
 */
package com.briveza.os;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.briveza.extdatatypes.BitmapRef;
import com.briveza.extdatatypes.DrawableRef;
import com.briveza.log.UcLog;
import com.briveza.util.Geometry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.StringUtil;

@SuppressWarnings("ALL")
public class DroidTweaks {
    private final static String TAG = DroidTweaks.class.getSimpleName ();

    /**
     * Reaches the hidden StatusBarManager through reflection, using its Context constructor, and
     * invokes its collapse method. Any failure along the way, such as a missing class, method or
     * permission, is only logged at debug level, so callers get no signal that the panel stayed
     * open.
     */
    public static void collapseStatusBar (Context ctx) {
        try {
            Object statusBarService;
            Class  statusbarManager = Class.forName ("android.app.StatusBarManager");

            Constructor statusbarManagerCtor = statusbarManager.getDeclaredConstructor (Context.class);
            statusbarManagerCtor.setAccessible (true);

            // The method name depends on the platform level: SDK 16 and below use "collapse",
            // later levels use "collapsePanels".
            Method   statusMthodCollapse = statusbarManager.getMethod (Build.VERSION.SDK_INT <= 16 ? "collapse" : "collapsePanels");

            statusBarService = statusbarManagerCtor.newInstance (ctx);
            statusMthodCollapse.setAccessible (true);
            statusMthodCollapse.invoke (statusBarService);
        } catch (Exception e) {
            Log.d ("COLLAPSE", e.toString ());
        }
    }

    /**
     * Counter behind getPermissionRequestCode; the first call returns 1, then 2, 3 and so on for
     * the life of the process, so each caller in it gets a distinct code.
     */
    private static int nextPermissionRequestCode = 1;
    public static final int getPermissionRequestCode () { return nextPermissionRequestCode++; }

    /**
     * Typeface cache keyed by asset path; entries are never removed, so each distinct path is
     * loaded from assets once per process.
     */
    private static HashMap <String, Typeface> cachedFonts = new HashMap <String, Typeface> ();
    /**
     * Returns the cached Typeface for assetPath, or creates it from the context's assets and
     * stores it; a failing createFromAsset throws before anything is cached.
     */
    public static Typeface loadFont (Context ctx, String assetPath) {
        Typeface font = cachedFonts.get (assetPath);
        if (font == null) {
            AssetManager am = ctx.getAssets ();
            font = Typeface.createFromAsset (am, assetPath);
            cachedFonts.put (assetPath, font);
        }

        return font;
    }

    /**
     * Returns name/model/etc Android device
     * @param brief if true, return only model and release
     */
    public static String platform ( boolean brief ) {
        // Each value is followed by ';', so brief output looks like "MODEL;RELEASE;" and the full
        // form holds seven fields, each with a trailing semicolon.
        StringBuilder sb = new StringBuilder ();
        try { sb.append (Build.MODEL + ';'); } catch (Exception e) {}
        try { sb.append (Build.VERSION.RELEASE + ';'); } catch (Exception e) {}
        if (brief) return sb.toString ();
        try { sb.append (Build.MANUFACTURER + ';'); } catch (Exception e) {}
        try { sb.append (Build.BRAND + ';'); } catch (Exception e) {}
        try { sb.append (Build.ID + ';'); } catch (Exception e) {}
        try { sb.append (Build.DEVICE + ';'); } catch (Exception e) {}
        try { sb.append (Build.PRODUCT + ';'); } catch (Exception e) {}
        return sb.toString ();
    }

    /**
     * Once-only cache of versionName and versionCode from the app's own PackageInfo, filled by
     * _appBuildUpdate on the first accessor call.
     */
    private static boolean _loaded      = false;
    private static String  _appVersion  = null;
    private static String  _appBuild    = null;
    private static void _appBuildUpdate (Context ctx) {
        if (_loaded) return;

        // The flag is set before the lookup, so a failed lookup is not retried; both values then
        // stay null and the accessors return "".
        _loaded = true;
        try {
            PackageManager  pm = ctx.getPackageManager ();
            PackageInfo     pi = pm.getPackageInfo (ctx.getPackageName (), 0);

            _appVersion = pi.versionName;
            _appBuild   = Integer.toString (pi.versionCode);
        } catch (Exception e) {}
    }

    public static String appVersion ( Context ctx ) {
        _appBuildUpdate (ctx);
        return _appVersion == null ? "" : _appVersion;
    }

    public static String appBuild ( Context ctx ) {
        _appBuildUpdate (ctx);
        return _appBuild == null ? "" : _appBuild;
    }

    /**
     * Joins the two cached values with '/', for example "1.2/34", or just "/" when the package
     * lookup failed.
     */
    public static String appVersionAndBuild ( Context ctx ) {
        return appVersion (ctx) + '/' + appBuild(ctx);
    }

    /**
     * Overwrites a static field of Typeface, named by staticTypefaceFiled, with the given typeface
     * so later reads of that field get it; the null target works because the field is static, and
     * errors are only printed.
     */
    public static void replaceFont ( String staticTypefaceFiled, Typeface typeface ) {
        try {
            Field staticField = Typeface.class.getDeclaredField (staticTypefaceFiled);
            staticField.setAccessible (true);
            staticField.set (null, typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the negative colour filter to the given drawable itself rather than to a copy, so
     * every later draw of that instance is inverted; null passes through.
     */
    public static Drawable invertDrawable ( Drawable drawable ) {
        if (drawable == null)
            return null;

        drawable.setColorFilter (colorFilterNegative);
        return drawable;
    }

    /**
     * Draws the source bitmap through a shared inverting Paint into a new ARGB_8888 bitmap of the
     * same size; the source is left unchanged and null passes through.
     */
    public static Bitmap invertBitmap ( Bitmap bitmap ) {
        if (bitmap == null)
            return null;

        // The Paint is built lazily on first use and then reused by every later call.
        if (paintNegative == null) {
            paintNegative = new Paint ();
            paintNegative.setColorFilter (colorFilterNegative);
        }

        Bitmap result;
        Canvas c = new Canvas (result = Bitmap.createBitmap (bitmap.getWidth (), bitmap.getHeight (), Bitmap.Config.ARGB_8888));
        c.drawBitmap (bitmap, 0f, 0f, paintNegative);
        return result;
    }

    /**
     * Leaves the negative filter on the drawable and renders it at its intrinsic size. Drawables
     * without an intrinsic size report -1, which Bitmap.createBitmap rejects with an exception.
     */
    public static Bitmap invertDrawableToBitmap ( Drawable drawable ) {
        if (drawable == null)
            return null;

        drawable.setColorFilter (colorFilterNegative);
        Bitmap result = Bitmap.createBitmap (drawable.getIntrinsicWidth (), drawable.getIntrinsicHeight (), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas (result);
        drawable.setBounds (0, 0, result.getWidth (), result.getHeight ());
        drawable.draw (c);
        return result;
    }

    public static Bitmap loadBitmapInverted ( Context ctx, int resId ) {
        return invertDrawableToBitmap (ctx.getResources ().getDrawable (resId));
    }

    public static Drawable loadDrawableInverted ( Context ctx, int resId ) {
        return invertDrawable (ctx.getResources ().getDrawable (resId));
    }

    /**
     * 4x5 colour matrix: each of R, G and B becomes 255 minus itself and alpha is kept, so a pixel
     * (200, 30, 255, alpha 128) becomes (55, 225, 0, alpha 128).
     */
    private static final float[] colorMatrixNegative = {
        -1.0f,  0.0f,  0.0f,  0.0f,    255f,
         0.0f, -1.0f,  0.0f,  0.0f,    255f,
         0.0f,  0.0f, -1.0f,  0.0f,    255f,
         0.0f,  0.0f,  0.0f,  1.0f,      0f
    };

    private static final ColorFilter colorFilterNegative = new ColorMatrixColorFilter (colorMatrixNegative);

    private static Paint paintNegative = null;

    /**
     * Builds an ACTION_SEND intent aimed explicitly at the Gmail compose activity with recipient,
     * subject, body and an optional attachment stream. When showForm is true it also starts it
     * with FLAG_ACTIVITY_NEW_TASK, which lets a non-Activity context launch it; the intent is
     * returned in both cases.
     */
    public static Intent getSendGmailIntent ( Context ctx, String to, String subject, String body, Uri url, boolean showForm ) {
        Intent intent = new Intent (Intent.ACTION_SEND);

        intent.setClassName ("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        intent.setType ("plain/text");
        intent.putExtra (Intent.EXTRA_EMAIL, new String[] {to});
        intent.putExtra (Intent.EXTRA_SUBJECT, subject);
        intent.putExtra (Intent.EXTRA_TEXT, body);
        if (url != null)
            intent.putExtra (Intent.EXTRA_STREAM, url);

        if (showForm) {
            intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity (intent);
        }

        return intent;
    }

    /**
     * Concatenates package, process, clock, random UUID, build and telephony values with '|' and
     * hashes the result. The random UUID and current times make each call return a different id,
     * so a stable installation id has to be stored from the first call.
     */
    public static String genInstallationId ( Context ctx, int len ) {
        StringBuilder sb = new StringBuilder ();
        PackageManager pm = ctx.getPackageManager ();
        try {
            PackageInfo pi = pm.getPackageInfo (ctx.getPackageName (), 0);
            sb.append (pi.versionCode);
            sb.append ('|').append (pi.firstInstallTime);
        } catch (Exception e) {}
        sb.append ('|').append (ctx.getApplicationInfo ().uid);
        sb.append ('|').append (UUID.randomUUID ().toString ());
        sb.append ('|').append (System.currentTimeMillis ());
        sb.append ('|').append (SystemClock.elapsedRealtime ());
        try { sb.append ("|").append (Build.MODEL); } catch (Exception e) {}
        try { sb.append ("|").append (Build.VERSION.RELEASE); } catch (Exception e) {}
        try { sb.append ("|").append (Build.MANUFACTURER); } catch (Exception e) {}
        try { sb.append ("|").append (Build.BRAND); } catch (Exception e) {}
        try { sb.append ("|").append (Build.ID); } catch (Exception e) {}
        try { sb.append ("|").append (Build.DEVICE); } catch (Exception e) {}
        try { sb.append ("|").append (Build.PRODUCT); } catch (Exception e) {}
        // Each telephony read sits in its own try, so a missing service (null manager) or a denied
        // read skips only that field instead of aborting the id.
        TelephonyManager tm = (TelephonyManager)ctx.getSystemService (Context.TELEPHONY_SERVICE);
        String str;
        try { if ((str = tm.getSimCountryIso ()) != null) sb.append ("|").append (str); } catch (Exception e) {}
        try { if ((str = tm.getNetworkCountryIso ()) != null) sb.append ("|").append (str); } catch (Exception e) {}
        try { if ((str = tm.getNetworkOperator ()) != null) sb.append ("|").append (str); } catch (Exception e) {}
        try { if ((str = tm.getSimOperator ()) != null) sb.append ("|").append (str); } catch (Exception e) {}
        try { sb.append ("|").append (tm.getNetworkType ()); } catch (Exception e) {}
        String deviceInfo = sb.toString ();

        byte []byDeviceInfo = null;

        MessageDigest digest = null;

           // Tries the listed algorithm names in order and keeps the first one the platform
           // provides; only when none is available does the code fall back to String.hashCode.
           if (digest == null)
               try { digest = MessageDigest.getInstance (""); } catch (NoSuchAlgorithmException e) {}
           if (digest == null)
               try { digest = MessageDigest.getInstance ("SHA-1"); } catch (NoSuchAlgorithmException e) {}
           if (digest == null)
               try { digest = MessageDigest.getInstance ("SHA-256"); } catch (NoSuchAlgorithmException e) {}

        String instalationId = null;

        if (digest != null) {
            try { byDeviceInfo = deviceInfo.getBytes ("UTF-8"); } catch (Exception e1) {}
            if (byDeviceInfo == null)
                try { byDeviceInfo = deviceInfo.getBytes ("UTF-16"); } catch (Exception e1) {}

            digest.reset ();
            byte[] byDigest = digest.digest (byDeviceInfo);

            // Fold the digest bytes beyond len into the first len bytes:
            if (len > 0 && byDigest.length > len) {
                for (int i = len; i < byDigest.length; i +=1)
                    byDigest[i % len] ^= byDigest[i];
            }

            instalationId = StringUtil.toHexString (byDigest, len);
            String tmp = StringUtil.toHexString (byDigest);
            System.out.println (tmp);

        } else {
            // The fallback id is the decimal hashCode of the info string, which may carry a
            // leading minus sign.
            instalationId = String.valueOf (deviceInfo.hashCode());
        }

        // A positive len also caps the final string at len characters, which applies to both the
        // hex and the hashCode forms.
        if (len > 0 && instalationId.length () > len)
            instalationId = instalationId.substring (0, len);

        return instalationId;
    }

    /**
     * Hides the soft keyboard using the view's window token; a null view or a missing
     * InputMethodManager makes this a no-op.
     */
    public static void hideKeyboard ( View editText ) {
        if (editText == null)
            return;

        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService (Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow (editText.getWindowToken (), 0);
    }

    /**
     * Asks the input method to restart input on the view so it reads the view's input
     * configuration again; null is ignored.
     */
    public static void restartKeyboard ( View editText ) {
        if (editText == null)
            return;

        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService (Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.restartInput (editText);
    }

    /**
     * Requests the soft keyboard for the view and prints whether the request was accepted and
     * whether the view is the active input target.
     */
    public static void showKeyboard ( View editText ) {
        if (editText == null)
            return;

        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService (Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            boolean ok1 = imm.showSoftInput (editText, 0);
            boolean ok2 = imm.isActive(editText);

            System.out.println ("Keyboard shown successful: " + ok1 + ", active: " + ok2);
        }
    }

    /** Delete files in folder (if dirPath==null then in application's cache folder) those <b>starts with</b> prefix and/or <b>ends with</b> suffix.
     * If prefix length less than 3 char's or suffix length less than 3 char's, then they will be ignored.
     * <br/>prefix, suffix - at least one must be greater or equal than 3 chars!
     * @param ctx
     * @param dirPath - if null, then all app's cache folder will be cleaned (application's cache folder <b>= ctx.getCacheDir()</b>)
     * @param prefix - only if starts with
     * @param suffix - only if ends with
     * @return number of deleted files, or -1 if neither prefix nor suffix is usable.
     */
    public static int cleanUpPath(Context ctx, File dirPath, String prefix, String suffix) {
        // Values shorter than three characters are dropped rather than rejected. With prefix "ab"
        // and suffix ".tmp" only the suffix applies, so every name ending in ".tmp" is deleted.
        if (prefix != null)
            if (prefix.length() < 3)
                prefix = null;
        if (suffix != null)
            if (suffix.length() < 3)
                suffix = null;
        if (prefix == null && suffix == null)
            // illegal parameters:
            return -1;

        File dir = dirPath == null ? ctx.getApplicationContext().getCacheDir() : dirPath;
        // listFiles returns null when dir is not a readable directory, which is reported as zero
        // deletions. Only the top level is scanned; a matching non-empty subdirectory fails to
        // delete and is logged.
        File[] files = dir.listFiles();
        if (files == null)
            return 0;

        int nFiles = 0;

        for (int i = 0; i < files.length; i += 1) {
            File f = files[i];
            String s = f.getName();
            if ((prefix == null || s.startsWith(prefix)) && (suffix == null || s.endsWith(suffix)))
                if (f.delete()) {
                    nFiles++;
                } else {
                    UcLog.w(TAG, "C;eanup: Cannot delete " + f.getAbsolutePath());
                }
        }

        return nFiles;
    }

    /**
     * Returns the path of a file with the given name in the application's cache folder.
     * @param ctx         - used to get application's cache folder.
     * @param cachedName  - file name inside the cache folder
     * @return full path. Does not check file for existance!
     */
    public static String getFilePathCache(Context ctx, String cachedName) {
        return getFileCache(ctx, cachedName).getPath();
    }

    /**
     * Only builds the File object under the application cache folder; nothing is created or
     * checked on disk.
     */
    public static File getFileCache(Context ctx, String cachedName) {
        return new File(ctx.getApplicationContext().getCacheDir(), cachedName);
    }

    /**
     * Builds a temp file path in dir (or in the application's cache folder if dir is null or empty) as
     * tmpPrefix + number padded to nDigits digits (1..6) + "." + tmpSuffix. The number follows the highest one
     * found among existing matching files and wraps to 0 after the largest nDigits-digit value.
     * If maxFiles > 0, the lowest numbered matching files are deleted until fewer than
     * min(maxFiles, 10^nDigits) of them remain. The returned file itself is not created.
     */
    public static String generateTmpPath (Context ctx, File dir, String tmpPrefix, String tmpSuffix, int maxFiles, int nDigits) {
        String tempName;

        // nDigits is clamped to 1..6, and maxTmpId becomes the largest number of that width, for
        // example 99 for two digits.
        if (nDigits > 6) nDigits = 6;
        else if (nDigits < 1) nDigits = 1;

        int maxTmpId = 9;
        for (int i = 1; i < nDigits; i += 1)
            maxTmpId = maxTmpId * 10 + 9;
        // Number of temp files to keep, at most the number of available names:
        int maxKept = maxTmpId + 1;
        // maxKept becomes min(maxFiles, 10^nDigits); a maxFiles of zero or less makes it
        // non-positive, which turns the deletion pass off.
        if (maxFiles <= maxKept) maxKept = maxFiles;

        // tmpPrefix and tmpSuffix enter the regular expression as given, and find() accepts the
        // pattern anywhere inside a name, not just as the whole name.
        Pattern pattern = Pattern.compile (tmpPrefix + "([0-9]{" + nDigits + "})\\." + tmpSuffix);

        // dir is used when it is non-null and File.length() reports a positive value for it;
        // otherwise the application cache folder is used.
        File tmpDir = (dir != null && dir.length () > 0) ? dir : ctx.getApplicationContext ().getCacheDir ();
        File files[] = tmpDir.listFiles ();
        Matcher m;

        // Find all temp files with name template tmpPrefix00...tmpPrefixNN, SUFFIX,
        // including the highest number in use:
        ArrayList <Integer> freeNames = new ArrayList <> (files.length + 1);
        int nMaxStampedFile = -1;
        Map <Integer, File> id2FileMap = new HashMap <Integer, File> ();
        Integer tmpId;
        for (int i = 0; i < files.length; i += 1) {
            File f = files[i];
            m = pattern.matcher (f.getName ());
            if (m.find ()) {
                int digitStamp = Integer.parseInt (m.group (1));
                if (digitStamp > nMaxStampedFile) nMaxStampedFile = digitStamp;
                tmpId = digitStamp;

                freeNames.add (tmpId);
                id2FileMap.put (tmpId, f);
            }
        }

        // The new number follows the highest one found and wraps to 0 past maxTmpId; with one
        // digit and a file numbered 9, the next name uses 0. No matching files gives 0 as well.
        tmpId = nMaxStampedFile + 1;
        if (tmpId > maxTmpId)
            tmpId = 0;

        if (maxKept > 0) {
            Collections.sort (freeNames);

            File oldestTmpFile;
            Integer oldestId;

            // Deletes from the lowest number upward until fewer than maxKept remain. With maxKept
            // 5 and files 03, 04, 07, 08, 09, 12, it removes 03 and 04 and the next name gets 13.
            while (freeNames.size() >= maxKept ) {
                oldestId = freeNames.get (0); freeNames.remove (0);
                if (!(oldestTmpFile = id2FileMap.get (oldestId)).delete ())
                    UcLog.e (TAG, "Cannot delete: " + oldestTmpFile.getAbsolutePath ());
            }
        }

        // The number is zero-padded to nDigits, so tmpId 7 with two digits gives "07", and the
        // path is joined with the platform separator.
        String fmtStr = "%0" + nDigits + "d";
        String fmtStamp = String.format (fmtStr, tmpId);
        tempName = tmpDir.getAbsolutePath () + File.separator + tmpPrefix + fmtStamp + "." + tmpSuffix;

        return tempName;
    }

    /**
     * Scales the bitmap to the size that Geometry.recalculatePictureSize returns for the box. If
     * the result is not exactly maxWidth by maxHeight, it is centred on a new transparent bitmap
     * of the box size.
     */
    public static Bitmap getPreviewBitmap ( Bitmap bitmap, int maxWidth, int maxHeight ) {
        Geometry.SizeInt szBitmap = Geometry.recalculatePictureSize (bitmap.getWidth(), bitmap.getHeight(),
                                                                     maxWidth, maxHeight, 1f);
        bitmap = Bitmap.createScaledBitmap (bitmap, szBitmap.w, szBitmap.h, true);

        if (bitmap.getWidth () != maxWidth || bitmap.getHeight () != maxHeight) {
            // Center the scaled bitmap on a transparent bitmap of the requested size:
            // TODO: warning, may need to recleam this bitmap later!
            Bitmap result = Bitmap.createBitmap (maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas (result);

            // Example: a fitted 100x60 image in a 100x100 box is drawn at offset (0, 20), leaving
            // equal empty bands above and below.
            c.drawBitmap (bitmap,
                          (maxWidth - bitmap.getWidth ())  / 2f,
                          (maxHeight - bitmap.getHeight ()) / 2f, new Paint ());
            bitmap = result;
        }

        return bitmap;
    }

    /**
     * Wraps the bitmap unscaled in a BitmapDrawable and sets only its bounds to the size computed
     * with the display density, so scaling happens when the drawable is drawn.
     */
    public static BitmapDrawable getPreviewSizeDrawable ( Context context, Bitmap bitmap, int maxWidth, int maxHeight ) {
        BitmapDrawable result = null;
        float fDensity = context.getResources ().getDisplayMetrics().density;
        Geometry.SizeInt sz = Geometry.recalculatePictureSize (bitmap.getWidth (), bitmap.getHeight (),
                                                               maxWidth, maxHeight,
                                                               fDensity);
        result = new BitmapDrawable (context.getResources (), bitmap);
        result.setBounds (0, 0, sz.w, sz.h);

        return result;
    }

    /**
     * Decodes a preview from either a file path (String) or encoded bytes (byte[]) and stores the
     * bitmap, a sized drawable or both into the given holders. Any other source type, or two null
     * holders, returns without decoding.
     */
    public static void getPreviewSizeDrawable ( Context ctx, Object src, int maxWidth, int maxHeight, BitmapRef bitmapRef, DrawableRef canvasRef ) {
        if (bitmapRef == null && canvasRef == null)
            return;
        String srcFile = src instanceof String ? (String)src : null;
        byte []srcArray = src instanceof byte[] ? (byte[])src : null;
        if (srcFile == null && srcArray == null)
            return;

        Bitmap bitmap = null;

        // Read meta info:
        BitmapFactory.Options optPreview = new BitmapFactory.Options ();
        optPreview.inJustDecodeBounds = true;
        if (srcFile != null) BitmapFactory.decodeFile (srcFile, optPreview);
        else                 BitmapFactory.decodeByteArray (srcArray, 0, srcArray.length, optPreview);
        // The first pass only reads dimensions. Integer division means maxWidth and maxHeight must
        // be positive; a zero throws ArithmeticException.
        int mfit = Math.min (optPreview.outWidth / maxWidth,
                optPreview.outHeight / maxHeight);

        // Read bitmap:
        optPreview.inSampleSize = mfit;
        optPreview.inJustDecodeBounds = false;
        optPreview.inPurgeable = true;
        if (srcFile != null) bitmap = BitmapFactory.decodeFile (srcFile, optPreview);
        else                 bitmap = BitmapFactory.decodeByteArray (srcArray, 0, srcArray.length, optPreview);
        if (bitmapRef != null) bitmapRef.val = bitmap;

        if (canvasRef != null)  canvasRef.val = getPreviewSizeDrawable (ctx, bitmap, maxWidth, maxHeight);
    }

    /**
     * Streams src into dst in 8 KB chunks, closing both streams in the finally block even when the
     * copy fails. Any exception is logged and gives false; with removeSrc the result is whether
     * deleting the source succeeded.
     */
    public static boolean copyFile(File src, File dst, boolean removeSrc) {
        try {
            FileInputStream in = new FileInputStream(src);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(dst);

                // Transfer bytes from in to out
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                if (out != null) out.close();
            }
            if (removeSrc) return src.delete ();

            return true;
        } catch (Exception ex) {
            UcLog.ex (ex);
            return false;
        }
    }

    /**
     * Ends the process with exit status 1.
     */
    public static void shutdown () {
        System.exit (1);
        android.os.Process.killProcess (android.os.Process.myPid ());
    }

    /**
     * Handler on the main looper, created lazily under handlerMainThreadLock the first time either
     * posting method runs, then shared by both.
     */
    private static Handler handlerMainThread = null;
    private static final Object handlerMainThreadLock = new Object ();

    /**
     * Always posts rather than running inline, so even when called on the main thread the runnable
     * runs later, after the current message.
     */
    public static void runMainThread ( final Runnable runnable ) {
        if (handlerMainThread == null) {
            synchronized (handlerMainThreadLock) {
                if (handlerMainThread == null)
                    handlerMainThread = new Handler (Looper.getMainLooper ());
            }
        }

        handlerMainThread.post (runnable);
    }

    /**
     * Posts to the main thread after delay milliseconds, sharing the lazily created Handler with
     * runMainThread.
     */
    public static void runMainThreadDelayed ( final Runnable runnable, long delay ) {
        if (handlerMainThread == null) {
            synchronized (handlerMainThreadLock) {
                if (handlerMainThread == null)
                    handlerMainThread = new Handler (Looper.getMainLooper ());
            }
        }

        handlerMainThread.postDelayed (runnable, delay);
    }

    /**
     * AsyncTask.execute uses the serial executor, so these runnables run one at a time in
     * submission order and a long task holds up every later one.
     */
    public static void runBackgroundThreadShort ( final Runnable runnable ) {
        AsyncTask.execute (new Runnable() {
            @Override
            public void run () {
                runnable.run ();
            }
        });
    }

    public static void runBackgroundThread (final Runnable runnable) { // Instant run
        runBackgroundThreadDelayed (runnable, 0);
    }

    /**
     * Starts a new thread for each call; it sleeps for delay milliseconds when delay is positive,
     * and an interrupt only shortens the wait before the runnable runs.
     */
    public static void runBackgroundThreadDelayed ( final Runnable runnable, final long delay ) {
        (new Thread (new Runnable () {
            @Override
            public void run() {
                long d = delay;
                if (d > 0) {
                    try {
                        Thread.sleep (d);
                    } catch (InterruptedException e) {

                    }
                }
                runnable.run ();
            }
        })).start ();
    }

    /**
     * Schedules System.gc on the main thread after delay milliseconds, through the shared
     * main-thread Handler.
     */
    public static void gcDelayed (long delay) {
        runMainThreadDelayed (new Runnable () {
            @Override
            public void run () {
                System.gc ();
            }
        }, delay);
    }

    /**
     * Threads without a Looper get null from myLooper, so they are correctly reported as not the
     * main thread.
     */
    public static boolean isMainThread () {
        return Looper.myLooper () == Looper.getMainLooper ();
    }
}

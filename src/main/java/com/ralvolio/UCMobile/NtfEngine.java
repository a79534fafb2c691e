/*
 * Posts, replaces and cancels the service's notifications and shows custom toasts. Each posted
 * notification's id is kept in posting order with an expiry time, where zero means persistent.
 * showNotification records the id, trims the list to the five newest and, for timed notifications,
 * starts a background thread that sweeps expired ones every 10 s. The thread stops itself after
 * about ten idle minutes. Toast calls made off the main thread are re-posted to the main looper
 * through a lazily created Handler.
 */
package com.ralvolio.UCMobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;

import java.util.HashMap;
import java.util.Vector;

public class NtfEngine {
    private Service service;
    private NotificationManager nm;
    /**
     * Notification ids, oldest first. Synchronizing on this vector also guards
     * notificationsLifeTime, so the two collections always hold the same ids.
     */
    private Vector<Integer> notifications = new Vector<>();
    /**
     * Expiry per id in epoch milliseconds; 0 marks a persistent entry that is never removed by
     * time.
     */
    private HashMap<Integer, Long> notificationsLifeTime = new HashMap<>();
    private int idAppIcon = 0;
    public static final int NTFID_RESERVED_APPICON = 1;
    public static final int NTFID_RESERVED__LAST = 10;
    private static final String strIdentity = "UC.NtfEngine";
    /**
     * Ids 1 to 10 are reserved, so auto-assigned ids start at 11 and only increase.
     */
    private static int ntfseed = NTFID_RESERVED__LAST + 1;
    /**
     * A timed notification posted at time t expires at t + 65000 and is cancelled by the next
     * sweep after that, up to about 10 s later.
     */
    public static long NTF_LIFETIME = 65000; // msec
    private Object threadCleanupLock = new Object();
    /**
     * The registered cleanup thread. The loop exits once this no longer points to itself, and only
     * that thread sets it back to null.
     */
    private volatile Thread threadCleanup = null;
    private Handler handlerRunUi = null;
    private static final int APP_COLOR = 0xF6921F;

    public NtfEngine(Service svc) {
        service = svc;
        nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The check and the start happen under one lock, so concurrent callers cannot start two
     * threads; the log call stays outside the lock.
     */
    private void threadCleanupCheckCreate() {
        boolean createThread = false;
        synchronized (threadCleanupLock) {
            if (threadCleanup == null) {
                createThread = true;
                threadCleanup = new Thread() {
                    @Override
                    public void run() {
                        UncaughtExHandler.set(service);
                        threadCleanupLoop();
                    }
                };
                threadCleanup.start();
            }
        }
        if (createThread) {
            UcLog.d(strIdentity, "threadCleanupCheckCreate() New thread has been created");
        }
    }

    /**
     * Sweeps with an unlimited count, so only expired entries are removed. It counts consecutive
     * polls that find no pending timed entry, and stops on the 61st (about 610 s), when no longer
     * registered, or on any exception, including an interrupted sleep.
     */
    private void threadCleanupLoop() {
        UcLog.d(strIdentity, "threadCleanupLoop() Started");
        int occupied = 0;
        while (true) {
            try {
                if (threadCleanup != Thread.currentThread())
                    break;
                if (clearNotifications(Integer.MAX_VALUE)) {
                    occupied = 0;
                }
                else if (++occupied > 60) {
                    UcLog.i(strIdentity, "threadCleanupLoop() Nothing to do");
                    break;
                }
                Thread.sleep(10000);
            } catch (Exception e) {
                UcLog.e(strIdentity, "threadCleanupLoop() Ex: " + e.toString());
                break;
            }
        }
        boolean selfReported = false;
        synchronized (threadCleanupLock) {
            // Deregisters only if no other thread has replaced this one.
            if (threadCleanup == Thread.currentThread()) {
                threadCleanup = null;
                selfReported = true;
            }
        }
        // After deregistering, one last sweep catches an entry that expired between the final poll
        // and exit; an entry still awaiting expiry starts a fresh thread.
        if (selfReported) {
            try {
                Thread.sleep(500);
                if (clearNotifications(Integer.MAX_VALUE))
                    threadCleanupCheckCreate();
            } catch (Exception e) {
            }
        }
        UcLog.d(strIdentity, "threadCleanupLoop() Finished");
    }

    /**
     * Moves the service to the foreground with an ongoing notification under the reserved id 1, so
     * a repeated call replaces the same notification.
     */
    public void appIcon(String ntfTitle, String ntfText, int resIcon) {
        UcLog.i(strIdentity, "appIcon() " + ntfTitle + "|" + ntfText + "|" + resIcon + "|" + idAppIcon);
        if (idAppIcon <= 0)
            idAppIcon = NTFID_RESERVED_APPICON;
        Intent intent = new Intent(service, ActivityMain.class);
        PendingIntent pintent = PendingIntent.getActivity(service, 0, intent, 0);
        service.startForeground(idAppIcon, new NotificationCompat.Builder(service)
                .setSmallIcon(resIcon)
                .setContentTitle(ntfTitle)
                .setContentText(ntfText)
                .setContentIntent(pintent)
                .setOngoing(true)
                .setColor(APP_COLOR)
                .build());
    }

    /**
     * Removes the foreground state together with its notification; resetting the id makes a second
     * call return early.
     */
    public void appIconRemove() {
        UcLog.i(strIdentity, "appIconRemove() " + idAppIcon);
        if (idAppIcon <= 0)
            return;
        service.stopForeground(true);
        idAppIcon = 0;
    }

    /**
     * Count 0 cancels every tracked notification, persistent ones included.
     */
    public void clearNotifications() {
        clearNotifications(0);
    }

    /**
     * Works in three passes under the lock: drop expired entries, drop the oldest until at most
     * count remain, then report whether any timed entry is left. For example, 7 unexpired entries
     * with count 5 cancel the first two posted. Cancelling runs after the lock is released.
     */
    private boolean clearNotifications(int count) {
        boolean occupied = false;
        if (count < 0)
            count = 0;
        long now = System.currentTimeMillis();
        Vector<Integer> toBeDeleted = null;
        synchronized (notifications) {
            for (int i = 0; i < notifications.size(); ++i) {
                Integer tag = notifications.elementAt(i);
                long lifetime = notificationsLifeTime.get(tag);
                if (lifetime != 0 && lifetime < now) {
                    if (toBeDeleted == null)
                        toBeDeleted = new Vector<>();
                    toBeDeleted.add(tag);
                    notifications.remove(i);
                    notificationsLifeTime.remove(tag);
                    // Stepping back compensates for remove shifting the later elements down one
                    // slot.
                    --i;
                }
            }
            while (notifications.size() > count) {
                Integer tag = notifications.remove(0);
                notificationsLifeTime.remove(tag);
                if (toBeDeleted == null)
                    toBeDeleted = new Vector<>();
                toBeDeleted.add(tag);
            }
            for (int i = 0; i < notifications.size(); ++i) {
                Integer tag = notifications.elementAt(i);
                if (notificationsLifeTime.get(tag) != 0) {
                    occupied = true;
                    break;
                }
            }
        }
        // Cancels are issued outside the synchronized block, so system calls never run while the
        // lists are locked.
        if (toBeDeleted != null) {
            for (Integer tag : toBeDeleted)
                nm.cancel(tag);
        }
        return occupied;
    }

    /**
     * Cancels the id even if it is untracked, but returns true only if it was in the tracked list.
     */
    public boolean hideNotification(int id) {
        if (id <= 0)
            return false;
        Integer NTFID = id;
        nm.cancel(NTFID);
        synchronized (notifications) {
            boolean removed = notifications.removeElement(NTFID);
            notificationsLifeTime.remove(NTFID);
            return removed;
        }
    }

    public int showNotification(
            int id,
            int resIcon,
            Bitmap largeIcon,
            String largeIconPath,
            String ntfTitle,
            String ntfText,
            boolean flashScreen,
            boolean persistent,
            PendingIntent pintent,
            String category,
            boolean vibro,
            int soundid
            ) {

        // An id of 0 or less asks for the next auto-assigned id, which is also the return value.
        if (id <= 0)
            id = ntfseed ++;

        // Cancelling first makes reposting under an existing id replace the old notification.
        nm.cancel(id);

        Notification notification = null;
        Integer NTFID = id;
        NotificationCompat.Builder builder;
        Uri soundUri = null;

        if (soundid != 0)
            soundUri = Uri.parse("android.resource://" + service.getPackageName() + "/" + soundid);

        builder = new NotificationCompat.Builder(service)
                .setDefaults(vibro ? NotificationCompat.DEFAULT_VIBRATE : 0)
                .setSound(soundUri)
                .setWhen(System.currentTimeMillis())
                .setColor(APP_COLOR)
                .setSmallIcon(resIcon != 0 ? resIcon : R.drawable.uccm_icon)
                .setCategory(category);

        if (soundUri != null)
            builder.setSound(soundUri);

        // Without text only the small icon, sound, vibration and category are set, which is how
        // soundVibro posts a silent-content alert.
        if (ntfText != null) {
            // A missing content intent defaults to opening ActivityMain.
            if (pintent == null) {
                Intent intent = new Intent(service, ActivityMain.class);
                pintent = PendingIntent.getActivity(service, 0, intent, 0);
            }
            if (resIcon == 0)
                resIcon = R.drawable.uccm_icon;
            if (largeIcon == null) {
                // The large icon falls back to the small icon's resource; decodeResource returns
                // null for a resource it cannot decode as a bitmap, hence the check below.
                largeIcon = BitmapFactory.decodeResource(service.getResources(), resIcon);
            }
            builder.setContentTitle(ntfTitle)
                    .setContentText(ntfText)
                    .setTicker(ntfText)
                    .setContentIntent(pintent)
                    .setSmallIcon(resIcon)
            ;
            if (persistent)
                builder.setOngoing(true);
            if (largeIcon != null)
                builder.setLargeIcon(largeIcon);
            if (flashScreen) {
                // ARGB light colour, 700 ms on and 300 ms off.
                builder.setLights(0xFFFF8040, 700, 300);
            }
        }

        notification = builder.build();

        // Persistent entries get 0, so they never expire and do not keep the cleanup thread alive.
        Long lifetime = persistent ? 0 : System.currentTimeMillis() + NTF_LIFETIME;

        synchronized (notifications) {
            // NTFID is an Integer, so this is remove(Object) rather than remove(index). Removing
            // and then adding moves a reposted id to the newest end, so it is trimmed last.
            notifications.remove(NTFID);
            notifications.add(NTFID);
            notificationsLifeTime.put(NTFID, lifetime);
        }

        nm.notify(id, notification);

        // Keeps at most five tracked notifications; persistent ones count toward the five and are
        // cancelled too if they are oldest.
        clearNotifications(5);

        if (!persistent) {
            threadCleanupCheckCreate();
        }

        return id;
    }

    /**
     * Called off the main thread, it re-posts itself to the main looper and returns at once.
     */
    public void showToast(boolean quick, View v) {
        if (isNonUiThread()) {
            final View v2 = v;
            final boolean quick2 = quick;
            runUi(new Runnable() {
                @Override
                public void run() {
                    showToast(quick2, v2);
                }
            });
            return;
        }
        FrameLayout fl = new FrameLayout(service);
        fl.setBackgroundResource(android.R.drawable.toast_frame);
        fl.addView(v);
        Toast t = new Toast(service);
        t.setView(fl);
        t.setDuration(quick ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        t.show();
    }

    /**
     * The image may be a Drawable, an Integer resource id or a Bitmap; any other type leaves the
     * ImageView empty. An Integer text is treated as a string resource id, and any other text is
     * shown through toString().
     */
    public void showToast(boolean quick, Object text, Object image) {
        if (isNonUiThread()) {
            final Object text2 = text;
            final Object img2 = image;
            final boolean quick2 = quick;
            runUi(new Runnable() {
                @Override
                public void run() {
                    showToast(quick2, text2, img2);
                }
            });
            return;
        }
        LinearLayout ll = new LinearLayout(service);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ImageView iv = new ImageView(service);
        if (image instanceof Drawable)
            iv.setImageDrawable((Drawable) image);
        else if (image instanceof Integer)
            iv.setImageResource((Integer) image);
        else if (image instanceof Bitmap)
            iv.setImageBitmap((Bitmap) image);
        ll.addView(iv);
        TextView tv = new TextView(service);
        if (text instanceof Integer)
            tv.setText(((Integer) text).intValue());
        else
            tv.setText(text.toString());
        tv.setPadding(8, 0, 0, 0);
        tv.setTextColor(Color.LTGRAY);
        ll.addView(tv);
        showToast(quick, ll);
    }

    private void runUi(Runnable r) {
        if (handlerRunUi == null) {
            handlerRunUi = new Handler(service.getMainLooper());
        }
        handlerRunUi.post(r);
    }

    /**
     * Compares thread ids to decide whether the caller is on the main looper's thread.
     */
    private boolean isNonUiThread() {
        return service.getMainLooper().getThread().getId() != Thread.currentThread().getId();
    }

    /**
     * With no text, it posts a non-persistent notification under a fresh id, which expires after
     * NTF_LIFETIME like any other timed entry.
     */
    public void soundVibro(int resSound, boolean booVibro, String category) {
        showNotification(
                0, // id
                0, // resIcon
                null, // largeIcon
                null, // largeIconPath
                null, // ntfTitle,
                null, // ntfText
                false, // flashScreen
                false, // persistent
                null, // pintent
                category,
                booVibro,
                resSound
        );
    }
}

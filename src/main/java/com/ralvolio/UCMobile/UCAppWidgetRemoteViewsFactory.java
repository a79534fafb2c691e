/*
 * Supplies list rows for a collection widget from static parallel arrays in
 * BroadcastReceiverWidget: ids, images, texts and unavailability flags. The row count follows the
 * id array. Each row carries its mailbox id as a fill-in extra, which is merged into the list's
 * click intent. The lifecycle hooks are empty, so rows show whatever the arrays hold when they are
 * read.
 */
package com.ralvolio.UCMobile;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.jaltatia.ilinkpro.R;

class UCAppWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{

    protected int mAppWidgetId;
    protected Context mContext;
    protected Cursor mCursor;

    public UCAppWidgetRemoteViewsFactory(Context context, Intent intent)
    {
        mContext = context;
        // Falls back to INVALID_APPWIDGET_ID when the extra is absent.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public int getCount()
    {
        return BroadcastReceiverWidget.xarMailboxId == null ? 0 : BroadcastReceiverWidget.xarMailboxId.length;
    }

    @Override
    public RemoteViews getViewAt(int position)
    {
        String txt = "?";
        int res = R.drawable.unknown;
        boolean unavail = false;
        long mbxId = 0;
        try
        {
            // Expects all four arrays to have the same length. If one is null or shorter, the
            // exception is swallowed. Values read before the failure are kept, and the rest keep
            // their defaults: "?", the unknown image, available, id 0.
            res = BroadcastReceiverWidget.xarMailboxImg[position];
            txt = BroadcastReceiverWidget.xarMailboxText[position];
            unavail = BroadcastReceiverWidget.xarMailboxUnavail[position];
            mbxId = BroadcastReceiverWidget.xarMailboxId[position];
        }
        catch (Exception e)
        {
        
        }

        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);

        row.setTextViewText(R.id.mailboxTxt, txt);
        row.setImageViewResource(R.id.mailboxImg, res);
        // Unavailable mailboxes are drawn in light red, the others in white.
        row.setTextColor(R.id.mailboxTxt, unavail ? 0xffff7777 : 0xffffffff);
        
        final Intent fillInIntent = new Intent();
        Bundle extras = new Bundle();

        extras.putLong("com.ralvolio.UCMobile.MBXID", mbxId);
        fillInIntent.putExtras(extras);
        // The fill-in intent only adds the MBXID extra.
        row.setOnClickFillInIntent(R.id.widget_item, fillInIntent);

        return row;
    }

    @Override
    public long getItemId(int position)
    {
        try
        {
            return BroadcastReceiverWidget.xarMailboxId[position];
        } catch (Exception e)
        {
            // Returns the negated position, so position 3 gives -3, but position 0 gives 0.
            return -position;   // just in case, it'll make stable IDs not so stable
        }
    }

    @Override
    public RemoteViews getLoadingView()
    {
        // Returning null makes the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1; // currently it's a list itself, so just one type
    }

    @Override
    public boolean hasStableIds()
    {
        // Stable IDs are promised on the basis of the mailbox ids returned by getItemId.
        return true;
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public void onDataSetChanged()
    {
    }

    @Override
    public void onDestroy()
    {
    }

}

/*
 * Gives the widget host a UCAppWidgetRemoteViewsFactory built from the application context and the
 * request intent.
 */
package com.ralvolio.UCMobile;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class UCAppWidgetRemoteViewService extends RemoteViewsService /* MUST extend this class */
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new UCAppWidgetRemoteViewsFactory(getApplicationContext(), intent);
    }
}

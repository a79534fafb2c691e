/*
 * Thin wrappers around the collection-widget calls of Intent, RemoteViews and AppWidgetManager
 * that the resizable widget uses to fill its mailbox list. Each method hands its arguments to one
 * platform call and returns that call's result. The class holds no state, so its methods can be
 * called in any order.
 */
package com.ralvolio.UCMobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Wraps the collection widget calls (API level 11 and 12) the resizable widget uses to fill its
 * mailbox list from UCAppWidgetRemoteViewService.
 */
class ActivityWidgetControlLevel12 {

	public Intent getUCAppWidgetRemoteViewServiceIntent(Context ctx) {
		return new Intent(ctx, UCAppWidgetRemoteViewService.class);
	}

	/**
	 * With URI_INTENT_SCHEME the intent, extras included, is written out as an intent: URI string.
	 */
	public String intentToUri(Intent intent, int flags) {
		return intent.toUri(flags);
	}

	public int getIntent_URI_INTENT_SCHEME() {
		return Intent.URI_INTENT_SCHEME;
	}

	/**
	 * The appWidgetId argument is not passed on, because the two-argument
	 * RemoteViews.setRemoteAdapter takes only the view id and the service intent.
	 */
	public void setRemoteAdapter(RemoteViews views, int appWidgetId, int viewId, Intent intent) {
		views.setRemoteAdapter(viewId, intent);
	}

	public void setEmptyView(RemoteViews views, int viewId, int emptyViewId) {
		views.setEmptyView(viewId, emptyViewId);
	}

	public void setPendingIntentTemplate(RemoteViews views, int viewId, PendingIntent pendingIntentTemplate) {
		views.setPendingIntentTemplate(viewId, pendingIntentTemplate);
	}

	public void notifyAppWidgetViewDataChanged(AppWidgetManager appWidgetManager, int appWidgetId, int viewId) {
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, viewId);
	}
}

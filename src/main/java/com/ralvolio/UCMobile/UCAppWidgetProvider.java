/*
 * Base widget provider shared by two subclasses. Every callback first initializes UcLog. onUpdate
 * forwards to UCAppWidgetUpdateService with a numbered parameter, and onDeleted ensures
 * BroadcastReceiverWidget's scheduler exists. The static ntfUser shows a custom toast with an
 * optional icon and text.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briveza.log.UcLog;

public abstract class UCAppWidgetProvider extends AppWidgetProvider
{
	private static final String strIdentity = "UC.WidgetProvider";
	
	/**
	 * Static and shared across all instances in the process, so successive updates are tagged
	 * "update1", "update2" and so on.
	 */
	private static int updateNo = 1;

	/**
	 * Does nothing when there is neither text nor image. Otherwise it builds a horizontal row,
	 * icon first, on a toast_frame background; quick selects the short duration. For an Activity
	 * context the toast is posted to the UI thread; for any other context it runs directly on the
	 * calling thread.
	 */
	public static void ntfUser(final String text, final int image, final boolean quick, final Context context)
	{
		if (text == null && image == 0)
			return;
		
		Runnable runToast = new Runnable()
		{
			@Override
			public void run()
			{
				LinearLayout l = new LinearLayout(context);
				if (image != 0)
				{
					Drawable d = context.getResources().getDrawable(image);
					ImageView i = new ImageView(context);
					i.setImageDrawable(d);
					l.addView(i);
				}
				if (text != null)
				{
					TextView t = new TextView(context);
					t.setText(text);
					l.addView(t);
				}
				l.setOrientation(LinearLayout.HORIZONTAL);
				l.setGravity(Gravity.CENTER_VERTICAL);

				FrameLayout toastArea = new FrameLayout(context);
				toastArea.setBackgroundResource(android.R.drawable.toast_frame);
				toastArea.addView(l);
				
				Toast toast = new Toast(context);
				toast.setView(toastArea);
				toast.setDuration((!quick) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				toast.show();				
			}
		};
		
		if (context instanceof Activity)
		{
			((Activity)context).runOnUiThread(runToast);
		}
		else
		{
			runToast.run();
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		UcLog.init(context, "iLinkPro");
		String param = "update"+String.valueOf(updateNo++);
		UcLog.l(strIdentity, "onUpdate "+param);
		UCAppWidgetUpdateService.start(context, param, false);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		UcLog.init(context, "iLinkPro");
		BroadcastReceiverWidget.ensureScheduler(context);
	}

	@Override
	public void onEnabled(Context context)
	{
		UcLog.init(context, "iLinkPro");
	}

	@Override
	public void onDisabled(Context context)
	{
		UcLog.init(context, "iLinkPro");
	}
}

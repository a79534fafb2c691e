/*
 * ListView that fills its parent and moves setAdapter calls made on other threads onto the thread
 * that constructed it. It logs layout exceptions instead of throwing them. It also tracks one
 * pressed row, which is cleared when a MessageScreenShown message arrives.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageScreenShown;

class UcListView extends ListView
{
	final private static String strIdentity = "UC.UcListView";
	protected Handler handler = null;
	/**
	 * Captured at construction; setAdapter compares against this thread and posts to this looper.
	 */
	protected Thread thread = Thread.currentThread();
	protected Looper looper = Looper.myLooper();
	
	public UcListView(Context context)
	{
		super(context);
		
		if (this.looper == null) this.handler = new Handler();

		this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
	}
	
	public void handleMessage(Message m)
	{
		// We change the screen => we need to forget all selected views (they will be dismissed when we return to the screen so we need to start fresh)... 
		if (m instanceof MessageScreenShown)
		{
			this.unpress();
		}
	}
	
	protected Runnable runnableSetAdapter = null;
	
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// Storing the adapter first lets the posted runnable apply the newest one, so several
		// off-thread calls before it runs install only the last adapter.
		this.adapterLastSet = adapter;
		
		
		try
		{
			if (Thread.currentThread() != this.thread)
			{
				// One runnable is reused for every posted call.
				if (this.runnableSetAdapter == null) this.runnableSetAdapter = new Runnable()
				{
					@Override
					public void run()
					{
						UcListView.this.setAdapter(UcListView.this.adapterLastSet);
					}
				}; 
				
				// The handler is bound lazily to the construction looper.
				if (this.handler == null) this.handler = new Handler(this.looper);
				this.handler.post(this.runnableSetAdapter);
				return;
			}
		}
		catch (Exception ex)
		{
		}
		// Reached on the owning thread, or when posting threw.
		super.setAdapter(adapter);
	}
	
	protected ListAdapter adapterLastSet = null;
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		try
		{
			super.onLayout(changed, l, t, r, b);
		}
		catch (Exception ex)
		{
			Log.d(strIdentity, "onLayout() " + ex.toString());
		}
	}
	
	
	protected View _itemPressed = null;
	
	public void unpress() {
		 if (this._itemPressed == null) return;
		 this.setPressed(true);
		 this.setPressed(false);
		 this._itemPressed.setPressed(false);
		 this._itemPressed = null;
		 
	}
	
	 
	
	/**
	 * Only one row is held; a new call replaces the old one without unpressing it.
	 */
	public void rememberPressed(View view) {
		this._itemPressed = view;
	}
	
}

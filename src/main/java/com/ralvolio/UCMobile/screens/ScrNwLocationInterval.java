/*
 * Offers a fixed list of seven time intervals. Picking one sends a
 * ScrNwLocationMain.MessageTimeInterval carrying the row's Integer tag as timeInterval and the
 * constructor's tag, then pops this screen. keepWorkingOnNewLocation is not overridden, so a
 * location change closes the screen.
 */
package com.ralvolio.UCMobile.screens;

import android.view.View;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.Rt;

public class ScrNwLocationInterval extends ScrNwLocation
{
	/**
	 * Opaque value returned in the message so the receiver can match the answer to its request.
	 */
	private Object tag;
	
	public ScrNwLocationInterval(Rt rt, Object tag)
	{
		super(rt);
		this.tag=tag;
	}

	@Override
	public String title()
	{
		return rt.rc.str(R.string.STR_LOCATION_INTERVAL);
	}

	@Override
	protected void refreshItems()
	{
		items.clear();
	    // Ids run 1 to 7 and availability 0 hides the stripe; the Integer tags 3 to 9 are the
	    // codes sent as timeInterval.
	    items.add(new Description(1, R.drawable.nw_timeline32, 0, rt.rc.str(R.string.STR_NEXT_5_MIN),false, 3));
		items.add(new Description(2, R.drawable.nw_timeline32, 0, rt.rc.str(R.string.STR_NEXT_10_MIN), false, 4));
		items.add(new Description(3, R.drawable.nw_timeline32, 0, rt.rc.str(R.string.STR_NEXT_15_MIN), false, 5));
		items.add(new Description(4, R.drawable.nw_timeline32, 0, rt.rc.str(R.string.STR_NEXT_30_MIN), false, 6));
		items.add(new Description(5, R.drawable.nw_timeline32, 0, rt.rc.str(R.string.STR_NEXT_1_HOUR), false, 7));
		items.add(new Description(6, R.drawable.nw_timeline32, 0, rt.rc.str(R.string.STR_NEXT_2_HOURS), false, 8));
		items.add(new Description(7, R.drawable.nw_timeline32, 0, rt.rc.str(R.string.STR_NEXT_4_HOURS), false, 9));
	}
	
	@Override
	protected void onListItemClick(View clickedView, int position)
	{
		// A null view, a row without a Description tag, or a non-Integer tag are all ignored, and
		// the screen stays open.
		if (clickedView == null)
			return;

		Object tag = clickedView.getTag();
		if (!(tag instanceof Description))
			return;
		
		Description desc = (Description) tag;
		if(!(desc.tag instanceof Integer))
			return;
		
		int timeInterval=(Integer)desc.tag;
	    ScrNwLocationMain.MessageTimeInterval msgInterval=new ScrNwLocationMain.MessageTimeInterval();
		msgInterval.tag=this.tag;
		msgInterval.timeInterval=timeInterval;
	    // For example, tapping the third row, STR_NEXT_15_MIN, sends timeInterval 5 before the
	    // screen pops.
	    rt.uiStackSendMessage(msgInterval);
	    rt.uiStackPop(this);	
	}
	

}

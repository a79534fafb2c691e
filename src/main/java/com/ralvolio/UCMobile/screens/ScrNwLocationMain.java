package com.ralvolio.UCMobile.screens;

import android.view.View;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;

import java.util.Vector;

/**
 * The "location" tab: follow the calendar, set availability or a location for a time picked in
 * ScrNwLocationInterval, or pick the extension to be reached at.
 */
public class ScrNwLocationMain extends ScrNwLocation
{
	/**
	 * Sent by ScrNwLocationInterval; tag is the object this screen gave it, timeInterval is one of
	 * UCCurrentLocation.LPT_EXT_NEXT_*.
	 */
	public static class MessageTimeInterval extends Message
	{
		public Object tag;
		public int timeInterval;

		public MessageTimeInterval()
		{}
	}

	private static final Object TAG_FOLLOW = new Object();

	/**
	 * The tag of the interval screen opened last, so only its answer is applied.
	 */
	private Object pendingTag = null;

	public ScrNwLocationMain(Rt rt)
	{
		super(rt);
	}

	@Override
	public String title()
	{
		return rt.rc.str(R.string.IDS_LOCATION);
	}

	@Override
	protected boolean canShowGps()
	{
		return true;
	}

	@Override
	protected boolean keepWorkingOnNewLocation()
	{
		return true;
	}

	@Override
	protected void refreshItems()
	{
		// A new list is built and then swapped in, so the adapter never sees a half-built one.
		Vector list = new Vector();
		UCCurrentLocation cur = rt.currentLocation;
		if (cur != null)
		{
			if (!cur.LocFollowCurrent)
			{
				list.add(rt.rc.str(R.string.IDS_LOC_USECALENDAR));
				list.add(new Description(0, R.drawable.nw_calendar32, 0, rt.rc.str(R.string.IPHONE_FOLLOW_CALENDAR), false, TAG_FOLLOW));
			}

			list.add(rt.rc.str(R.string.IDS_AVAILABILITY));
			list.add(new Description(0, R.drawable.bullet_ball_glass_green, 1, rt.rc.str(R.string.IDS_SET_AVAILABLE), cur.Available, Boolean.TRUE));
			list.add(new Description(0, R.drawable.bullet_ball_glass_red, -1, rt.rc.str(R.string.IDS_SET_UNAVAILABLE), !cur.Available, Boolean.FALSE));

			// A temporary location lists rt.phones, any other type rt.phonesLocation, as in ScrLocation.
			Vector<UCLocationPhone> phones = cur.LocationType == UCLocation.LOCT_TEMPORARY ? rt.phones : rt.phonesLocation;
			if (phones != null)
			{
				list.add(rt.rc.str(R.string.IPHONE_STR068));
				for (int i = 0; i < phones.size(); i++)
				{
					UCLocationPhone phone = phones.get(i);
					list.add(new Description(phone.PhoneAddrID, Rt.imageIdForExtensionType(phone.ExtType), 0, phone.toString(), phone.PhoneAddrID == cur.ExtId, phone));
				}
			}

			if (rt.locations != null)
			{
				list.add(rt.rc.str(R.string.IPHONE_STR067));
				rt.locationsSort();
				for (int i = 0; i < rt.locations.size(); i++)
				{
					UCLocation location = rt.locations.get(i);
					list.add(new Description(location.LocationId, Rt.newImageIdForLocationType(location.LocationType), location.AvailableByDefault ? 1 : -1, location.LocationName, location.LocationId == cur.LocationId, location));
				}
			}
		}
		items = list;
	}

	@Override
	protected void onListItemClick(View clickedView, int position)
	{
		if (clickedView == null || !(clickedView.getTag() instanceof Description) || rt.currentLocation == null)
			return;
		Object tag = ((Description) clickedView.getTag()).tag;

		if (tag == TAG_FOLLOW)
		{
			showBusy(null);
			rt.umst.UCSetLocation(new UCCurrentLocation());
		}
		else if (tag instanceof UCLocationPhone)
		{
			// The extension is set at once, keeping the rest of the current location.
			UCLocationPhone phone = (UCLocationPhone) tag;
			UCCurrentLocation currentLocation = new UCCurrentLocation(rt.currentLocation);
			currentLocation.prepareManual();
			currentLocation.Ext = phone.Extension;
			currentLocation.ExtId = phone.PhoneAddrID;
			currentLocation.ExtType = phone.ExtType;
			showBusy(null);
			rt.umst.UCSetLocation(currentLocation);
			rt.umst.UCGetCurrentLocation();
		}
		else if (tag instanceof UCLocation || tag instanceof Boolean)
		{
			// A location or an availability is applied when the interval screen answers.
			pendingTag = tag;
			rt.uiStackPush(new ScrNwLocationInterval(rt, tag));
		}
	}

	@Override
	public void onMessage(Message msg)
	{
		if (msg instanceof MessageTimeInterval)
		{
			MessageTimeInterval mti = (MessageTimeInterval) msg;
			if (mti.tag != null && mti.tag == pendingTag && rt.currentLocation != null)
			{
				pendingTag = null;
				applyInterval(mti.tag, mti.timeInterval);
			}
		}
		super.onMessage(msg);
	}

	/**
	 * As ScrLocation's schedule step: a location brings its default availability, an availability
	 * keeps the current location; the extension is carried over where the location keeps it.
	 */
	private void applyInterval(Object tag, int timeInterval)
	{
		UCCurrentLocation currentLocation = UCCurrentLocation.createScheduled(timeInterval, rt.umst);
		if (currentLocation == null)
			return;
		boolean forgetLocation = false;
		boolean keepExt;
		if (tag instanceof UCLocation)
		{
			UCLocation location = (UCLocation) tag;
			currentLocation.LocationId = location.LocationId;
			currentLocation.Available = location.AvailableByDefault;
			forgetLocation = location.LocationId == rt.currentLocation.LocationId;
			keepExt = location.LocationType == UCLocation.LOCT_TEMPORARY;
		}
		else
		{
			currentLocation.LocationId = rt.currentLocation.LocationId;
			currentLocation.Available = ((Boolean) tag).booleanValue();
			forgetLocation = true;
			keepExt = true;
		}
		if (keepExt)
		{
			currentLocation.ExtId = rt.currentLocation.ExtId;
			currentLocation.Ext = rt.currentLocation.Ext;
			currentLocation.ExtType = rt.currentLocation.ExtType;
		}
		showBusy(null);
		rt.umst.UCSetLocation(currentLocation);
		if (forgetLocation)
			rt.umst.UCGetCurrentLocation();
	}
}

/*
 * Models the user's current location setting: where they are, which extension receives calls, and
 * how long the setting lasts. Instances are built with defaults, parsed from a server message map,
 * or copied from another instance. createScheduled then sets Till and Time from one of the LPT_
 * choices.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.umst.Umst;

import java.util.Calendar;

public class UCCurrentLocation {
	public boolean Available;
	public long LocationId;
	public int LocationType;
	public String LocationName;
	public long ExtId;
	public String Ext;
	public int ExtType;
	public boolean AppearUnavail;
	public boolean Filters;
	public long PbxNodeId;
	public boolean LocFollowCurrent;
	public int Till;
	public String Time;

	/**
	 * LPT_ values select a duration in createScheduled. Only 0, 1 and 2 are ever stored in Till;
	 * the timed choices store 2 with a computed Time.
	 */
	public static final int LPT_FOLLOW = -1;
	public static final int LPT_UNTIL_CHANGE = 0;
	public static final int LPT_UNTIL_SCHEDULED = 1;
	public static final int LPT_UNTIL_DATE = 2;
	
	public static final int LPT_EXT_NEXT_05_MIN = 3;
	public static final int LPT_EXT_NEXT_10_MIN = 4;
	public static final int LPT_EXT_NEXT_15_MIN = 5;
	public static final int LPT_EXT_NEXT_30_MIN = 6;
	public static final int LPT_EXT_NEXT_1_HOUR = 7;
	public static final int LPT_EXT_NEXT_2_HOUR = 8;
	public static final int LPT_EXT_NEXT_4_HOUR = 9;
	public static final int LPT_EXT_TILL_TOMORROW = 10;
	
	public boolean getLocation;
	
	public UCCurrentLocation() {
		LocationId = 0;
		LocationType = -1;
		ExtId = 0;
		ExtType = UCConst.EXTTYPE_INTERNAL;
		LocFollowCurrent = true;
		Time = "";
		Available = true;
		LocationName = "";
		Ext = "";
		AppearUnavail = false;
		Filters = false;
		PbxNodeId = 0;
		Till = 0;
		getLocation = false;
	}
	
	/**
	 * Every key read here must be present and numeric where parsed, or parseInt/parseLong throws.
	 * AVAILABLE and LOCFOLLOWCURRENT are inverted, so 0 means true.
	 */
	public UCCurrentLocation(Map map, UCMobileRC rc, UCCurrentLocation prev) {
		Available = true;
		LocationType = -1;
		LocationName = "";
		ExtId = 0;
		Ext = "";
		ExtType = UCConst.EXTTYPE_INTERNAL;
		AppearUnavail = false;
		Filters = false;
		PbxNodeId = 0;
		LocFollowCurrent = true;
		Till = 0;
		Time = "";
		getLocation = false;

		Available = Integer.parseInt(map.Get("AVAILABLE")) == 0;
		LocationId = Long.parseLong(map.Get("LOCATIONID"));
		LocationType = Integer.parseInt(map.Get("LOCATIONTYPE"));
		LocationName = UCLocation.TranslateLocation(LocationType, map.Get("LOCATIONNAME"), rc);
		ExtId = Long.parseLong(map.Get("EXTID"));
		Ext = map.Get("EXT");
		ExtType = Integer.parseInt(map.Get("EXTTYPE"));
		// An empty EXT keeps the previous extension id, number and type, so a message without an
		// extension does not clear the one already known.
		if (Ext.length() == 0 && prev != null) {
			ExtId = prev.ExtId;
			Ext = prev.Ext;
			ExtType = prev.ExtType;
		}
		AppearUnavail = Integer.parseInt(map.Get("APPEARUNAVAIL")) != 0;
		Filters = Integer.parseInt(map.Get("FILTERS")) != 0;
		PbxNodeId = Long.parseLong(map.Get("PBXNODEID"));
		LocFollowCurrent = Integer.parseInt(map.Get("LOCFOLLOWCURRENT")) == 0;
		Till = Integer.parseInt(map.Get("TILL"));
		Time = map.Get("TIME");
	}
	
	/**
	 * Copies the other instance field by field; getLocation is not copied and stays false.
	 */
	public UCCurrentLocation(UCCurrentLocation prev) {
		Available = true;
		LocationType = -1;
		LocationName = "";
		ExtId = 0;
		Ext = "";
		ExtType = UCConst.EXTTYPE_INTERNAL;
		AppearUnavail = false;
		Filters = false;
		PbxNodeId = 0;
		LocFollowCurrent = true;
		Till = 0;
		Time = "";
		getLocation = false;

		Available = prev.Available;
		LocationId = prev.LocationId;
		LocationType = prev.LocationType;
		LocationName = prev.LocationName;
		ExtId = prev.ExtId;
		Ext = prev.Ext;
		ExtType = prev.ExtType;
		AppearUnavail = prev.AppearUnavail;
		Filters = prev.Filters;
		PbxNodeId = prev.PbxNodeId;
		LocFollowCurrent = prev.LocFollowCurrent;
		Till = prev.Till;
		Time = prev.Time;
	}

	/**
	 * Starts from a default instance switched to manual mode, then applies the schedule.
	 */
	public static UCCurrentLocation createScheduled(int sched, Umst umst) {
		UCCurrentLocation retval = new UCCurrentLocation();
		retval.prepareManual();
		return createScheduled(sched, umst, retval);
	}
	
	/**
	 * Mutates and returns retval; an unknown sched returns null and leaves retval unchanged.
	 */
	public static UCCurrentLocation createScheduled(int sched, Umst umst, UCCurrentLocation retval) {
		
		switch (sched) {
			case LPT_UNTIL_CHANGE:
				retval.Till = 0;
				break;
			case LPT_UNTIL_SCHEDULED:
				retval.Till = 1;
				break;
			case LPT_UNTIL_DATE:
			case LPT_EXT_TILL_TOMORROW:
			case LPT_EXT_NEXT_05_MIN:
			case LPT_EXT_NEXT_10_MIN:
			case LPT_EXT_NEXT_15_MIN:
			case LPT_EXT_NEXT_30_MIN:
			case LPT_EXT_NEXT_1_HOUR:
			case LPT_EXT_NEXT_2_HOUR:
			case LPT_EXT_NEXT_4_HOUR: {
				Calendar cal = Calendar.getInstance();
				switch (sched)
				{
				case LPT_EXT_NEXT_05_MIN:
					cal.add(Calendar.MINUTE, 5);
					break;
				case LPT_EXT_NEXT_10_MIN:
					cal.add(Calendar.MINUTE, 10);
					break;
				case LPT_EXT_NEXT_15_MIN:
					cal.add(Calendar.MINUTE, 15);
					break;
				case LPT_EXT_NEXT_30_MIN:
					cal.add(Calendar.MINUTE, 30);
					break;
				case LPT_EXT_NEXT_1_HOUR:
					cal.add(Calendar.HOUR_OF_DAY, 1);
					break;
				case LPT_EXT_NEXT_2_HOUR:
					cal.add(Calendar.HOUR_OF_DAY, 2);
					break;
				case LPT_EXT_NEXT_4_HOUR:
					cal.add(Calendar.HOUR_OF_DAY, 4);
					break;
				case LPT_EXT_TILL_TOMORROW:
					// Setting today to midnight and then adding 24 hours gives the next midnight.
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.add(Calendar.HOUR_OF_DAY, 24);
					break;
				default:
					return null;
				}
				// Example: at 10:00:00 with NEXT_15_MIN the local time becomes 10:15:30, which
				// umst.timeServer converts before it is formatted into Time.
				cal.add(Calendar.SECOND, 30);
				retval.Time = StringExt.DateToUCDate(umst.timeServer(cal.getTime().getTime()), false);
				retval.Till = 2;
				break; 
			}
			default:
				return null;
		}
		return retval;
	}
	/**
	 * Acts only while LocFollowCurrent is set: it clears that flag and resets any Till outside 0
	 * to 2 to 0.
	 */
	public void prepareManual() {
		if (LocFollowCurrent) {
			LocFollowCurrent = false;
			if (Till != 0 && Till != 1 && Till != 2) {
				Till = 0;
			}
		}
	}


}

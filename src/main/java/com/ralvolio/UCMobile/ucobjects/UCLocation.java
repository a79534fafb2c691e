/*
 * Describes one selectable location and maps location types to localized names. The constructor
 * reads a LOCATION record of id, type, name and default-availability flag. TranslateLocation is
 * also used by the current-location and notification parsers, which pass the server-supplied name
 * as the fallback.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.sys.StringExt;

public class UCLocation {
	public long LocationId;
	public int LocationType;
	public String LocationName;
	public boolean AvailableByDefault;

	public static final int LOCT_ALL = -1;
	public static final int LOCT_INOFFICE = 0;
	public static final int LOCT_LUNCH = 1;
	public static final int LOCT_HOME = 2;
	public static final int LOCT_MEETING = 3;
	public static final int LOCT_AWAYONBUSINESS = 4;
	public static final int LOCT_VACATION = 5;
	public static final int LOCT_EXTABSENCE = 6;
	public static final int LOCT_TEMPORARY = 7;
	public static final int LOCT_MOBILE = 8;
	public static final int LOCT_REMOTEOFFICE = 9;
	public static final int LOCT_USERDEFINED = 10;

	/**
	 * The first and last characters of LOCATION are dropped before splitting on ';'; a fourth
	 * field of 0 means available by default.
	 */
	public UCLocation(Map m) {
		String locs = m.Get("LOCATION");
		String[] s = StringExt
				.Split(locs.substring(1, locs.length() - 1), ';');
		LocationId = Long.parseLong(s[0]);
		LocationType = Integer.parseInt(s[1]);
		LocationName = s[2];
		AvailableByDefault = Integer.parseInt(s[3]) == 0;
	}

	/**
	 * Known types 0 to 9 get a localized string. LOCT_USERDEFINED, LOCT_ALL and any other value
	 * return def unchanged, so user-defined names keep the server's text.
	 */
	public static String TranslateLocation(int lt, String def, UCMobileRC rc) {
		switch (lt) {
		case LOCT_INOFFICE:
			return rc.str(R.string.IDS_LOCT_INOFFICE);
		case LOCT_LUNCH:
			return rc.str(R.string.IDS_LOCT_LUNCH);
		case LOCT_HOME:
			return rc.str(R.string.IDS_LOCT_HOME);
		case LOCT_MEETING:
			return rc.str(R.string.IDS_LOCT_MEETING);
		case LOCT_AWAYONBUSINESS:
			return rc.str(R.string.IDS_LOCT_AWAYONBUSINESS);
		case LOCT_VACATION:
			return rc.str(R.string.IDS_LOCT_VACATION);
		case LOCT_EXTABSENCE:
			return rc.str(R.string.IDS_LOCT_EXTABSENCE);
		case LOCT_TEMPORARY:
			return rc.str(R.string.IDS_LOCT_TEMPORARY);
		case LOCT_MOBILE:
			return rc.str(R.string.IDS_LOCT_MOBILE);
		case LOCT_REMOTEOFFICE:
			return rc.str(R.string.IDS_LOCT_REMOTE);
		}
		return def;
	}
}

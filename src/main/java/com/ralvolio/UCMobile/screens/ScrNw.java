/*
 * Abstract screen base whose only code hands the runtime object to UCScreen.
 */
package com.ralvolio.UCMobile.screens;

import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;

public abstract class ScrNw extends UCScreen
{
	public ScrNw(Rt rt)
	{
		super(rt);
	}
}

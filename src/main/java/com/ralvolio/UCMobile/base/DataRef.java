/*
 * Tracks whether a value was ever set: subclasses clear _isMissed on set, and reset marks the
 * value missing again.
 */
package com.ralvolio.UCMobile.base;

/*
 * Generic data reference
 * @class DataRef
 *
 */
public class DataRef 
{
	
	protected boolean _isMissed=true;

	public boolean isMissed() 
	{
		return _isMissed; 
	}
	
	public boolean isSet()
	{
		return !_isMissed;
	}
	
	public void reset()
	{
		_isMissed=true;
	}
 
}

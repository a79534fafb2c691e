/*
 * Holds a byte array reference whose set state comes from DataRef, so a null array that was
 * explicitly set is distinguishable from one never set.
 */
package com.ralvolio.UCMobile.base;

public class BytesRef extends DataRef
{

	private byte[] data=null;

	public void set(byte[] _data)
	{
		data=_data;
		_isMissed=false;
	}

	public byte[] get()
	{
		return data;
	}

	public boolean isNotNull()
	{
		return (isSet()&&data!=null);
	}

	public boolean isNotEmpty()
	{
		return (isNotNull() && data.length>0);
	}
}

/*
 * Single-method callback that reports a success flag plus an arbitrary message object.
 */
package com.ralvolio.UCMobile.base;

public interface UCCallback
{
    void ucCallback(boolean result, Object message);
}

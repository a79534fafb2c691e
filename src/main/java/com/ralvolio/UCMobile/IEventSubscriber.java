/*
 * Callback that EventSubscription calls with its sender, an action name and an argument, which is
 * null when the one-argument onEvent is used.
 */
package com.ralvolio.UCMobile;

interface IEventSubscriber {
    public void onEvent(Object sender, final String action, Object arg);
}

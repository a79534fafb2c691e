/*
 * Keeps a list of subscribers for one sender and sends each event to all of them in the order they
 * subscribed, always with the sender fixed at construction. A second subscribe of the same
 * subscriber is ignored. An exception from one subscriber is printed and does not stop delivery to
 * the rest.
 */
package com.ralvolio.UCMobile;

import java.util.Vector;

public final class EventSubscription {
    private Object  _sender;
    private Vector  _subscribers = new Vector();

    public                 EventSubscription(Object sender) { _sender = sender; }
    public void            subscribe(IEventSubscriber subscriber)   { if(!_subscribers.contains(subscriber))  _subscribers.addElement(subscriber);   }
    public void            unsubscribe(IEventSubscriber subscriber) { if(_subscribers.contains(subscriber)) _subscribers.removeElement(subscriber); }
    public void            onEvent(String action, Object args)  {
        for(int i=0; i<_subscribers.size(); i++) {
            try { ((IEventSubscriber)_subscribers.elementAt(i)).onEvent(_sender, action, args); }
            catch(Exception e) { System.out.println(e.toString()); }
        }
    }
    public void            onEvent(String action)  { onEvent(action, null); }
}

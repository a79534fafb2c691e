package com.jaltatia.ilinkpro;

/**
 * Empty subclass: behavior is inherited unchanged from com.briveza.os.ContentPublisher under this
 * package's class name.
 */
public class ContentPublisher extends com.briveza.os.ContentPublisher {
}

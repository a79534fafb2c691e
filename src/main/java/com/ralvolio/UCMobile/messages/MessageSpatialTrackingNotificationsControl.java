/*
 * Payload-free event holding only the inherited Message state.
 */
package com.ralvolio.UCMobile.messages;

public class MessageSpatialTrackingNotificationsControl extends Message {
}

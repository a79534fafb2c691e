/*
 * Payload-free event carrying only the inherited Message state.
 */
package com.ralvolio.UCMobile.messages;

public class MessageGpsLocationControl extends Message {
}

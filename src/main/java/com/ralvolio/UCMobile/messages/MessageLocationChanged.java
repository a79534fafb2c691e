/*
 * Payload-free event with no fields beyond those of Message.
 */
package com.ralvolio.UCMobile.messages;

public final class MessageLocationChanged extends Message {
}

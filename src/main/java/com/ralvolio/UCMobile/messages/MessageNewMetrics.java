/*
 * Payload-free event with only the state inherited from Message.
 */
package com.ralvolio.UCMobile.messages;

public final class MessageNewMetrics extends Message {
}

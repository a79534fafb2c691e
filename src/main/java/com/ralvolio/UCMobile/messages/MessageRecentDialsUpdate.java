/*
 * Payload-free event carrying just the handled flag and sequence number.
 */
package com.ralvolio.UCMobile.messages;

public class MessageRecentDialsUpdate extends Message {
}

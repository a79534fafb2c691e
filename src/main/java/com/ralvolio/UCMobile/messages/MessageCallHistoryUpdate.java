/*
 * Payload-free event: it carries just the handled flag and sequence number from Message.
 */
package com.ralvolio.UCMobile.messages;

public class MessageCallHistoryUpdate extends Message {
}

/*
 * Payload-free event with nothing beyond the handled flag and sequence number.
 */
package com.ralvolio.UCMobile.messages;

public class MessageDialConfigChanged extends Message {
}

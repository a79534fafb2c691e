/*
 * Payload-free MessageSearchMailbox subtype with only the base Message state.
 */
package com.ralvolio.UCMobile.messages;

public class MessageSearchMailboxFinished extends MessageSearchMailbox {
}

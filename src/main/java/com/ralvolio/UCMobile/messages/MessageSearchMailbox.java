/*
 * Abstract common type for the count, item and finished mailbox-search events.
 */
package com.ralvolio.UCMobile.messages;

public abstract class MessageSearchMailbox extends Message {}

/*
 * Abstract common type for the started, item and finished mailbox-list events.
 */
package com.ralvolio.UCMobile.messages;

public abstract class MessageMbxList extends Message {;}

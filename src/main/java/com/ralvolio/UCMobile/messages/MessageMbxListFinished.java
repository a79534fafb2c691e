/*
 * Payload-free MessageMbxList subtype, carrying only the base Message state.
 */
package com.ralvolio.UCMobile.messages;

public final class MessageMbxListFinished extends MessageMbxList {
}

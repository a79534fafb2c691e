/*
 * Payload-free event holding only the base Message state.
 */
package com.ralvolio.UCMobile.messages;

public class MessageLocationPhones extends Message {
}

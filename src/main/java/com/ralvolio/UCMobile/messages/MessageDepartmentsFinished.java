/*
 * Payload-free event holding only the base Message state.
 */
package com.ralvolio.UCMobile.messages;

public final class MessageDepartmentsFinished extends Message {
}

/*
 * Stand-in for the chat library's io.smooch.core.PaymentStatus (no registry serves the library).
 * Conversation.java only passes it on; the stand-in processes no payment, so it names no status.
 */
package io.smooch.core;

public enum PaymentStatus {
}

/*
 * Stand-in for the chat library's io.smooch.core.CreditCard (no registry serves the library).
 * Conversation.java only passes one on to the client, which makes no payment.
 */
package io.smooch.core;

public class CreditCard {
}

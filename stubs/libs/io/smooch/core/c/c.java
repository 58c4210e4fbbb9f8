/*
 * Stand-in for an internal class of the chat library (io.smooch.core.c.c, the data of a card
 * summary), named as the project's copy of Conversation.java names it. It carries nothing here.
 */
package io.smooch.core.c;

public class c {
}

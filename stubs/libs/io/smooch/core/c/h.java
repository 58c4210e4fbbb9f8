/*
 * Stand-in for an internal class of the chat library (io.smooch.core.c.h, the data of a message
 * action), named as the project's copy of Conversation.java names it. It carries nothing here.
 */
package io.smooch.core.c;

public class h {
}

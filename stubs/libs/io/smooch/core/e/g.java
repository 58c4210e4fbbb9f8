/*
 * Stand-in for an internal helper of the chat library (io.smooch.core.e.g), named as the project's
 * copy of Conversation.java names it: a(text) tells whether a text is null or empty.
 */
package io.smooch.core.e;

public class g {

    public static boolean a(String text) {
        return text == null || text.length() == 0;
    }
}

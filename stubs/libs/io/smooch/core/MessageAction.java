/*
 * Stand-in for the chat library's io.smooch.core.MessageAction (no registry serves the library),
 * with the members that the project's copy of Conversation.java calls: it wraps the action's data.
 */
package io.smooch.core;

import io.smooch.core.c.h;

public class MessageAction {

    private final h mData;

    MessageAction(h data) {
        mData = data;
    }

    h a() {
        return mData;
    }
}

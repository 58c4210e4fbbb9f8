/*
 * Stand-in for the chat library's io.smooch.core.CardSummary (no registry serves the library),
 * with the constructor that the project's copy of Conversation.java calls.
 */
package io.smooch.core;

import io.smooch.core.c.c;

public class CardSummary {

    private final c mData;

    CardSummary(c data) {
        mData = data;
    }
}

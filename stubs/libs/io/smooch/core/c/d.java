/*
 * Stand-in for an internal class of the chat library (io.smooch.core.c.d, the data of a
 * conversation), named as the project's copy of Conversation.java names it: a() gives the settings
 * it was built from and b() its message list, which Conversation changes in place.
 */
package io.smooch.core.c;

import java.util.ArrayList;
import java.util.List;

public class d {

    private final List<i> mMessages = new ArrayList<i>();

    /**
     * There are no settings without a chat service.
     */
    public String a() {
        return null;
    }

    public List<i> b() {
        return mMessages;
    }
}

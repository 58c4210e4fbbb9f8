/*
 * Stand-in for an internal class of the chat library (io.smooch.core.c.i, the data of one message),
 * named as the project's copy of Conversation.java names it: its status, read by i() and set by
 * a(a), and its text. The status is null until the message is handed over.
 */
package io.smooch.core.c;

public class i {

    public enum a {
        SendingFailed,
        StatusUnread,
        StatusNotificationShown,
        StatusRead
    }

    private final String mText;
    private a mStatus;

    public i(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public a i() {
        return mStatus;
    }

    public void a(a status) {
        mStatus = status;
    }
}

/*
 * Stand-in for the chat library's internal client, the class that the project's copy of
 * Conversation.java reaches through Smooch.a() and names b_2. There is no chat service here:
 * messages handed over are kept in memory only, postbacks and image uploads answer that the
 * service is not available, no card is stored and no payment is made.
 */
package io.smooch.core;

import android.graphics.Bitmap;

import io.smooch.core.c.h;
import io.smooch.core.c.i;

import java.util.ArrayList;
import java.util.List;

public class b_2 {

    private static final int SERVICE_UNAVAILABLE = 503;
    private static final String NOT_AVAILABLE = "The chat service is not available here.";

    private final List<i> mMessages = new ArrayList<i>();

    /**
     * Loads the card summary. No card is stored, so there is none to load.
     */
    void k() {
    }

    /**
     * Stores the read states. They live in the messages themselves, in memory.
     */
    void i() {
    }

    /**
     * Sends the read receipt. There is no service to send it to.
     */
    void l() {
    }

    /**
     * Keeps a sent message in memory; an own message counts as read.
     */
    synchronized void a(i message) {
        message.a(i.a.StatusRead);
        mMessages.add(message);
    }

    void a(h action, SmoochCallback callback) {
        if (callback != null) {
            callback.run(new SmoochCallback.Response(SERVICE_UNAVAILABLE, NOT_AVAILABLE, null));
        }
    }

    void a(Bitmap image, SmoochCallback callback) {
        if (callback != null) {
            callback.run(new SmoochCallback.Response(SERVICE_UNAVAILABLE, NOT_AVAILABLE, null));
        }
    }

    /**
     * Processes a payment: none is made.
     */
    void a(CreditCard creditCard, h action) {
    }
}

/*
 * Stand-in for an internal listener of the chat library (io.smooch.core.service.c), named as the
 * project's copy of Conversation.java names it, with the six callbacks that Conversation
 * implements. Nothing in the stand-in calls them, since there is no chat service to report events.
 */
package io.smooch.core.service;

import android.graphics.Bitmap;

import io.smooch.core.InitializationStatus;
import io.smooch.core.PaymentStatus;
import io.smooch.core.SmoochCallback;
import io.smooch.core.c.h;
import io.smooch.core.c.i;

public interface c {

    /** An image upload ended with this status and message data (null when it failed). */
    void a(int statusCode, i data, Bitmap rawImage, SmoochCallback callback);

    void a(InitializationStatus status);

    /** A card summary was loaded. */
    void a(io.smooch.core.c.c cardSummary);

    void a(h messageAction, PaymentStatus status);

    /** The settings changed. */
    void a(String settingsJson);

    /** A message was sent. */
    void a(i messageData);
}

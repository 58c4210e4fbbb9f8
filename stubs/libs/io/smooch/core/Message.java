/*
 * Stand-in for the chat library's io.smooch.core.Message (no registry serves the library), with the
 * members that the project's own copy of io/smooch/core/Conversation.java calls. A message wraps
 * its data (io.smooch.core.c.i); two messages are equal when they wrap the same data.
 */
package io.smooch.core;

import android.graphics.Bitmap;

import io.smooch.core.c.i;

public class Message {

    private final i mData;
    private Bitmap mImage;

    public Message(String text) {
        this(new i(text));
    }

    Message(i data) {
        mData = data;
    }

    i a() {
        return mData;
    }

    public void setImage(Bitmap image) {
        mImage = image;
    }

    public String getText() {
        return mData.getText();
    }

    /**
     * Unsent until the message is handed over, Failed when that failed, else Sent.
     */
    public MessageUploadStatus getUploadStatus() {
        i.a status = mData.i();
        if (status == null) {
            return MessageUploadStatus.Unsent;
        }
        return status == i.a.SendingFailed ? MessageUploadStatus.Failed : MessageUploadStatus.Sent;
    }

    public boolean isRead() {
        return mData.i() == i.a.StatusRead;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Message && ((Message) other).mData == mData;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(mData);
    }
}

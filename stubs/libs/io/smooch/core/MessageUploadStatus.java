/*
 * Stand-in for the chat library's io.smooch.core.MessageUploadStatus (no registry serves the
 * library). Conversation.java compares with Unsent and Failed; Sent is what Message reports for a
 * message that was handed over.
 */
package io.smooch.core;

public enum MessageUploadStatus {
    Unsent,
    Failed,
    Sent
}

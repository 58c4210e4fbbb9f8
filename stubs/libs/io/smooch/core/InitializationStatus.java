/*
 * Stand-in for the chat library's io.smooch.core.InitializationStatus (no registry serves the
 * library). Conversation.java only passes it on; the stand-in never reports a status, so it names
 * none.
 */
package io.smooch.core;

public enum InitializationStatus {
}

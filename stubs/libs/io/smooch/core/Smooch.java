/*
 * Stand-in for the chat library's io.smooch.core.Smooch (no registry serves the library), with the
 * one member that the project's copy of Conversation.java calls: a() gives the client (b_2). The
 * stand-in needs no init call; its client is made on first use.
 */
package io.smooch.core;

public class Smooch {

    private static b_2 sClient;

    static synchronized b_2 a() {
        if (sClient == null) {
            sClient = new b_2();
        }
        return sClient;
    }
}

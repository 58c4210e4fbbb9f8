/*
 * Stand-in for the chat library's io.smooch.core.User (no registry serves the library), written
 * from the project's callers: ContactUsFragment and HomeScreenActivity set the current user's
 * email before opening the chat. There is no chat service here, so the email is only kept.
 */
package io.smooch.core;

public class User {

    private static final User sCurrentUser = new User();

    private String mEmail;

    private User() {
    }

    public static User getCurrentUser() {
        return sCurrentUser;
    }

    public void setEmail(String email) {
        mEmail = email;
    }
}

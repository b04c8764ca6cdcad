// Stand-in for the Firebase client: the error of a read, a write or a sign-in.
package com.firebase.client;

public class FirebaseError {
    private final String message;

    public FirebaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + message;
    }
}

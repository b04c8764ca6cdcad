// Stand-in for the Firebase client: who is signed in, and with which provider.
package com.firebase.client;

public class AuthData {
    private final String provider;

    AuthData(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }
}

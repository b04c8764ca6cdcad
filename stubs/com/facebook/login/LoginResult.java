// Stand-in for the Facebook SDK: what a successful login answers.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String toString() {
        return "{LoginResult token:" + accessToken + "}";
    }
}

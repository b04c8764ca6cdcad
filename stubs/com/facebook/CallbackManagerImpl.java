// Stand-in for the Facebook SDK: the CallbackManager that LoginManager and GameRequestDialog
// register with. An "error" extra is an error, RESULT_OK with data a success, anything else a cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {
    public interface SuccessHandler {
        void onOk(Intent data);
    }

    private final Map<Integer, FacebookCallback<?>> callbacks = new HashMap<>();
    private final Map<Integer, SuccessHandler> successHandlers = new HashMap<>();

    public void registerCallback(int requestCode, FacebookCallback<?> callback, SuccessHandler onOk) {
        callbacks.put(requestCode, callback);
        successHandlers.put(requestCode, onOk);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<?> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        String error = data != null ? data.getStringExtra("error") : null;
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            successHandlers.get(requestCode).onOk(data);
        } else {
            callback.onCancel();
        }
        return true;
    }
}

// Stand-in for the Facebook SDK's game request dialog: it starts the request screen for a result,
// the content as extras. RESULT_OK with "request" (the id) and "to" (a string list) succeeds; an
// "error" extra fails, anything else cancels.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {
    public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";
    public static final int DEFAULT_REQUEST_CODE = 64213;

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    private final Activity activity;
    private int requestCode = DEFAULT_REQUEST_CODE;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        registerCallback(callbackManager, callback, DEFAULT_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback, int requestCode) {
        this.requestCode = requestCode;
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, callback,
                data -> callback.onSuccess(new Result(data.getStringExtra("request"), data.getStringArrayListExtra("to"))));
    }

    public void show(GameRequestContent content) {
        // Unlike the Facebook SDK, which opens its own dialog UI, this stub always starts an
        // activity for the game request action with the content's extras, under the registered
        // request code.
        activity.startActivityForResult(new Intent(ACTION_GAME_REQUEST).putExtras(content.getExtras()), requestCode);
    }
}

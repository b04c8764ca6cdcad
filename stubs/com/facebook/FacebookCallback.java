// Stand-in for the Facebook SDK: the answer of a login or a request dialog.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

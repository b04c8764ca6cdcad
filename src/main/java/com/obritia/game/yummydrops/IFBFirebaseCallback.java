/*
 * Declares the callbacks that report back results of login, loading and saving game data and
 * boosts, friend requests, profile pictures, app requests and invites; most operations have a
 * paired success and failure method.
 */
package com.obritia.game.yummydrops;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface IFBFirebaseCallback
{
    void onLoginSucceed(boolean bNewUser, String gameData, String fbId);
    /**
     * Receives one of the LOGIN_ERROR_CODE constants declared at the end.
     */
    void onLoginFailed(int loginErrorCode);
    void onGetMyGameDataFromServerSucceed(String result);
    void onGetMyGameDataFromServerFailed();
    void onFriendsReqeustSucceed(String result);
    void onGetFriendsGameProgressDataSucceed(String result);
    void onFriendsRequestFailedGenericError();
    void onFetchUserProfilePictureFailed(final String userId);
    void onFetchUserProfilePictureSucceed(String userId, Bitmap img);
    void onSaveGameBoostsSucceed();
    void onSaveGameBoostsFailed();

    void onLogout();

    void onSendAppRequestSucceed();
    void onSendAppRequestCancelled();
    void onSendAppRequestFailed();
    void onReadAllAppRequestsSucceed(String result);
    void onReadAllAppRequestsFailed();

    void onDeleteAppRequestSucceed(String requestId);
    void onDeleteAppRequestFailed(String requestId);

    void onSendInvitesSucceed(int count);
    void onGetRewardedInvites(ArrayList<String> fbIds, ArrayList<Integer> orders);
    void onRewardNewInvite(String fbId, int order);

    /**
     * Codes for onLoginFailed, telling a user cancelling login apart from any other error.
     */
    static final int LOGIN_ERROR_CODE_USER_CANCEL    = 1;
    static final int LOGIN_ERROR_CODE_OTHER_GENERIC_ERROR = 2;
}

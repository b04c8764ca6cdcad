package com.obritia.game.yummydrops;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.game.proxy.ProxyBridge;
import com.game.proxy.ProxyListener;
import com.game.proxy.ProxyListenerActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class AppActivity extends ProxyListenerActivity implements ProxyListener, IFBFirebaseCallback {

	private FBFirebaseWrapper mFBFirebaseWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProxyBridge proxyBridge = ProxyBridge.getInstance();
		proxyBridge.setActivity(this);
		proxyBridge.setListener(this);
		mFBFirebaseWrapper = new FBFirebaseWrapper(this, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFBFirebaseWrapper.finishAuthentication(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		mFBFirebaseWrapper.release();
		super.onDestroy();
	}

	public boolean isCoinShopAvailable() {
		return false;
	}

	public boolean canQueryProductDetailsAgain() {
		return false;
	}

	/*****************************
	 * ProxyListener
	 */
	@Override public void onLogin() {}
	@Override public void onAcquireWakeLock() {}
	@Override public void onReleaseWakeLock() {}
	@Override public void setDimension(JSONObject jsonMsg) {}
	@Override public void endGame() {}
	@Override public void C2JQueryInventoryAndProdcutsDetails() {}
	@Override public void startBuyProductWithID(JSONObject jsonMsg) {}
	@Override public void addIAPInfo(JSONObject jsonMsg) {}
	@Override public void addUserIAPInfo(JSONObject jsonMsg) {}
	@Override public void purchaseAnalytics(JSONObject jsonMsg) {}
	@Override public void sendEmail() {}
	@Override public void readAllAppRequests() {}
	@Override public void inviteFriends() {}
	@Override public void sendGiftsToFriends(JSONObject jsonMsg) {}
	@Override public void askFriendsForGift(JSONObject jsonMsg) {}
	@Override public void deleteAllAppRequests(JSONObject jsonMsg) {}
	@Override public void getFriendsGameProgressData(JSONObject jsonMsg) {}
	@Override public void fetchUserProfilePicture(JSONObject jsonMsg) {}
	@Override public void getGameDataFromServer() {}
	@Override public void appendEstimatedSolvedLevelsToUpdate(JSONObject jsonMsg) {}
	@Override public void incrementGoods(JSONObject jsonMsg) {}
	@Override public void saveChanges() {}
	@Override public void showReviewDialog() {}
	@Override public void appendLevelScoreListToUpdate(JSONObject jsonMsg) {}
	@Override public void isLogin() {}
	@Override public void requestNewReadPermissions() {}
	@Override public void updateGame() {}
	@Override public void registerLifeLocalNotification(JSONObject jsonMsg) {}
	@Override public void registerLeaveLocalNotification() {}
	@Override public void cancelLocalLifeNotifications() {}
	@Override public void cancelAllLocalNotifications() {}
	@Override public void updateRemainTime(JSONObject jsonMsg) {}

	/*****************************
	 * IFBFirebaseCallback
	 */
	@Override public void onLoginSucceed(boolean bNewUser, String gameData, String fbId) {}
	@Override public void onLoginFailed(int loginErrorCode) {}
	@Override public void onGetMyGameDataFromServerSucceed(String result) {}
	@Override public void onGetMyGameDataFromServerFailed() {}
	@Override public void onFriendsReqeustSucceed(String result) {}
	@Override public void onGetFriendsGameProgressDataSucceed(String result) {}
	@Override public void onFriendsRequestFailedGenericError() {}
	@Override public void onFetchUserProfilePictureFailed(String userId) {}
	@Override public void onFetchUserProfilePictureSucceed(String userId, Bitmap img) {}
	@Override public void onSaveGameBoostsSucceed() {}
	@Override public void onSaveGameBoostsFailed() {}
	/**
	 * Both ProxyListener and IFBFirebaseCallback name this method: the native game's logout signs
	 * out, and the wrapper's token tracker then calls it again to answer the native game.
	 */
	@Override
	public void onLogout() {
		if (mFBFirebaseWrapper.isLoggedIn()) {
			mFBFirebaseWrapper.logout();
		} else {
			ProxyBridge.runSendMessageToNative(ProxyBridge.onLogout, ProxyBridge.Success);
		}
	}
	@Override public void onSendAppRequestSucceed() {}
	@Override public void onSendAppRequestCancelled() {}
	@Override public void onSendAppRequestFailed() {}
	@Override public void onReadAllAppRequestsSucceed(String result) {}
	@Override public void onReadAllAppRequestsFailed() {}
	@Override public void onDeleteAppRequestSucceed(String result) {}
	@Override public void onDeleteAppRequestFailed(String failReason) {}
	@Override public void onSendInvitesSucceed(int count) {}
	@Override public void onGetRewardedInvites(ArrayList<String> inviteList, ArrayList<Integer> rewardsList) {}
	@Override public void onRewardNewInvite(String inviteId, int rewardPoints) {}
}

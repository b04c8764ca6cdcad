package com.obritia.game.yummydrops;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.game.proxy.ProxyBridge;
import com.game.proxy.ProxyListener;
import com.game.proxy.ProxyListenerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class AppActivity extends ProxyListenerActivity implements ProxyListener, IFBFirebaseCallback {

	private FBFirebaseWrapper mFBFirebaseWrapper;

	/**
	 * The what of the app request dialog last shown, which its result answers.
	 */
	private int mAppRequestWhat = ProxyBridge.SendGiftToFriends;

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
	@Override
	public void onLogin() {
		mFBFirebaseWrapper.login();
	}

	@Override public void onAcquireWakeLock() {}
	@Override public void onReleaseWakeLock() {}
	@Override public void setDimension(JSONObject jsonMsg) {}
	@Override public void endGame() {}
	@Override public void C2JQueryInventoryAndProdcutsDetails() {}
	@Override public void startBuyProductWithID(JSONObject jsonMsg) {}

	@Override
	public void addIAPInfo(JSONObject jsonMsg) {
		addUserIAPInfo(jsonMsg);
		purchaseAnalytics(jsonMsg);
	}

	@Override
	public void addUserIAPInfo(JSONObject jsonMsg) {
		mFBFirebaseWrapper.addIAPForRegisteredUser(jsonMsg.optInt("topLevel"), jsonMsg.optInt("productId"),
				jsonMsg.optString("platformID"));
	}

	@Override
	public void purchaseAnalytics(JSONObject jsonMsg) {
		mFBFirebaseWrapper.addIAPForAnalytics(jsonMsg.optInt("topLevel"), jsonMsg.optInt("productId"),
				jsonMsg.optString("platformID"));
	}

	@Override public void sendEmail() {}

	@Override
	public void readAllAppRequests() {
		mFBFirebaseWrapper.readAllAppRequests();
	}

	@Override
	public void inviteFriends() {
		mFBFirebaseWrapper.inviteFriends(null, null);
	}

	@Override
	public void sendGiftsToFriends(JSONObject jsonMsg) {
		mAppRequestWhat = ProxyBridge.SendGiftToFriends;
		String[] fbIds = getList(jsonMsg, "fbIds");
		if (fbIds != null) {
			mFBFirebaseWrapper.sendGiftsToFriends(fbIds, jsonMsg.optString("message", null), jsonMsg.optString("title", null));
		} else {
			mFBFirebaseWrapper.sendGiftToFriends(jsonMsg.optString("message", null), jsonMsg.optString("title", null));
		}
	}

	@Override
	public void askFriendsForGift(JSONObject jsonMsg) {
		mAppRequestWhat = ProxyBridge.AskFriendForGift;
		mFBFirebaseWrapper.askFriendsForGift(getList(jsonMsg, "fbIds"), jsonMsg.optString("message", null),
				jsonMsg.optString("title", null));
	}

	@Override
	public void deleteAllAppRequests(JSONObject jsonMsg) {
		mFBFirebaseWrapper.deleteAllAppRequests(getList(jsonMsg, "requestIds"));
	}

	@Override
	public void getFriendsGameProgressData(JSONObject jsonMsg) {
		mFBFirebaseWrapper.getFriendsGameProgressData(getList(jsonMsg, "fbIds"));
	}

	@Override
	public void fetchUserProfilePicture(JSONObject jsonMsg) {
		String[] fbIds = getList(jsonMsg, "fbIds");
		mFBFirebaseWrapper.fetchProfilePictureList(fbIds == null ? null : Arrays.asList(fbIds),
				ProxyBridge.PhotoSize, ProxyBridge.PhotoSize);
	}

	@Override
	public void getGameDataFromServer() {
		mFBFirebaseWrapper.getMyGameDataFromServer();
	}

	@Override
	public void appendEstimatedSolvedLevelsToUpdate(JSONObject jsonMsg) {
		mFBFirebaseWrapper.updateEstimatedSolvedLevels(jsonMsg.optInt("estimatedSolvedLevels"));
	}

	@Override
	public void incrementGoods(JSONObject jsonMsg) {
		if (jsonMsg.has("coins")) mFBFirebaseWrapper.incrementCoins(jsonMsg.optInt("coins"));
		if (jsonMsg.has("extraLives")) mFBFirebaseWrapper.incrementExtraLives(jsonMsg.optInt("extraLives"));
		if (jsonMsg.has("wrappedPowerUp")) mFBFirebaseWrapper.incrementWrappedPowerUp(jsonMsg.optInt("wrappedPowerUp"));
		if (jsonMsg.has("donut")) mFBFirebaseWrapper.incrementDonut(jsonMsg.optInt("donut"));
		if (jsonMsg.has("plus3Steps")) mFBFirebaseWrapper.incrementPlus3Steps(jsonMsg.optInt("plus3Steps"));
		if (jsonMsg.has("magicWand")) mFBFirebaseWrapper.incrementMagicWand(jsonMsg.optInt("magicWand"));
		if (jsonMsg.has("hammer")) mFBFirebaseWrapper.incrementHammer(jsonMsg.optInt("hammer"));
		if (jsonMsg.has("freeSwitch")) mFBFirebaseWrapper.incrementFreeSwitch(jsonMsg.optInt("freeSwitch"));
		if (jsonMsg.has("shuffler")) mFBFirebaseWrapper.incrementShuffler(jsonMsg.optInt("shuffler"));
	}

	@Override
	public void saveChanges() {
		mFBFirebaseWrapper.saveBoostsChanges();
	}

	@Override public void showReviewDialog() {}

	@Override
	public void appendLevelScoreListToUpdate(JSONObject jsonMsg) {
		mFBFirebaseWrapper.updateLevelScores(getIntList(jsonMsg, "levels"), getIntList(jsonMsg, "scores"));
	}

	@Override
	public void isLogin() {
		ProxyBridge.runSendMessageToNative(ProxyBridge.isLogin,
				mFBFirebaseWrapper.isLoggedIn() ? ProxyBridge.Success : ProxyBridge.Failure);
	}

	@Override
	public void requestNewReadPermissions() {
		mFBFirebaseWrapper.login();
	}

	@Override public void updateGame() {}
	@Override public void registerLifeLocalNotification(JSONObject jsonMsg) {}
	@Override public void registerLeaveLocalNotification() {}
	@Override public void cancelLocalLifeNotifications() {}
	@Override public void cancelAllLocalNotifications() {}
	@Override public void updateRemainTime(JSONObject jsonMsg) {}

	/**
	 * A list from the native game is one comma-separated string; null when the key is missing.
	 */
	private static String[] getList(JSONObject jsonMsg, String key) {
		String value = jsonMsg.optString(key);
		return value.isEmpty() ? null : value.split(",");
	}

	private static int[] getIntList(JSONObject jsonMsg, String key) {
		String[] values = getList(jsonMsg, key);
		if (values == null) {
			return null;
		}
		int[] numbers = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			numbers[i] = Integer.parseInt(values[i].trim());
		}
		return numbers;
	}

	/**
	 * Sends the native game a message of key and value pairs.
	 */
	private static void send(int what, int type, String... keyValuePairs) {
		ProxyBridge.runSendMessageToNative(what, type, Arrays.asList(keyValuePairs));
	}

	/*****************************
	 * IFBFirebaseCallback
	 */
	@Override
	public void onLoginSucceed(boolean bNewUser, String gameData, String fbId) {
		if (gameData != null) {
			send(ProxyBridge.onLogin, ProxyBridge.Success, "newUser", String.valueOf(bNewUser), "fbId", fbId, "data", gameData);
		} else {
			send(ProxyBridge.onLogin, ProxyBridge.Success, "newUser", String.valueOf(bNewUser), "fbId", fbId);
		}
		if (mFBFirebaseWrapper.isFriendsPermissionGranted()) {
			mFBFirebaseWrapper.makeFriendsRequest();
		} else {
			ProxyBridge.runSendMessageToNative(ProxyBridge.ShowPermission, ProxyBridge.Success);
		}
		mFBFirebaseWrapper.checkInvitesRewards();
		if (mFBFirebaseWrapper.isLaunchedFromAppRequest(getIntent())) {
			mFBFirebaseWrapper.readAllAppRequests();
		}
	}

	@Override
	public void onLoginFailed(int loginErrorCode) {
		send(ProxyBridge.onLogin, ProxyBridge.Failure, "errorCode", String.valueOf(loginErrorCode));
	}

	@Override
	public void onGetMyGameDataFromServerSucceed(String result) {
		ProxyBridge.runSendJsonStringMessageToNative(ProxyBridge.GetGameDataFromServer, ProxyBridge.Success, result);
	}

	@Override
	public void onGetMyGameDataFromServerFailed() {
		ProxyBridge.runSendMessageToNative(ProxyBridge.GetGameDataFromServer, ProxyBridge.Failure);
	}

	@Override
	public void onFriendsReqeustSucceed(String result) {
		ProxyBridge.runSendJsonStringMessageToNative(ProxyBridge.SetFriendList, ProxyBridge.Success, result);
	}

	@Override
	public void onGetFriendsGameProgressDataSucceed(String result) {
		ProxyBridge.runSendJsonStringMessageToNative(ProxyBridge.GetFriendsGameProgressData, ProxyBridge.Success, result);
	}

	@Override
	public void onFriendsRequestFailedGenericError() {
		ProxyBridge.runSendMessageToNative(ProxyBridge.SetFriendList, ProxyBridge.Failure);
	}

	@Override
	public void onFetchUserProfilePictureFailed(String userId) {
		send(ProxyBridge.FetchUserProfilePicture, ProxyBridge.Failure, "fbId", userId);
	}

	/**
	 * Saves the picture as <fbId>.png in the cache folder and tells the native game where it is.
	 */
	@Override
	public void onFetchUserProfilePictureSucceed(String userId, Bitmap img) {
		File picture = new File(ProxyBridge.getCachePath(), userId + ".png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			img.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			AppLogger.e("AppActivity", "cannot save profile picture: " + e);
			onFetchUserProfilePictureFailed(userId);
			return;
		}
		send(ProxyBridge.FetchUserProfilePicture, ProxyBridge.Success, "fbId", userId, "path", picture.getPath());
	}

	@Override
	public void onSaveGameBoostsSucceed() {
		ProxyBridge.runSendMessageToNative(ProxyBridge.SaveChanges, ProxyBridge.Success);
	}

	@Override
	public void onSaveGameBoostsFailed() {
		ProxyBridge.runSendMessageToNative(ProxyBridge.SaveChanges, ProxyBridge.Failure);
	}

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
	@Override
	public void onSendAppRequestSucceed() {
		ProxyBridge.runSendMessageToNative(mAppRequestWhat, ProxyBridge.Success);
	}

	@Override
	public void onSendAppRequestCancelled() {
		ProxyBridge.runSendMessageToNative(mAppRequestWhat, ProxyBridge.Failure);
	}

	@Override
	public void onSendAppRequestFailed() {
		ProxyBridge.runSendMessageToNative(mAppRequestWhat, ProxyBridge.Failure);
	}

	@Override
	public void onReadAllAppRequestsSucceed(String result) {
		ProxyBridge.runSendJsonStringMessageToNative(ProxyBridge.ReadAllAppRequests, ProxyBridge.Success, result);
	}

	@Override
	public void onReadAllAppRequestsFailed() {
		ProxyBridge.runSendMessageToNative(ProxyBridge.ReadAllAppRequests, ProxyBridge.Failure);
	}

	@Override
	public void onDeleteAppRequestSucceed(String result) {
		send(ProxyBridge.DeleteAllAppRequests, ProxyBridge.Success, "requestId", result);
	}

	@Override
	public void onDeleteAppRequestFailed(String failReason) {
		send(ProxyBridge.DeleteAllAppRequests, ProxyBridge.Failure, "requestId", failReason);
	}

	@Override
	public void onSendInvitesSucceed(int count) {
		send(ProxyBridge.SendInvitesCount, ProxyBridge.Success, "count", String.valueOf(count));
	}

	@Override
	public void onGetRewardedInvites(ArrayList<String> inviteList, ArrayList<Integer> rewardsList) {
		ProxyBridge.runSendListMessageToNative(ProxyBridge.GetRewardedInvites, ProxyBridge.Success, inviteList, rewardsList);
	}

	@Override
	public void onRewardNewInvite(String inviteId, int rewardPoints) {
		send(ProxyBridge.RewardNewInvite, ProxyBridge.Success, "fbId", inviteId, "order", String.valueOf(rewardPoints));
	}
}

/*
 * Declares the callbacks that ProxyBridge's handler calls for inbound message codes, one method
 * per code. An implementation set with ProxyBridge.setListener receives each request on the
 * handler's thread. Methods taking a JSONObject get the message payload unchanged, which may be
 * null, and the others ignore any payload.
 */
package com.game.proxy;

import org.json.JSONObject;

public interface ProxyListener {
	
	public void onLogout();
	public void onLogin();
	public void onAcquireWakeLock();
	public void onReleaseWakeLock();
	public void setDimension(JSONObject jsonMsg);
	public void endGame();
	/**
	 * Called for code 3007, which validateProductIdentifiers posts when the shop is not yet
	 * available.
	 */
	public void C2JQueryInventoryAndProdcutsDetails(); //iap
	public void startBuyProductWithID(JSONObject jsonMsg);
	public void addIAPInfo(JSONObject jsonMsg);
	public void addUserIAPInfo(JSONObject jsonMsg);
	public void purchaseAnalytics(JSONObject jsonMsg);
	public void sendEmail();
	
	/**
	 * Go Social
	 */
	public void readAllAppRequests();
	public void inviteFriends();
	public void sendGiftsToFriends(JSONObject jsonMsg);
	public void askFriendsForGift(JSONObject jsonMsg);
	public void deleteAllAppRequests(JSONObject jsonMsg);
	public void getFriendsGameProgressData(JSONObject jsonMsg);
	public void fetchUserProfilePicture(JSONObject jsonMsg);
	public void getGameDataFromServer();
	public void appendEstimatedSolvedLevelsToUpdate(JSONObject jsonMsg);
	public void incrementGoods(JSONObject jsonMsg);
	public void saveChanges();
	public void showReviewDialog();
	public void appendLevelScoreListToUpdate(JSONObject jsonMsg);
	public void isLogin();
	public void requestNewReadPermissions();
	public void updateGame();
	//local notification
	public void registerLifeLocalNotification(JSONObject jsonMsg);
	public void registerLeaveLocalNotification();
	public void cancelLocalLifeNotifications();
	public void cancelAllLocalNotifications();
	public void updateRemainTime(JSONObject jsonMsg);
}

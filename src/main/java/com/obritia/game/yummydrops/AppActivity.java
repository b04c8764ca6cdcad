/*
 * Runs the Cocos2d-x game and answers the native game's ProxyBridge messages. Each ProxyListener
 * method reads a JSONObject and hands the work to FBFirebaseWrapper, the billing client,
 * AlarmManager or an Intent, and each IFBFirebaseCallback method sends the result back through
 * ProxyBridge. onCreate has to run first: it registers this activity with ProxyBridge, builds the
 * wrapper and starts the billing connection, and onDestroy releases the wrapper and the billing
 * connection. Product details from a store query are cached in mProductDetails, and those cached
 * products are the only ones a purchase can be launched for. mAppRequestWhat is written by the
 * request-sending methods and read by the three app-request result callbacks.
 */
package com.obritia.game.yummydrops;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.game.proxy.ProxyBridge;
import com.game.proxy.ProxyListener;
import com.game.proxy.ProxyListenerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class AppActivity extends ProxyListenerActivity implements ProxyListener, IFBFirebaseCallback,
		PurchasesUpdatedListener {

	/**
	 * Action set on every alarm Intent. It is the same for all three alarms, so each alarm's
	 * PendingIntent is kept apart by its request code.
	 */
	private static final String RECEIVER_ACTION = "com.obritia.game.yummydrops.Receiver";

	/**
	 * Each ReceiverAction value is used twice: as the PendingIntent request code and as the
	 * "ReceiverAction" extra that PushReceiver reads.
	 */
	private static final int RECEIVER_ACTION_LIFE = 1;

	private static final int RECEIVER_ACTION_LEAVE_DAY3 = 2;

	private static final int RECEIVER_ACTION_LEAVE_DAY7 = 3;

	/**
	 * 86400 seconds, so the leave alarms fall 259200 and 604800 seconds after they are set.
	 */
	private static final long DAY_SECONDS = 24 * 60 * 60;

	/**
	 * Made in onCreate and used by nearly every method, so none of them may run before onCreate or
	 * after onDestroy.
	 */
	private FBFirebaseWrapper mFBFirebaseWrapper;

	/**
	 * The what of the app request dialog last shown, which its result answers.
	 */
	private int mAppRequestWhat = ProxyBridge.SendGiftToFriends;

	/**
	 * Its builder gets this activity as the PurchasesUpdatedListener, so the result of every
	 * purchase flow arrives at onPurchasesUpdated.
	 */
	private BillingClient mBillingClient;

	/**
	 * The products that the store lists, by id.
	 */
	private final Map<String, SkuDetails> mProductDetails = new HashMap<String, SkuDetails>();

	/**
	 * Set when a product-details query starts and cleared in its response, whether the query
	 * succeeded or failed.
	 */
	private boolean mQueryingProductDetails = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProxyBridge proxyBridge = ProxyBridge.getInstance();
		// ProxyBridge keeps this activity, and the tests read it back through getActivity and
		// getCachePath.
		proxyBridge.setActivity(this);
		proxyBridge.setListener(this);
		mFBFirebaseWrapper = new FBFirebaseWrapper(this, this);
		// The billing library refuses to build a client unless pending purchases are enabled.
		mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
		// The connection is asynchronous, and both outcomes are only logged. A query or purchase
		// flow sent later uses whatever state the connection has reached by then.
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				AppLogger.d("AppActivity", "billing setup finished: " + billingResult.getResponseCode());
			}

			@Override
			public void onBillingServiceDisconnected() {
				AppLogger.d("AppActivity", "billing service disconnected");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result goes to the wrapper. The tests complete sign-in and the request
		// dialogs through this path.
		mFBFirebaseWrapper.finishAuthentication(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// The wrapper and billing are released before super.onDestroy, while the activity still
		// exists.
		mFBFirebaseWrapper.release();
		mBillingClient.endConnection();
		super.onDestroy();
	}

	public boolean isCoinShopAvailable() {
		// Becomes true once any product has been cached and stays true, because nothing here
		// clears the map.
		return !mProductDetails.isEmpty();
	}

	public boolean canQueryProductDetailsAgain() {
		// False only while a query is waiting for its response.
		return !mQueryingProductDetails;
	}

	/*****************************
	 * ProxyListener
	 */
	@Override
	public void onLogin() {
		mFBFirebaseWrapper.login();
	}

	@Override
	public void onAcquireWakeLock() {
		acquireWakeLock();
	}

	@Override
	public void onReleaseWakeLock() {
		releaseWakeLock();
	}

	@Override
	public void setDimension(JSONObject jsonMsg) {
		Cocos2dxGLSurfaceView gameView = Cocos2dxGLSurfaceView.getInstance();
		// Changes the existing layout params of the shared game view. A missing width or height
		// becomes 0 through optInt.
		ViewGroup.LayoutParams layoutParams = gameView.getLayoutParams();
		layoutParams.width = jsonMsg.optInt("width");
		layoutParams.height = jsonMsg.optInt("height");
		gameView.setLayoutParams(layoutParams);
	}

	@Override
	public void endGame() {
		finish();
	}

	@Override
	public void C2JQueryInventoryAndProdcutsDetails() {
		// Set before the asynchronous call so that canQueryProductDetailsAgain reports false
		// straight away.
		mQueryingProductDetails = true;
		// Asks only for the ids in the product_ids array resource, as one-time (INAPP) products.
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(Arrays.asList(getResources().getStringArray(R.array.product_ids)))
				.setType(BillingClient.SkuType.INAPP).build();
		mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				// Cleared first, so a failed or empty answer lets the game ask again.
				mQueryingProductDetails = false;
				// An OK answer with an empty list counts as a failure, just like an error code.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
						&& skuDetailsList != null && !skuDetailsList.isEmpty()) {
					for (SkuDetails details : skuDetailsList) {
						// A repeated id replaces its earlier entry. Each product is also sent to
						// the native game with its id and formatted price before the single
						// UpdateBuyButton success.
						mProductDetails.put(details.getSku(), details);
						send(ProxyBridge.AddProductInfoToList, ProxyBridge.Success, "productId", details.getSku(),
								"price", details.getPrice());
					}
					ProxyBridge.runSendMessageToNative(ProxyBridge.UpdateBuyButton, ProxyBridge.Success);
				} else {
					ProxyBridge.runSendMessageToNative(ProxyBridge.UpdateBuyButton, ProxyBridge.Failure);
				}
			}
		});
	}

	@Override
	public void startBuyProductWithID(JSONObject jsonMsg) {
		// optString gives "" for a missing key. That matches no cached product, so the failure is
		// sent with an empty productId.
		String productId = jsonMsg.optString("productId");
		SkuDetails details = mProductDetails.get(productId);
		// Unknown products and products not yet queried fail at once, without reaching the store.
		if (details == null) {
			send(ProxyBridge.ShowBuyResult, ProxyBridge.Failure, "productId", productId);
		} else {
			// The purchase outcome is not returned here. It comes later to onPurchasesUpdated.
			mBillingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(details).build());
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Any non-OK code, including a cancelled purchase, gives one ShowBuyResult failure with no
		// productId.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				// A purchase may hold several products, and each one gets its own
				// CompleteBuyProduct message.
				for (String productId : purchase.getSkus()) {
					send(ProxyBridge.CompleteBuyProduct, ProxyBridge.Success, "productId", productId);
				}
			}
		} else {
			ProxyBridge.runSendMessageToNative(ProxyBridge.ShowBuyResult, ProxyBridge.Failure);
		}
	}

	@Override
	public void addIAPInfo(JSONObject jsonMsg) {
		// Writes the user's record and then the analytics record. Each of the two methods can also
		// be called alone.
		addUserIAPInfo(jsonMsg);
		purchaseAnalytics(jsonMsg);
	}

	@Override
	public void addUserIAPInfo(JSONObject jsonMsg) {
		// productId and topLevel are read as ints, so text that is not a number becomes 0.
		mFBFirebaseWrapper.addIAPForRegisteredUser(jsonMsg.optInt("topLevel"), jsonMsg.optInt("productId"),
				jsonMsg.optString("platformID"));
	}

	@Override
	public void purchaseAnalytics(JSONObject jsonMsg) {
		mFBFirebaseWrapper.addIAPForAnalytics(jsonMsg.optInt("topLevel"), jsonMsg.optInt("productId"),
				jsonMsg.optString("platformID"));
	}

	@Override
	public void sendEmail() {
		// A mailto: with no address, so the user picks the recipient. The subject is the app name.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		startActivity(intent);
	}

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
		// Set before the dialog opens so the result callbacks report under the gift message.
		mAppRequestWhat = ProxyBridge.SendGiftToFriends;
		String[] fbIds = getList(jsonMsg, "fbIds");
		// With ids the request goes to those friends. Without ids the single-call variant is used,
		// which the tests show opening an APP_USERS picker.
		if (fbIds != null) {
			mFBFirebaseWrapper.sendGiftsToFriends(fbIds, jsonMsg.optString("message", null), jsonMsg.optString("title", null));
		} else {
			mFBFirebaseWrapper.sendGiftToFriends(jsonMsg.optString("message", null), jsonMsg.optString("title", null));
		}
	}

	@Override
	public void askFriendsForGift(JSONObject jsonMsg) {
		mAppRequestWhat = ProxyBridge.AskFriendForGift;
		// getList gives null when fbIds is missing or empty, and that null is passed on unchanged.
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
		// Pictures are asked for square, PhotoSize by PhotoSize.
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
		// Only keys that are present change a count. The tests show increments adding up (120,
		// then -20, then -5 gives 95) until saveChanges writes them.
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

	@Override
	public void showReviewDialog() {
		// Opens the store page for this package. updateGame uses the same page.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}

	@Override
	public void appendLevelScoreListToUpdate(JSONObject jsonMsg) {
		// The two lists are paired by position: levels "3,4" and scores "1500,900" give level 3 a
		// score of 1500 and level 4 a score of 900.
		mFBFirebaseWrapper.updateLevelScores(getIntList(jsonMsg, "levels"), getIntList(jsonMsg, "scores"));
	}

	@Override
	public void isLogin() {
		// Answered synchronously from the wrapper's current sign-in state.
		ProxyBridge.runSendMessageToNative(ProxyBridge.isLogin,
				mFBFirebaseWrapper.isLoggedIn() ? ProxyBridge.Success : ProxyBridge.Failure);
	}

	@Override
	public void requestNewReadPermissions() {
		mFBFirebaseWrapper.login();
	}

	@Override
	public void updateGame() {
		showReviewDialog();
	}

	@Override
	public void registerLifeLocalNotification(JSONObject jsonMsg) {
		// "time" is a number of seconds from now. setAlarm turns it into a wall-clock time in
		// milliseconds.
		setAlarm(RECEIVER_ACTION_LIFE, jsonMsg.optLong("time"));
	}

	@Override
	public void registerLeaveLocalNotification() {
		// Both leave alarms are set on every call. Each one replaces its own earlier alarm because
		// it reuses the same PendingIntent.
		setAlarm(RECEIVER_ACTION_LEAVE_DAY3, 3 * DAY_SECONDS);
		setAlarm(RECEIVER_ACTION_LEAVE_DAY7, 7 * DAY_SECONDS);
	}

	@Override
	public void cancelLocalLifeNotifications() {
		// cancel matches the PendingIntent by request code and Intent, so only the life alarm is
		// removed.
		getAlarmManager().cancel(getReceiverIntent(RECEIVER_ACTION_LIFE));
	}

	@Override
	public void cancelAllLocalNotifications() {
		cancelLocalLifeNotifications();
		getAlarmManager().cancel(getReceiverIntent(RECEIVER_ACTION_LEAVE_DAY3));
		getAlarmManager().cancel(getReceiverIntent(RECEIVER_ACTION_LEAVE_DAY7));
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * The alarm of a life has one PendingIntent, so setting it again moves it.
	 */
	@Override
	public void updateRemainTime(JSONObject jsonMsg) {
		registerLifeLocalNotification(jsonMsg);
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The broadcast that PushReceiver turns into the notification of the given ReceiverAction.
	 */
	private PendingIntent getReceiverIntent(int receiverAction) {
		// The receiver is named by class, so the broadcast goes only to PushReceiver.
		Intent intent = new Intent(this, PushReceiver.class);
		intent.setAction(RECEIVER_ACTION);
		intent.putExtra("ReceiverAction", receiverAction);
		// FLAG_UPDATE_CURRENT reuses any matching PendingIntent and refreshes its extras, so the
		// alarm manager sees the same operation again.
		return PendingIntent.getBroadcast(this, receiverAction, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void setAlarm(int receiverAction, long seconds) {
		// AlarmManager.set replaces an alarm with an equal PendingIntent. A life alarm at 600 s
		// followed by one at 60 s therefore leaves one alarm, due now + 60000 ms, and it wakes the
		// device.
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000,
				getReceiverIntent(receiverAction));
	}

	/**
	 * A list from the native game is one comma-separated string; null when the key is missing.
	 */
	private static String[] getList(JSONObject jsonMsg, String key) {
		// A missing key and an empty value both become "", and both give null. split drops
		// trailing empty pieces, so "5,6," gives two ids.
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
			// Pieces are trimmed before parsing, so "3, 4" gives 3 and 4. A piece that is not a
			// number throws NumberFormatException.
			numbers[i] = Integer.parseInt(values[i].trim());
		}
		return numbers;
	}

	/**
	 * Sends the native game a message of key and value pairs.
	 */
	private static void send(int what, int type, String... keyValuePairs) {
		// The varargs alternate key, value, key, value. The tests show them reaching the native
		// game as one JSON object, such as {"productId":…,"price":…}.
		ProxyBridge.runSendMessageToNative(what, type, Arrays.asList(keyValuePairs));
	}

	/*****************************
	 * IFBFirebaseCallback
	 */
	@Override
	public void onLoginSucceed(boolean bNewUser, String gameData, String fbId) {
		// Stored game data is sent only when the wrapper found some, so a new user's message has
		// no data key.
		if (gameData != null) {
			send(ProxyBridge.onLogin, ProxyBridge.Success, "newUser", String.valueOf(bNewUser), "fbId", fbId, "data", gameData);
		} else {
			send(ProxyBridge.onLogin, ProxyBridge.Success, "newUser", String.valueOf(bNewUser), "fbId", fbId);
		}
		// With the friends permission the friend list is requested. Without it the native game is
		// asked to show its permission prompt.
		if (mFBFirebaseWrapper.isFriendsPermissionGranted()) {
			mFBFirebaseWrapper.makeFriendsRequest();
		} else {
			ProxyBridge.runSendMessageToNative(ProxyBridge.ShowPermission, ProxyBridge.Success);
		}
		// Invite rewards are checked on every successful sign-in.
		mFBFirebaseWrapper.checkInvitesRewards();
		// An activity started from an app request reads the pending requests once sign-in
		// completes.
		if (mFBFirebaseWrapper.isLaunchedFromAppRequest(getIntent())) {
			mFBFirebaseWrapper.readAllAppRequests();
		}
	}

	@Override
	public void onLoginFailed(int loginErrorCode) {
		// The error code is sent as a string value.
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
		// The cache path comes from ProxyBridge, which the tests show is this activity's cache
		// folder.
		File picture = new File(ProxyBridge.getCachePath(), userId + ".png");
		// try-with-resources closes the file even when writing fails.
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			img.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			AppLogger.e("AppActivity", "cannot save profile picture: " + e);
			// A file that cannot be written is reported to the native game the same way as a
			// picture that could not be fetched.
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
		// The message type is whichever request ran last, gift or ask. A cancellation and an error
		// both report Failure under that same type.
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
	public void onDeleteAppRequestSucceed(String requestId) {
		send(ProxyBridge.DeleteAllAppRequests, ProxyBridge.Success, "requestId", requestId);
	}

	@Override
	public void onDeleteAppRequestFailed(String requestId) {
		send(ProxyBridge.DeleteAllAppRequests, ProxyBridge.Failure, "requestId", requestId);
	}

	@Override
	public void onSendInvitesSucceed(int count) {
		// The number of friends invited in the dialog, sent as a string.
		send(ProxyBridge.SendInvitesCount, ProxyBridge.Success, "count", String.valueOf(count));
	}

	@Override
	public void onGetRewardedInvites(ArrayList<String> fbIds, ArrayList<Integer> orders) {
		// The ids and orders are parallel lists, sent as one list message.
		ProxyBridge.runSendListMessageToNative(ProxyBridge.GetRewardedInvites, ProxyBridge.Success, fbIds, orders);
	}

	@Override
	public void onRewardNewInvite(String fbId, int order) {
		// The order is sent as a string, next to the friend's id.
		send(ProxyBridge.RewardNewInvite, ProxyBridge.Success, "fbId", fbId, "order", String.valueOf(order));
	}
}

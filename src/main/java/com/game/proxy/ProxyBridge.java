/*
 * Routes messages in both directions between the game engine and Android code. Inbound messages go
 * through sendMessageFromNative, which wraps a payload in a JSONObject and posts it to the
 * singleton's handler. The handler switches on the message code and calls the matching
 * ProxyListener method. Outbound messages go through the runSend*ToNative family, which reduce
 * their payload to a string and queue the native sendMessageToNative call on the Cocos2dx GL
 * thread. getInstance must run before inbound messages are sent and setListener before they are
 * handled. setActivity must run before the utility methods can do more than return their defaults.
 */
package com.game.proxy;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obritia.game.yummydrops.AppActivity;
import com.obritia.game.yummydrops.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProxyBridge {
	// c++ -> java
	public static final int DefaultMsgType = 0;

	/**
	 * Result codes passed in the type argument rather than in what, as when the back key sends
	 * GoBack with Success.
	 */
	public static final int Success = 10;
	public static final int Failure = 11;
	public static final int Next = 12;

	/**
	 * Sent as the what code when the back key is released in ProxyListenerActivity.
	 */
	public static final int GoBack = 10000;

	public static final int Start = 9;
	public static final int QuitGame = 10;

	public static final int onLogin = 1;
	public static final int onLogout = 2;
	public static final int getUserInfo = 3;
	public static final int getFriendList = 4;
	public static final int sendLive = 5;
	public static final int acquireWakeLock = 6;
	public static final int releaseWakeLock = 8;
	
	public static final int isLogin = 101;
	
	public static final int EndGame = 2008;
	public static final int SetDimension = 2009;

	///////iap
	public final static int AddProductInfoToList = 2000;
	public final static int UpdateBuyButton = 2001;
	public final static int CompleteBuyProduct = 2002;
	public final static int ShowBuyResult = 2003;
	public final static int		ShowLoading					= 2004;
	public final static int StartBuyProductWithID = 2005;
	public final static int C2JQueryInventoryAndProdcutsDetails = 3007;

	/********************** Local Notification *******************************/
	public final static int LOCAL_NOTIF_LIFE_REG = 9001;
	public final static int LOCAL_NOTIF_LEAVE_REG = 9002;
	public final static int LOCAL_NOTIF_CANCEL_LIF = 9003;
	public final static int LOCAL_NOTIF_CANCEL_ALL = 9004;
	public final static int LOCAL_NOTIF_REMAIN_TIME = 9006;
	
	/***************** go social ******************/
	public final static int MeRequest = 103;
    public final static int SetFriendList = 104;
	public final static int InviteFriends = 106;
	public final static int InviteFriendsWithoutLogin = 107;
	public final static int SendGiftToFriends = 108;
	public final static int AskFriendForGift = 109;
	public final static int ReadAllAppRequests = 110;
	public final static int DeleteAllAppRequests = 111;
	public final static int GetFriendsGameProgressData = 112;

	public final static int FetchUserProfilePicture = 113;
	public final static int FinishAuthentication = 114;
	public final static int RequestNewReadPermissions = 115;
	public final static int ReRequestNewReadPermissions = 122;
	public final static int GetGameDataFromServer = 116;
	public final static int AppendEstimatedSolvedLevelsToUpdate = 118;
	public final static int IncrementGoods = 119;
	public final static int SaveChanges = 120;
	
	public final static int ShowReviewApp = 121;
	
	public final static int PhotoSize = 85;
	
	public final static int UpdateGame = 123;
	
	public final static int AppendLevelScoreListToUpdate = 117;
	public final static int SEND_EMAIL = 9999;
	public final static int ShowPermission = 125;
	public final static int LoadLocalData = 126;
	public final static int GetRewardedInvites = 127;
	public final static int RewardNewInvite = 128;
	
	public final static int SendInvitesCount = 129;
	
	public final static int RemoveLoading = 124;
	
    /**
     * These three codes have no public constant, but the handler still dispatches 1006, 1007 and
     * 1008 to addIAPInfo, addUserIAPInfo and purchaseAnalytics.
     */
    private final static int ADD_IAP_INFO = 1006;
    private final static int ADD_USER_IAP_INFO = 1007;
    private final static int PURCHASE_ANALYTICS = 1008;
    
    
	private static ProxyBridge mInstance = null;
	/**
	 * The singleton is created lazily on the first call, and that call also builds mProxyHandler,
	 * so it fixes which thread handles inbound messages. Until it runs, sendMessageFromNative logs
	 * an error and returns false.
	 */
	public static ProxyBridge getInstance(){
		if( mInstance == null ){
			mInstance = new ProxyBridge();
		}
		return mInstance;
	}
	
	/**
	 * These are static, so every instance and the static utilities share one activity and one
	 * listener, and setActivity or setListener replaces them for all.
	 */
	private static Cocos2dxActivity mActivity = null;
	private static ProxyListener mListener = null;
	
	
	public void setActivity(Cocos2dxActivity activity){
		mActivity = activity;
	}
	public Activity getActivity(){
		return mActivity;
	}
	public void setListener(ProxyListener listener){
		mListener = listener;
	}
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the singleton, so
     * every listener call below runs on that thread, one message at a time in posting order.
     * Constructing it on a thread without a Looper throws.
     */
    private Handler mProxyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // obj is the JSONObject given to sendMessageFromNative and is null if the caller
            // passed null. The type travels in arg1 and is not read here.
            JSONObject json = (JSONObject) msg.obj;
            AppLogger.d("AppActivity", "c++ ==> java mProxyHandler msg:"+msg.toString());
            switch (msg.what) {
                // Every case checks mListener first, so messages that arrive before setListener
                // are dropped rather than kept for later.
                case onLogin:
                	if( mListener != null ){
                		mListener.onLogin();
                	}
                    break;
                case onLogout:
                	if( mListener != null ){
                		mListener.onLogout();
                	}
                    break;
                
                case isLogin:
                	if( mListener != null ){
                		mListener.isLogin();
                	}
                	break;
                /**
                 *  go social
                 */
                
                case InviteFriends:
                	if( mListener != null ){
                		mListener.inviteFriends();
                	}
                	break;
                case SendGiftToFriends:
                	if( mListener != null ){
                		mListener.sendGiftsToFriends(json);
                	}
                	break;
                case AskFriendForGift:
                	if( mListener != null ){
                		mListener.askFriendsForGift(json);
                	}
                	break;
                case ReadAllAppRequests:
                	if( mListener != null ){
                		mListener.readAllAppRequests();
                	}
                	break;
                case DeleteAllAppRequests:
                	if( mListener != null ){
                		mListener.deleteAllAppRequests(json);
                	}
                	break;
                case GetFriendsGameProgressData:
                	if( mListener != null ){
                		mListener.getFriendsGameProgressData(json);
                	}
                	break;
                case FetchUserProfilePicture:
                	if( mListener != null ){
                		mListener.fetchUserProfilePicture(json);
                	}
                	break;
                case RequestNewReadPermissions:
                	if( mListener != null ){
                		mListener.requestNewReadPermissions();
                	}
                	break;
                case GetGameDataFromServer:
                	if( mListener != null ){
                		mListener.getGameDataFromServer();
                	}
                	break;
                case AppendLevelScoreListToUpdate:
                	if( mListener != null ){
                		mListener.appendLevelScoreListToUpdate(json);
                	}
                	break;
                case AppendEstimatedSolvedLevelsToUpdate:
                	if( mListener != null ){
                		mListener.appendEstimatedSolvedLevelsToUpdate(json);
                	}
                	break;
                case IncrementGoods:
                	if( mListener != null ){
                		mListener.incrementGoods(json);
                	}
                	break;
                case SaveChanges:
                	if( mListener != null ){
                		mListener.saveChanges();
                	}
                	break;
                case ShowReviewApp:
                	if( mListener != null ){
                		mListener.showReviewDialog();
                	}
                	break;
                case UpdateGame:
                	if( mListener != null ){
                		mListener.updateGame();
                	}
                	break;
                	
                    
                /********************** Local Notification *******************************/
                case LOCAL_NOTIF_LIFE_REG: 
                	if( mListener != null ){
                		mListener.registerLifeLocalNotification(json);
                	}
                	break;
                case LOCAL_NOTIF_LEAVE_REG:
                	if( mListener != null ){
                		mListener.registerLeaveLocalNotification();
                	}
                	break;
                case LOCAL_NOTIF_CANCEL_LIF:
                	if( mListener != null ){
                		mListener.cancelLocalLifeNotifications();
                	}
                	break;
                case LOCAL_NOTIF_REMAIN_TIME:
                	if( mListener != null ){
                		mListener.updateRemainTime(json);
                	}
                	break;
                case LOCAL_NOTIF_CANCEL_ALL:
                	if( mListener != null ){
                		mListener.cancelAllLocalNotifications();
                	}
                	break;
                	
                	
                case SetDimension:
                	if( mListener != null ){
                		mListener.setDimension(json);
                	}
                	break;
                case EndGame:
                	if( mListener != null ){
                		mListener.endGame();
                	}
                	break;
                ///////////iap
				case C2JQueryInventoryAndProdcutsDetails:
					if( mListener != null ){
                		mListener.C2JQueryInventoryAndProdcutsDetails();
                	}
					break;
                case StartBuyProductWithID:
                	if( mListener != null ){
                		mListener.startBuyProductWithID(json);
                	}
                	break;
					
                case ADD_IAP_INFO:
                	if( mListener != null ){
                		mListener.addIAPInfo(json);
                	}
                	break;
                case ADD_USER_IAP_INFO:
                	if( mListener != null ){
                		mListener.addUserIAPInfo(json);
                	}
                	break;

                case PURCHASE_ANALYTICS:
                	if( mListener != null ){
                		mListener.purchaseAnalytics(json);
                	}
                	break;
                	
                    
                case SEND_EMAIL:
                	if( mListener != null ){
                		mListener.sendEmail();
                	}
                	break;
                // Codes without a case are ignored, leaving only the debug log line above as a
                // trace.
                default:
                    break;
            }
        }
    };

    /*****************************
	 * utils
	 */
	public static String getCachePath(){
		// Returns the app's internal cache directory path, or an empty string until setActivity
		// has been called.
		if( mActivity != null ){
			return mActivity.getCacheDir().getPath();
		}
		return "";
	}

	public static boolean isTradictionalChinese(){
		// The language is compared as Locale returns it, while the country is lowercased first.
		// zh_TW gives true, while zh_CN and zh_HK give false.
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry().toLowerCase();
		if( ("zh".equals(language)) && (!"cn".equals(country)) && ("tw".equals(country))){
			return true;
		}
		return false;
	}

	//////////////
	//iap
	
	public static boolean validateProductIdentifiers(){
    	// Without an activity no query can be made, so false here means no request was queued.
    	if( mActivity == null ){
    		return false;
    	}
    	boolean isRequestingProductDetails = false;
    			
		// mActivity must be an AppActivity here, or the cast throws ClassCastException.
		AppActivity organicApp = (AppActivity) mActivity;

		// A product query is posted only when the shop is not yet available and AppActivity allows
		// another attempt. It goes through the inbound handler, which calls
		// C2JQueryInventoryAndProdcutsDetails on the listener. A true result means a request was
		// posted, not that details have arrived.
		if (!organicApp.isCoinShopAvailable() && organicApp.canQueryProductDetailsAgain()) {
			JSONObject args = new JSONObject();
			sendMessageFromNative(C2JQueryInventoryAndProdcutsDetails, DefaultMsgType, args);
			isRequestingProductDetails = true;
		}
		
		return isRequestingProductDetails;
    }

    //check whether a network connection is available
    public static boolean isConnectionAvailable(){
    	// Returns false when there is no activity or no active network; otherwise the active
    	// network's isAvailable decides.
    	boolean connectionExist = false;
    	if( mActivity != null ){
    		ConnectivityManager mConnectivityManager = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        	if( mNetworkInfo != null ){
        		connectionExist = mNetworkInfo.isAvailable();
        	}	
    	}
    	return connectionExist;
    }  
    
    /*****************************
	 * send message from native
	 */
    public static boolean sendMessageFromNative(int what, int type, String[] params){
    	// params is read as flat key, value pairs, with each even index a key and the following
    	// odd index its value. For example ["level","3","score","900"] yields
    	// {"level":"3","score":"900"}. A trailing unpaired key, such as "b" in ["a","1","b"], is
    	// dropped, and a repeated key keeps its last value.
    	JSONObject jsonMsg = new JSONObject();
		try {
			if( params != null ){
				for (int ii = 1; ii < params.length; ii=ii+2) {
					jsonMsg.put(params[ii-1], params[ii]);
				}
			}
			return sendMessageFromNative(what, type, jsonMsg);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * Posts the payload without waiting for it to be handled, returning true once it is posted
     * whether or not a listener is set. obtainMessage takes a pooled Message and stores type in
     * arg1, 0 in arg2 and the JSON in obj.
     */
    public static boolean sendMessageFromNative(int what, int type, JSONObject jsonMsg){
    	if( ProxyBridge.mInstance == null ){
    		Log.e("ProxyBridge", "sendMessageFromNative failed, mInstance not initialized");
    		return false;
    	}else {
    		ProxyBridge.mInstance.mProxyHandler.sendMessage(ProxyBridge.mInstance.mProxyHandler.obtainMessage(what, type, 0, jsonMsg));
			return true;
		}
    }
	
	/*****************************
	 * send message to native
	 */
    public static boolean runSendMessageToNative(int what, int type, List<String> params){
    	
    	// Uses the same flat key, value pairing as the String[] variant. On a JSONException
    	// nothing is sent and false is returned.
    	JSONObject jsonMsg = new JSONObject();
		try {
			if( params != null ){
				for(int ii = 1; ii < params.size(); ii=ii+2){
					jsonMsg.put(params.get(ii-1), params.get(ii));
				}
			}
		} catch (JSONException e) {
			Log.e("ProxyBridge", "runSendMessageToNative json exception");
			return false;
		}
    	return runSendJsonMessageToNative(what, type, jsonMsg);
    }
    
	/**
	 * Sends an empty string as the payload, because runSendJsonMessageToNative turns a null object
	 * into "".
	 */
	public static boolean runSendMessageToNative(int what, int type){
		return runSendJsonMessageToNative(what, type, null);
	}
	
	/**
	 * The two lists are read in parallel by index. orders must be at least as long as
	 * fbIds, and extra entries are ignored. ["a","b"] with [3,7] sends
	 * [{"fbId":"a","order":3},{"fbId":"b","order":7}]. putOpt omits a null value, and a null list
	 * sends "[]".
	 */
	public static boolean runSendListMessageToNative(int what, int type, ArrayList<String> fbIds, ArrayList<Integer> orders){
		JSONArray jsonMsg = new JSONArray();
		try {
			if(fbIds != null && orders != null){
				for(int ii=0; ii<fbIds.size(); ii++){
					JSONObject jsonObj = new JSONObject();
					jsonObj.putOpt("fbId", fbIds.get(ii));
					jsonObj.putOpt("order", orders.get(ii));
					jsonMsg.put(jsonObj);
				}
			}
		} catch (JSONException e) {
			Log.e("ProxyBridge", "runSendListMessageToNative json exception");
			return false;
		}
		AppLogger.d("ProxyBridge", "runSendListMessageToNative json:"+jsonMsg.toString());
		// The array text goes out through the same string path as object payloads, so the native
		// side receives a JSON array here instead of an object.
		return runSendStringMessageToNative(what, type, jsonMsg.toString());
	}
	
	public static boolean runSendJsonMessageToNative(int what, int type, JSONObject jsonMsg){
		// A null object becomes an empty string rather than "{}" or "null".
		String msgStr = "";
		if( jsonMsg != null ){
			msgStr = jsonMsg.toString();
		}
    	return runSendStringMessageToNative(what, type, msgStr);
    }
	
	public static boolean runSendJsonStringMessageToNative(int what, int type, String jsonString){
		// The string is passed on unchanged and is not checked to be valid JSON; only null is
		// replaced by an empty string.
		String msgStr = "";
		if( jsonString != null ){
			msgStr = jsonString;
		}
    	return runSendStringMessageToNative(what, type, msgStr);
	}
	
	/**
	 * Always returns true, because the native call only runs later when the GL thread drains its
	 * queue, and failures there are not reported back to the caller.
	 */
	public static boolean runSendStringMessageToNative(final int what, final int type, final String string){
		AppLogger.d("ProxyBridge", "java ==> c++ "+"runSendStringMessageToNative what:"+what+" type:"+type+" json msg:"+string);
        // queueEvent runs the Runnable on the GLSurfaceView rendering thread, so the native side
        // receives messages on the engine's thread in the order they were queued. The parameters
        // are final so the anonymous Runnable can capture them.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                ProxyBridge.sendMessageToNative(what, type, string);
            }
        });
		return true;
	}

    /**
     * Implemented in native code through JNI. Every outbound method here reaches it only through
     * runSendStringMessageToNative, so it is always invoked from a Runnable queued on the GL
     * thread.
     */
    private static native void sendMessageToNative(int what, int type, String string);

}

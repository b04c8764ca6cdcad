/*
 * Connects the game to Facebook login, the Facebook Graph API and a Firebase realtime database,
 * and reports every outcome through the IFBFirebaseCallback given to the constructor. A Facebook
 * login reaches the access-token tracker, which signs in to Firebase with the Facebook token,
 * reads the user's game node under "users", reports whether the user is new, and then runs
 * makeMeRequest to store profile fields. Item changes pile up as deltas in boostsMap and reach the
 * server only through saveBoostsChanges, which reads the stored values and writes their sums, one
 * save at a time. The activity must forward onActivityResult to finishAuthentication, or login and
 * request-dialog callbacks never run.
 */
package com.obritia.game.yummydrops;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Firebase root reference plus a Facebook callback manager shared by login and both
 * game-request dialogs; the constructor wires them up only when a callback is given.
 */
public class FBFirebaseWrapper {

	/**
	 * Root of every database path used here: users, usersInfo, levels, invites and iab.
	 */
	public static final String FIREBASE_URL = "https://your-firebase-app.firebaseio.com/";

	public static final boolean FBURL_DEBUG = false;

	/**
	 * Node that holds per-user game data, keyed by FACEBOOK_ID_PREFIX plus the Facebook user id;
	 * read at login, by getMyGameDataFromServer, for friends' progress, by boost saves and by the
	 * invite reward check.
	 */
	private static final String FIREBASE_USERS = "users";

	// game items, please do not change it.
	private static final String COINS = "coins";

	/**
	 * Each item key names both a field under the user's node and the matching JSON key produced by
	 * convertFirebaseUserGameDataSnapshotToJsonObj, so the two must stay equal.
	 */
	private static final String EXTRA_LIVES = "extraLives";

	private static final String WRAPPED_POWER_UP = "wrappedPowerUp";

	private static final String DONUT = "donut";

	private static final String PLUS_3_STEPS = "plus3Steps";

	private static final String MAGIC_WAND = "magicWand";

	private static final String HAMMER = "hammer";

	private static final String FREE_SWITCH = "freeSwitch";

	private static final String SHUFFLER = "shuffler";

	// the levels section 'levels'
	private static final String FIREBASE_LEVELS = "levels";

	/**
	 * Prefix for level keys, so level 12 becomes "l_12" under the user's levels, under the shared
	 * levels node and in purchase paths.
	 */
	private static final String LEVEL_KEY_PREFIX = "l_";

	/**
	 * Prefix for Firebase node keys built from a Facebook id, so id 1234 becomes "facebook:1234";
	 * checkInvitesRewards removes it again by taking the substring after its length.
	 */
	private static final String FACEBOOK_ID_PREFIX = "facebook:";

	/**
	 * Node for profile fields written by makeMeRequest, kept apart from the game data under
	 * "users".
	 */
	private static final String FIREBASE_USERS_INFO = "usersInfo";

	public static final int PROFILE_PICTURE_SIZE_DEFAULT = 100;

	public static final String TAG = "FBFirebaseWrapper";

	/**
	 * Request code given when registering the invite dialog's callback; the result reaches that
	 * callback only through finishAuthentication.
	 */
	private static final int FACEBOOK_INVITE_FRIEND_REQUEST_CODE = 999901111;

	/**
	 * Key for the Facebook id, written by makeMeRequest and by updateLevelScores and read back by
	 * the snapshot converter.
	 */
	private static final String FACEBOOK_ID = "fbId";

	private static final String FACEBOOK_FIRST_NAME = "fbFirstName";

	private static final String FACEBOOK_LAST_NAME = "fbLastName";

	private static final String FACEBOOK_USER_EMAIL = "email";

	private static final String FACEBOOK_USER_GENDER = "gender";

	private static final String FACEBOOK_USER_LOCALE = "locale";

	private static final String FACEBOOK_USER_NAME = "fbUserName";

	private static final String FACEBOOK_USER_AGE_RANGE_MIN = "ageRange_min";

	private static final String FACEBOOK_USER_AGE_RANGE_MAX = "ageRange_max";

	/**
	 * The DEFAULT_ messages and titles below are used only when a caller passes null for the
	 * message or title.
	 */
	private static final String DEFAULT_INVITE_FRIENDS_MSG = "Come play this game with me!";

	private static final String DEFAULT_INVITE_FRIENDS_TITLE = "Invite Friends";

	private static final String DEFAULT_SEND_GIFT_MSG = "Send you a life to help you pass the level.";

	private static final String DEFAULT_SEND_GIFT_TITLE = "Send a Gift";

	private static final String DEFAULT_ASK_FOR_GIFT_MSG = "Please send me a life to get me through the level!";

	private static final String DEFAULT_ASK_FOR_GIFT_TITLE = "Ask for a Gift";

	/**
	 * Node keyed by the inviter's prefixed id; each child is an invited friend's prefixed id whose
	 * value is -1 while unrewarded or a positive order number once rewarded.
	 */
	private static final String FIREBASE_INVITES = "invites";
	
	/**
	 * The Facebook object id of the life sent or asked for in game requests.
	 */
	private static final String LIFE_OBJECT_ID = "YOUR_LIFE_OBJECT_ID";

	/**
	 * Field under the user's node written by updateEstimatedSolvedLevels.
	 */
	private static final String ESTIMATED_SOLVED_LEVELS = "estimatedSolvedLevels";

	private static final String FIREBASE_SCORE = "score";

	/**
	 * Used both under a user's node and at the root to log purchases per platform id.
	 */
	private static final String FIREBASE_IAP = "iab";

	private static final String FIREBASE_IAP_PRODUCT_ID = "productId";

	private static final String FIREBASE_IAP_TIME = "time";
	
	public static final int GIFT_TYPE_LIFE = 1;
	
	public static final int GIFT_TYPE_COIN = 2;
	
	/**
	 * Cap on rewarded invites, counting those already rewarded in earlier runs.
	 */
	private static final int MAX_INVITES_REWARD_COUNTER = 8;
	
	/**
	 * Pending item deltas keyed by item key; changeGameItemValue adds to them, and a starting save
	 * copies them out and clears the map.
	 */
	private Map<String, Long> boostsMap = new HashMap<String, Long>();

	/**
	 * True while a save's read and write are in flight; a save asked for meanwhile waits for it,
	 * so that it reads the values that save wrote.
	 */
	private boolean boostsSaveInFlight;

	/**
	 * Set when a save is asked for while another is in flight; boostsSaveFinished then runs one
	 * more save, so several requests made meanwhile collapse into a single one.
	 */
	private boolean boostsSaveWaiting;
	
	/**
	 * Created only when a callback is given; every database path here starts from it.
	 */
	private Firebase mFirebaseRef;

	/**
	 * Kept so release can remove the same listener it added.
	 */
	private Firebase.AuthStateListener mAuthStateListener;

	/**
	 * Shared by the login callback and both dialogs; finishAuthentication feeds activity results
	 * into it.
	 */
	private CallbackManager mFacebookCallbackManager;

	private AccessTokenTracker mFacebookAccessTokenTracker;

	private IFBFirebaseCallback fbFirebaseCallback;
	
	private Activity activity;
	
	private GameRequestDialog appRequestDialog;

	private GameRequestDialog inviteFriendsDialog;

	/**
	 * Bound to the looper of the thread that runs the constructor; profile picture results are
	 * posted there.
	 */
	private Handler uiHandler;
	
	/**
	 * Makes checkInvitesRewards do its work only on the first call for this instance.
	 */
	private boolean invitesRewardCalledState;
	
	/**
	 * Count of rewarded invites, starting from those already stored and rising as new ones are
	 * marked within one check.
	 */
	private int invitesRewardCounter;
	
	/**
	 * Wires everything only with a non-null callback; with null it logs and leaves the Firebase
	 * reference, handler, callback manager and dialogs unset.
	 */
	public FBFirebaseWrapper(Activity activity, final IFBFirebaseCallback fbFirebaseCallback) {
		this.activity = activity;
		this.fbFirebaseCallback = fbFirebaseCallback;
		if (this.fbFirebaseCallback == null) {
			AppLogger.e(TAG, "Error, fbFirebaseCallback cannot be null!");
		} else {
			mFirebaseRef = new Firebase(FIREBASE_URL);
			// Runs before any listener is attached, so a state where only one side is still signed
			// in is cleared first.
			syncFirebaseFacebookAuthStates();
			uiHandler = new Handler();

			mFacebookCallbackManager = CallbackManager.Factory.create();
			// Needs mFacebookCallbackManager, so it must follow its creation.
			initAppRequests();
			// Callback registration
			LoginManager.getInstance().registerCallback(
					mFacebookCallbackManager,
					new FacebookCallback<LoginResult>() {
						// Only logs; the Firebase sign-in starts in the token tracker once the new
						// access token arrives.
						@Override
						public void onSuccess(LoginResult loginResult) {
							/* user logged in successfully */
							AppLogger.d(TAG, "Login success: "
									+ loginResult.toString());
						}

						@Override
						public void onCancel() {
							/* user cancelled the login to Facebook */
							fbFirebaseCallback
									.onLoginFailed(IFBFirebaseCallback.LOGIN_ERROR_CODE_USER_CANCEL);
							AppLogger.d(TAG,
									"Uh oh. The user cancelled the Facebook login.");
						}

						@Override
						public void onError(FacebookException error) {
							/*
							 * an error happened while logging in to Facebook
							 */
							fbFirebaseCallback
								.onLoginFailed(IFBFirebaseCallback.LOGIN_ERROR_CODE_OTHER_GENERIC_ERROR);
							AppLogger.e(TAG, "Error happened with Facebook login: "
									+ error.toString());
						}
					});

			/* Set up the facebook token tracker */
			mFacebookAccessTokenTracker = new AccessTokenTracker() {
				@Override
				protected void onCurrentAccessTokenChanged(
						AccessToken oldAccessToken, AccessToken currentAccessToken) {
					// A null token means the Facebook session ended; Firebase is signed out only
					// when its auth came from the facebook provider.
					if (currentAccessToken == null) {
						AppLogger.d(TAG,
								"Facebook.AccessTokenTracker: access token changed to null, logging user out...");
						if (mFirebaseRef.getAuth() != null
								&& mFirebaseRef.getAuth().getProvider()
										.equals("facebook")) {
							mFirebaseRef.unauth();
						}
						fbFirebaseCallback.onLogout();
					} else {
						AppLogger.d(TAG,
								"Facebook.AccessTokenTracker: access token changed to "
										+ currentAccessToken.toString());
						/* The access token changed to a valid token, authenticate with Firebase */
						mFirebaseRef.authWithOAuthToken("facebook",
								currentAccessToken.getToken(), new Firebase.AuthResultHandler() {
									@Override
									public void onAuthenticated(AuthData authData) {
										/* user authenticated with Firebase */
										mFirebaseRef.child(FIREBASE_USERS).child(FACEBOOK_ID_PREFIX + AccessToken.getCurrentAccessToken().getUserId())
											.addListenerForSingleValueEvent(new ValueEventListener() {
												@Override
												public void onDataChange(DataSnapshot userData) {
													AppLogger.d(TAG, "Firebase user data: " + userData.getValue());
													// A new user gets onLoginSucceed(true, null, id); a
													// returning user gets false plus the converted game
													// data as a JSON string.
													if (userData.getValue() == null) {
														// the result is some new user Id
														fbFirebaseCallback.onLoginSucceed(true, null, AccessToken.getCurrentAccessToken().getUserId());
													} else {
														fbFirebaseCallback.onLoginSucceed(false, convertFirebaseUserGameDataSnapshotToJsonObj(userData).toString(),	AccessToken.getCurrentAccessToken().getUserId());
													}
													// Runs for new and returning users alike, after the
													// login callback, to refresh profile fields and
													// names.
													makeMeRequest();
												}
												
												@Override
												public void onCancelled(FirebaseError error) {
													AppLogger.e(TAG, "After we just logged in with Firebase, we cannot get data from Firebase! Error = " +  error.getMessage());
													// Signs out of both sides before reporting the
													// failure, so neither stays signed in alone.
													logout();
													fbFirebaseCallback.onLoginFailed(IFBFirebaseCallback.LOGIN_ERROR_CODE_OTHER_GENERIC_ERROR);
												}
											});
										}

									@Override
									public void onAuthenticationError(FirebaseError error) {
										/* Authenticated failed with Firebase */
										AppLogger.e(TAG,
												"Failed to authenticate with Firebase: "
														+ error.toString());
										// Logging out of Facebook clears the current access token,
										// so the tracker above also sees a null token and reports
										// a logout.
										LoginManager.getInstance().logOut();
										fbFirebaseCallback
												.onLoginFailed(IFBFirebaseCallback.LOGIN_ERROR_CODE_OTHER_GENERIC_ERROR);
									}
								});
					}
				}
			};

			mAuthStateListener = new Firebase.AuthStateListener() {
				@Override
				public void onAuthStateChanged(AuthData authData) {
					// Firebase losing its auth also ends the Facebook session; logout unauths
					// Firebase only when auth is present, so this does not repeat.
					if (authData == null) {
						/* user logged out of Firebase, make sure to log out of
						* Facebook as well
						*/
						logout();
					}
				}
			};
			mFirebaseRef.addAuthStateListener(mAuthStateListener);
		}
	}

	/**
	 * Checking if Firebase authentication and Facebook authentication status
	 * are in sync. If not, log out of the side that is still authenticated.
	 */
	private void syncFirebaseFacebookAuthStates() {
		// Firebase signed in without a Facebook token: sign out of Firebase.
		if (mFirebaseRef.getAuth() != null
				&& (AccessToken.getCurrentAccessToken() == null)) {
			mFirebaseRef.unauth();
		}
		// Runs after the first check, so a Facebook token without Firebase auth leads to a
		// Facebook logout; afterwards both sides are signed in or neither is.
		if (mFirebaseRef.getAuth() == null
				&& (AccessToken.getCurrentAccessToken() != null)) {
			LoginManager.getInstance().logOut();
		}
	}

	/**
	 * Must be called from the activity's onActivityResult; without it no login, gift or invite
	 * result is delivered.
	 */
	public void finishAuthentication(int requestCode, int resultCode, Intent data) {
		if (mFacebookCallbackManager != null) {
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode,
                    data);
		}
	}

	/**
	 * Clear listeners used by FBFirebaseWrapper.
	 */
	public void release() {
		if (mFacebookAccessTokenTracker != null)
			mFacebookAccessTokenTracker.stopTracking();
		// Removes the listener added in the constructor so Firebase auth changes stop calling
		// logout.
		mFirebaseRef.removeAuthStateListener(mAuthStateListener);
	}

	/**
	 * Return true if user is logged in
	 */
	public boolean isLoggedIn() {
		// Both sessions are needed, since database paths use the Facebook user id and writes need
		// Firebase auth.
		return ((AccessToken.getCurrentAccessToken() != null) && mFirebaseRef
				.getAuth() != null);
	}

	/**
	 * Log user in. This action will open the login dialog for user, who can
	 * choose to either cancel the action or continue login by providing their
	 * Facebook credentials.
	 */
	public void login() {
		// user_friends is what isFriendsPermissionGranted checks and makeFriendsRequest needs;
		// email lets makeMeRequest read the email field.
		List<String> permissions = Arrays.asList("public_profile",
				"user_friends", "email");
		// The result returns through finishAuthentication to the login callback and, on success,
		// to the token tracker.
		LoginManager.getInstance().logInWithReadPermissions(this.activity, permissions);
	}

	/**
	 * Log user out.
	 */
	public void logout() {
		// Unauth first; the Firebase auth listener then calls logout again, which finds Firebase
		// already signed out.
		if (mFirebaseRef.getAuth() != null) {
			mFirebaseRef.unauth();
		}

		if (AccessToken.getCurrentAccessToken() != null) {
			/* Logout from Facebook */
			LoginManager.getInstance().logOut();
		}
	}

	/**
	 * True only when logged in and the intent's data URI carries a request_ids query parameter.
	 */
	public boolean isLaunchedFromAppRequest(Intent intent) {
		boolean launchedFromAppRequest = false;
		if (isLoggedIn() && (intent != null)) {
			Uri intentUri = intent.getData();
			if (intentUri != null) {
				String requestIds = intentUri.getQueryParameter("request_ids");
				if (requestIds != null) {
					launchedFromAppRequest = true;
				}
			}
		}
		return launchedFromAppRequest;
	}

	/**
	 * Asynchronous Graph "me" request; on success it merges profile fields into usersInfo and the
	 * id and names into the user's game node.
	 */
	public void makeMeRequest() {
		if (isLoggedIn()) {
			final AccessToken accessToken = AccessToken.getCurrentAccessToken();
			AppLogger.d(TAG, "makeMeRequest(), accessToken = " + accessToken
					+ ", with id = " + accessToken.getUserId());
			GraphRequest request = GraphRequest.newMeRequest(accessToken,
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject user,
								GraphResponse response) {
							if (user != null) {
								try {
									AppLogger.d(TAG,
											"makeMeRequest(), returned json object as the user = "
													+ user.toString(4));
								} catch (Exception e) {
									e.printStackTrace();
								}

                                // optString yields an empty string for a missing field, so the
                                // isEmpty checks below keep absent fields out of the writes
                                // instead of storing empty strings.
                                String fbId = user.optString("id");
                                String name = user.optString("name");
                                String firstName = user.optString("first_name");
                                String lastName = user.optString("last_name");
                                String gender = user.optString("gender");
                                String locale = user.optString("locale");
                                String email = user.optString("email");
                                JSONObject ageRangeJSONObj = user.optJSONObject("age_range");
                                // Stay null when the response has no age_range, so those keys are
                                // skipped.
                                String ageRangeMin = null;
                                String ageRangeMax = null;
                                if (ageRangeJSONObj != null) {
                                    ageRangeMin = ageRangeJSONObj.optString("min");
                                    ageRangeMax = ageRangeJSONObj.optString("max");
                                }

                                final Firebase facebookUserInfoRef = mFirebaseRef.child(FIREBASE_USERS_INFO);
                                String facebookUserId = FACEBOOK_ID_PREFIX + fbId;

                                Map<String, Object> userInfoDataMap = new HashMap<String, Object>();

                                // Without an id no node key can be built, so nothing is written.
                                if (TextUtils.isEmpty(fbId)) {
                                    AppLogger.e(TAG, "Something wrong with user info!");
                                    return;
                                } else {
                                    userInfoDataMap.put(FACEBOOK_ID, fbId);

                                    if (!TextUtils.isEmpty(name)) {
                                        userInfoDataMap.put(FACEBOOK_USER_NAME, name);
                                    }
                                    if (!TextUtils.isEmpty(firstName)) {
                                        userInfoDataMap.put(FACEBOOK_FIRST_NAME,
                                                firstName);
                                    }
                                    if (!TextUtils.isEmpty(lastName)) {
                                        userInfoDataMap.put(FACEBOOK_LAST_NAME, lastName);
                                    }
                                    if (!TextUtils.isEmpty(email)) {
                                        userInfoDataMap.put(FACEBOOK_USER_EMAIL, email);
                                    }
                                    if (!TextUtils.isEmpty(gender)) {
                                        userInfoDataMap.put(FACEBOOK_USER_GENDER, gender);
                                    }
                                    if (!TextUtils.isEmpty(locale)) {
                                        userInfoDataMap.put(FACEBOOK_USER_LOCALE, locale);
                                    }
                                    if (!TextUtils.isEmpty(ageRangeMin)) {
                                        userInfoDataMap.put(
                                                FACEBOOK_USER_AGE_RANGE_MIN, ageRangeMin);
                                    }
                                    if (!TextUtils.isEmpty(ageRangeMax)) {
                                        userInfoDataMap.put(
                                                FACEBOOK_USER_AGE_RANGE_MAX, ageRangeMax);
                                    }
                                    // Added on every call so the platform is recorded alongside
                                    // the profile fields.
                                    userInfoDataMap.put("deviceOS", "android");

                                    // updateChildren merges only the listed keys and leaves other
                                    // children of the node in place.
                                    facebookUserInfoRef.child(facebookUserId).updateChildren(userInfoDataMap);

                                    // add basic info to the user's game data
                                    Map<String, Object> userDataMap = new HashMap<String, Object>();
                                    // The names copied here are what the snapshot converter later
                                    // returns in friends' progress data.
                                    userDataMap.put(FACEBOOK_ID, fbId);
                                    if (!TextUtils.isEmpty(firstName)) {
                                        userDataMap.put(FACEBOOK_FIRST_NAME, firstName);
                                    }
                                    if (!TextUtils.isEmpty(lastName)) {
                                        userDataMap.put(FACEBOOK_LAST_NAME, lastName);
                                    }
                                    mFirebaseRef.child(FIREBASE_USERS).child(facebookUserId)
                                            .updateChildren(userDataMap);
                                }
                            } else if (response.getError() != null) {
								AppLogger
										.d(TAG,
												"makeMeRequest() failed, error: "
														+ response.getError());
							}
						}
					});
			// Asks Graph for exactly the fields read above.
			Bundle parameters = new Bundle();
			parameters
					.putString(
							"fields",
							"id,email,first_name,gender,last_name,locale,name,age_range");
			request.setParameters(parameters);
			request.executeAsync();
		}
	}

	/**
	 * False when logged out or when the token lists no permissions; otherwise whether user_friends
	 * was granted.
	 */
	public boolean isFriendsPermissionGranted() {
		boolean friendsPermissionGranted = false;
		if (!isLoggedIn()) {
			Log.e(TAG,
					"Cannot read friends permission, user not logged in yet.");	
		} else {
			AccessToken token = AccessToken.getCurrentAccessToken();
			Set<String> permissions = token.getPermissions();
			if (permissions != null) {
				friendsPermissionGranted = permissions.contains("user_friends");
			}
		}
		return friendsPermissionGranted;
	}
	
	/**
	 * Asynchronous friends request with id and names; results go to the callback as a JSON string.
	 */
	public void makeFriendsRequest() {
		if (!isLoggedIn()) {
			AppLogger
					.e(TAG, "Making friends request, but user not logged in yet!");
		} else {
			final AccessToken accessToken = AccessToken.getCurrentAccessToken();
			GraphRequest request = GraphRequest.newMyFriendsRequest(
					accessToken, new GraphRequest.GraphJSONArrayCallback() {
						@Override
						public void onCompleted(JSONArray users,
								GraphResponse response) {
                            FacebookRequestError error = response.getError();
                            // Any Graph error leads only to the generic failure callback.
                            if (error != null) {
								AppLogger
										.d(TAG,
												"makeFriendsRequest(), error: "
														+ response.getError());
								fbFirebaseCallback.onFriendsRequestFailedGenericError();
							} else {
								// A null list without an error produces no callback.
								if (users != null) {
									try {
										AppLogger
												.d(TAG,
														"makeFriendsRequest(), friends are found as json array: "
																+ users.toString(4));
										// Wraps the array as {"data": [...]} before handing it to
										// the callback.
										JSONObject usersArrayJson = new JSONObject();
										usersArrayJson.putOpt("data", users);
										fbFirebaseCallback.onFriendsReqeustSucceed(usersArrayJson.toString());
										AppLogger
												.d(TAG,
														"makeFriendsRequest(), friends who also authenticated this game, number = "
																+ users.length());
										AppLogger
												.d(TAG,
														"makeFriendsRequest(), friends are found as just a json object: "
																+ usersArrayJson.toString(4));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
			Bundle parameters = new Bundle();
			parameters.putString("fields", "id,name,first_name,last_name");
			request.setParameters(parameters);
			request.executeAsync();
		}
	}

	/**
	 * Single-id form of fetchProfilePictureList.
	 */
	public void fetchProfilePicture(String fbId, int profilePictureWidth,
			int profilePictureHeight) {
		fetchProfilePictureList(Arrays.asList(fbId), profilePictureWidth,
				profilePictureHeight);
	}

	/**
	 * Fetches the profile pictures on a background thread and reports each
	 * result on the UI thread.
	 */
	public void fetchProfilePictureList(final List<String> fbIdList,
			final int profilePictureWidth, final int profilePictureHeight) {
		// A null or empty list only logs; no callback runs.
		if ((fbIdList == null) || (fbIdList.size() == 0)) {
			AppLogger.e(TAG,
					"fetchProfilePictureList(), facebook id list cannot be empty.");
		} else {
			// Network reads cannot run on the main thread; one thread fetches the ids one after
			// another.
			new Thread() {
				@Override
				public void run() {
					for (final String fbId : fbIdList) {
						Bitmap profilePicture = null;
						AppLogger.d(TAG,
								"Starting to fetch profile picture for: fbId = "
										+ fbId);
						try {
							// With redirect=false Graph returns JSON whose data.url holds the
							// image address instead of the image, so a second request below
							// downloads the bytes.
							URL bitmapURL = new URL(
									"https://graph.facebook.com/" + fbId
											+ "/picture?redirect=false&width="
											+ profilePictureWidth + "&height="
											+ profilePictureHeight);
							InputStream bitmapURLInputStream = bitmapURL
									.openConnection().getInputStream();
							BufferedReader bitmapURLBufferedReader = new BufferedReader(
									new InputStreamReader(
											bitmapURLInputStream));
							StringBuilder bitmapURLString = new StringBuilder();
							String readLine;
							while ((readLine = bitmapURLBufferedReader
									.readLine()) != null) {
								bitmapURLString.append(readLine);
							}
							bitmapURLBufferedReader.close();
							try {
								JSONObject obj = new JSONObject(
										bitmapURLString.toString());
								JSONObject jsonObject = obj.getJSONObject("data");
								String imageURLString = jsonObject.getString("url");
								InputStream imageInputStream = new URL(imageURLString)
										.openConnection().getInputStream();
								// decodeStream gives null for data it cannot decode, which leads
								// to the failure callback.
								profilePicture = BitmapFactory
										.decodeStream(imageInputStream);
								imageInputStream.close();
							} catch (Exception e) {
								AppLogger.e(TAG,
										"fetchProfilePictureList() error: "
												+ e.toString());
							}
						} catch (Exception e2) {
							AppLogger.e(TAG,
									"fetchProfilePictureList() error 2: "
											+ e2.toString());
						}
						// Each id gets one callback, success or failure, posted to the handler
						// thread in list order.
						if (profilePicture == null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									fbFirebaseCallback
											.onFetchUserProfilePictureFailed(fbId);
								}
							});
						} else {
							// Final copy so the Runnable can capture the bitmap.
							final Bitmap pic = profilePicture;
							AppLogger
									.d(TAG,
											"Fetched profile picture for: fbId = "
													+ fbId);
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									fbFirebaseCallback
											.onFetchUserProfilePictureSucceed(fbId, pic);
								}
							});
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Send some friends invitation
	 * 
	 * @param messageToSend
	 *            - the message to show to the friends to invite
	 * @param titleToShow
	 *            - the title to show
	 */
	public void inviteFriends(String messageToSend, String titleToShow) {
		// Null message or title falls back to the defaults; the APP_NON_USERS filter lists only
		// friends not yet using the app.
		if (messageToSend == null) {
			messageToSend = DEFAULT_INVITE_FRIENDS_MSG;
		}

		if (titleToShow == null) {
			titleToShow = DEFAULT_INVITE_FRIENDS_TITLE;
		}

		GameRequestContent content = new GameRequestContent.Builder()
				.setFilters(GameRequestContent.Filters.APP_NON_USERS)
				.setMessage(messageToSend).setTitle(titleToShow).build();
		// The result goes to the invite dialog's callback, which records the invited friends in
		// Firebase.
		inviteFriendsDialog.show(content);
	}

	/**
	 * Creates two dialogs on the shared callback manager: appRequestDialog serves gift sends and
	 * asks, inviteFriendsDialog serves invites and records them.
	 */
	private void initAppRequests() {
		appRequestDialog = new GameRequestDialog(activity);
		appRequestDialog.registerCallback(mFacebookCallbackManager,
				new FacebookCallback<GameRequestDialog.Result>() {
					@Override
					public void onSuccess(GameRequestDialog.Result result) {
						String id = result.getRequestId();
						List<String> to = result.getRequestRecipients();
						AppLogger.d(TAG, "app requests, success, request id = "
								+ id);
						AppLogger.d(TAG, "app requests, success, recipients = "
								+ to);
						// Send and ask requests share this dialog, so both report the same
						// succeed, cancel and fail callbacks.
						fbFirebaseCallback.onSendAppRequestSucceed();
					}

					@Override
					public void onCancel() {
						Log.e(TAG, "app requests, cancelled");
						fbFirebaseCallback.onSendAppRequestCancelled();
					}

					@Override
					public void onError(FacebookException error) {
						Log.e(TAG, "app requests, error: " + error.getMessage());
						fbFirebaseCallback.onSendAppRequestFailed();
					}
				});

		inviteFriendsDialog = new GameRequestDialog(activity);
		inviteFriendsDialog.registerCallback(mFacebookCallbackManager,
				new FacebookCallback<GameRequestDialog.Result>() {
					@Override
					public void onSuccess(GameRequestDialog.Result result) {
						String id = result.getRequestId();
						List<String> to = result.getRequestRecipients();
						AppLogger
								.d(TAG, "invite friends, success, request id = "
										+ id);
						AppLogger
								.d(TAG,
										"invite friends, success, recipients = "
												+ to);
						// Recording needs login because the path uses the current user's id.
						if (isLoggedIn()) {
							if ((to == null) || (to.size() == 0)) {
								AppLogger.d(TAG,
										"Sent requests to 0 friends. Abort!");
                            } else {
								// write to firebase about the invitation sent
								// information.
								Firebase invitesRef = mFirebaseRef
										.child(FIREBASE_INVITES).child(
												FACEBOOK_ID_PREFIX
														+ AccessToken.getCurrentAccessToken()
														.getUserId());
                                // Each recipient is stored as prefixed id to -1, the unrewarded
                                // mark checkInvitesRewards looks for; recipients 111 and 222 give
                                // {"facebook:111": -1, "facebook:222": -1}.
                                Map<String, Object> updateInviteDataMap = new HashMap<String, Object>();
                                for (int i = 0; i < to.size(); i++) {
									updateInviteDataMap.put(FACEBOOK_ID_PREFIX
											+ to.get(i), -1);
								}
								invitesRef.updateChildren(updateInviteDataMap);
								// Reports how many friends were invited.
								fbFirebaseCallback.onSendInvitesSucceed(to.size());
							}
						}
					}

					@Override
					public void onCancel() {
						// Cancel and error only log; no callback tells the game.
						Log.e(TAG, "invite friends, cancelled");
					}

					@Override
					public void onError(FacebookException error) {
						Log.e(TAG, "invite friends, error: "
								+ error.getMessage());
					}
				}, FACEBOOK_INVITE_FRIEND_REQUEST_CODE);
	}

	/**
	 * Null message or title falls back to the gift defaults; APP_USERS lets the user pick among
	 * friends already using the app, and the request sends the life object.
	 */
	public void sendGiftToFriends(String messageToSend, String titleToShow) {
		if (messageToSend == null) {
			messageToSend = DEFAULT_SEND_GIFT_MSG;
		}

		if (titleToShow == null) {
			titleToShow = DEFAULT_SEND_GIFT_TITLE;
		}
		
		GameRequestContent content = new GameRequestContent.Builder()
				.setFilters(GameRequestContent.Filters.APP_USERS)
				.setActionType(GameRequestContent.ActionType.SEND).setObjectId(LIFE_OBJECT_ID)
				.setMessage(messageToSend).setTitle(titleToShow).build();
		appRequestDialog.show(content);
	}

	/**
	 * this uses Facebook app requests, to show a dialog UI to send a gift to
	 * the friend
	 * 
	 * @param facebookId - the facebook Id of the friend
	 * @param messageToSend - the message to show to the friend
	 * @param titleToShow - the title to show
	 */
	public void sendGiftToFriend(String facebookId, String messageToSend, String titleToShow) {
		// Single-id form of sendGiftsToFriends.
		sendGiftsToFriends(new String[] { facebookId }, messageToSend, titleToShow);
	}

	/**
	 * this uses Facebook app requests, to show a dialog UI to send a gift to
	 * some friends
	 * 
	 * @param facebookIds the facebook Ids of the friends
	 * @param messageToSend the message to show to the friends
	 * @param titleToShow - the title to show
	 */
	public void sendGiftsToFriends(String[] facebookIds, String messageToSend, String titleToShow) {
		// A null or empty array only logs and opens no dialog.
		if ((facebookIds == null) || (facebookIds.length == 0)) {
			AppLogger.e(TAG,
					"sendGiftsToFriends(), Facebook ids can not be empty.");
		} else {
			if (messageToSend == null) {
				messageToSend = DEFAULT_SEND_GIFT_MSG;
			}

			if (titleToShow == null) {
				titleToShow = DEFAULT_SEND_GIFT_TITLE;
			}

			// Joins ids with commas and no trailing comma, so ["1","2","3"] becomes "1,2,3".
			StringBuilder facebookIdsBuilder = new StringBuilder();
			for (int i = 0; i < facebookIds.length; i++) {
				facebookIdsBuilder.append(facebookIds[i]);
				if (i != facebookIds.length - 1) {
					facebookIdsBuilder.append(",");
				}
			}

			GameRequestContent content = new GameRequestContent.Builder()
					.setTo(facebookIdsBuilder.toString())
					.setActionType(GameRequestContent.ActionType.SEND)
					.setObjectId(LIFE_OBJECT_ID)
					.setMessage(messageToSend).setTitle(titleToShow).build();
			appRequestDialog.show(content);
		}
	}

	public void askFriendForGift(String facebookId, String messageToSend, String titleToShow) {
		// Single-id form of askFriendsForGift.
		askFriendsForGift(new String[] { facebookId }, messageToSend, titleToShow);
	}
	
	/**
	 * Same shape as sendGiftsToFriends but with the ASKFOR action and the ask defaults; results go
	 * to the shared app request callbacks.
	 */
	public void askFriendsForGift(String[] facebookIds, String messageToSend, String titleToShow) {
		if ((facebookIds == null) || (facebookIds.length == 0)) {
			AppLogger.e(TAG,
					"askFriendsForHelp(),Facebook ids can not be empty.");
		} else {
			if (messageToSend == null) {
				messageToSend = DEFAULT_ASK_FOR_GIFT_MSG;
			}

			if (titleToShow == null) {
				titleToShow = DEFAULT_ASK_FOR_GIFT_TITLE;
			}

			StringBuilder facebookIdsBuilder = new StringBuilder();
			for (int i = 0; i < facebookIds.length; i++) {
				facebookIdsBuilder.append(facebookIds[i]);
				if (i != facebookIds.length - 1) {
					facebookIdsBuilder.append(",");
				}
			}

			GameRequestContent content = new GameRequestContent.Builder()
					.setTo(facebookIdsBuilder.toString())
					.setActionType(GameRequestContent.ActionType.ASKFOR)
					.setObjectId(LIFE_OBJECT_ID)
					.setMessage(messageToSend).setTitle(titleToShow).build();
			appRequestDialog.show(content);
		}
	}

	/**
	 * Reads the user's pending app requests with the listed fields and passes the whole response
	 * JSON as a string to the callback.
	 */
	public void readAllAppRequests() {
		if (!isLoggedIn()) {
			AppLogger.e(TAG, "readAllRequests(), error: user not logged in.");
		} else {
			AccessToken at = AccessToken.getCurrentAccessToken();
			String myAppRequests = "me/apprequests";
			GraphRequest request = GraphRequest.newGraphPathRequest(at,
					myAppRequests, new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							if (response.getError() != null) {
								AppLogger
										.e(TAG,
												"readAllGiftingRequests() failed, error: "
														+ response.getError());
								fbFirebaseCallback.onReadAllAppRequestsFailed();
							} else {
								AppLogger.d(TAG,
										"readAllGiftingRequests() response: "
												+ response);
								JSONObject resultObj = response.getJSONObject();
								fbFirebaseCallback.onReadAllAppRequestsSucceed(resultObj.toString());
								try {
									AppLogger.d(TAG,
											"readAllGiftingRequests() response: "
													+ resultObj.toString(4));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
			Bundle parameters = new Bundle();
			parameters
					.putString("fields",
							"id,application,to,from,data,message,action_type,object,created_time");
			request.setParameters(parameters);
			request.executeAsync();
		}
	}

	/**
	 * Builds one Graph batch with one delete request per id; each id reports success or failure on
	 * its own.
	 */
	public void deleteAllAppRequests(final String[] requestIds) {
		if (!isLoggedIn()) {
			AppLogger.e(TAG, "readAllRequests(), error: user not logged in.");
		} else {
			// A null or empty array only logs and sends nothing.
			if ((requestIds == null) || (requestIds.length == 0)) {
				AppLogger.e(TAG, "Error: request ids to delete is empty.");
			} else {
				GraphRequestBatch graphRequestBatch = new GraphRequestBatch();
				final AccessToken at = AccessToken.getCurrentAccessToken();
				// Captured per iteration so each callback reports its own request id.
				for (final String requestId : requestIds) {
					GraphRequest request = GraphRequest
							.newDeleteObjectRequest(at, requestId,
									new GraphRequest.Callback() {
										@Override
										public void onCompleted(
												GraphResponse response) {
											if (response.getError() != null) {
												AppLogger
														.d(TAG,
																"deleteAllAppRequests(), some other error: "
																		+ response
																				.getError());
												fbFirebaseCallback.onDeleteAppRequestFailed(requestId);
											} else {
												AppLogger
														.d(TAG,
																"deleteAllAppRequests(), app request deleted, request id = "
																		+ requestId);
												fbFirebaseCallback.onDeleteAppRequestSucceed(requestId);
											}
										}
									});
					graphRequestBatch.add(request);
				}
				graphRequestBatch.executeAsync();
			}
		}
	}

	/**
	 * A missing node still counts as success; the converter then returns "{}".
	 */
	public void getMyGameDataFromServer() {
		if (!isLoggedIn()) {
			Log.e(TAG, "getMyGameDataFromServer(), error: Not logged in!");
		} else {
			String facebookId = AccessToken.getCurrentAccessToken().getUserId();
			mFirebaseRef.child(FIREBASE_USERS)
					.child(FACEBOOK_ID_PREFIX + facebookId)
					.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot snapshot) {
							fbFirebaseCallback.onGetMyGameDataFromServerSucceed(convertFirebaseUserGameDataSnapshotToJsonObj(snapshot).toString());
						}

						@Override
						public void onCancelled(FirebaseError error) {
							Log.e(TAG,
									"getMyGameDataFromServer(), error: "
											+ error.getMessage());
							fbFirebaseCallback.onGetMyGameDataFromServerFailed();
						}
					});
		}
	}

	/**
	 * Copies only known keys: ids and names as strings, items as Long, and levels as a nested
	 * object. For a snapshot {fbId: "7", coins: 50, levels: {l_1: 3000}} it returns
	 * {"fbId":"7","coins":50,"levels":{"l_1":3000}}. A null or missing snapshot gives "{}"; an
	 * exception stops the copying and returns what was built so far.
	 */
	private JSONObject convertFirebaseUserGameDataSnapshotToJsonObj(
			DataSnapshot snapshot) {
		// compose the serialized JSON objects
		JSONObject jObject = new JSONObject();
		JSONObject levelObject = new JSONObject();
		if ((snapshot != null) && snapshot.exists()) {
			try {
				if (snapshot.child(FACEBOOK_ID).exists()) {
					jObject.putOpt(FACEBOOK_ID, snapshot.child(FACEBOOK_ID).getValue().toString());
				}
				if (snapshot.child(FACEBOOK_FIRST_NAME).exists()) {
					jObject.putOpt(FACEBOOK_FIRST_NAME, snapshot.child(FACEBOOK_FIRST_NAME).getValue().toString());
				}
				if (snapshot.child(FACEBOOK_LAST_NAME).exists()) {
					jObject.putOpt(FACEBOOK_LAST_NAME, snapshot.child(FACEBOOK_LAST_NAME).getValue().toString());
				}
				if (snapshot.child(COINS).exists()) {
					jObject.putOpt(COINS, snapshot.child(COINS).getValue(Long.class));
				}
				if (snapshot.child(EXTRA_LIVES).exists()) {
					jObject.putOpt(EXTRA_LIVES, snapshot.child(EXTRA_LIVES).getValue(Long.class));
				}
				if (snapshot.child(WRAPPED_POWER_UP).exists()) {
					jObject.putOpt(WRAPPED_POWER_UP, snapshot.child(WRAPPED_POWER_UP).getValue(Long.class));
				}
				if (snapshot.child(DONUT).exists()) {
					jObject.putOpt(DONUT, snapshot.child(DONUT).getValue(Long.class));
				}
				if (snapshot.child(PLUS_3_STEPS).exists()) {
					jObject.putOpt(PLUS_3_STEPS, snapshot.child(PLUS_3_STEPS).getValue(Long.class));
				}
				if (snapshot.child(MAGIC_WAND).exists()) {
					jObject.putOpt(MAGIC_WAND, snapshot.child(MAGIC_WAND).getValue(Long.class));
				}
				if (snapshot.child(HAMMER).exists()) {
					jObject.putOpt(HAMMER, snapshot.child(HAMMER).getValue(Long.class));
				}
				if (snapshot.child(FREE_SWITCH).exists()) {
					jObject.putOpt(FREE_SWITCH, snapshot.child(FREE_SWITCH).getValue(Long.class));
				}
				if (snapshot.child(SHUFFLER).exists()) {
					jObject.putOpt(SHUFFLER, snapshot.child(SHUFFLER).getValue(Long.class));
				}
				if (snapshot.child(FIREBASE_LEVELS).exists()) {
					for (DataSnapshot levelChild : snapshot.child(
							FIREBASE_LEVELS).getChildren()) {
						if (levelChild.exists()) {
							levelObject.putOpt(levelChild.getKey(),
									levelChild.getValue(Long.class));
						}
					}
				}
				// Added whenever the snapshot exists, so a user with no levels gets "levels": {}.
				jObject.putOpt(FIREBASE_LEVELS, levelObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jObject;
	}

	/**
	 * Reads the game data of the given friends and reports them together once
	 * every friend's data has arrived.
	 * 
	 * @param facebookIds
	 */
	public void getFriendsGameProgressData(String[] facebookIds) {
		// Issues one single-value read per id and appends each result in arrival order, not input
		// order; when the array length reaches the id count, as on the third reply for three ids,
		// it reports {"data": [...]}.
		if (!isLoggedIn()) {
			AppLogger.e(TAG,
					"getFriendsGameProgressData(), error: user not logged in.");
		} else {
			if ((facebookIds == null) || (facebookIds.length == 0)) {
				AppLogger.e(TAG,
						"Error: friends facebook ids is empty.");
			} else {
				JSONObject results = new JSONObject();
				JSONArray friendsData = new JSONArray();
				for (int i = 0; i < facebookIds.length; i++) {
					String facebookId = facebookIds[i];
					mFirebaseRef.child(FIREBASE_USERS)
							.child(FACEBOOK_ID_PREFIX + facebookId)
							.addListenerForSingleValueEvent(new ValueEventListener() {
										@Override
										public void onDataChange(
												DataSnapshot snapshot) {
	
											try {
												friendsData
														.put(convertFirebaseUserGameDataSnapshotToJsonObj(snapshot));
												// A missing friend node still adds "{}" and counts
												// toward the total; a cancelled read adds nothing
												// and only logs, so the total is then never reached.
												if (friendsData.length() == facebookIds.length) {
													results.put("data",	friendsData);
													fbFirebaseCallback.onGetFriendsGameProgressDataSucceed(results.toString());
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
	
										@Override
										public void onCancelled(FirebaseError error) {
											Log.e(TAG, "getFriendsGameProgressData(), error: " + error.getMessage());
										}
									});
				}
			}
		}
	}

	/**
	 * Writes each score in two places, the user's levels and the shared per-level node;
	 * mismatched, empty or null arrays write nothing. Levels [3,4] with scores [900,1200] set l_3
	 * to 900 and l_4 to 1200 under the user, and write fbId, score and names under levels/l_3 and
	 * levels/l_4 for this user.
	 */
	public void updateLevelScores(int[] levelNumbers, int[] scores) {
		if (isLoggedIn() && (levelNumbers != null) && (scores != null)
				&& (levelNumbers.length != 0) && (scores.length != 0)
				&& (levelNumbers.length == scores.length)) {
			/** update the user's data in users section */
			Map<String, Object> updateMap = new HashMap<String, Object>();
			int i;
			for (i = 0; i < levelNumbers.length; i++) {
				// Plain assignment, so a stored score is replaced by the new one whether it is
				// higher or lower.
				updateMap.put(LEVEL_KEY_PREFIX + levelNumbers[i], scores[i]);
			}
			mFirebaseRef
					.child(FIREBASE_USERS)
					.child(FACEBOOK_ID_PREFIX
							+ AccessToken.getCurrentAccessToken().getUserId())
					.child(FIREBASE_LEVELS).updateChildren(updateMap);

			/** update the level's score data in 'levels' section */
			Firebase levelsDataRef = mFirebaseRef.child(FIREBASE_LEVELS);
			for (i = 0; i < levelNumbers.length; i++) {
				Map<String, Object> levelInfoData = new HashMap<String, Object>();
				levelInfoData.put(FACEBOOK_ID, AccessToken
						.getCurrentAccessToken().getUserId());
				levelInfoData.put(FIREBASE_SCORE, scores[i]);
				// Names come from the cached Facebook profile; without one only the id and score
				// are written.
				if (Profile.getCurrentProfile() != null) {
					Profile profile = Profile.getCurrentProfile();
					String firstName = profile.getFirstName();
					String lastName = profile.getLastName();
					if (!TextUtils.isEmpty(firstName)) {
						levelInfoData.put(FACEBOOK_FIRST_NAME, firstName);
					}
					if (!TextUtils.isEmpty(lastName)) {
						levelInfoData.put(FACEBOOK_LAST_NAME, lastName);
					}
				}
				levelsDataRef.child(LEVEL_KEY_PREFIX + levelNumbers[i])
						.child(FACEBOOK_ID_PREFIX
								+ AccessToken.getCurrentAccessToken().getUserId())
						.updateChildren(levelInfoData);
			}
		}
	}

	/**
	 * Single-level form of updateLevelScores.
	 */
	public void updateLevelScore(int levelNumber, int score) {
		updateLevelScores(new int[] { levelNumber }, new int[] { score });
	}

	/**
	 * Does nothing when logged out.
	 */
	public void updateEstimatedSolvedLevels(int estimatedSolvedLevels) {
		if (isLoggedIn()) {
			Map<String, Object> updateMap = new HashMap<String, Object>();
			updateMap.put(ESTIMATED_SOLVED_LEVELS, estimatedSolvedLevels);
			mFirebaseRef.child(FIREBASE_USERS)
					.child(FACEBOOK_ID_PREFIX
							+ AccessToken.getCurrentAccessToken().getUserId())
					.updateChildren(updateMap);
		}
	}

	/**
	 * Adds the pending boost deltas to the values stored on the server.
	 */
	public void saveBoostsChanges() {
		// Logged out: reports failure and discards all pending deltas.
		if (!isLoggedIn()) {
			AppLogger.e(TAG,
					"Error, User not logged in, while try to update boosts to server!");
			fbFirebaseCallback.onSaveGameBoostsFailed();
			boostsMap.clear();
		} else {
			int size = boostsMap.size();
			// Nothing pending: reports failure and writes nothing.
			if (size == 0) {
				AppLogger.e(TAG,
						"The boosts to update is empty, are you sure?");
				fbFirebaseCallback.onSaveGameBoostsFailed();
			} else if (boostsSaveInFlight) {
				boostsSaveWaiting = true;
			} else {
				boostsSaveInFlight = true;
				// Copies the pending deltas and clears the map, so changes made during this save
				// gather for the next one.
				final Map<String, Object> data = new HashMap<String, Object>(
						size);
				Iterator<String> keyIterator = boostsMap.keySet().iterator();
				while (keyIterator.hasNext()) {
					String key = keyIterator.next();
					data.put(key, boostsMap.get(key));
				}
				boostsMap.clear();
				final Firebase userRef = mFirebaseRef
						.child(FIREBASE_USERS)
						.child(FACEBOOK_ID_PREFIX
								+ AccessToken.getCurrentAccessToken()
										.getUserId());
				// Reads current values first, since the node stores totals and the map holds only
				// deltas.
				userRef.addListenerForSingleValueEvent(
						new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot snapshot) {
								// No node yet: the deltas are written as the values, the same as
								// adding them to zero.
								if (snapshot.getValue() == null) {
									userRef.updateChildren(data,
											new Firebase.CompletionListener() {
												@Override
												public void onComplete(
														FirebaseError error,
														Firebase firebase) {
													if (error != null) {
														Log.e(TAG,
																"Error, boosts update cannot be saved! message: "
																		+ error.getMessage());
														fbFirebaseCallback
																.onSaveGameBoostsFailed();
													} else {
														AppLogger
																.d(TAG,
																		"Boosts update saved!");
														fbFirebaseCallback
																.onSaveGameBoostsSucceed();
													}
													// Called after every outcome, so a waiting save
													// starts only after this write completes.
													boostsSaveFinished();
												}
											});
								} else {
									try {
										JSONObject obj = convertFirebaseUserGameDataSnapshotToJsonObj(snapshot);
										Iterator<String> keyIterator = data
												.keySet().iterator();
										Map<String, Object> updatedDataMap = new HashMap<String, Object>();
										while (keyIterator.hasNext()) {
											String key = keyIterator.next();
											// Values are Long because changeGameItemValue stores
											// them that way.
											long delta = ((Long) data.get(key))
													.longValue();
											// optLong gives 0 for a missing key, so a stored coins
											// value of 120 plus a pending 30 writes 150, and a
											// missing hammer plus -1 writes -1.
											long old = obj.optLong(key);
											long newValue = old + delta;
											updatedDataMap.put(key, newValue);
										}
										userRef.updateChildren(updatedDataMap,
												new Firebase.CompletionListener() {
													@Override
													public void onComplete(
															FirebaseError error,
															Firebase firebase) {
														if (error != null) {
															Log.e(TAG,
																	"Error, boosts update cannot be saved! message: "
																			+ error.getMessage());
															fbFirebaseCallback
																	.onSaveGameBoostsFailed();
														} else {
															AppLogger
																	.d(TAG,
																			"Boosts update saved!");
															fbFirebaseCallback
																	.onSaveGameBoostsSucceed();
														}
														boostsSaveFinished();
													}
												});
									} catch (Exception e) {
										e.printStackTrace();
										fbFirebaseCallback
												.onSaveGameBoostsFailed();
										// Conversion failure also ends the save so a waiting one
										// can run.
										boostsSaveFinished();
									}
								}
							}

							@Override
							public void onCancelled(FirebaseError firebaseError) {
								Log.e(TAG,
										"Error: updating boosts! message: "
												+ firebaseError.getMessage());
								fbFirebaseCallback
										.onSaveGameBoostsFailed();
								// A failed read ends the save as well, so the in-flight flag never
								// stays set.
								boostsSaveFinished();
							}
						});
			}
		}
	}
	
	/** Ends the save in flight and starts the one that waited for it, if any. */
	private void boostsSaveFinished() {
		// Cleared before the rerun so the next saveBoostsChanges gets past the in-flight check.
		boostsSaveInFlight = false;
		if (boostsSaveWaiting) {
			boostsSaveWaiting = false;
			saveBoostsChanges();
		}
	}

	private void changeGameItemValue(String fieldName, int delta) {
		if (isLoggedIn()) {
			// Only a logged-in user's changes are recorded; they reach the server only through
			// saveBoostsChanges. A delta adds to the one already pending for its field.
			Long pending = boostsMap.get(fieldName);
			// Calling incrementCoins(5) and then incrementCoins(-2) leaves a pending coins delta
			// of 3.
			boostsMap.put(fieldName, (pending == null ? 0 : pending) + delta);
		}
	}

	/**
	 * The increment methods all feed changeGameItemValue; a negative number lowers the item.
	 */
	public void incrementCoins(int number) {
		changeGameItemValue(COINS, number);
	}

	public void incrementExtraLives(int number) {
		changeGameItemValue(EXTRA_LIVES, number);
	}

	public void incrementWrappedPowerUp(int number) {
		changeGameItemValue(WRAPPED_POWER_UP, number);
	}

	public void incrementDonut(int number) {
		changeGameItemValue(DONUT, number);
	}

	public void incrementPlus3Steps(int number) {
		changeGameItemValue(PLUS_3_STEPS, number);
	}

	public void incrementMagicWand(int number) {
		changeGameItemValue(MAGIC_WAND, number);
	}

	public void incrementHammer(int number) {
		changeGameItemValue(HAMMER, number);
	}

	public void incrementFreeSwitch(int number) {
		changeGameItemValue(FREE_SWITCH, number);
	}

	public void incrementShuffler(int number) {
		changeGameItemValue(SHUFFLER, number);
	}

	/**
	 * Appends a record of productId and server time under users, the prefixed id, iab, platformID
	 * and l_ plus topLevel; push gives each purchase a new unique key, so earlier records stay.
	 */
	public void addIAPForRegisteredUser(int topLevel, int productId, String platformID) {
		if (isLoggedIn()) {
			Firebase loggedIAPFirebaseRef = mFirebaseRef
					.child(FIREBASE_USERS)
					.child(FACEBOOK_ID_PREFIX
							+ AccessToken.getCurrentAccessToken().getUserId())
					.child(FIREBASE_IAP).child(platformID);

			Map<String, Object> iapMap = new HashMap<String, Object>();
			iapMap.put(FIREBASE_IAP_PRODUCT_ID, productId);
			// ServerValue.TIMESTAMP is replaced by the server's time when the write lands.
			iapMap.put(FIREBASE_IAP_TIME, ServerValue.TIMESTAMP);

			loggedIAPFirebaseRef
					.child(LEVEL_KEY_PREFIX + topLevel)
					.push().setValue(iapMap);
		}
	}

	/**
	 * Same record at the root iab node, written without login and without any user id.
	 */
	public void addIAPForAnalytics(int topLevel, int productId, String platformID) {
		Firebase analyticsIAPFirebaseRef = mFirebaseRef.child(FIREBASE_IAP)
				.child(platformID);

		Map<String, Object> analyticsIAPMap = new HashMap<String, Object>();
		analyticsIAPMap.put(FIREBASE_IAP_PRODUCT_ID, productId);
		analyticsIAPMap.put(FIREBASE_IAP_TIME, ServerValue.TIMESTAMP);

		analyticsIAPFirebaseRef.child(LEVEL_KEY_PREFIX + topLevel).push().setValue(analyticsIAPMap);
	}

	/**
	 * Reports the already rewarded invites and rewards the invited friends
	 * who have since joined, up to the maximum number of rewards.
	 */
	public void checkInvitesRewards() {
		if (!isLoggedIn()) {
			Log.e(TAG, "Cannot check invites rewards, user not logged in.");
		} else if (invitesRewardCalledState) {
			// Only the first call per instance runs; a failed read is not retried.
			Log.e(TAG,	"Error! Already called this method! Cannot call a second time for each app start!");			
		} else {
			invitesRewardCalledState = true;
			invitesRewardCounter = 0;
			final Firebase invitesRef = mFirebaseRef.child(FIREBASE_INVITES).child(FACEBOOK_ID_PREFIX + AccessToken.getCurrentAccessToken().getUserId());
			invitesRef.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot snapshot) {
                    AppLogger.d(TAG, "Got invites data: " + snapshot.getValue());
                    if (snapshot.getValue() != null) {
						ArrayList<String> rewardedFbIds = new ArrayList<String>();
						ArrayList<Long> rewardedOrders = new ArrayList<Long>();
						ArrayList<String> unrewardedFbIds = new ArrayList<String>();
                        for (DataSnapshot child : snapshot.getChildren()) {
							String fbId = child.getKey();
							// Invite values are numbers, read back as Long.
							long order = (Long) child.getValue();
							// Positive values are reward order numbers and -1 marks unrewarded;
							// any other value is ignored.
							if (order > 0) {
								rewardedFbIds.add(fbId);
								rewardedOrders.add(order);
							} else if (order == -1) {
								// this is an un-rewarded fbId
								unrewardedFbIds.add(fbId);
							}
						}
						// read all the rewarded fbIDs, convert them to the
						// fbId without the 'facebook:' prefix, also their order.
						ArrayList<String> fbIds = new ArrayList<String>();
						ArrayList<Integer> orders = new ArrayList<Integer>();
						// Strips the prefix, so "facebook:555" is reported as "555".
						for (int i = 0; i < rewardedFbIds.size(); i++) {
							fbIds.add(rewardedFbIds.get(i).substring(
									FACEBOOK_ID_PREFIX.length()));
							orders.add(rewardedOrders.get(i).intValue());
						}
						// Already rewarded invites are reported before any new one is checked.
						fbFirebaseCallback.onGetRewardedInvites(fbIds, orders);
						// Highest stored order, so orders [1,2,4] give 4.
						long maxOrder = 0;
						for (int order : orders) {
							if (maxOrder < order) {
								maxOrder = order;
							}
						}
						// check which of the unrewarded invites can be
						// rewarded now, giving each a new order number.
						invitesRewardCounter = rewardedFbIds.size();
						// Counts start from invites already rewarded; at the cap no unrewarded
						// invite is checked.
						if (invitesRewardCounter < MAX_INVITES_REWARD_COUNTER) {
                            for (int invitesCount = 0; invitesCount < unrewardedFbIds.size(); invitesCount++) {
								// Orders follow list position, not success: with maxOrder 4 and
								// unrewarded [x,y,z], x gets 5, y 6 and z 7, so if y has not
								// joined the stored orders skip 6.
								final long newOrder = 1
										+ maxOrder
										+ invitesCount;
								final String unrewardFbId = unrewardedFbIds.get(invitesCount);
								// Invite keys already carry the prefix, so they match user node
								// keys directly.
								Firebase unrewardedUserRef = mFirebaseRef.child(FIREBASE_USERS).child(unrewardFbId);
								unrewardedUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
									@Override
									public void onDataChange(DataSnapshot snapshot) {
										// A user node under "users" means the invited friend has
										// installed the game and logged in.
										// Only a friend under the cap takes a reward slot and is
										// marked rewarded; one past it stays unrewarded (-1).
										if ((snapshot.getValue() != null) && (invitesRewardCounter < MAX_INVITES_REWARD_COUNTER)) {
											invitesRewardCounter ++;
											AppLogger.d(TAG,
                                                    "Wow, this invite get frined install and logger in the app! Sent to: " + unrewardFbId);
											// Replaces the -1 with the new order, marking the
											// invite rewarded.
											invitesRef.child(unrewardFbId).setValue(newOrder, new Firebase.CompletionListener() {
												@Override
												public void onComplete(
														FirebaseError error,
														Firebase firebase) {
													// The reward is reported only after the write
													// succeeds, with the unprefixed id and its order.
													if (error == null) {
														// an new invite rewarded
														fbFirebaseCallback.onRewardNewInvite(unrewardFbId.substring(FACEBOOK_ID_PREFIX.length()), (int)newOrder);
													}
												}

											});
										} else {
											AppLogger.d(TAG,
                                                    "this invite does not get the friend to install the app and log in, yet, or the rewards are all given! Sent to: " + unrewardFbId);
										}
									}

									@Override
									public void onCancelled(FirebaseError error) {
										Log.e(TAG,
                                                "Checking unrewarded invite data failed. Error: " + error.getMessage());
									}
								});
							}
						}
					}
				}

				@Override
				public void onCancelled(FirebaseError error) {
					// A failed read only logs; the game gets no callback.
					Log.e(TAG, "Get invites data failed. Error: " + error.getMessage());
				}
			});
		}
	}
}

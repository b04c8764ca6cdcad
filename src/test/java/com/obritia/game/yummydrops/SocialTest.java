/*
 * Robolectric tests that drive sign-in, app requests, friends, profile pictures and game data from
 * the native game's messages. They check the messages NativeGame records and what ends up in
 * Firebase. Login and request dialogs are completed by answer, which passes a made-up result to
 * onActivityResult. Graph replies come from GraphRequest.put entries, and pictures come from a URL
 * handler installed once in the static block. After each test both services are signed out, the
 * database root is erased, and every Graph entry and picture used is removed.
 */
package com.obritia.game.yummydrops;

import static com.obritia.game.yummydrops.NativeGame.fromNative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.game.proxy.ProxyBridge;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The sign-in, social and game-data jobs, from the native game's message to its answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeGame.class)
public class SocialTest {
    /** Profile pictures that the Graph API serves, by id; any other id is not found. */
    private static final Map<String, byte[]> pictures = new HashMap<>();

    static {
        // The factory can be set only once per JVM, so it lives in a static block. Returning null
        // for protocols other than https leaves their default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() throws FileNotFoundException {
                        // The first path segment is taken as the id, so "/2/picture" gives "2".
                        // Unknown ids fail as not found.
                        String id = url.getPath().split("/")[1];
                        if (!pictures.containsKey(id)) {
                            throw new FileNotFoundException(url.toString());
                        }
                        // The Graph API host answers with JSON that points to a second https URL,
                        // and that URL serves the picture bytes.
                        return new ByteArrayInputStream(url.getHost().equals("graph.facebook.com")
                                ? ("{\"data\":{\"url\":\"https://pictures.test/" + id + "\"}}").getBytes() : pictures.get(id));
                    }
                };
            }
        });
    }

    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private final List<String> graphPaths = new ArrayList<>();

    private void start(Intent intent) {
        // A test may start a second activity, and the first one is destroyed before that.
        if (controller != null) {
            controller.destroy();
        }
        NativeGame.received.clear();
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void signOutAndClear() {
        LoginManager.getInstance().logOut();
        new Firebase(FBFirebaseWrapper.FIREBASE_URL).unauth();
        // Writing null at the root erases all stored data.
        new Firebase(FBFirebaseWrapper.FIREBASE_URL).setValue(null);
        for (String path : graphPaths) {
            // A null value removes that Graph reply.
            GraphRequest.put(path, null);
        }
        pictures.clear();
        controller.destroy();
    }

    /** Answers the screen that the activity started last for a result, and returns what it was started with. */
    private Intent answer(int resultCode, String... extras) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        // Reads the pairs from the second element on. "to" and "granted" become string-list extras
        // split on commas, and everything else becomes a string extra.
        for (int i = 1; i < extras.length; i += 2) {
            if (extras[i - 1].equals("to") || extras[i - 1].equals("granted")) {
                data.putStringArrayListExtra(extras[i - 1], new ArrayList<>(Arrays.asList(extras[i].split(","))));
            } else {
                data.putExtra(extras[i - 1], extras[i]);
            }
        }
        // The result carries the request code the activity started with, so the wrapper can match
        // it.
        activity.onActivityResult(started.requestCode, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return started.intent;
    }

    private void put(String graphPath, String json) throws Exception {
        graphPaths.add(graphPath);
        // Tests write JSON with ' in place of ".
        json = json.replace('\'', '"');
        // The first character decides whether the reply is an array or an object.
        GraphRequest.put(graphPath, json.startsWith("[") ? new JSONArray(json) : new JSONObject(json));
    }

    private void signIn(Intent intent, String grantedPermissions) {
        start(intent);
        fromNative(ProxyBridge.onLogin);
        // Recorded so the cleanup also clears the Graph entry for the signed-in id.
        graphPaths.add("1001");
        // The granted list controls whether the friends permission is present after sign-in.
        answer(Activity.RESULT_OK, "id", "1001", "name", "Ann Lee", "first_name", "Ann", "last_name", "Lee",
                "granted", grantedPermissions);
    }

    private void signedIn() {
        signIn(new Intent(), "public_profile");
        // Later assertions see only the messages sent after sign-in.
        NativeGame.received.clear();
    }

    private static void store(String path, Object value) {
        new Firebase(FBFirebaseWrapper.FIREBASE_URL).child(path).setValue(value);
    }

    private static Object read(String path) {
        final Object[] value = new Object[1];
        new Firebase(FBFirebaseWrapper.FIREBASE_URL).child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        // This value is filled only if the listener has already run before
        // addListenerForSingleValueEvent returns. Otherwise it is null.
        return value[0];
    }

    /** What reached the native game, each as "what type message", with ' for " in the message. */
    private static void assertSent(String... messages) {
        List<String> expected = new ArrayList<>();
        for (String message : messages) {
            // Lets expected messages use ' in place of ".
            expected.add(message.replace('\'', '"'));
        }
        assertEquals(expected, NativeGame.received);
    }

    @Test
    public void firstLoginAnswersANewUserAndTheFriendsList() throws Exception {
        start(new Intent());
        // The friend list must be in place before sign-in asks for it.
        put("1001/friends", "[{'id':'2','name':'Bo'}]");
        fromNative(ProxyBridge.onLogin);
        // With no granted extra, the friend list still follows. So in this case the friends
        // permission counts as given.
        Intent login = answer(Activity.RESULT_OK, "id", "1001", "name", "Ann Lee", "first_name", "Ann", "last_name", "Lee");
        graphPaths.add("1001");

        // Sign-in asks for these three permissions, in this order.
        assertEquals(Arrays.asList("public_profile", "user_friends", "email"), login.getStringArrayListExtra("permissions"));
        assertSent("1 10 {'newUser':'true','fbId':'1001'}", "104 10 {'data':[{'id':'2','name':'Bo'}]}");
        // Sign-in writes the user's names under both usersInfo and users.
        assertEquals("Ann Lee", read("usersInfo/facebook:1001/fbUserName"));
        assertEquals("Ann", read("users/facebook:1001/fbFirstName"));
        NativeGame.received.clear();
        fromNative(ProxyBridge.isLogin);
        assertSent("101 10 ");
    }

    @Test
    public void loginThatFailsAnswersItsErrorCode() {
        start(new Intent());
        fromNative(ProxyBridge.onLogin);
        // A cancelled login is reported with errorCode 1, and a result that carries an error is
        // reported with errorCode 2.
        answer(Activity.RESULT_CANCELED);
        fromNative(ProxyBridge.RequestNewReadPermissions);
        answer(Activity.RESULT_OK, "error", "network down");
        fromNative(ProxyBridge.isLogin);
        assertSent("1 11 {'errorCode':'1'}", "1 11 {'errorCode':'2'}", "101 11 ");
    }

    @Test
    public void loginWithoutFriendsPermissionAsksForIt() {
        signIn(new Intent(), "public_profile");
        assertSent("1 10 {'newUser':'true','fbId':'1001'}", "125 10 ");
    }

    @Test
    public void returningUserLaunchedFromAnAppRequestGetsItsDataAndRequests() throws Exception {
        store("users/facebook:1001/coins", 120);
        put("1001/apprequests", "{'data':[{'id':'r1'}]}");
        // Stored coins make the user a returning one, whose data comes back with an empty levels
        // map. The request_ids link makes the activity read the app requests after sign-in.
        signIn(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.test/?request_ids=r1")), "public_profile");
        assertSent("1 10 {'newUser':'false','fbId':'1001','data':'{\\'coins\\':120,\\'levels\\':{}}'}", "125 10 ",
                "110 10 {'data':[{'id':'r1'}]}");
    }

    @Test
    public void logoutSignsOutOfBothAfterAFriendsListThatFailed() {
        // The friends permission is granted but no friend list is stored, so the list request
        // fails.
        signIn(new Intent(), "user_friends");
        assertSent("1 10 {'newUser':'true','fbId':'1001'}", "104 11 ");
        NativeGame.received.clear();
        // Logout signs out, and the second onLogout call answers success. Firebase auth is cleared
        // as well.
        fromNative(ProxyBridge.onLogout);
        fromNative(ProxyBridge.isLogin);
        assertSent("2 10 ", "101 11 ");
        assertNull(new Firebase(FBFirebaseWrapper.FIREBASE_URL).getAuth());
    }

    @Test
    public void invitesRewardTheInvitedFriendsWhoJoined() {
        // An invite with value 2 comes back in the rewarded list. The -1 invite without a users
        // record gets nothing, and the -1 invite with a users record is given order 4 and written
        // back.
        store("invites/facebook:1001/facebook:7", 2);
        store("invites/facebook:1001/facebook:8", -1);
        store("invites/facebook:1001/facebook:9", -1);
        store("users/facebook:9/fbId", "9");
        signIn(new Intent(), "public_profile");
        assertSent("1 10 {'newUser':'true','fbId':'1001'}", "125 10 ",
                "127 10 [{'fbId':'7','order':2}]", "128 10 {'fbId':'9','order':'4'}");
        assertEquals(4L, read("invites/facebook:1001/facebook:9"));
    }

    @Test
    public void inviteFriendsRecordsTheInvitedAndCountsThem() {
        signedIn();
        fromNative(ProxyBridge.InviteFriends);
        // The invite dialog lists only people who don't use the app. Each invited id is stored as
        // -1, and the count is the size of the "to" list.
        Intent dialog = answer(Activity.RESULT_OK, "request", "q1", "to", "5,6");
        assertEquals("APP_NON_USERS", dialog.getStringExtra("filters"));
        assertSent("129 10 {'count':'2'}");
        assertEquals(-1L, read("invites/facebook:1001/facebook:5"));
        assertEquals(-1L, read("invites/facebook:1001/facebook:6"));
    }

    @Test
    public void giftsAndAsksAnswerTheRequestShown() {
        signedIn();
        // The gift dialog carries the ids, the SEND action and the message. Without ids it becomes
        // an APP_USERS picker, and asking uses ASKFOR. Each result is reported under the type of
        // the request shown last.
        fromNative(ProxyBridge.SendGiftToFriends, "fbIds", "5,6", "message", "Here");
        Intent gift = answer(Activity.RESULT_OK, "request", "q1", "to", "5,6");
        assertEquals("5,6", gift.getStringExtra("to"));
        assertEquals("SEND", gift.getStringExtra("action_type"));
        assertEquals("Here", gift.getStringExtra("message"));
        fromNative(ProxyBridge.SendGiftToFriends);
        assertEquals("APP_USERS", answer(Activity.RESULT_CANCELED).getStringExtra("filters"));
        fromNative(ProxyBridge.AskFriendForGift, "fbIds", "5");
        assertEquals("ASKFOR", answer(Activity.RESULT_OK, "error", "closed").getStringExtra("action_type"));
        assertSent("108 10 ", "108 11 ", "109 11 ");
    }

    @Test
    public void appRequestsAreReadAndDeleted() throws Exception {
        signedIn();
        put("1001/apprequests", "{'data':[{'id':'r1'},{'id':'r2'}]}");
        // r1 exists, so deleting it succeeds. r9 doesn't exist, so it fails. The next read returns
        // only r2, and once the entry is removed, reading fails.
        fromNative(ProxyBridge.DeleteAllAppRequests, "requestIds", "r1,r9");
        fromNative(ProxyBridge.ReadAllAppRequests);
        GraphRequest.put("1001/apprequests", null);
        fromNative(ProxyBridge.ReadAllAppRequests);
        assertSent("111 10 {'requestId':'r1'}", "111 11 {'requestId':'r9'}", "110 10 {'data':[{'id':'r2'}]}", "110 11 ");
    }

    @Test
    public void friendsProgressIsReadFromTheirGameData() {
        // Friend 3 has no stored data, so it appears as an empty object.
        store("users/facebook:2/coins", 5);
        store("users/facebook:2/levels/l_1", 300);
        signedIn();
        fromNative(ProxyBridge.GetFriendsGameProgressData, "fbIds", "2,3");
        assertSent("112 10 {'data':[{'coins':5,'levels':{'l_1':300}},{}]}");
    }

    @Test
    public void profilePicturesAreSavedOrReportedMissing() throws Exception {
        signedIn();
        pictures.put("2", Files.readAllBytes(Paths.get("src/main/res/drawable/min_icon.png")));
        // Pictures download off the main thread, so the loop polls for up to 5 s (500 × 10 ms),
        // idling the looper, until both answers arrive.
        fromNative(ProxyBridge.FetchUserProfilePicture, "fbIds", "2,3");
        for (int i = 0; i < 500 && NativeGame.received.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File saved = new File(activity.getCacheDir(), "2.png");
        assertEquals("113 11 {\"fbId\":\"3\"}", NativeGame.received.get(1));
        JSONObject found = new JSONObject(NativeGame.received.get(0).substring("113 10 ".length()));
        assertEquals(saved.getPath(), found.getString("path"));
        assertTrue(saved.length() > 0);
    }

    @Test
    public void gameDataScoresAndGoodsAreSavedAndRead() {
        signedIn();
        store("users/facebook:1001/coins", 120);
        // Saving before any change fails. Then coins go 120 − 20 − 5 = 95, shuffler becomes 3, and
        // scores are stored under l_3 and l_4 and also as per-level leaderboard entries.
        fromNative(ProxyBridge.SaveChanges);
        fromNative(ProxyBridge.IncrementGoods, "coins", "-20", "shuffler", "3");
        fromNative(ProxyBridge.IncrementGoods, "coins", "-5");
        fromNative(ProxyBridge.SaveChanges);
        fromNative(ProxyBridge.AppendLevelScoreListToUpdate, "levels", "3,4", "scores", "1500,900");
        fromNative(ProxyBridge.AppendEstimatedSolvedLevelsToUpdate, "estimatedSolvedLevels", "4");
        fromNative(ProxyBridge.GetGameDataFromServer);
        assertSent("120 11 ", "120 10 ", "116 10 {'fbId':'1001','fbFirstName':'Ann','fbLastName':'Lee',"
                + "'coins':95,'shuffler':3,'levels':{'l_3':1500,'l_4':900}}");
        assertEquals(4L, read("users/facebook:1001/estimatedSolvedLevels"));
        assertEquals("Ann", read("levels/l_3/facebook:1001/fbFirstName"));
        assertEquals(900L, read("levels/l_4/facebook:1001/score"));
    }

    @Test
    public void purchasesAreRecordedForTheUserOnlyWhenSignedIn() {
        start(new Intent());
        // The message is sent before sign-in, so it writes nothing under users. It still adds an
        // analytics purchase.
        fromNative(1006 /* ADD_IAP_INFO */, "topLevel", "12", "productId", "2", "platformID", "android");
        assertNull(read("users"));
        signedIn();
        fromNative(1006 /* ADD_IAP_INFO */, "topLevel", "12", "productId", "2", "platformID", "android");
        fromNative(1007 /* ADD_USER_IAP_INFO */, "topLevel", "12", "productId", "3", "platformID", "android");
        fromNative(1008 /* PURCHASE_ANALYTICS */, "topLevel", "12", "productId", "3", "platformID", "android");
        // After sign-in, the combined message and the user-only message give the user two
        // purchases. Analytics holds three: the one from before sign-in, the combined one and the
        // analytics-only one.
        Map<?, ?> userPurchases = (Map<?, ?>) read("users/facebook:1001/iab/android/l_12");
        assertEquals(2, userPurchases.size());
        assertEquals(3, ((Map<?, ?>) read("iab/android/l_12")).size());
        // Each stored purchase keeps the productId as a number and a numeric time.
        Map<?, ?> first = (Map<?, ?>) userPurchases.values().iterator().next();
        assertEquals(2L, first.get("productId"));
        assertTrue(first.get("time") instanceof Long);
    }
}

/*
 * Robolectric tests that drive AppActivity through ProxyBridge the way the native game does.
 * NativeGame.fromNative sends a message, and NativeGame.received records each reply as "what type
 * message". Each test builds a new activity, and afterwards it clears TestStore and destroys the
 * activity. TestStore lists products and decides whether a purchase is paid. The tests idle the
 * main looper whenever a reply or broadcast is delivered through it.
 */
package com.obritia.game.yummydrops;

import static com.obritia.game.yummydrops.NativeGame.fromNative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.android.billingclient.api.TestStore;
import com.game.proxy.ProxyBridge;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The start's wiring, the utilities that the native game calls, the back key, local notifications, the
 * store page, e-mail, the game view, the end of the game and the coin shop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeGame.class)
public class DeviceTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() {
        // received is static and shared by every test, so it is emptied before setup can add to
        // it.
        NativeGame.received.clear();
        // setup runs onCreate through onResume, which wires the activity to ProxyBridge.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        TestStore.clear();
        // Destroying ends the billing connection and releases the wrapper.
        controller.destroy();
    }

    private List<ScheduledAlarm> alarms() {
        // The shadow lists only the alarms still scheduled, so a cancelled alarm disappears from
        // it.
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void alarmsDeliveredShowTheirNotifications() throws Exception {
        long now = System.currentTimeMillis();
        // The life alarm is set for 600 s and then moved to 60 s through the same PendingIntent,
        // so there are three alarms in all, not four.
        fromNative(ProxyBridge.LOCAL_NOTIF_LIFE_REG, "time", "600");
        fromNative(ProxyBridge.LOCAL_NOTIF_REMAIN_TIME, "time", "60");
        fromNative(ProxyBridge.LOCAL_NOTIF_LEAVE_REG);
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(3, alarms.size());
        // Expected delays, in the order the alarms were set: 60 s, 259200 s and 604800 s.
        long[] seconds = {60, 3 * 24 * 3600, 7 * 24 * 3600};
        int[] texts = {R.string.life_full, R.string.leave_day3, R.string.leave_day7};
        for (int i = 0; i < 3; i++) {
            ScheduledAlarm alarm = alarms.get(i);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // A 2000 ms margin covers the time between reading now and setting the alarm.
            assertEquals(now + seconds[i] * 1000, alarm.getTriggerAtMs(), 2000);
            // Firing the PendingIntent delivers the broadcast to PushReceiver, and idling the
            // looper lets it post the notification.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            // Each notification is looked up by an id counted from 1000, in the order the alarms
            // were set.
            Notification shown = shadowOf(notifications()).getNotification(1000 + i);
            assertEquals(activity.getString(texts[i]), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void cancellingRemovesTheAlarmsAndNotifications() throws Exception {
        fromNative(ProxyBridge.LOCAL_NOTIF_LIFE_REG, "time", "60");
        fromNative(ProxyBridge.LOCAL_NOTIF_LEAVE_REG);
        fromNative(ProxyBridge.LOCAL_NOTIF_CANCEL_LIF);
        // After the life alarm is cancelled, only the two leave alarms are left.
        assertEquals(2, alarms().size());
        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications()).size());
        // Cancelling everything removes the remaining alarms and the notification already shown.
        fromNative(ProxyBridge.LOCAL_NOTIF_CANCEL_ALL);
        assertTrue(alarms().isEmpty());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void reviewAndUpdateOpenTheStorePage() {
        fromNative(ProxyBridge.ShowReviewApp);
        fromNative(ProxyBridge.UpdateGame);
        // Review and update both start the same store page, one after the other.
        for (int i = 0; i < 2; i++) {
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("market://details?id=com.obritia.game.yummydrops", page.getDataString());
        }
    }

    @Test
    public void emailIsAMailtoWithTheAppName() {
        fromNative(ProxyBridge.SEND_EMAIL);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Puzzle Game", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void setDimensionSizesTheGameView() {
        // The sizes arrive as strings, and optInt turns numeric strings into ints.
        fromNative(ProxyBridge.SetDimension, "width", "640", "height", "960");
        assertEquals(640, Cocos2dxGLSurfaceView.getInstance().getLayoutParams().width);
        assertEquals(960, Cocos2dxGLSurfaceView.getInstance().getLayoutParams().height);
    }

    @Test
    public void endGameFinishes() {
        fromNative(ProxyBridge.EndGame);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wakeLockIsHeldUntilReleased() {
        // Called directly rather than by a message. ShadowPowerManager returns the lock that was
        // made last.
        activity.onAcquireWakeLock();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        activity.onReleaseWakeLock();
        assertFalse(lock.isHeld());
    }

    @Test
    public void validateAsksTheShopOnce() {
        TestStore.list("coins_pack_small", "$0.99");
        TestStore.list("other_game_pack", "$5.00");
        // The first call starts a query. After the products arrive, a second call returns false
        // and sends nothing more.
        assertTrue(ProxyBridge.validateProductIdentifiers());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ProxyBridge.validateProductIdentifiers());
        // Only coins_pack_small reaches the native game, followed by the buy-button update.
        // other_game_pack never does.
        assertEquals(Arrays.asList("2000 10 {\"productId\":\"coins_pack_small\",\"price\":\"$0.99\"}", "2001 10 "),
                NativeGame.received);
    }

    @Test
    public void anEmptyShopCanBeAskedAgain() {
        // With nothing listed, the answer is a failure, the shop stays unavailable, and the game
        // may ask again.
        assertTrue(ProxyBridge.validateProductIdentifiers());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isCoinShopAvailable());
        assertTrue(ProxyBridge.validateProductIdentifiers());
        assertEquals(Arrays.asList("2001 11 "), NativeGame.received);
    }

    @Test
    public void theUnpaidStoreRefusesAndAPayingOneCompletes() {
        TestStore.list("coins_pack_large", "$9.99");
        // Caches only coins_pack_large.
        fromNative(ProxyBridge.C2JQueryInventoryAndProdcutsDetails);
        NativeGame.received.clear();
        // coins_pack_medium was never cached, so it fails at once with its id. The unpaid
        // coins_pack_large fails through onPurchasesUpdated with no id, and the paid one
        // completes.
        fromNative(ProxyBridge.StartBuyProductWithID, "productId", "coins_pack_medium");
        fromNative(ProxyBridge.StartBuyProductWithID, "productId", "coins_pack_large");
        TestStore.setPays(true);
        fromNative(ProxyBridge.StartBuyProductWithID, "productId", "coins_pack_large");
        assertEquals(Arrays.asList("2003 11 {\"productId\":\"coins_pack_medium\"}", "2003 11 ",
                "2002 10 {\"productId\":\"coins_pack_large\"}"), NativeGame.received);
    }

    @Test
    public void startWiresAppActivityToProxyBridge() {
        // onCreate registered this very activity with ProxyBridge.
        assertSame(activity, ProxyBridge.getInstance().getActivity());
    }

    @Test
    public void cachePathIsTheActivitysCacheDirOrEmptyWithoutOne() {
        assertEquals(activity.getCacheDir().getPath(), ProxyBridge.getCachePath());
        // With no activity, the cache path is empty and no connection is reported.
        ProxyBridge.getInstance().setActivity(null);
        assertEquals("", ProxyBridge.getCachePath());
        assertFalse(ProxyBridge.isConnectionAvailable());
    }

    @Test
    public void traditionalChineseIsTaiwanOnly() {
        Locale before = Locale.getDefault();
        try {
            // Only zh-TW counts as traditional Chinese. zh-HK does not.
            Locale.setDefault(new Locale("zh", "TW"));
            assertTrue(ProxyBridge.isTradictionalChinese());
            Locale.setDefault(new Locale("zh", "HK"));
            assertFalse(ProxyBridge.isTradictionalChinese());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void connectionFollowsTheActiveNetwork() {
        assertTrue(ProxyBridge.isConnectionAvailable());
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(ProxyBridge.isConnectionAvailable());
    }

    @Test
    public void backKeyGoesToTheNativeGame() {
        // The back key is consumed and becomes a GoBack message with an empty body.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(Arrays.asList(ProxyBridge.GoBack + " " + ProxyBridge.Success + " "), NativeGame.received);
    }
}

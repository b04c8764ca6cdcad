package com.obritia.game.yummydrops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.game.proxy.ProxyBridge;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The utilities that the native game calls, the back key, and the start's wiring. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeGame.class)
public class ProxyBridgeTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() {
        NativeGame.received.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
    }

    @Test
    public void startWiresAppActivityToProxyBridge() {
        assertSame(activity, ProxyBridge.getInstance().getActivity());
    }

    @Test
    public void cachePathIsTheActivitysCacheDirOrEmptyWithoutOne() {
        assertEquals(activity.getCacheDir().getPath(), ProxyBridge.getCachePath());
        ProxyBridge.getInstance().setActivity(null);
        assertEquals("", ProxyBridge.getCachePath());
        assertFalse(ProxyBridge.isConnectionAvailable());
    }

    @Test
    public void traditionalChineseIsTaiwanOnly() {
        Locale before = Locale.getDefault();
        try {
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
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(ProxyBridge.isConnectionAvailable());
    }

    @Test
    public void backKeyGoesToTheNativeGame() {
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(Arrays.asList(ProxyBridge.GoBack + " " + ProxyBridge.Success + " "), NativeGame.received);
    }
}

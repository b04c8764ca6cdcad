package com.obritia.game.yummydrops;

import com.game.proxy.ProxyBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts AppActivity in its host, asks isLogin as the native game does and prints what reaches the native game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeGame.class)
public class StartGame {
    @Test
    public void start() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getName());
        NativeGame.fromNative(ProxyBridge.isLogin);
        for (String message : NativeGame.received) {
            System.out.println("to the native game: " + message);
        }
    }
}

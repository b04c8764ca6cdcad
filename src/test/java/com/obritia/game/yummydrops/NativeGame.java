package com.obritia.game.yummydrops;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.game.proxy.ProxyBridge;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native game's side of ProxyBridge: records each message that reaches it as "what type message". */
@Implements(ProxyBridge.class)
public class NativeGame {
    public static final List<String> received = new ArrayList<>();

    @Implementation
    protected static void sendMessageToNative(int what, int type, String string) {
        received.add(what + " " + type + " " + string);
    }

    /** Sends a message as the native game does, and lets the main looper handle it. */
    public static void fromNative(int what, String... keyValuePairs) {
        ProxyBridge.sendMessageFromNative(what, ProxyBridge.DefaultMsgType, keyValuePairs);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

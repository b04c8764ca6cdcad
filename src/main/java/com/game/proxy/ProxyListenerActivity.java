/*
 * Adds to the Cocos2dx activity a screen wake lock, back key forwarding to the game engine and an
 * extra resume when the window regains focus. acquireWakeLock and releaseWakeLock work as a pair:
 * release drops the lock, so the next acquire builds a fresh one.
 */
package com.game.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ProxyListenerActivity extends Cocos2dxActivity
{
    /**
     * Null until the first acquire and again after each release.
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * 获得wake锁
     */
    public void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly dimmed, while held; the tag is
            // this class's canonical name.
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                    getClass().getCanonicalName());
        }
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    /**
     * 释放wake锁
     */
    public void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

	private Activity getActivity(){
		return this;
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	boolean processed = false;
        switch(keyCode){
            // The back key is always consumed and reported as GoBack with Success through the GL
            // thread, so the superclass's default back handling never runs.
            case KeyEvent.KEYCODE_BACK:
            	ProxyBridge.runSendMessageToNative(ProxyBridge.GoBack, ProxyBridge.Success);
                processed = true;
                break;
            default:
            	processed = super.onKeyUp(keyCode, event);
                break;
        }

        return processed;
    }

	@Override   
	public void onWindowFocusChanged(boolean hasFocus) {   
		if (hasFocus) {
			// Whenever focus returns, super.onResume runs again on top of the normal lifecycle
			// call.
			super.onResume();   
        }

		super.onWindowFocusChanged(hasFocus);

		System.out.println("onWindowFocusChanged hasFocus=" + hasFocus);   
	}
}

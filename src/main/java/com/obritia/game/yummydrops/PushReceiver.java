/*
 * Shows a local notification when a broadcast with the game's own action string arrives, picking
 * the message from the integer "ReceiverAction" extra: life_full, leave_day3 or leave_day7. Each
 * notification plays the default sound, clears itself when tapped, and opens AppActivity in a new
 * task. Each message kind has its own fixed notification ID, so a repeat replaces the earlier one
 * instead of stacking.
 */
package com.obritia.game.yummydrops;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PushReceiver extends BroadcastReceiver {
	/**
	 * Fixed notification IDs, one per message kind; posting again with the same ID updates the
	 * shown notification rather than adding another.
	 */
	private static int mMessageNotificationLifeID = 1000;	
	private static int mMessageNotificationLeave3ID = 1001;
	private static int mMessageNotificationLeave7ID = 1002;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only broadcasts carrying exactly this action are handled; the null checks come first so
		// equals is never called on a null action.
		if((intent != null ) && (intent.getAction()!=null)
				&& intent.getAction().equals("com.obritia.game.yummydrops.Receiver")) {
			int iconRes = R.drawable.min_icon;
		    // On API 21 (Lollipop) and later a second icon resource replaces the default one.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    	iconRes = R.drawable.min_icon2;
		    }

			// A missing extra defaults to 0, which matches no case, so nothing is shown; the same
			// holds for any value other than 1, 2 or 3.
			int action = intent.getIntExtra("ReceiverAction", 0);
			switch(action) {
			case 1:
	            NotificationManager messageNotificatioManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification messageNotification = new Notification();
                messageNotification.icon = iconRes;
                messageNotification.tickerText = context.getString(R.string.app_name);
                messageNotification.defaults = Notification.DEFAULT_SOUND;
                messageNotification.flags = Notification.FLAG_AUTO_CANCEL;
                Intent messageIntent = new Intent(context, AppActivity.class);
                messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 and an intent with no extras are the same in all three cases, so
                // the system may hand back one shared PendingIntent.
                PendingIntent messagePendingIntent = PendingIntent.getActivity(context, 0, messageIntent, 0);
                String msg = context.getString(R.string.life_full);
                messageNotification.setLatestEventInfo(context, context.getString(R.string.app_name),
                        msg, messagePendingIntent);
                // Reuses the life ID, replacing any earlier life_full notification still shown.
                messageNotificatioManager.notify(mMessageNotificationLifeID, messageNotification);
            	break;
			// Same steps as case 1, with the leave_day3 message and its own ID.
			case 2:
	            NotificationManager messageNotificatioManager2 = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification messageNotification2 = new Notification();
                messageNotification2.icon = iconRes;
                messageNotification2.tickerText = context.getString(R.string.app_name);
                messageNotification2.defaults = Notification.DEFAULT_SOUND;
                messageNotification2.flags = Notification.FLAG_AUTO_CANCEL;
                Intent messageIntent2 = new Intent(context, AppActivity.class);
                messageIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent messagePendingIntent2 = PendingIntent.getActivity(context, 0, messageIntent2, 0);
                String msg2 = context.getString(R.string.leave_day3);
                messageNotification2.setLatestEventInfo(context, context.getString(R.string.app_name),
                		msg2, messagePendingIntent2);
                messageNotificatioManager2.notify(mMessageNotificationLeave3ID, messageNotification2);
            	break;
			// Same steps as case 1, with the leave_day7 message and the third ID.
			case 3:
	            NotificationManager messageNotificatioManager3 = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification messageNotification3 = new Notification();
                messageNotification3.icon = iconRes;
                messageNotification3.tickerText = context.getString(R.string.app_name);
                messageNotification3.defaults = Notification.DEFAULT_SOUND;
                messageNotification3.flags = Notification.FLAG_AUTO_CANCEL;
                Intent messageIntent3 = new Intent(context, AppActivity.class);
                messageIntent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent messagePendingIntent3 = PendingIntent.getActivity(context, 0, messageIntent3, 0);
                String msg3 = context.getString(R.string.leave_day7);
                messageNotification3.setLatestEventInfo(context, context.getString(R.string.app_name),
                		msg3, messagePendingIntent3);
                messageNotificatioManager3.notify(mMessageNotificationLeave7ID, messageNotification3);            	
            	break;
            }
		} else {
            // Reached for a null intent, a null action or any other action string; only a line
            // goes to standard output.
            System.out.println("intent=null");
		}
	}
}

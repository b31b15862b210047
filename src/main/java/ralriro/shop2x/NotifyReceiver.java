/*
 * Runs when an alarm scheduled by shop2x.setNotification fires: it posts an auto-cancelling
 * notification carrying the alarm's message and briefly turns the screen on.
 */
package ralriro.shop2x;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class NotifyReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent argIntent) 
	{
	    // Missing extras give tag 0 and a null message.
	    int tag = argIntent.getIntExtra("tag", 0);
		String message = argIntent.getStringExtra("message");
	    NotificationManager nm = 
	    		(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
	    notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(context, shop2x.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Using tag as the request code with FLAG_CANCEL_CURRENT gives each tag its own pending
		// intent; tapping the notification reopens shop2x and clears activities above it.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, tag , intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		notification.setLatestEventInfo(context, context.getString(R.string.app_name), message, pendingIntent);
		// The notification id is tag, so a later alarm with the same tag replaces this
		// notification and removeNotification(tag) can cancel it.
		nm.notify(tag, notification);
		
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
		                PowerManager.ACQUIRE_CAUSES_WAKEUP, "disableLock");
		// The 10000 ms timeout releases the wake lock by itself after ten seconds, since nothing
		// here releases it.
		wakeLock.acquire(10000);
	}
}

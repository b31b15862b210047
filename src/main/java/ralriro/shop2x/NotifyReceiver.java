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
	    int resID = argIntent.getIntExtra("tag", 0);
		String titleStr = argIntent.getStringExtra("message");
	    NotificationManager nm = 
	    		(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification notification = new Notification(R.drawable.icon, titleStr, System.currentTimeMillis());
	    notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(context, shop2x.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, resID , intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		notification.setLatestEventInfo(context, context.getString(R.string.app_name), titleStr, pendingIntent);
		nm.notify(resID, notification);
		
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
		                PowerManager.ACQUIRE_CAUSES_WAKEUP, "disableLock");
		wakeLock.acquire(10000);
	}
}

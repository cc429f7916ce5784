/*
 * Receives push messages through GcmListenerService and shows each one as a custom-layout
 * notification. onMessageReceived reads the "msg" entry of the data bundle and passes it to
 * sendNotification. That method fills a RemoteViews with the app name, the message and the current
 * local time, and attaches a PendingIntent that opens ActivitySplash.
 */
package com.torriza.connect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GcmListenerService;
import com.fenbevel.ceres.whs.ActivitySplash;

public class MyGcmListenerService extends GcmListenerService {

	private static final String TAG = "MyGcmListenerService";
    /**
     * Static and rebuilt for every notification, so it only ever holds the builder of the most
     * recent one.
     */
    static NotificationCompat.Builder mBuilder;
    /**
     * Every notification is posted under this one id, so a newer message replaces the one still
     * showing.
     */
    static int notifyId = 101;
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A bundle without "msg" yields null, which is still posted as the notification's content
        // text.
        String message = data.getString("msg");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }
        
        sendNotification(message);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    
    private void sendNotification(String message) {
        try{
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            
            RemoteViews view_custom = new RemoteViews(this.getPackageName(), R.layout.view_custom);
            view_custom.setImageViewResource(R.id.custom_icon, R.drawable.icon);

            String title = this.getString(R.string.app_name);
            view_custom.setTextViewText(R.id.tv_custom_title, title);
            view_custom.setTextViewText(R.id.tv_custom_content, message);
            
            Time today = new Time(Time.getCurrentTimezone());
            today.setToNow();
            // Formats the time as year/month/day, three spaces, then 24-hour hours and minutes in
            // the device's current time zone.
            String strTime = today.format("%Y/%m/%d   %H:%M");
            
            view_custom.setTextViewText(R.id.tv_custom_time, strTime);
            
                   
            Intent notificationIntent = new Intent(this, ActivitySplash.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
            		    Intent.FLAG_ACTIVITY_SINGLE_TOP); // 加上以後，當執行PendingIntent的activity時會清除之前的其他activity 
            // Request code 0 and flags 0 make every notification share one PendingIntent for
            // ActivitySplash.
            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
      
            
            mBuilder = new NotificationCompat.Builder(this);
            
            mBuilder.setContent(view_custom);
            
            mBuilder.setContentIntent(intent);
            
            mBuilder.setWhen(java.lang.System.currentTimeMillis());
            
            mBuilder.setTicker(title);
            
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            mBuilder.setOngoing(false);//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
            mBuilder.setSmallIcon(R.drawable.logo);
            
            Notification notify = mBuilder.build();
           
            notify.contentView = view_custom;
            notify.flags |= Notification.FLAG_AUTO_CANCEL;//自带flag，点击自动会消失
            notify.flags |= Notification.FLAG_SHOW_LIGHTS;
            // DEFAULT_ALL requests the default sound, vibration and lights; it replaces any
            // earlier defaults value rather than adding to it.
            notify.defaults = Notification.DEFAULT_ALL;
            
            notificationManager.notify(notifyId, notify);
            
        }
        catch(Exception ex){
            // Any failure, such as a missing resource or notification service, is only printed, so
            // the message is dropped without a notification.
            ex.printStackTrace();
        }
    }
}

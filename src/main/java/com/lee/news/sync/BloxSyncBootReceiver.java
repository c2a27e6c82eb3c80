package com.lee.news.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.makeLogTag;

import java.util.Calendar;
import java.util.Random;

/**
 * Set the alarm for news article sync when the phone is powered on.
 */
public class BloxSyncBootReceiver extends BroadcastReceiver {
    /**
     * Log tag shared by every message from this receiver.
     */
    private static final String TAG = makeLogTag("BloxSyncBootReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot broadcast schedules the sync; any other action delivered here is ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            setAlarms(context);
        }
    }

    /**
     * Set the repeating article sync alarm.  The alarm overwrites any previous
     * alarm that was set (PendingIntents are compared with the filterEquals() method)
     */
    public static void setAlarms(Context context) {
        LOGD(TAG, "Setting Sync Alarm");
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BloxSyncService.class);
        intent.setAction(BloxSyncService.ACTION_SYNC_ALL);
        // Request code 0 and the fixed action make this PendingIntent match earlier ones, so
        // calling this again replaces the alarm rather than adding another.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0, intent, 0);
        Calendar firstSync = Calendar.getInstance();
        firstSync.setTimeInMillis(System.currentTimeMillis());
        firstSync.set(Calendar.HOUR_OF_DAY, new Random().nextInt(4) + 1);  // 1-4AM local time
        // The minute falls between 0 and 58. Spreading start times spreads the load devices put on
        // the feed server.
        firstSync.set(Calendar.MINUTE, new Random().nextInt(59));
        // A time already past today moves to tomorrow, so the first run keeps to that window.
        if (firstSync.getTimeInMillis() < System.currentTimeMillis()) {
            firstSync.add(Calendar.DAY_OF_MONTH, 1);
        }
        // RTC does not wake the device; the run waits until it is next awake. Inexact repeats let
        // the system batch runs near the twelve-hour interval.
        alarmMgr.setInexactRepeating(
                AlarmManager.RTC,
                firstSync.getTimeInMillis(),
                AlarmManager.INTERVAL_HALF_DAY,
                alarmIntent);
    }
}

package com.lee.news.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lee.analytics.AggregateTracker;
import com.lee.analytics.Tracker;
import com.lee.news.BuildConfig;
import com.lee.news.R;
import com.lee.news.activity.EditorialActivity;
import com.lee.news.activity.InboxActivity;
import com.lee.news.sync.BloxSyncService;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.lee.util.LogUtils.LOGD;
import static com.lee.util.LogUtils.LOGI;
import static com.lee.util.LogUtils.makeLogTag;

/**
 * Receives Urban Airship channel, push and notification events.
 */
public class UrbanAirshipReceiver extends AirshipReceiver {

    private static final String TAG = makeLogTag("UrbanAirshipReceiver");

    /**
     * Called when a channel is created.
     *
     * @param context The application context.
     * @param channelId The channel ID.
     */
    @Override
    protected void onChannelCreated(@NonNull Context context, @NonNull String channelId) {
        LOGI(TAG, "Channel created. Channel Id:" + channelId + ".");
    }

    /**
     * Called when a channel is updated.
     *
     * @param context The application context.
     * @param channelId The channel ID.
     */
    @Override
    protected void onChannelUpdated(@NonNull Context context, @NonNull String channelId) {
        LOGI(TAG, "Channel updated. Channel Id:" + channelId + ".");
    }

    /**
     * Called when channel registration fails.
     *
     * @param context The application context.
     */
    @Override
    protected void onChannelRegistrationFailed(Context context) {
        LOGI(TAG, "Channel registration failed.");
    }

    /**
     * Called when a push message is received. Starts a section sync.
     *
     * @param context The application context.
     * @param message The received push message.
     * @param notificationPosted If a notification was posted.
     */
    @Override
    protected void onPushReceived(@NonNull Context context, @NonNull PushMessage message, boolean notificationPosted) {
        LOGI(TAG, "Received push message. Alert: " + message.getAlert() + ". posted notification: " + notificationPosted);

        Tracker tracker = AggregateTracker.getInstance();
        tracker.trackCustomEvent("PushNotification", "PushReceived", message.getAlert());

        // Every received push starts a section sync, whether or not a notification was posted.
        Intent syncIntent = new Intent(UAirship.getApplicationContext(), BloxSyncService.class);
        syncIntent.setAction(BloxSyncService.ACTION_SYNC_SECTION);
        UAirship.getApplicationContext().startService(syncIntent);
    }

    /**
     * Called when a notification is posted.
     *
     * @param context The application context.
     * @param notificationInfo The notification info.
     */
    @Override
    protected void onNotificationPosted(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        LOGI(TAG, "Notification posted. Alert: " + notificationInfo.getMessage().getAlert() + ". NotificationId: " + notificationInfo.getNotificationId());
    }

    /**
     * Called when a notification is opened. Launches the activity for the pushed link.
     *
     * @param context The application context.
     * @param notificationInfo The notification info.
     * @return {@code true}, the notification is always handled here.
     */
    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        LOGI(TAG, "Notification opened. Alert: " + notificationInfo.getMessage().getAlert() + ". NotificationId: " + notificationInfo.getNotificationId());
        PushMessage message = notificationInfo.getMessage();
        String pushTitle = message.getAlert();
        String pushLink = message.getPushBundle().getString("link");

        AggregateTracker tracker = AggregateTracker.getInstance();
        tracker.trackCustomEvent("PushNotification", "PushRead", pushTitle);

        LOGD(TAG,"Opening: "+ pushTitle + " (" + pushLink + ")");

        launchNotificationActivity(context,pushTitle,pushLink);

        // Returning true tells Urban Airship the open was handled here, so its default launch does
        // not also run.
        return true;
    }

    /**
     * Opens InboxActivity for a link whose path is /article/, /link/, /youtube/ or /collection/
     * followed by an id, and EditorialActivity for anything else. A null or empty link, or one
     * that does not match, always takes the editorial branch.
     */
    public static void launchNotificationActivity(@NonNull Context context, String pushTitle, String pushLink) {

        String deepId = null;
        String deepType = null;
        Matcher matcher = null;
        Pattern deepLink = Pattern.compile("http://[^/]+/(article|link|youtube|collection)/(.+)");

        if (!TextUtils.isEmpty(pushLink)) {
            matcher = deepLink.matcher(pushLink);
            if (matcher.find()) {
                deepType = matcher.group(1);
                deepId = matcher.group(2);
                LOGD(TAG, deepId);
            }
        }

        // The matcher is non-null only when this test fails, so the else branch can read its
        // groups again.
        if (TextUtils.isEmpty(deepId) || TextUtils.isEmpty(deepType)) {
            AggregateTracker tracker = AggregateTracker.getInstance();
            tracker.trackCustomEvent("PushNotification", "LinkNotMatched", pushTitle);
            Intent editorialIntent = new Intent(Intent.ACTION_MAIN);
            editorialIntent.setClass(UAirship.getApplicationContext(), EditorialActivity.class);
            editorialIntent.putExtra("deepPushTitle", pushTitle);
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            editorialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UAirship.getApplicationContext().startActivity(editorialIntent);
        } else {
            LOGD(TAG,"Opening link: " +pushLink);
            deepType = matcher.group(1);
            deepId = matcher.group(2);
            LOGD(TAG,deepId);

            String site = context.getString(R.string.auth_site);
            // Dashes are removed and dots become "dot" so the site name can serve as a URI scheme,
            // which cannot hold those characters here; "my-site.com" becomes "mysitedotcom".
            site = site.replace("-","").replace(".", "dot");

            // appendPath encodes its segment, so a slash inside deepId becomes %2F rather than
            // adding a path level.
            Uri uri = new Uri.Builder().scheme(site).authority(BuildConfig.APPLICATION_ID)
                    .appendPath(deepType).appendPath(deepId).build();
            LOGD(TAG,uri.toString());
            Intent inboxIntent = new Intent(Intent.ACTION_VIEW, uri);
            inboxIntent.setClass(UAirship.getApplicationContext(), InboxActivity.class);
            inboxIntent.putExtra("deepPushId", deepId);
            inboxIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            UAirship.getApplicationContext().startActivity(inboxIntent);
        }

    }

    /**
     * Called when a notification action button is opened.
     *
     * @param context          The application context.
     * @param notificationInfo The push message info.
     * @param actionButtonInfo The action button info.
     * @return {@code false} for the default behavior.
     */
    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo, @NonNull ActionButtonInfo actionButtonInfo) {
        LOGI(TAG, "Notification action button opened. Button ID: " + actionButtonInfo.getButtonId() + ". NotificationId: " + notificationInfo.getNotificationId());
        // Returning false leaves action button handling to the default behaviour.
        return false;
    }

    /**
     * Called when a notification is dismissed.
     *
     * @param context The application context.
     * @param notificationInfo The notification info.
     */
    @Override
    protected void onNotificationDismissed(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        LOGI(TAG, "Notification dismissed. Alert: " + notificationInfo.getMessage().getAlert() + ". Notification ID: " + notificationInfo.getNotificationId());
    }
}

// Stand-in for the Urban Airship SDK's AirshipReceiver (the SDK is not served here): turns the
// stand-in's channel, push and notification broadcasts into the callbacks a subclass overrides.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;

public abstract class AirshipReceiver extends BroadcastReceiver {

    public static final String ACTION_CHANNEL_CREATED = "com.urbanairship.push.CHANNEL_CREATED";
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_CHANNEL_REGISTRATION_FAILED = "com.urbanairship.push.CHANNEL_REGISTRATION_FAILED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_POSTED = "com.urbanairship.push.NOTIFICATION_POSTED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_BUTTON_OPENED = "com.urbanairship.push.ACTION_BUTTON_OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";

    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.CHANNEL_ID";
    public static final String EXTRA_NOTIFICATION_POSTED = "com.urbanairship.push.NOTIFICATION_POSTED";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_BUTTON_ID = "com.urbanairship.push.BUTTON_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        NotificationInfo info = new NotificationInfo(new PushMessage(extras),
                extras.getInt(EXTRA_NOTIFICATION_ID));
        String action = intent.getAction();
        if (ACTION_CHANNEL_CREATED.equals(action)) {
            onChannelCreated(context, extras.getString(EXTRA_CHANNEL_ID));
        } else if (ACTION_CHANNEL_UPDATED.equals(action)) {
            onChannelUpdated(context, extras.getString(EXTRA_CHANNEL_ID));
        } else if (ACTION_CHANNEL_REGISTRATION_FAILED.equals(action)) {
            onChannelRegistrationFailed(context);
        } else if (ACTION_PUSH_RECEIVED.equals(action)) {
            onPushReceived(context, info.getMessage(), extras.getBoolean(EXTRA_NOTIFICATION_POSTED));
        } else if (ACTION_NOTIFICATION_POSTED.equals(action)) {
            onNotificationPosted(context, info);
        } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            // Both onNotificationOpened results are dropped here, so a false return never leads to
            // an activity being started; the SDK's own receiver can start the app's launcher
            // activity when this callback returns false.
            onNotificationOpened(context, info);
        } else if (ACTION_NOTIFICATION_BUTTON_OPENED.equals(action)) {
            onNotificationOpened(context, info, new ActionButtonInfo(extras.getString(EXTRA_BUTTON_ID)));
        } else if (ACTION_NOTIFICATION_DISMISSED.equals(action)) {
            onNotificationDismissed(context, info);
        }
    }

    /**
     * Every callback is abstract in this stub, so a subclass must override all eight; the SDK's
     * receiver gives them empty default bodies instead.
     */
    protected abstract void onChannelCreated(Context context, String channelId);

    protected abstract void onChannelUpdated(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    protected abstract void onPushReceived(Context context, PushMessage message, boolean notificationPosted);

    protected abstract void onNotificationPosted(Context context, NotificationInfo notificationInfo);

    protected abstract boolean onNotificationOpened(Context context, NotificationInfo notificationInfo);

    protected abstract boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo);

    protected abstract void onNotificationDismissed(Context context, NotificationInfo notificationInfo);

    public static class NotificationInfo {
        private final PushMessage message;
        private final int notificationId;

        NotificationInfo(PushMessage message, int notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }

        public PushMessage getMessage() {
            return message;
        }

        public int getNotificationId() {
            return notificationId;
        }
    }

    public static class ActionButtonInfo {
        private final String buttonId;

        ActionButtonInfo(String buttonId) {
            this.buttonId = buttonId;
        }

        public String getButtonId() {
            return buttonId;
        }
    }
}

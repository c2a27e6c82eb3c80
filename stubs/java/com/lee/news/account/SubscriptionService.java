// Stand-in for the publisher's sign-in/subscription service, which can't be had here: it always answers "not subscribed" unless a test calls setSubscribed(true).
package com.lee.news.account;

public class SubscriptionService {

    private static boolean subscribed;

    public static boolean isSubscribed(String email, String password) {
        return subscribed;
    }

    public static void setSubscribed(boolean value) {
        subscribed = value;
    }
}

// Stand-in for the Urban Airship SDK's UAirship (the SDK is not served here): take-off keeps the
// application context that the push receiver starts its sync and activities from.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {

    private static Context applicationContext;

    public static void takeOff(Application application) {
        applicationContext = application.getApplicationContext();
    }

    /**
     * Before takeOff this gives null, unlike the SDK, which throws IllegalStateException.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}

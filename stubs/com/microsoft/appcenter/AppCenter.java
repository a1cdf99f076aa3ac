// Stand-in for App Center (an analytics and crash-report service on an outside host): start() sends nothing.
package com.microsoft.appcenter;

import android.app.Application;

public final class AppCenter {
    public static void start(Application application, String appSecret, Class<?>... services) {
    }
}

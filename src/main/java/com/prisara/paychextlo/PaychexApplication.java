package com.prisara.paychextlo;

import android.app.Application;

/**
 * The app's Application. DBSingleton opens the ObjectBox store with the running instance.
 */
public class PaychexApplication extends Application {
    private static PaychexApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static PaychexApplication getInstance() {
        return instance;
    }
}

package com.ralmetec.dailycuriosity;

/**
 * The app's MainApplication as this host runs it: the content server stand-in is started first
 * (port -Dport=N, or a free one) so that the dev environment points at it, and onTerminate does
 * nothing. Robolectric calls onTerminate after every test, which a device never does (Android
 * only calls it in emulated process environments); here it would shut the shared background
 * executor down for the next test in the same JVM.
 */
public class HostApplication extends MainApplication {
    @Override
    public void onCreate() {
        AppRunner.server(Integer.getInteger("port", 0));
        super.onCreate();
    }

    @Override
    public void onTerminate() {
    }
}

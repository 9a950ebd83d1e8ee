// Stand-in for FirebaseCrashlytics. The only crashlytics a registry serves (20.0.6) needs an
// initialised FirebaseApp (Firebase's whole runtime and project settings) and pulls androidx
// datastore with device-only .so files; no older version is served. This one records nothing and
// sends nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}

/*
 * Holds string keys, grouped under C.id, for entries in the provider registry and for settings.
 * ConfigurationChangedService uses the ConfigurationChangedHandler key to fetch its handler list
 * from ProviderManager.
 */
package com.renratro.android.lib.common;

public final class C {
    /**
     * Fields of an interface are implicitly public static final, so each key is a compile-time
     * constant whose value is the same as its name.
     */
    public interface id {
        String AppContext = "AppContext";
        String AppR = "AppR";
        String BatteryChangedHandler = "BatteryChangedHandler";
        String ConfigurationChangedHandler = "ConfigurationChangedHandler";
        String ConfigurationManagerProviders = "ConfigurationManagerProviders";
        String DeviceBootHandler = "DeviceBootHandler";
        String EnableHttpProxy = "EnableHttpProxy";
        String EnableHttpRetry = "EnableHttpRetry";
        String FirebaseMessageProcessor = "FirebaseMessageProcessor";
        String FirebaseTokenHandler = "FirebaseTokenHandler";
        String HttpRetryService = "HttpRetryService";
        String NetworkChangedHandler = "NetworkChangedHandler";
    }
}

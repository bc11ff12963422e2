package com.renratro.android.lib.common.configuration;

import com.renratro.android.lib.common.C;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds what the app registers under the ids of C.id, for library code that looks it up later,
 * possibly on another thread.
 */
public final class ProviderManager {

    private static final ProviderManager sInstance = new ProviderManager();

    private final Map<String, Object> mProviders = new ConcurrentHashMap<>();

    private ProviderManager() {
        // ConfigurationChangedService runs with no handlers until the app registers a list.
        mProviders.put(C.id.ConfigurationChangedHandler, Collections.emptyList());
    }

    public static ProviderManager getInstance() {
        return sInstance;
    }

    /**
     * Replaces what get returns for the id; ConfigurationChangedHandler takes a
     * List&lt;ConfigurationChangedHandler&gt;.
     */
    public void register(String id, Object provider) {
        mProviders.put(id, provider);
    }

    /**
     * Returns what was registered for the id, or null if nothing was.
     */
    public Object get(String id) {
        return mProviders.get(id);
    }
}

package ai.milera.sdk.gi.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the gateway interaction keeps between requests: the router's address and login session.
 */
public final class GILocalStorage {

    public static final Map<String, String> GIGlobalKeyValueCache = new ConcurrentHashMap<>();

    private GILocalStorage() {
    }

    public static void clear() {
        GIGlobalKeyValueCache.clear();
    }
}

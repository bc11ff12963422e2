package ai.milera.sdk.gi.model

/**
 * Keys of GILocalStorage.GIGlobalKeyValueCache.
 */
enum class RouterParameters { router_ip, session_cookie }

package ai.milera.sdk.wixicore;

import java.util.ArrayList;

/**
 * Callback and status types of a health check. Java for the same reason as WixiDiscovery.
 */
public final class WixiHealthCheck {

    private WixiHealthCheck() {
    }

    public interface HealthCallback {
        void onFetch(WixiHealthCheckStatus healthCheckStatus, WixiHealthItem wixiHealthItem, ArrayList<WixiTip> wixiTipsList);
    }

    public interface WixiVenueIdCallback {
        void onVenueId(String venueId);
    }

    public enum WixiHealthCheckStatus {
        RUNNING,
        COMPLETED,
        NO_WIFI,
        NO_INTERNET,
        NO_SCOPE,
        NOT_ENROLLED,
        CANCELED;

        /**
         * Every status but RUNNING ends a health check.
         */
        public boolean isTerminalState() {
            return this != RUNNING;
        }
    }
}

package ai.milera.sdk.wixicore;

import java.util.ArrayList;

/**
 * Callback and status types of a discovery run. Java, so that implementers may give the list
 * elements either nullability.
 */
public final class WixiDiscovery {

    private WixiDiscovery() {
    }

    public interface DiscoveryCallback {
        void onDeviceDiscovery(ArrayList<WixiDevice> wixiDeviceList);

        void onGatewayDiscovery(ArrayList<WixiGateway> wixiGatewayList);

        void onTipFetchCompletion(ArrayList<WixiTip> wixiTipsList);

        void onDiscoveryStatusChange(WixiDiscoveryStatus wixiDiscoveryStatus);
    }

    public enum WixiDiscoveryStatus {
        RUNNING,
        COMPLETED,
        NO_WIFI,
        NO_INTERNET,
        NO_SCOPE,
        NOT_ENROLLED,
        CANCELED;

        /**
         * Every status but RUNNING ends a discovery.
         */
        public boolean isTerminalState() {
            return this != RUNNING;
        }
    }
}
